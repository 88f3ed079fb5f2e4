/*
 * Posts a product's serial number together with four appliance names for the server to store; each
 * name goes under its own numbered key, and the string reply goes to the caller's listener.
 */
package arve.tech.arvesmarthome;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class appliancesNameChangeRequest extends StringRequest {
    private static final String APPLIANCES_NAME_CHANGE_REQUEST_URL = "https://iot.example/iot/iot_modify_appliances_name.php";
    private Map<String, String> params;
    /**
     * Argument order maps straight onto the keys appliance1 to appliance4, so swapping two
     * arguments stores the names under the wrong slots.
     */
    public appliancesNameChangeRequest (String product_serial_number, String appliance1_name,String appliance2_name, String appliance3_name,String appliance4_name, Response.Listener<String> listner){

        // FailedAnswer, built from the same listener, is the error listener.
        super(Method.POST,APPLIANCES_NAME_CHANGE_REQUEST_URL,listner,new FailedAnswer(listner));
        params = new HashMap<>();
        params.put("arve_iot_product_serial_number",product_serial_number);
        params.put("arve_iot_appliance1",appliance1_name);
        params.put("arve_iot_appliance2",appliance2_name);
        params.put("arve_iot_appliance3",appliance3_name);
        params.put("arve_iot_appliance4",appliance4_name);

    }
    @Override
    public Map<String, String> getParams() {
        return params;
    }
}
