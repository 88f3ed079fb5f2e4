/*
 * Posts the serial number, name, type and user identifier as form fields to register a product for
 * a user. The string reply goes to the caller's listener, which expects a JSON object with a
 * success flag.
 */
package arve.tech.arvesmarthome;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class smartHomeRegistrationRequest extends StringRequest {
    private static final String PRODUCT_REGISTER_REQUEST_URL = "https://www.iot.example/iot/iot_product_registration.php";
    private Map<String, String> params ;
    /**
     * The four strings map in order to the serial_no, name, type and user_name keys; the
     * registration screen passes the stored user id as the last one.
     */
    public smartHomeRegistrationRequest(String arve_iot_product_serial_no, String arve_iot_product_name, String arve_iot_product_type, String arve_iot_user_name, Response.Listener<String> listner){

        // FailedAnswer, built from the same listener, is the error listener.
        super(Method.POST,PRODUCT_REGISTER_REQUEST_URL,listner,new FailedAnswer(listner));
        params = new HashMap<>();
        params.put("arve_iot_product_serial_no",arve_iot_product_serial_no);
        params.put("arve_iot_product_name", arve_iot_product_name);
        params.put("arve_iot_product_type",arve_iot_product_type);
        params.put("arve_iot_user_name",arve_iot_user_name);


    }
    @Override
    public Map<String, String> getParams() {
        return params;
    }
}
