/*
 * Keeps one Volley request queue for the whole process and lets callers add requests to it.
 */
package com.teltezo.manager;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class RequestManager {
    Context context;
    RequestQueue requestQueue;

    private RequestManager(Context context) {
        this.context = context;
        requestQueue = Volley.newRequestQueue(this.context);
    }

    private static RequestManager instance = null;

    /**
     * Synchronized so only one instance is created; the first context passed is kept and later
     * ones are ignored.
     */
    public static synchronized RequestManager getInstance(Context context){
        if(instance == null) {
            instance = new RequestManager(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        requestQueue.add(req);
    }
}
