package com.solretia.mobi2gostorefrontapp.server;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.solretia.mobi2gostorefrontapp.util.ConnectionStateManager;

/**
 * The app's Application: holds the one Volley request queue that the loyalty servers use.
 */
public class ServerConnection extends Application {

    private static ServerConnection instance;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static ServerConnection getInstance() {
        return instance;
    }

    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        request.setTag(tag);
        getRequestQueue().add(request);
    }

    /**
     * The message of an error that the app made itself, such as "Incorrect login details";
     * otherwise the message for the kind of error that Volley reported.
     */
    public String getErrorResponseString(VolleyError error) {
        if (error.getClass() == VolleyError.class && error.networkResponse == null
                && error.getMessage() != null) {
            return error.getMessage();
        }
        return ConnectionStateManager.retrieveError(this, error).getMessage();
    }
}
