/*
 * Shows the product catalogue layout and does nothing else; the screen has no behaviour beyond
 * inflating that layout.
 */
package arve.tech.arvesmarthome;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class ProductCatalogueActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_catalogue);


    }




}
