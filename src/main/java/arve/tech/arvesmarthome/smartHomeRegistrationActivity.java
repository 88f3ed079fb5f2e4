/*
 * Lets the user register a product by serial number and name, or skip straight to the product
 * list. Register reads both fields and the stored user id, then posts them through
 * smartHomeRegistrationRequest with the type fixed to "smartHome". The reply is parsed as a JSON
 * object. On success it saves the product to shared preferences and opens the product list;
 * otherwise it shows the server's error message in a dialog with a Retry button.
 */
package arve.tech.arvesmarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

public class smartHomeRegistrationActivity extends Activity {
    /**
     * This is the same preferences file name as the product list screen, so both read and write
     * the same keys.
     */
    public static final String PREFS_NAME = "MyPrefsFile";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_home_registration);

        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        final EditText etSHproductSerialNo = (EditText) findViewById(R.id.etSHproductSerialNo);
        final EditText etSHproductName = (EditText) findViewById(R.id.etSHproductName);
        Button bvSHproductRegister = (Button) findViewById(R.id.bvSHproductRegister);
        Button bvSHproductRegisterSkip = (Button) findViewById(R.id.bvSHproductRegisterSkip);
        bvSHproductRegisterSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent getProductDetailsActivityIntent = new Intent(smartHomeRegistrationActivity.this, getProductDetailsActivity.class);
                startActivity(getProductDetailsActivityIntent);
                // Skip finishes this screen, so Back does not return to it; the success path below
                // does not finish.
                finish();
            }
        });
        bvSHproductRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input is trimmed, and there is no local check, so empty strings are still sent.
                final String arve_iot_product_serial_no = etSHproductSerialNo.getText().toString().trim();
                final String arve_iot_product_name = etSHproductName.getText().toString().trim();
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                // The user id saved at login is read here; if none is stored, "No_Default" is
                // sent.
                final String arve_iot_user_name = prefs.getString("SharedPref_KEY_userId", "No_Default");

                Response.Listener<String> responseListner = new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONObject jsonResponse = new JSONObject(response);

                            // getBoolean throws JSONException if "success" is missing or not a
                            // boolean, and the catch below handles that. For example,
                            // {"success":true} takes the first branch.
                            boolean success = jsonResponse.getBoolean("success");
                            if (success) {
                                Toast toast = Toast.makeText(smartHomeRegistrationActivity.this, "Product Registration Successful!!", Toast.LENGTH_LONG);
                                toast.show();
                                SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                                SharedPreferences.Editor editor = settings.edit();
                                // Stores the serial number, a "Yes" registered flag and the name;
                                // commit writes them synchronously before the list opens.
                                editor.putString("SharedPref_KEY_productSerialNo", arve_iot_product_serial_no);
                                editor.putString("SharedPref_KEY_isProductRegistered", "Yes");
                                editor.putString("SharedPref_KEY_productName", arve_iot_product_name);
                                editor.commit();

                                Intent getProductDetailsActivityIntent = new Intent(smartHomeRegistrationActivity.this, getProductDetailsActivity.class);

                                // This screen stays on the back stack under the list.
                                startActivity(getProductDetailsActivityIntent);


                            } else {
                                // The failure branch requires an "error_message" key; without it,
                                // JSONException is thrown and no dialog appears.
                                String error_message = jsonResponse.getString("error_message");
                                AlertDialog.Builder builder = new AlertDialog.Builder(smartHomeRegistrationActivity.this);
                                // Retry has a null listener, so it only dismisses the dialog and
                                // leaves the fields for editing before the next Register press.
                                builder.setMessage(error_message)
                                        .setNegativeButton("Retry", null)
                                        .create()
                                        .show();
                            }
                        } catch (JSONException e) {
                            // A reply that is not valid JSON is only logged, and the user sees no
                            // message.
                            e.printStackTrace();
                        }


                    }
                };
                // The type is fixed to "smartHome", and the stored user id fills the user name
                // slot.
                smartHomeRegistrationRequest smartHomeRegistrationRequest1 = new smartHomeRegistrationRequest(arve_iot_product_serial_no, arve_iot_product_name, "smartHome", arve_iot_user_name, responseListner);
                // A new request queue is created on each Register press.
                RequestQueue queue = Volley.newRequestQueue(smartHomeRegistrationActivity.this);
                queue.add(smartHomeRegistrationRequest1);


            }
        });




    }
}
