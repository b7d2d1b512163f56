/*
 * Extends Volley's StringRequest so a caller can set request headers and a text body before
 * queueing it, while the response still reaches the listener as a String. Both values are plain
 * fields read by Volley when it sends the request, so they must be set before the request is added
 * to a queue.
 */
package com.solretia.mobi2gostorefrontapp.server;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**This class is use to produce the AuthenticationStringRequest to the server
 */
public class AuthenticationStringRequest extends StringRequest {
    private String TAG = AuthenticationStringRequest.class.getSimpleName();
    private Map headers;
    private String bodyText = "";

    public AuthenticationStringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    @Override
    public Map getHeaders() throws AuthFailureError {
        Log.d(TAG, "getHeaders " + headers);
        return headers;
    }

    @Override
    public byte[] getBody() {
        try {
            // The default empty bodyText encodes to a zero-length array; UTF-8 keeps non-ASCII
            // characters intact.
            return bodyText.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Falls back to the platform default charset; every Java platform must support UTF-8,
            // so this branch is not expected to run.
            return bodyText.getBytes();
        }
    }

    public void setHeaders(Map headers) {
        this.headers = headers;
    }

    public void setBodyText(String bodyText) {
        this.bodyText = bodyText;
    }
}
