/*
 * Shows the signed-in user's paid invoices as a vertical list, reloading them from the server each
 * time the fragment resumes. A refresh checks connectivity first, then posts a GetInvoices request
 * through the shared Volley queue and rebuilds the list from the JSON reply. The invoices list is
 * shared by three parties: the response handler clears and refills it, InvoiceAdapter renders it,
 * and the row click handler reads an invoice id from it by position. onCreate must run before any
 * fetch, because it sets the context and progress dialog that fetchInvoices and the dialogs use.
 * onCreateView creates the adapter that the response handler notifies. Tapping a row opens
 * InvoiceDetailsActivity with the invoice id and isInvoiceUnpaid set to false.
 */
package com.ralmenex.invoices;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralmenex.R;
import com.ralmenex.adapter.InvoiceAdapter;
import com.ralmenex.activity.HomeActivity;
import com.ralmenex.activity.InvoiceDetailsActivity;
import com.ralmenex.app.ApiUrls;
import com.ralmenex.app.AppController;
import com.ralmenex.helper.NetworkUtils;
import com.ralmenex.helper.RecyclerItemClickListener;
import com.ralmenex.model.ContactInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaidInvoicesFragment extends Fragment {

    private static final String TAG = PaidInvoicesFragment.class.getSimpleName();
    private RecyclerView recyclerView;
    private InvoiceAdapter adapter;

    private Context context;
    private ProgressDialog progressDialog;

    /**
     * The adapter holds this list by reference. It is changed in place and never reassigned, so
     * the adapter keeps seeing the refreshed rows.
     */
    private ArrayList<ContactInfo> invoices = new ArrayList<>();


    /**
     * Every refresh starts here. Offline, it shows a dialog whose button calls back into this
     * method, so the user loops until a connection is found.
     */
    private void fetchInvoicesIfOnline() {
        if (NetworkUtils.isNetworkAvailable())
            fetchInvoices();
        else
            showNoNetworkDialog();
    }

    private void showNoNetworkDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Network Alert");
        // The dialog is not cancelable, so "Try Again" is the only way to close it; that button
        // checks the network again and may reopen this dialog.
        builder.setMessage("Sorry! Not connected to internet")
                .setCancelable(false)
                .setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fetchInvoicesIfOnline();
                    }
                });
        builder.create().show();
    }

    /**
     * The request is sent asynchronously and this method returns at once. The spinner stays up
     * until either the success or the error listener hides it.
     */
    private void fetchInvoices() {
        progressDialog.setMessage("Please Wait ...");
        showProgress();
        StringRequest strReq = new StringRequest(Request.Method.POST,
                ApiUrls.apiUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Login Response: " + response.toString());
                // The spinner is hidden before parsing, so it closes even when the JSON turns out
                // to be malformed.
                hideProgress();
                try {
                    JSONObject jObj = new JSONObject(response);
                    // The list is cleared before the result is checked, so a server failure or
                    // parse error shows an empty list rather than stale rows.
                    invoices.clear();
                    String result = jObj.getString("result");
                    if (result.equalsIgnoreCase("success")) {
                        int totalresults = jObj.getInt("totalresults");
                        // When totalresults is 0, the invoices object is never read, and the list
                        // stays empty.
                        if (totalresults > 0) {
                            JSONObject invoiceObj = jObj.getJSONObject("invoices");
                            JSONArray invoiceList = invoiceObj.getJSONArray("invoice");
                            if (invoiceList.length() > 0) {
                                for (int i = 0; i < invoiceList.length(); i++) {
                                    JSONObject invoice = invoiceList.getJSONObject(i);
                                    ContactInfo contactInfo = new ContactInfo();

                                    // ContactInfo fields carry invoice data. Name holds the
                                    // invoice id (read back on click), email holds the invoice
                                    // number, company holds the issue date and address holds the
                                    // due date. Phone holds the currency code and total joined by
                                    // a space, e.g. "USD" and "12.50" become "USD 12.50".
                                    contactInfo.setName(invoice.getString("id"));
                                    contactInfo.setEmail(invoice.getString("invoicenum"));
                                    contactInfo.setCompany(invoice.getString("date"));
                                    contactInfo.setAddress(invoice.getString("duedate"));
                                    contactInfo.setPhone(invoice.getString("currencycode") + " " + invoice.getString("total"));

                                    // All invoices arrive and are filtered here, keeping only
                                    // those whose status is "paid" in any letter case. The list
                                    // can therefore be empty even when totalresults is positive.
                                    String status = invoice.getString("status");
                                    if (status.equalsIgnoreCase("paid")) {
                                        invoices.add(contactInfo);
                                    }
                                }
                            }
                        }
                    } else {
                        // For any result other than "success", the server's message is toasted; a
                        // reply without a message key throws and is handled by the catch below.
                        String errorMessage = jObj.getString("message");
                        Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(context, "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
                // The adapter is notified on every path (success, server failure or parse error),
                // so the view always matches the list.
                adapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or HTTP failure the list is not touched, so the rows from the last
                // successful load stay visible.
                Log.e(TAG, "Login Error: " + error.getMessage());
                Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
                hideProgress();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("action", "GetInvoices");
                params.put("userid", HomeActivity.userId);
                params.put("username", "YOUR_API_IDENTIFIER");
                params.put("password", "YOUR_API_SECRET");
                params.put("responsetype", "json");
                params.put("accesskey", "YOUR_API_ACCESS_KEY");

                return params;
            }

        };
        // Caching is off, so every resume fetches fresh data instead of replaying an earlier
        // reply.
        strReq.setShouldCache(false);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "req_login");
    }


    /**
     * Both helpers check isShowing first, so repeated calls do nothing; a resume while a request
     * is still pending does not stack dialogs.
     */
    private void showProgress() {
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recycler_view, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // The adapter gets the shared list and the context set in onCreate, which the lifecycle
        // runs before onCreateView.
        adapter = new InvoiceAdapter(invoices, context);

        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addItemDecoration(new DividerItemDecoration(context, LinearLayoutManager.VERTICAL));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.setAdapter(adapter);

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                // The position indexes invoices directly, so this relies on the adapter showing
                // the list in the same order. getName returns the invoice id stored above.
                String invoiceId = invoices.get(position).getName();
                Intent intent = new Intent(context, InvoiceDetailsActivity.class);
                intent.putExtra("invoiceId", invoiceId);
                intent.putExtra("isInvoiceUnpaid", false);
                startActivity(intent);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }

        }));

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is stored once and reused as the context for dialogs, toasts, the adapter
        // and the layout manager.
        context = getActivity();
        progressDialog = new ProgressDialog(context);
        // Since the dialog is not cancelable, only hideProgress can close it.
        progressDialog.setCancelable(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetching on every resume also reloads the list after returning from
        // InvoiceDetailsActivity.
        fetchInvoicesIfOnline();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
