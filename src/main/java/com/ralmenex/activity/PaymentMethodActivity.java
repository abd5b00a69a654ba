/*
 * Lets the client pick the payment method for one invoice. onCreate takes the invoice id, clears
 * the static selection, sets up the list and loads GetPaymentMethods into the shared methods list.
 * The confirm button sends UpdateInvoice with selectedModule only when a module has been chosen,
 * then closes the screen. selectedModule is the only state shared with the adapter, which sets it;
 * this class only resets and reads it.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Response;
import com.ralmenex.R;
import com.ralmenex.adapter.PaymentMethodAdapter;
import com.ralmenex.app.AppController;
import com.ralmenex.helper.NetworkUtils;
import com.ralmenex.model.ServiceInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists GetPaymentMethods for the invoice of the extra invoiceId; confirm sends UpdateInvoice with
 * the module chosen in PaymentMethodAdapter.
 */
public class PaymentMethodActivity extends AppCompatActivity {
    /**
     * Static and public so the adapter can store the chosen module without holding this activity;
     * an empty string means nothing is chosen yet.
     */
    public static String selectedModule = "";
    private Context context;
    private String invoiceId;
    private ProgressDialog progressDialog;
    private PaymentMethodAdapter adapter;
    /**
     * Each entry's name is the module sent to the server, and its type is the display name.
     */
    private ArrayList<ServiceInfo> methods = new ArrayList<>();

    private void loadMethods() {
        if (NetworkUtils.isNetworkAvailable())
            fetchMethods();
        else
            showNetworkAlert();
    }

    /**
     * Cannot be cancelled; Try Again calls loadMethods, which shows this alert again while still
     * offline.
     */
    private void showNetworkAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Network Alert");
        builder.setMessage("Sorry! Not connected to internet")
                .setCancelable(false)
                .setPositiveButton("Try Again",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                loadMethods();
                            }
                        });
        builder.create().show();
    }

    /**
     * No client or invoice id is sent, so the list is the same whatever the invoice.
     */
    private void fetchMethods() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("action", "GetPaymentMethods");
        AppController.post(context, progressDialog, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The reply holds the list at paymentmethods.paymentmethod; a missing key
                    // leads to the toast and leaves the list unchanged.
                    JSONArray list = response.getJSONObject("paymentmethods").getJSONArray("paymentmethod");
                    // The list is cleared in place, because the adapter holds this same list.
                    methods.clear();
                    for (int i = 0; i < list.length(); i++) {
                        ServiceInfo method = new ServiceInfo();
                        method.setName(list.getJSONObject(i).getString("module"));
                        method.setType(list.getJSONObject(i).getString("displayname"));
                        methods.add(method);
                    }
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    Toast.makeText(context, "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void updateInvoice() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("action", "UpdateInvoice");
        params.put("invoiceid", invoiceId);
        // The module, not its display name, is what gets sent to the server.
        params.put("paymentmethod", selectedModule);
        AppController.post(context, progressDialog, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Toast.makeText(context, "Payment method updated", Toast.LENGTH_SHORT).show();
                // Closing the screen lets the invoice screen reload and show the new method.
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_method);
        context = this;
        invoiceId = getIntent().getStringExtra("invoiceId");
        // a choice made for an earlier invoice doesn't carry over
        selectedModule = "";

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Payment Method");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // The adapter gets the same list object that fetchMethods refills.
        adapter = new PaymentMethodAdapter(methods, context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new DividerItemDecoration(context, LinearLayoutManager.VERTICAL));
        recyclerView.setAdapter(adapter);

        findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocks confirm until the adapter has set a module; the reset in onCreate makes
                // this hold for each new invoice.
                if (selectedModule.isEmpty())
                    Toast.makeText(context, "Please select a payment method", Toast.LENGTH_SHORT).show();
                else
                    updateInvoice();
            }
        });
        loadMethods();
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
