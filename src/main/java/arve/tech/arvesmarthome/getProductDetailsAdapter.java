/*
 * Binds an array of productDetails to RecyclerView rows, one row per element, each showing the
 * name, serial number and type. Tapping a row opens a screen chosen by the product type and passes
 * the serial number and name as intent extras. Types other than "smartHome" and "smartWatering"
 * open nothing. The context given to the constructor is used to start those activities.
 */
package arve.tech.arvesmarthome;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class getProductDetailsAdapter extends RecyclerView.Adapter<getProductDetailsAdapter.getProductDetailsViewHolder> {
    /**
     * Holds the caller's array as given; the row count follows its length.
     */
    private productDetails[] data;
    private Context context;
    public getProductDetailsAdapter(Context context,productDetails[] data) {
        this.context = context;
        this.data = data;
    }

    public class getProductDetailsViewHolder extends RecyclerView.ViewHolder {
        TextView tvProductDetailsListItems;

        public getProductDetailsViewHolder(View itemView) {
            super(itemView);
            // The holder looks up the text view once, so binding does not search the row again.
            tvProductDetailsListItems = (TextView) itemView.findViewById(R.id.tvProductDetailsListItems);

        }
    }


    @Override
    public getProductDetailsAdapter.getProductDetailsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_details_list_items, parent, false);
        return new getProductDetailsAdapter.getProductDetailsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(getProductDetailsAdapter.getProductDetailsViewHolder holder, int position) {
        final productDetails ProductDetailsListItems = data[position];
        // For example, name "Lamp", serial "SN1" and type "smartHome" give three lines: "Lamp",
        // "Serial No: SN1", "Type: smartHome".
        holder.tvProductDetailsListItems.setText(ProductDetailsListItems.getArveProductName()+"\nSerial No: "+ProductDetailsListItems.getArveProductSerialNumber()+"\nType: "+ProductDetailsListItems.getArveProductType());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // equals is called on the type, so the type must be non-null for a tap to work.
                if (ProductDetailsListItems.getArveProductType().equals("smartHome")) {
                    Intent MainActivityIntent = new Intent(context, MainActivity.class);
                    // Both target screens receive the same two extra keys.
                    MainActivityIntent.putExtra("Intent_KEY_productSerialNo", ProductDetailsListItems.getArveProductSerialNumber());
                    MainActivityIntent.putExtra("Intent_KEY_productName", ProductDetailsListItems.getArveProductName());
                    context.startActivity(MainActivityIntent);


                }
                if (ProductDetailsListItems.getArveProductType().equals("smartWatering")) {
                    Intent smartWateringMainActivityIntent = new Intent(context, smartWateringMainActivity.class);
                    smartWateringMainActivityIntent.putExtra("Intent_KEY_productSerialNo", ProductDetailsListItems.getArveProductSerialNumber());
                    smartWateringMainActivityIntent.putExtra("Intent_KEY_productName", ProductDetailsListItems.getArveProductName());
                    context.startActivity(smartWateringMainActivityIntent);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        // data must be non-null, since its length is read directly.
        return data.length;
    }
}
