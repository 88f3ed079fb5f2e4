/*
 * Posts a user's email to fetch the products registered to that user; the reply string goes to the
 * listener, which parses it as a JSON array.
 */
package arve.tech.arvesmarthome;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class getProductDetailsRequest extends StringRequest {
    private static final String REGISTERED_PRODUCT_DETAILS_URL = "https://www.iot.example/iot/iot_getRegisteredProductDetails.php";
    private Map<String, String> params ;
    public getProductDetailsRequest(String arve_iot_user_email,Response.Listener<String> listner){

        // Unlike the sibling requests, this one passes no error listener.
        super(Method.POST,REGISTERED_PRODUCT_DETAILS_URL,listner,null);
        params = new HashMap<>();
        params.put("arve_iot_user_email",arve_iot_user_email);


    }
    @Override
    public Map<String, String> getParams() {
        return params;
    }
}
