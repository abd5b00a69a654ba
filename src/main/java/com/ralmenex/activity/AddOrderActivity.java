/*
 * Places an order for everything in the local cart as soon as the screen opens, then routes to the
 * resulting invoice. onCreate reads the user id and default gateway from DatabaseHelper.
 * placeOrder checks connectivity, submitOrder posts the cart to the AddOrder API action, and on
 * success fetchInvoice posts GetInvoice for the returned id. That second response decides whether
 * InvoiceDetailsActivity opens in paid or unpaid mode, and then this activity finishes. The screen
 * takes no input; it ends in a toast, the network alert or the hand-off to the invoice.
 */
package com.ralmenex.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralmenex.R;
import com.ralmenex.app.ApiUrls;
import com.ralmenex.app.AppController;
import com.ralmenex.helper.DatabaseHelper;
import com.ralmenex.helper.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddOrderActivity extends AppCompatActivity {

    private static final String TAG = AddOrderActivity.class.getSimpleName();
    /**
     * Local store that supplies the logged-in user and the cart items; its cart is cleared only
     * after the server reports success for the order.
     */
    private DatabaseHelper session;
    private String userId;
    /**
     * Taken from the user's defaultGateway entry and sent unchanged as the paymentmethod field.
     */
    private String paymentMethod;
    /**
     * Set to this activity in onCreate. The Volley callbacks and the alert dialog read it, so it
     * must be assigned before placeOrder runs.
     */
    private Context context;


    /**
     * Looks up the invoice created by submitOrder and opens its details screen. The only branch is
     * on the status field: "paid" in any letter case gives isInvoiceUnpaid false, and any other
     * value, such as "Unpaid", gives true.
     */
    private void fetchInvoice(final String invoiceId) {
        String tag_string_req = "req_login";

        StringRequest strReq = new StringRequest(Request.Method.POST,
                ApiUrls.apiUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Login Response: " + response.toString());
                try {
                    JSONObject jObj = new JSONObject(response);
                    // getString throws JSONException when a key is absent, which lands in the
                    // catch below and shows a toast instead of navigating.
                    String result = jObj.getString("result");
                    if (result.equalsIgnoreCase("success")) {
                        String status = jObj.getString("status");
                        if (status.equalsIgnoreCase("paid")) {

                            // Both branches start the same screen with the same invoiceId and then
                            // finish, so Back from the invoice skips this order screen.
                            Intent intent = new Intent(context, InvoiceDetailsActivity.class);
                            intent.putExtra("invoiceId" ,invoiceId);
                            intent.putExtra("isInvoiceUnpaid" ,false);
                            startActivity(intent);
                            finish();
                        } else {
                            Intent intent = new Intent(context, InvoiceDetailsActivity.class);
                            intent.putExtra("invoiceId" ,invoiceId);
                            intent.putExtra("isInvoiceUnpaid" ,true);
                            startActivity(intent);
                            finish();
                        }

                    } else {
                        // Get the error message
                        String errorMsg = jObj.getString("message");
                        // The activity stays open after this toast; nothing here retries the
                        // lookup.
                        Toast.makeText(context,
                                errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(context,
                            "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP failures end here with a toast, and the invoice screen is not
                // opened.
                Log.e(TAG, "Login Error: " + error.getMessage());
                Toast.makeText(context,
                        error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }) {

            // Volley calls this when it builds the POST body, so the form fields are read at send
            // time, not when the request object is created.
            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to the API url
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", "GetInvoice");
                params.put("username", "YOUR_API_IDENTIFIER");
                params.put("password", "YOUR_API_SECRET");
                params.put("responsetype", "json");
                params.put("accesskey", "YOUR_API_ACCESS_KEY");
                params.put("invoiceid", invoiceId);


                // Only the keys are logged, the values hold credentials
                Log.d("params", params.keySet().toString());
                return params;
            }

        };

        // Adding request to request queue
        strReq.setShouldCache(false);
        // Caching is turned off just above so each call reaches the server; the tag is the same
        // one submitOrder uses.
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }


    /**
     * Entry point for submission and for the alert's retry button; it never queues a request while
     * NetworkUtils reports no connection.
     */
    private void placeOrder() {

        // check for Internet status
        if (NetworkUtils.isNetworkAvailable()) {
            submitOrder();
        } else {
            showNetworkAlert();
        }

    }


    private void showNetworkAlert() {

        // Built from the activity context because a dialog needs a window. It is not cancelable,
        // so the only way out is Try Again, which calls placeOrder and can open this same alert
        // again if the network is still down.
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle("Network Alert");
        alertDialogBuilder
                .setMessage("Sorry! Not connected to internet")
                .setCancelable(false)
                .setPositiveButton("Try Again",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                // retry placing the order
                                placeOrder();
                            }
                        });


        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }


    /**
     * Posts the whole cart as one AddOrder call, with a set of indexed fields for each item. On
     * result success it empties the local cart, resets the stored cart count and rebuilds the menu
     * before asking for the invoice.
     */
    private void submitOrder() {
        String tag_string_req = "req_login";

        StringRequest strReq = new StringRequest(Request.Method.POST,
                ApiUrls.apiUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Login Response: " + response.toString());
                try {
                    JSONObject jObj = new JSONObject(response);
                    String result = jObj.getString("result");
                    if (result.equalsIgnoreCase("success")) {
                        // Local state is cleared before the asynchronous invoice lookup, so a
                        // failure in fetchInvoice does not leave the ordered items in the cart.
                        session.clearCart();
                        HomeActivity.loginSession.saveCartCount("0");
                        invalidateOptionsMenu();
                        // This id is the only link between the order and the follow-up GetInvoice
                        // call; a missing key drops into the JSON catch.
                        String invoiceID = jObj.getString("invoiceid");
                        fetchInvoice(invoiceID);

                    } else {
                        // Get the error message
                        String errorMsg = jObj.getString("message");
                        Toast.makeText(context,
                                errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(context,
                            "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Login Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(),
                        error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters to the API url
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", "AddOrder");
                params.put("username", "YOUR_API_IDENTIFIER");
                params.put("password", "YOUR_API_SECRET");
                params.put("responsetype", "json");
                params.put("accesskey", "YOUR_API_ACCESS_KEY");
                params.put("clientid", userId);
                params.put("paymentmethod", paymentMethod);
                // Every cart item i adds six fields with the same index, so the fields of one item
                // stay tied together by position. With two items the body carries pid[0], pid[1],
                // billingcycle[0], billingcycle[1] and so on. An empty cart would send only the
                // fixed fields, and onCreate never lets that happen.
                for (int i = 0; i < session.getCartItems().size(); i++) {
                    params.put("pid[" + i + "]", session.getCartItems().get(i).getPid());
                    params.put("billingcycle[" + i + "]", session.getCartItems().get(i).getBillingCycle());
                    params.put("domain[" + i + "]", session.getCartItems().get(i).getDomain());
                    params.put("regperiod[" + i + "]", session.getCartItems().get(i).getRegPeriod());
                    params.put("domaintype[" + i + "]", session.getCartItems().get(i).getDomainType());
                    params.put("eppcode[" + i + "]", session.getCartItems().get(i).getEppCode());
                }


                // Only the keys are logged, the values hold credentials
                Log.d("params", params.keySet().toString());
                return params;
            }

        };

        // Timeout in milliseconds for the single attempt.
        int socketTimeout = 30000;// 30 seconds
        // With zero retries, a slow AddOrder is sent once and Volley does not post it again after
        // a timeout, so one tap cannot send the order twice; the user gets the error toast
        // instead.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strReq.setRetryPolicy(policy);
        // Adding request to request queue
        strReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_order);

        // context must be set before placeOrder below, because its dialog and request callbacks
        // read it.
        context = this;
        session = new DatabaseHelper(getApplicationContext());
        HashMap<String, String> user = session.getUser();
        userId = user.get("userId");
        paymentMethod = user.get("defaultGateway");

        // An empty cart leaves the screen at once through the default back handling, so an order
        // request is never made with zero items.
        if (session.getCartItems().isEmpty()) {
            super.onBackPressed();
        } else {
            placeOrder();
        }


    }

    @Override
    public void onResume() {
        super.onResume();
    }


}
