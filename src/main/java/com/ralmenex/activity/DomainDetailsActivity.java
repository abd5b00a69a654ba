/*
 * Shows one domain's registration and billing details and, for active domains, lets the user open
 * screens to update name servers or contact details. onCreate reads the domain id from the
 * launching intent and the client id and currency code from the stored user, then wires the two
 * update buttons. It calls loadDetails last. loadDetails either posts a GetClientsDomains request
 * to the app-wide request queue or shows a retry dialog that loops back to loadDetails. The
 * response listener fills the text views from the first returned domain, and the update buttons
 * forward the domain id and the name currently on screen.
 */
package com.ralmenex.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralmenex.R;
import com.ralmenex.app.ApiUrls;
import com.ralmenex.app.AppController;
import com.ralmenex.helper.DatabaseHelper;
import com.ralmenex.helper.NetworkUtils;
import com.ralmenex.helper.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DomainDetailsActivity extends AppCompatActivity {

    private static final String TAG = DomainDetailsActivity.class.getSimpleName();
    private Context context;
    private Toolbar toolbar;
    /**
     * domainId and clientId start as "0" and are sent as-is if they are not replaced in onCreate;
     * currencyCode is put in front of both amount fields.
     */
    private String domainId = "0",clientId = "0",currencyCode;
    /**
     * Non-cancelable progress dialog, shown while the details request is in flight and hidden by
     * whichever listener answers.
     */
    private ProgressDialog progressDialog;
    private SessionManager loginSession;
    private DatabaseHelper userSession;
    /**
     * These views are written only by the response listener, so they keep their layout text until
     * a successful response arrives.
     */
    private TextView domainNameView,registrationDateView,nextDueDateView,recurringAmountView,firstPaymentView,statusView,paymentMethodView,recurringPeriodView;
    /**
     * Row shown only when the returned status is active, and hidden for every other status.
     */
    private LinearLayout updateLayout;
    private Button nameServerButton,contactInfoButton;

    /**
     * Connectivity is checked before every fetch; without a network the retry dialog is shown, and
     * its button calls back here, so the user can loop until a connection appears.
     */
    private void loadDetails() {
        if (NetworkUtils.isNetworkAvailable())
            fetchDomainDetails();
        else
            showNetworkAlert();
    }

    /**
     * The dialog cannot be cancelled, so Try Again, which re-runs the connectivity check, is the
     * only way out of it.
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
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The progress dialog is shown before the request is queued, and both listeners dismiss it, so
     * the screen is not left blocked whatever the outcome.
     */
    private void fetchDomainDetails() {
        progressDialog.setMessage("Please Wait ...");
        showProgress();

        StringRequest strReq = new StringRequest(Request.Method.POST, ApiUrls.apiUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Login Response: " + response.toString());
                hideProgress();
                try {
                    JSONObject jObj = new JSONObject(response);
                    if (jObj.getString("result").equalsIgnoreCase("success")) {
                        // Both totalresults and the array length are checked; with zero results
                        // nothing is shown and no message appears, so the views keep their
                        // placeholder text.
                        if (jObj.getInt("totalresults") > 0) {
                            JSONArray jsonArray = jObj.getJSONObject("domains").getJSONArray("domain");
                            if (jsonArray.length() > 0) {
                                // Only the first element is read, because the request is filtered
                                // by domainid.
                                JSONObject jsonObject = jsonArray.getJSONObject(0);
                                domainNameView.setText(jsonObject.getString("domainname"));
                                registrationDateView.setText(jsonObject.getString("regdate"));
                                nextDueDateView.setText(jsonObject.getString("nextduedate"));
                                // For example, currencyCode "USD" and recurringamount "12.00"
                                // display as "USD 12.00".
                                recurringAmountView.setText(currencyCode+" "+jsonObject.getString("recurringamount"));
                                // A regperiod of "2" displays as "Every 2 Year/s"; the value is
                                // shown as received, with no conversion.
                                recurringPeriodView.setText("Every "+jsonObject.getString("regperiod")+" Year/s");
                                firstPaymentView.setText(currencyCode+" "+jsonObject.getString("firstpaymentamount"));
                                statusView.setText(jsonObject.getString("status"));
                                paymentMethodView.setText(jsonObject.getString("paymentmethodname"));
                                // The comparison ignores case, so "Active" and "ACTIVE" also show
                                // the update row; any other status keeps the update screens out of
                                // reach.
                                if (jsonObject.getString("status").equalsIgnoreCase("active")){
                                    updateLayout.setVisibility(View.VISIBLE);
                                }else {
                                    updateLayout.setVisibility(View.GONE);
                                }
                            }
                        }
                    } else {
                        // On a non-success result the server's message is shown; if that key is
                        // missing, getString throws and the catch below reports it instead.
                        Toast.makeText(context,
                                jObj.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                    // Missing keys also end up here, after the progress dialog has already been
                    // hidden at the top of onResponse.
                    Toast.makeText(context, "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures show the error text and still dismiss the progress
                // dialog.
                Log.e(TAG, "Login Error: " + error.getMessage());
                Toast.makeText(context,
                        error.getMessage(), Toast.LENGTH_LONG).show();
                hideProgress();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Sent as POST form fields; clientid and domainid are read when the request is
                // built, so they must already be set by onCreate.
                final Map<String, String> params = new HashMap<String, String>();
                params.put("action", "GetClientsDomains");
                params.put("clientid", clientId);
                params.put("domainid", domainId);
                params.put("username", "YOUR_API_USERNAME");
                params.put("password", "YOUR_API_PASSWORD");
                params.put("responsetype", "json");
                params.put("accesskey", "YOUR_API_ACCESS_KEY");
                return params;
            }
        };
        // Adding request to request queue
        strReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(strReq, "req_login");
    }

    /**
     * Both guards check isShowing, so a repeated show or a dismiss of a hidden dialog does
     * nothing.
     */
    private void showProgress() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_domain_details);
        context = this;
        // The extra replaces the default "0" only when it is present.
        if (getIntent().hasExtra("domainId"))
            domainId = getIntent().getStringExtra("domainId");

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Manage Domain");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        // session manager
        loginSession = new SessionManager(getApplicationContext());
        userSession = new DatabaseHelper(getApplicationContext());
        // The stored user supplies clientId and currencyCode, so it must be read before
        // loadDetails, because getParams and the amount formatting use these fields.
        HashMap<String, String> user = userSession.getUser();
        clientId = user.get("userId");
        currencyCode = user.get("currencyCode");

        domainNameView = (TextView) findViewById(R.id.txtDomainName);
        registrationDateView = (TextView) findViewById(R.id.txtRegistartionDate);
        nextDueDateView = (TextView) findViewById(R.id.txtNextDueDate);
        recurringAmountView = (TextView) findViewById(R.id.txtRecurringAmount);
        firstPaymentView = (TextView) findViewById(R.id.txtFirstPayment);
        statusView = (TextView) findViewById(R.id.txtStatus);
        paymentMethodView = (TextView) findViewById(R.id.txtpaymentMethod);
        recurringPeriodView = (TextView) findViewById(R.id.txtRecurring);
        updateLayout = (LinearLayout) findViewById(R.id.layoutUpdate);
        contactInfoButton = (Button) findViewById(R.id.btnUpdateContactInfo);
        nameServerButton = (Button) findViewById(R.id.btnUpdateNS);

        // The name passed on is whatever the last successful response wrote into domainNameView,
        // or the layout text if none has arrived.
        nameServerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UpdateNameServerActivity.class);
                intent.putExtra("domainId", domainId);
                intent.putExtra("domainName", domainNameView.getText().toString());
                startActivity(intent);
            }
        });
        contactInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UpdateDomainContactActivity.class);
                intent.putExtra("domainId", domainId);
                intent.putExtra("domainName", domainNameView.getText().toString());
                startActivity(intent);
            }
        });
        // The fetch starts only after every view is assigned, because the response listener writes
        // to all of them.
        loadDetails();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves the same as the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
