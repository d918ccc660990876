/*
 * Volley sends the map from getParams as the form body of a POST or PUT request. The response
 * bytes are decoded with the charset named in the headers and parsed as one JSON object, which
 * reaches the listener when the request delivers. A body that does not parse becomes a ParseError
 * for the error listener.
 */
package ro.mivetor.android.GuerrillaLogout.extensions;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONObject;

import java.util.Map;

/**
 * A Volley request that sends its params as a form and answers with the JSON object of the
 * response.
 */
public class CustomJSONPostRequest extends Request<JSONObject> {

    private final Map<String, String> params;
    private final Response.Listener<JSONObject> listener;

    public CustomJSONPostRequest(int method, String url, Map<String, String> params,
                                 Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.params = params;
        this.listener = listener;
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // When the Content-Type header names no charset, HttpHeaderParser falls back to
            // Volley's default charset.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // The cache headers are kept so that Volley can cache the response as the server
            // allows.
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            // Any failure, such as a body that is a JSON array or is not JSON at all, is reported
            // as a ParseError instead of being thrown.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }
}
