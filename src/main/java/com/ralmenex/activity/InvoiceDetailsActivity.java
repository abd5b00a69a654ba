/*
 * Shows one invoice's number, dates, total, status and payment method. onCreate reads the invoice
 * id from the intent and the currency code from the stored user, then wires the views. onResume
 * then calls loadInvoice, which either runs fetchInvoice or shows a blocking alert whose Try Again
 * calls loadInvoice again. fetchInvoice posts a GetInvoice form through Volley while the shared
 * progress dialog covers the wait. Its reply callback either fills the text views or toasts the
 * server's message.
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
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralmenex.R;
import com.ralmenex.app.ApiUrls;
import com.ralmenex.app.AppController;
import com.ralmenex.helper.DatabaseHelper;
import com.ralmenex.helper.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One invoice from GetInvoice (extras invoiceId, isInvoiceUnpaid); an unpaid one offers a pay
 * button that opens PaymentMethodActivity for it.
 */
public class InvoiceDetailsActivity extends AppCompatActivity {

    private static final String TAG = InvoiceDetailsActivity.class.getSimpleName();
    /**
     * Set to the activity in onCreate, so the anonymous listeners below can build dialogs, toasts
     * and intents; inside them "this" would be the listener.
     */
    private Context context;
    /**
     * invoiceId comes from the launching intent and is both shown as the number and sent as
     * "invoiceid"; currencyCode prefixes the total.
     */
    private String invoiceId, currencyCode;
    /**
     * Built in onCreate, which always runs before onResume, so it exists before loadInvoice first
     * uses it.
     */
    private ProgressDialog progressDialog;
    private TextView numberView, dateView, dueDateView, totalView, statusView, paymentMethodView;

    /**
     * Checked on every call, so each retry from the alert tests the network afresh.
     */
    private void loadInvoice() {
        if (NetworkUtils.isNetworkAvailable())
            fetchInvoice();
        else
            showNetworkAlert();
    }

    /**
     * The dialog cannot be cancelled, so Try Again is the only way out; it calls loadInvoice,
     * which shows this alert again while still offline.
     */
    private void showNetworkAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Network Alert");
        builder.setMessage("Sorry! Not connected to internet")
                .setCancelable(false)
                .setPositiveButton("Try Again",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                loadInvoice();
                            }
                        });
        builder.create().show();
    }

    private void fetchInvoice() {
        progressDialog.setMessage("Please Wait ...");
        showProgress();
        // The response callback parses the raw string itself, so a reply that is not JSON ends in
        // the JSONException branch.
        StringRequest strReq = new StringRequest(Request.Method.POST, ApiUrls.apiUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Login Response: " + response);
                // The dialog is hidden before parsing, so it closes even when parsing fails.
                hideProgress();
                try {
                    JSONObject jObj = new JSONObject(response);
                    // Any result other than "success" (compared ignoring case) shows the server's
                    // "message" instead. A missing key throws, and fields set before that key keep
                    // their new text.
                    if (jObj.getString("result").equalsIgnoreCase("success")) {
                        dateView.setText(jObj.getString("date"));
                        dueDateView.setText(jObj.getString("duedate"));
                        // For example, currency "USD" and total "25.00" display as "USD 25.00".
                        totalView.setText(currencyCode + " " + jObj.getString("total"));
                        statusView.setText(jObj.getString("status"));
                        paymentMethodView.setText(jObj.getString("paymentmethod"));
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
                // Failed requests toast Volley's message and only then close the progress dialog.
                Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
                hideProgress();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when building the request body, so invoiceId is read at send
                // time rather than when the request object is created.
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", "GetInvoice");
                params.put("invoiceid", invoiceId);
                params.put("username", "YOUR_API_USERNAME");
                params.put("password", "YOUR_API_PASSWORD");
                params.put("responsetype", "json");
                params.put("accesskey", "YOUR_API_ACCESS_KEY");
                return params;
            }
        };
        // Caching is off so each return to the screen asks the server instead of reusing an
        // earlier reply.
        strReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(strReq, "req_login");
    }

    private void showProgress() {
        // Both guards make repeated show or hide calls harmless, for example a retry while the
        // dialog is already up.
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
        setContentView(R.layout.activity_invoice_details);
        context = this;
        invoiceId = getIntent().getStringExtra("invoiceId");
        // Read once per creation; a currency changed elsewhere is only picked up when the activity
        // is recreated.
        currencyCode = new DatabaseHelper(getApplicationContext()).getUser().get("currencyCode");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Invoice Details");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressDialog = new ProgressDialog(this);
        // Non-cancelable, so the user cannot dismiss it while a request is in flight.
        progressDialog.setCancelable(false);

        numberView = (TextView) findViewById(R.id.txtInvoiceNum);
        dateView = (TextView) findViewById(R.id.txtInvoiceDate);
        dueDateView = (TextView) findViewById(R.id.txtDueDate);
        totalView = (TextView) findViewById(R.id.txtTotal);
        statusView = (TextView) findViewById(R.id.txtStatus);
        paymentMethodView = (TextView) findViewById(R.id.txtPaymentMethod);
        // The number comes straight from the extra and shows before the fetch returns.
        numberView.setText(invoiceId);

        Button payButton = (Button) findViewById(R.id.btnPay);
        // The button becomes visible only when the extra is true; otherwise its visibility is
        // whatever the layout sets.
        if (getIntent().getBooleanExtra("isInvoiceUnpaid", false))
            payButton.setVisibility(View.VISIBLE);
        // The listener is attached either way and passes only the invoice id to the next screen.
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PaymentMethodActivity.class);
                intent.putExtra("invoiceId", invoiceId);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's Up arrow acts like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // fetched on each return, so a payment method changed on PaymentMethodActivity shows
        loadInvoice();
    }
}
