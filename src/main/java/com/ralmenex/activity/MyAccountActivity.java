/*
 * Shows the signed-in client's profile as a list of label and value rows. onCreate takes the
 * client id from the intent, builds a RecyclerView whose adapter shares the details list, and
 * calls loadDetails once. loadDetails either sends GetClientsDetails or shows a retrying network
 * alert. A successful reply rebuilds the list in place, one row per entry of KEYS, and notifies
 * the adapter. Other replies show the server's message.
 */
package com.ralmenex.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralmenex.R;
import com.ralmenex.adapter.CustomFieldAdapter;
import com.ralmenex.app.ApiUrls;
import com.ralmenex.app.AppController;
import com.ralmenex.helper.NetworkUtils;
import com.ralmenex.model.ServiceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client's details from GetClientsDetails (extra userId), one name/value row each.
 */
public class MyAccountActivity extends AppCompatActivity {

    private static final String TAG = MyAccountActivity.class.getSimpleName();
    /**
     * KEYS names the reply fields to read, and LABELS gives their on-screen names. The loop walks
     * KEYS.length and takes the same index from both, so the two arrays must stay the same length
     * and in matching order.
     */
    private static final String[] KEYS = {"firstname", "lastname", "companyname", "email", "phonenumber",
            "address1", "city", "state", "postcode", "country"};
    private static final String[] LABELS = {"First Name", "Last Name", "Company Name", "Email", "Phone Number",
            "Address", "City", "State", "Postcode", "Country"};
    private Context context;
    private String userId;
    private ProgressDialog progressDialog;
    private CustomFieldAdapter adapter;
    /**
     * Owned by this activity and handed to the adapter by reference; it is cleared and refilled
     * rather than replaced, so the adapter keeps seeing the same list.
     */
    private ArrayList<ServiceInfo> details = new ArrayList<>();

    /**
     * Runs once from onCreate; the list is not refreshed on return to this screen.
     */
    private void loadDetails() {
        if (NetworkUtils.isNetworkAvailable())
            fetchDetails();
        else
            showNetworkAlert();
    }

    /**
     * The alert cannot be cancelled; Try Again calls loadDetails, so the alert repeats until the
     * network is back.
     */
    private void showNetworkAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Network Alert");
        builder.setMessage("Sorry! Not connected to internet")
                .setCancelable(false)
                .setPositiveButton("Try Again",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                loadDetails();
                            }
                        });
        builder.create().show();
    }

    private void fetchDetails() {
        progressDialog.setMessage("Please Wait ...");
        showProgress();
        StringRequest strReq = new StringRequest(Request.Method.POST, ApiUrls.apiUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Login Response: " + response);
                // The dialog is hidden first, so it closes whether or not parsing succeeds.
                hideProgress();
                try {
                    JSONObject jObj = new JSONObject(response);
                    if (jObj.getString("result").equalsIgnoreCase("success")) {
                        // Clearing first keeps a repeat fetch from adding a second set of rows.
                        details.clear();
                        for (int i = 0; i < KEYS.length; i++) {
                            ServiceInfo row = new ServiceInfo();
                            // The label goes into the type field and the value into the
                            // description field; for example, index 3 gives "Email" paired with
                            // the reply's "email" string.
                            row.setType(LABELS[i]);
                            // A field missing from the reply throws JSONException, which ends the
                            // loop at that index.
                            row.setDescription(jObj.getString(KEYS[i]));
                            details.add(row);
                        }
                        // The adapter is told about the new rows only after the whole loop has
                        // finished.
                        adapter.notifyDataSetChanged();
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
                Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
                // Errors show Volley's message, then close the progress dialog.
                hideProgress();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Volley calls this while building the request, so userId is read at send time.
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", "GetClientsDetails");
                params.put("clientid", userId);
                params.put("username", "YOUR_API_USERNAME");
                params.put("password", "YOUR_API_PASSWORD");
                params.put("responsetype", "json");
                params.put("accesskey", "YOUR_API_ACCESS_KEY");
                return params;
            }
        };
        // Caching is off so every load reaches the server.
        strReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(strReq, "req_login");
    }

    private void showProgress() {
        // The guards make extra show or hide calls do nothing.
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_account);
        context = this;
        // The client id comes from the intent rather than the stored user, so the caller decides
        // whose details are shown.
        userId = getIntent().getStringExtra("userId");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("My Account");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressDialog = new ProgressDialog(this);
        // Non-cancelable while a request runs.
        progressDialog.setCancelable(false);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        adapter = new CustomFieldAdapter(details, context, true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new DividerItemDecoration(context, LinearLayoutManager.VERTICAL));
        recyclerView.setAdapter(adapter);
        loadDetails();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up behaves as back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
