/*
 * Loads the client's account counts and shows them in four text views. onCreate sets up the
 * context and progress dialog, and onCreateView binds the four views. Each onResume then posts a
 * details request with stats turned on. The response handler writes the counts straight from the
 * stats object; a non-success result or a parse error shows a toast, and the views keep their old
 * text. Offline, a non-cancelable dialog keeps offering a retry until a request can be sent.
 */
package com.ralmenex.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralmenex.R;
import com.ralmenex.activity.HomeActivity;
import com.ralmenex.app.ApiUrls;
import com.ralmenex.app.AppController;
import com.ralmenex.helper.NetworkUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Home section: the client's counts of active services, active domains, unpaid invoices and
 * open tickets from GetClientsDetails stats.
 */
public class HomeFragment extends Fragment {

    private static final String TAG = HomeFragment.class.getSimpleName();
    private Context context;
    private ProgressDialog progressDialog;
    private TextView servicesView, domainsView, invoicesView, ticketsView;

    /**
     * Gate before every fetch; when offline nothing is sent.
     */
    private void fetchStatsIfOnline() {
        if (NetworkUtils.isNetworkAvailable())
            fetchStats();
        else
            showNoNetworkDialog();
    }

    private void showNoNetworkDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Network Alert");
        // Try Again reruns the network check, so a device that is still offline gets a fresh
        // dialog.
        builder.setMessage("Sorry! Not connected to internet")
                .setCancelable(false)
                .setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fetchStatsIfOnline();
                    }
                });
        builder.create().show();
    }

    private void fetchStats() {
        progressDialog.setMessage("Please Wait ...");
        // Stays up until the success or error listener hides it.
        showProgress();
        StringRequest strReq = new StringRequest(Request.Method.POST,
                ApiUrls.apiUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Login Response: " + response);
                // Dismissed first, so every outcome, including a JSON error, clears it.
                hideProgress();
                try {
                    JSONObject jObj = new JSONObject(response);
                    if (jObj.getString("result").equalsIgnoreCase("success")) {
                        // Counts are shown as the server's strings with no number parsing. For
                        // example, "3" under productsnumactive appears as 3 in the services view.
                        // Any missing key throws into the catch below.
                        JSONObject stats = jObj.getJSONObject("stats");
                        servicesView.setText(stats.getString("productsnumactive"));
                        domainsView.setText(stats.getString("numactivedomains"));
                        invoicesView.setText(stats.getString("numunpaidinvoices"));
                        ticketsView.setText(stats.getString("numactivetickets"));
                    } else {
                        // Reached when result is anything but success, compared ignoring case. The
                        // four counts keep their previous text.
                        Toast.makeText(context, jObj.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A key missing midway leaves the views already set showing new values and the
                    // rest showing old ones.
                    e.printStackTrace();
                    Toast.makeText(context, "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Login Error: " + error.getMessage());
                // Network and HTTP failures leave all four counts untouched.
                Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
                hideProgress();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("action", "GetClientsDetails");
                params.put("clientid", HomeActivity.userId);
                // Asks the server to include the stats object that the success branch reads.
                // Without it, getJSONObject("stats") throws.
                params.put("stats", "true");
                params.put("username", "YOUR_API_USERNAME");
                params.put("password", "YOUR_API_PASSWORD");
                params.put("responsetype", "json");
                params.put("accesskey", "YOUR_API_ACCESS_KEY");
                return params;
            }
        };
        // No caching, so the counts are current on each resume.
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // Bound here, after onCreate and before onResume starts a fetch. These fields are never
        // cleared, so the response handler finds them set.
        servicesView = (TextView) view.findViewById(R.id.txtServicesCount);
        domainsView = (TextView) view.findViewById(R.id.txtDomainsCount);
        invoicesView = (TextView) view.findViewById(R.id.txtInvoicesCount);
        ticketsView = (TextView) view.findViewById(R.id.txtTicketsCount);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken before onCreateView and onResume, which use it for dialogs and toasts.
        context = getActivity();
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the counts each time the fragment returns to the foreground.
        fetchStatsIfOnline();
    }
}
