/*
 * Shows the replies of one support ticket in a list. onCreate reads the ticket id and subject from
 * the Intent, binds the adapter to the shared replies list and calls loadReplies. loadReplies
 * either fetches at once or shows a network alert whose "Try Again" button calls loadReplies
 * again, so the network check repeats until there is a connection. fetchReplies posts GetTicket,
 * refills the list from the reply and notifies the adapter. The progress dialog is shown before
 * each request and hidden on both the success and the error path.
 */
package com.ralmenex.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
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
import com.ralmenex.adapter.TicketReplyAdapter;
import com.ralmenex.app.ApiUrls;
import com.ralmenex.app.AppController;
import com.ralmenex.helper.NetworkUtils;
import com.ralmenex.model.MessageInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketRepliesActivity extends AppCompatActivity {

    private static final String TAG = TicketRepliesActivity.class.getSimpleName();
    private Context context;
    private ProgressDialog progressDialog;
    private String ticketId;
    private TicketReplyAdapter adapter;
    /**
     * The adapter holds this same list, so it is refilled in place and never replaced; after
     * changing it, the adapter must be notified.
     */
    private ArrayList<MessageInfo> replies = new ArrayList<>();

    private void loadReplies() {
        // Checked before each fetch, so no request is queued while offline.
        if (NetworkUtils.isNetworkAvailable())
            fetchReplies();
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
                        loadReplies();
                    }
                });
        builder.create().show();
    }

    private void fetchReplies() {
        // The message is set before the dialog is shown, so the dialog never appears with stale
        // text.
        progressDialog.setMessage("Please Wait ...");
        showProgress();
        StringRequest strReq = new StringRequest(Request.Method.POST, ApiUrls.apiUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Login Response: " + response);
                // Hidden before parsing, so an unparsable reply still clears the dialog.
                hideProgress();
                try {
                    JSONObject jObj = new JSONObject(response);
                    // Only a "result" of "success", in any case, updates the list. Any other value
                    // shows the server's "message". A missing "result" or "message" throws and
                    // goes to the JSON error toast.
                    if (jObj.getString("result").equalsIgnoreCase("success")) {
                        // Cleared only on success, so a failed reload leaves the earlier replies
                        // on screen.
                        replies.clear();
                        // Expects replies.reply to be an array. If either level is missing, the
                        // loop never runs and the list stays cleared but unrefreshed, because the
                        // JSON error toast is shown instead.
                        JSONArray replyList = jObj.getJSONObject("replies").getJSONArray("reply");
                        for (int i = 0; i < replyList.length(); i++) {
                            JSONObject replyObj = replyList.getJSONObject(i);
                            MessageInfo reply = new MessageInfo();
                            reply.setDate(replyObj.getString("date"));
                            reply.setSender(replyObj.getString("message"));
                            // The read flag is true only when the reply's userid equals
                            // HomeActivity.userId.
                            reply.setRead(replyObj.getString("userid").equals(HomeActivity.userId));
                            replies.add(reply);
                        }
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
                // Volley errors arrive here, including timeouts and HTTP failures. The dialog is
                // hidden here as well, so it never stays up after a failed request.
                Log.e(TAG, "Login Error: " + error.getMessage());
                Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
                hideProgress();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("action", "GetTicket");
                params.put("ticketid", ticketId);
                params.put("username", "YOUR_API_USERNAME");
                params.put("password", "YOUR_API_PASSWORD");
                params.put("responsetype", "json");
                params.put("accesskey", "YOUR_API_ACCESS_KEY");
                return params;
            }
        };
        // Caching is turned off so that each load gets the current replies from the server.
        strReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(strReq, "req_login");
    }

    private void showProgress() {
        // The isShowing guards let show and hide be called more than once without error.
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
        setContentView(R.layout.activity_ticket_replies);
        context = this;
        ticketId = getIntent().getStringExtra("ticketId");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title comes from the "subject" extra, and the ticket id from "ticketId".
        getSupportActionBar().setTitle(getIntent().getStringExtra("subject"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        adapter = new TicketReplyAdapter(replies, context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        loadReplies();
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
