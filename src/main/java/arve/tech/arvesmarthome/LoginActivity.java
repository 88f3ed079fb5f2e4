/*
 * Gates entry to the app: when the stored sign-in flag is set, this screen is skipped entirely;
 * otherwise the user can sign in, open registration or browse the catalogue. A sign-in sends the
 * trimmed email and the raw password through LoginRequest on a new Volley queue. The listener
 * parses the JSON reply, and on success it records the email, the server's user name and the flag
 * in the shared preference file before leaving. Both the startup shortcut and a successful sign-in
 * end in goOn, which picks the next screen from a product flag kept in the same file. A refused
 * sign-in shows the server's error_message in a Retry dialog.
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

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
    /**
     * The tests open this same preference file by its literal name, so the two must stay equal.
     */
    public static final String PREFS_NAME = "MyPrefsFile";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // The flag is the string "Yes" or "No", not a boolean. A missing key reads as "No", so a
        // fresh install always shows the form.
        if (prefs.getString("SharedPref_KEY_userLoggedIn", "No").equals("Yes")) {
            goOn();
            // Returning before setContentView means no layout is inflated for an activity that
            // goOn has already finished.
            return;
        }
        setContentView(R.layout.activity_login);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        final EditText etLoginEmail = (EditText) findViewById(R.id.etLoginEmail);
        final EditText etLoginPassword = (EditText) findViewById(R.id.etLoginPassword);
        Button bvLogin = (Button) findViewById(R.id.bvLogin);
        Button bvLoginRegister = (Button) findViewById(R.id.bvLoginRegister);
        Button bvLoginCatalogue = (Button) findViewById(R.id.bvLoginCatalogue);
        bvLoginRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
            }
        });
        bvLoginCatalogue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, ProductCatalogueActivity.class));
            }
        });
        bvLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The email is trimmed because it becomes the stored user id. The password is sent
                // exactly as typed, so leading and trailing spaces count.
                final String arve_iot_user_email = etLoginEmail.getText().toString().trim();
                String arve_iot_user_password = etLoginPassword.getText().toString();

                Response.Listener<String> responseListner = new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONObject jsonResponse = new JSONObject(response);

                            // getBoolean throws JSONException when success is missing. That lands
                            // in the catch below, so nothing is shown and the user stays on the
                            // form.
                            boolean success = jsonResponse.getBoolean("success");
                            if (success) {
                                SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putString("SharedPref_KEY_userId", arve_iot_user_email);
                                editor.putString("SharedPref_KEY_userFullName", jsonResponse.getString("arve_iot_user_name"));
                                editor.putString("SharedPref_KEY_userLoggedIn", "Yes");
                                // commit writes synchronously, so the sign-in flag and user
                                // details are on disk before the next screen starts and reads the
                                // file.
                                editor.commit();
                                goOn();
                            } else {
                                String error_message = jsonResponse.getString("error_message");
                                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                                builder.setMessage(error_message)
                                        .setNegativeButton("Retry", null)
                                        .create()
                                        .show();
                            }
                        } catch (JSONException e) {
                            // A reply that is not JSON, or that lacks success, arve_iot_user_name
                            // or error_message, is only logged.
                            e.printStackTrace();
                        }
                    }
                };
                LoginRequest loginRequest = new LoginRequest(arve_iot_user_email, arve_iot_user_password, responseListner);
                RequestQueue queue = Volley.newRequestQueue(LoginActivity.this);
                queue.add(loginRequest);
            }
        });
    }

    // A signed-in user registers a first product, or goes to the list once one is registered.
    private void goOn() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // A missing isProductRegistered key means "No". That sends a user who has just signed up
        // to product registration, which is what signUpAndSignIn waits for.
        if (prefs.getString("SharedPref_KEY_isProductRegistered", "No").equals("Yes")) {
            startActivity(new Intent(LoginActivity.this, getProductDetailsActivity.class));
        } else {
            startActivity(new Intent(LoginActivity.this, smartHomeRegistrationActivity.class));
        }
        // finish takes sign-in off the back stack, so Back from the next screen does not return
        // here.
        finish();
    }
}
