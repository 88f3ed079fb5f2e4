package arve.tech.arvesmarthome;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * The error listener of the requests whose callers read a JSON object: no answer, or an error
 * status, reaches the caller as a failed answer, which it shows.
 */
public class FailedAnswer implements Response.ErrorListener {
    private final Response.Listener<String> listner;

    public FailedAnswer(Response.Listener<String> listner) {
        this.listner = listner;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        listner.onResponse("{\"success\":false,\"error_message\":\"Could not get an answer from the server, try again\"}");
    }
}
