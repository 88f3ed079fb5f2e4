/*
 * Posts a new account's name, email and password as form fields to the registration endpoint and
 * passes the string reply to the caller's listener.
 */
package arve.tech.arvesmarthome;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class RegisterRequest extends StringRequest {

    private static final String REGISTER_REQUEST_URL = "https://iot.example/iot/iot_user_registration.php";
    private Map<String, String> params ;
    /**
     * The username argument is sent under the email key, so callers must pass the email address
     * here.
     */
    public RegisterRequest(String name, String username, String password,Response.Listener<String> listner){

        // FailedAnswer, built from the same listener, is the error listener.
        super(Method.POST,REGISTER_REQUEST_URL,listner,new FailedAnswer(listner));
        params = new HashMap<>();
        params.put("arve_iot_user_name",name);
        params.put("arve_iot_user_email", username);
        params.put("arve_iot_user_password",password);


    }
    @Override
    public Map<String, String> getParams() {
        return params;
    }
}
