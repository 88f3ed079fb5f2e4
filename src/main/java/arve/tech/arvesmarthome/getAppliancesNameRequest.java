/*
 * Asks the server for one product's appliance names by posting its serial number; the reply
 * arrives as a string at the caller's listener, which does any parsing.
 */
package arve.tech.arvesmarthome;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class getAppliancesNameRequest extends StringRequest {
    private static final String getAppliancesNameRequest_URL = "https://iot.example/iot/iot_get_appliances_name.php";
    private Map<String, String> params ;

    public getAppliancesNameRequest (String product_serial_number, Response.Listener<String> listner){

        super(Method.POST,getAppliancesNameRequest_URL,listner,new FailedAnswer(listner));
        params = new HashMap<>();
        // The serial number is the only form field sent.
        params.put("arve_iot_product_serial_number", product_serial_number);



    }



    @Override
    public Map<String, String> getParams() {
        return params;
    }
}
