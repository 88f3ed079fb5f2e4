package arve.tech.arvesmarthome;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class LoginRequest extends StringRequest {
    private static final String LOGIN_REQUEST_URL = "https://iot.example/iot/iot_user_signin.php";
    private Map<String, String> params ;

    public LoginRequest (String username, String password, Response.Listener<String> listner){

        super(Method.POST,LOGIN_REQUEST_URL,listner,new Response.ErrorListener() {
            // No answer, or an error status, reaches the caller as a failed answer, which it shows.
            @Override
            public void onErrorResponse(VolleyError error) {
                listner.onResponse("{\"success\":false,\"error_message\":\"Could not get an answer from the server, try again\"}");
            }
        });
        params = new HashMap<>();
        params.put("arve_iot_user_email", username);
        params.put("arve_iot_user_password",password);



    }



    @Override
    public Map<String, String> getParams() {
        return params;
    }
}
