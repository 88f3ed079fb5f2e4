/*
 * Collects a name, an email and a password, sends them through RegisterRequest on a new Volley
 * queue, and reacts to the JSON reply. On success it toasts and finishes, which returns to the
 * screen that started it (the sign-in screen in the tests). On failure it shows the server's
 * error_message, and the form stays filled in. Nothing is stored locally, so signing in afterwards
 * is a separate request.
 */
package arve.tech.arvesmarthome;

import android.app.Activity;
import android.app.AlertDialog;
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

public class RegisterActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        final EditText etRegisterName = (EditText) findViewById(R.id.etRegisterName);
        final EditText etRegisterEmail = (EditText) findViewById(R.id.etRegisterEmail);
        final EditText etRegisterPassword = (EditText) findViewById(R.id.etRegisterPassword);
        Button bvRegister = (Button) findViewById(R.id.bvRegister);
        bvRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name and the email are trimmed. The password keeps any spaces the user
                // typed, matching what LoginActivity sends at sign-in.
                String name = etRegisterName.getText().toString().trim();
                String username = etRegisterEmail.getText().toString().trim();
                String password = etRegisterPassword.getText().toString();

                Response.Listener<String> responseListner = new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONObject jsonResponse = new JSONObject(response);

                            // A reply with no success key throws JSONException and is only logged,
                            // so the user gets no feedback and the form stays open.
                            boolean success = jsonResponse.getBoolean("success");
                            if (success) {
                                Toast.makeText(RegisterActivity.this, "Registration Successful!!", Toast.LENGTH_LONG).show();
                                // AppTestBase.signUp depends on this finish: it waits for
                                // LoginActivity to be current again.
                                finish();
                            } else {
                                String error_message = jsonResponse.getString("error_message");
                                AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
                                // Retry has no listener, so it only closes the dialog and the user
                                // can correct the fields.
                                builder.setMessage(error_message)
                                        .setNegativeButton("Retry", null)
                                        .create()
                                        .show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                };
                RegisterRequest registerRequest = new RegisterRequest(name, username, password, responseListner);
                RequestQueue queue = Volley.newRequestQueue(RegisterActivity.this);
                queue.add(registerRequest);
            }
        });
    }
}
