/*
 * Lists the client's support tickets and opens the reply thread of the one tapped. onCreate sets
 * up the context and progress dialog, and onCreateView wires a RecyclerView over the tickets list
 * with a tap listener. Every onResume posts a tickets request for the client id. The response
 * handler clears the list, refills it from the tickets array and notifies the adapter on every
 * outcome. Without a network, a non-cancelable dialog keeps offering retries.
 */
package com.ralmenex.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralmenex.R;
import com.ralmenex.activity.TicketRepliesActivity;
import com.ralmenex.activity.HomeActivity;
import com.ralmenex.adapter.SupportTicketAdapter;
import com.ralmenex.app.ApiUrls;
import com.ralmenex.app.AppController;
import com.ralmenex.helper.NetworkUtils;
import com.ralmenex.helper.RecyclerItemClickListener;
import com.ralmenex.model.OrderInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketsFragment extends Fragment {

    private static final String TAG = TicketsFragment.class.getSimpleName();
    private Context context;
    private ProgressDialog progressDialog;
    private SupportTicketAdapter adapter;
    /**
     * Shared by the adapter, the response handler and the tap listener. It is cleared and refilled
     * in place and never reassigned.
     */
    private ArrayList<OrderInfo> tickets = new ArrayList<>();

    /**
     * Checked before every load; when offline nothing is sent.
     */
    private void fetchTicketsIfOnline() {
        if (NetworkUtils.isNetworkAvailable())
            fetchTickets();
        else
            showNoNetworkDialog();
    }

    private void showNoNetworkDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Network Alert");
        // Try Again reruns the check, so the dialog keeps coming back until the network is
        // available.
        builder.setMessage("Sorry! Not connected to internet")
                .setCancelable(false)
                .setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fetchTicketsIfOnline();
                    }
                });
        builder.create().show();
    }

    private void fetchTickets() {
        progressDialog.setMessage("Please Wait ...");
        // Stays visible until a listener below hides it.
        showProgress();
        StringRequest strReq = new StringRequest(Request.Method.POST, ApiUrls.apiUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Login Response: " + response);
                // Dismissed before parsing, so a JSON error cannot leave it up.
                hideProgress();
                try {
                    JSONObject jObj = new JSONObject(response);
                    // Cleared before the result check, so failures show an empty list rather than
                    // old tickets.
                    tickets.clear();
                    if (jObj.getString("result").equalsIgnoreCase("success")) {
                        // With no results the tickets object is never read.
                        if (jObj.getInt("totalresults") > 0) {
                            JSONArray ticketList = jObj.getJSONObject("tickets").getJSONArray("ticket");
                            for (int i = 0; i < ticketList.length(); i++) {
                                JSONObject ticketObj = ticketList.getJSONObject(i);
                                OrderInfo ticket = new OrderInfo();
                                ticket.setId(ticketObj.getString("id"));
                                // Ticket fields are stored in reused OrderInfo slots: subject in
                                // paymentMethod, status in total, deptname in note and lastreply
                                // in status. The tap listener reads the subject back through
                                // getPaymentMethod.
                                ticket.setPaymentMethod(ticketObj.getString("subject"));
                                ticket.setTotal(ticketObj.getString("status"));
                                ticket.setNote(ticketObj.getString("deptname"));
                                ticket.setStatus(ticketObj.getString("lastreply"));
                                tickets.add(ticket);
                            }
                        }
                    } else {
                        Toast.makeText(context, jObj.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A throw partway through keeps the tickets parsed before it.
                    e.printStackTrace();
                    Toast.makeText(context, "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
                // Runs on every outcome of the response, so the rows match the list as left above.
                adapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Login Error: " + error.getMessage());
                // Volley failures leave the previous list in place.
                Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
                hideProgress();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Form body of the POST; clientid is taken from the static HomeActivity.userId
                // when the body is built.
                params.put("action", "GetTickets");
                params.put("clientid", HomeActivity.userId);
                params.put("username", "YOUR_API_USERNAME");
                params.put("password", "YOUR_API_PASSWORD");
                params.put("responsetype", "json");
                params.put("accesskey", "YOUR_API_ACCESS_KEY");
                return params;
            }
        };
        // Caching off, so each resume fetches the current tickets.
        strReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(strReq, "req_login");
    }

    private void showProgress() {
        // Guarded so that overlapping fetches show only one dialog.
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
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        adapter = new SupportTicketAdapter(tickets, context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new DividerItemDecoration(context, LinearLayoutManager.VERTICAL));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent(context, TicketRepliesActivity.class);
                // Both extras come from the tapped row: its id and the subject kept in the
                // paymentMethod slot. For example, a ticket with id "42" and subject "Login issue"
                // sends exactly those two strings.
                intent.putExtra("ticketId", tickets.get(position).getId());
                intent.putExtra("subject", tickets.get(position).getPaymentMethod());
                startActivity(intent);
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onCreateView builds the adapter and before onResume shows dialogs.
        context = getActivity();
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches each time the fragment comes back to the foreground.
        fetchTicketsIfOnline();
    }
}
