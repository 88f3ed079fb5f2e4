/*
 * Fetches details for a watering product by posting its serial number; the reply string goes to
 * the caller's listener.
 */
package arve.tech.arvesmarthome;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class smartWateringDetailsRequest  extends StringRequest{
    private static final String SMART_WATERING_DETAILS_URL = "https://www.iot.example/iot/iot_smartWatering_details.php";
    private Map<String, String> params ;
    public smartWateringDetailsRequest(String arve_iot_product_serial_no,Response.Listener<String> listner){

        super(Method.POST,SMART_WATERING_DETAILS_URL,listner,new FailedAnswer(listner));
        params = new HashMap<>();
        // This key uses the serial_no spelling, as product registration does, rather than the
        // serial_number key of the appliance requests.
        params.put("arve_iot_product_serial_no",arve_iot_product_serial_no);



    }
    @Override
    public Map<String, String> getParams() {
        return params;
    }
}
