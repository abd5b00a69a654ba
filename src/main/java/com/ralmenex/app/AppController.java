/*
 * The Application subclass: it keeps a static reference to itself and one lazily created Volley
 * queue. Screens reach the queue through getInstance().addToRequestQueue. The static post helper
 * builds the shared request: it shows the progress dialog, adds the API credentials and response
 * type to the caller's map, and passes the parsed JSON on only when "result" is "success".
 */
package com.ralmenex.app;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The application: holds the one Volley queue that every screen sends its requests through.
 */
public class AppController extends Application {

    public static final String TAG = AppController.class.getSimpleName();
    private static AppController mInstance;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set when the application starts, before any activity runs, which is why getInstance can
        // be used from activities.
        mInstance = this;
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        // Created on first use and then reused, so every request shares one queue.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // A null or empty tag falls back to the class name, so every request has a tag.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    /**
     * Posts the parameters with the API credentials under the progress dialog and hands a success
     * reply on; an error reply or a failed request shows its message.
     */
    public static void post(final Context context, final ProgressDialog progressDialog,
                            final Map<String, String> params, final Response.Listener<JSONObject> onSuccess) {
        progressDialog.setMessage("Please Wait ...");
        // The guard avoids calling show on a dialog that is already visible when post runs again.
        if (!progressDialog.isShowing())
            progressDialog.show();
        // These entries are written into the caller's own map. A retry with the same map
        // overwrites them with the same values.
        params.put("username", "YOUR_API_USERNAME");
        params.put("password", "YOUR_API_PASSWORD");
        params.put("responsetype", "json");
        params.put("accesskey", "YOUR_API_ACCESS_KEY");
        StringRequest strReq = new StringRequest(Request.Method.POST,
                ApiUrls.apiUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Login Response: " + response);
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                try {
                    JSONObject jObj = new JSONObject(response);
                    // Matching ignores case. A missing "result", or a failed reply without
                    // "message", throws and ends in the JSON error toast, and onSuccess is not
                    // called.
                    if (jObj.getString("result").equalsIgnoreCase("success")) {
                        onSuccess.onResponse(jObj);
                    } else {
                        Toast.makeText(context, jObj.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(context, "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Login Error: " + error.getMessage());
                // Network and HTTP failures end here, never in onSuccess, and the dialog is
                // dismissed on this path too.
                Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Returns the same map, so Volley sends whatever it holds when the body is built,
                // credentials included.
                return params;
            }
        };
        // Caching is turned off because each call is an API action whose reply must come from the
        // server.
        strReq.setShouldCache(false);
        getInstance().addToRequestQueue(strReq, "req_login");
    }
}
