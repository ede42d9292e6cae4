/*
 * Holds one process-wide Volley RequestQueue, created on the first getInstance call from that
 * caller's application context and reused afterwards. addToRequestQueue only works after
 * getInstance, because getRequestQueue reads the static context that init sets.
 */
package bg.weldalia.fcm.tools;

import android.annotation.SuppressLint;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

@SuppressLint("StaticFieldLeak")
class VolleySingleton {

    private static final VolleySingleton ourInstance = new VolleySingleton();

    /**
     * Set by init from the application context only, so this static field never holds an activity.
     */
    private static Context mContext;
    private RequestQueue mRequestQueue = null;

    private VolleySingleton() {

    }


    static VolleySingleton getInstance(Context context) {

        if(ourInstance.mRequestQueue == null){
            // Only the first call, or any call made while the queue is still null, creates the
            // queue; later contexts are ignored.
            return ourInstance.init(context.getApplicationContext());
        }
        return ourInstance;

    }

    private VolleySingleton init(Context context){

        mContext = context;
        mRequestQueue = getRequestQueue();
        return this;
    }

    private RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mContext.getApplicationContext());
        }

        return mRequestQueue;
    }

    void addToRequestQueue(StringRequest request) {

        getRequestQueue().add(request);
    }
}
