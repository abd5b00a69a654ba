/*
 * Edits the five nameservers of one domain. onCreate collects the five inputs into
 * nameServerInputs, wires the save button and calls loadNameServers. A single method, sendRequest,
 * handles both directions: with save false it posts DomainGetNameservers and fills the fields from
 * ns1 to ns5 in the reply; with save true it posts DomainUpdateNameservers with the current field
 * texts and leaves the screen on success. The network alert's retry always reloads rather than
 * saves, even when the alert was raised by a save attempt.
 */
package com.ralmenex.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralmenex.R;
import com.ralmenex.app.ApiUrls;
import com.ralmenex.app.AppController;
import com.ralmenex.helper.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateNameServerActivity extends AppCompatActivity {

    private static final String TAG = UpdateNameServerActivity.class.getSimpleName();
    private Context context;
    private ProgressDialog progressDialog;
    private String domainId, domainName;
    /**
     * The slots follow ns1 to ns5 in order, and the inputs are filled in onCreate before any
     * request is sent.
     */
    private EditText[] nameServerInputs = new EditText[5];

    private void loadNameServers() {
        if (NetworkUtils.isNetworkAvailable())
            sendRequest(false);
        else
            showNetworkAlert();
    }

    private void showNetworkAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Network Alert");
        builder.setMessage("Sorry! Not connected to internet")
                .setCancelable(false)
                .setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // This always reloads, whichever action found the network down.
                        loadNameServers();
                    }
                });
        builder.create().show();
    }

    /** DomainGetNameservers fills the fields; DomainUpdateNameservers (save) sends them. */
    private void sendRequest(final boolean save) {
        progressDialog.setMessage("Please Wait ...");
        showProgress();
        StringRequest strReq = new StringRequest(Request.Method.POST, ApiUrls.apiUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Login Response: " + response);
                // Hidden before parsing, so a bad reply cannot leave the progress dialog up.
                hideProgress();
                try {
                    JSONObject jObj = new JSONObject(response);
                    if (!jObj.getString("result").equalsIgnoreCase("success")) {
                        Toast.makeText(context, jObj.getString("message"), Toast.LENGTH_SHORT).show();
                    } else if (save) {
                        Toast.makeText(context, "Nameservers updated successfully", Toast.LENGTH_LONG).show();
                        // After a successful save the screen is closed, so the user returns to
                        // where they came from.
                        onBackPressed();
                    } else {
                        for (int i = 0; i < nameServerInputs.length; i++) {
                            // Slot i reads key "ns" + (i + 1): slot 0 reads "ns1" and slot 4 reads
                            // "ns5". optString gives an empty string for a missing key, so unused
                            // nameservers leave their fields blank rather than throwing.
                            nameServerInputs[i].setText(jObj.optString("ns" + (i + 1)));
                        }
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
                hideProgress();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The save flag chooses both the action and whether the nameserver fields are
                // added to the request.
                params.put("action", save ? "DomainUpdateNameservers" : "DomainGetNameservers");
                params.put("domainid", domainId);
                if (save) {
                    // The fields are read when Volley builds the body, and each is trimmed. Blank
                    // ns3 to ns5 are sent as empty strings.
                    for (int i = 0; i < nameServerInputs.length; i++) {
                        params.put("ns" + (i + 1), nameServerInputs[i].getText().toString().trim());
                    }
                }
                params.put("username", "YOUR_API_USERNAME");
                params.put("password", "YOUR_API_PASSWORD");
                params.put("responsetype", "json");
                params.put("accesskey", "YOUR_API_ACCESS_KEY");
                return params;
            }
        };
        // Caching is turned off so that a reload after a save shows what the server now holds.
        strReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(strReq, "req_login");
    }

    private void showProgress() {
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
        setContentView(R.layout.activity_update_name_server);
        context = this;
        domainId = getIntent().getStringExtra("domainId");
        domainName = getIntent().getStringExtra("domainName");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Managing " + domainName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        // This array must stay in the same order as the ns1 to ns5 keys, because the index i links
        // each input to its key.
        int[] ids = {R.id.inputNS1, R.id.inputNS2, R.id.inputNS3, R.id.inputNS4, R.id.inputNS5};
        for (int i = 0; i < ids.length; i++) {
            nameServerInputs[i] = (EditText) findViewById(ids[i]);
        }
        findViewById(R.id.btnSaveChanges).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first two nameservers are required, and a value made only of spaces
                // counts as empty.
                if (nameServerInputs[0].getText().toString().trim().isEmpty()
                        || nameServerInputs[1].getText().toString().trim().isEmpty()) {
                    Toast.makeText(context, "Please enter nameserver 1 and 2", Toast.LENGTH_SHORT).show();
                } else if (NetworkUtils.isNetworkAvailable()) {
                    sendRequest(true);
                } else {
                    showNetworkAlert();
                }
            }
        });
        loadNameServers();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
