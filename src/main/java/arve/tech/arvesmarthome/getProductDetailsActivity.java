/*
 * Lists the products registered to the signed-in user. On creation it reads the user's email from
 * shared preferences and posts it through getProductDetailsRequest. When the reply arrives, Gson
 * turns the JSON array into productDetails objects, which getProductDetailsAdapter renders in the
 * RecyclerView. The options menu leads to product registration, and Logout marks the user as
 * logged out before returning to the login screen.
 */
package arve.tech.arvesmarthome;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class getProductDetailsActivity extends Activity {



    /**
     * This is the same preferences file name the registration screen uses, so the user id and
     * flags written elsewhere are read here.
     */
    public static final String PREFS_NAME = "MyPrefsFile";
    TextView tvListofRegisteredProducts;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_product_details);

        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        final RecyclerView rvRegisteredProductDetails= (RecyclerView)findViewById(R.id.rvRegisteredProductDetails);
        rvRegisteredProductDetails.setLayoutManager(new LinearLayoutManager(this));

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // If no user id was saved, the literal "No_Default" is sent as the email.
        String arve_iot_user_email = prefs.getString("SharedPref_KEY_userId", "No_Default");
        Response.Listener<String> responseListner = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                GsonBuilder gsonBuilder = new GsonBuilder();

                Gson gson = gsonBuilder.create();
                productDetails[] productDetails1 ;
                // The reply must be a top-level JSON array; each object's keys map onto
                // productDetails fields through its SerializedName annotations.
                productDetails1 = gson.fromJson(response, productDetails[].class);

                // The adapter is attached only once the reply arrives, so the list stays empty
                // until then.
                rvRegisteredProductDetails.setAdapter(new getProductDetailsAdapter(getProductDetailsActivity.this, productDetails1) );





            }

        };
        getProductDetailsRequest getProductDetailsRequest1 = new getProductDetailsRequest(arve_iot_user_email, responseListner);
        // A new request queue is created on each onCreate.
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.add(getProductDetailsRequest1);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add_product,menu);
        return true;
    }
    /**
     * Every selected menu item, whichever one it is, opens the registration screen before the call
     * is passed on to super.
     */
    public boolean onOptionsItemSelected(MenuItem item){
        Intent smartHomeRegistrationActivityIntent = new Intent (this,smartHomeRegistrationActivity.class);
        startActivity(smartHomeRegistrationActivityIntent);
        return super.onOptionsItemSelected(item);

    }
    public void Logout(MenuItem item){

        SharedPreferences settings = getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Writes "No" rather than removing the key; commit writes synchronously, so the flag is
        // stored before the login screen starts.
        editor.putString("SharedPref_KEY_userLoggedIn","No");
        editor.commit();
        Intent MainIntent = new Intent(getProductDetailsActivity.this, LoginActivity.class);
        startActivity(MainIntent);
        // Finishing removes this screen from the back stack, so Back from login does not return to
        // the list.
        finish();
    }
}
