/*
 * Shows a client's upcoming hosting and domain renewals in two lists, lets the user narrow both
 * lists by days left, and asks the server to generate invoices for the chosen items. Every resume
 * runs loadData, which checks the network and posts two Volley requests; their responses refill
 * hostingItems and domainItems. Each item carries its days until due in quantity and its selection
 * in autoRenew. The spinner rebuilds both adapters over filtered copies of those lists, and the
 * continue button sends the ids of flagged items through generateInvoices. All callbacks run on
 * the main thread and share one progress dialog, one date format and the activity's fields.
 */
package com.ralmenex.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralmenex.R;
import com.ralmenex.adapter.ProductDomainRenewAdapter;
import com.ralmenex.app.ApiUrls;
import com.ralmenex.app.AppController;
import com.ralmenex.helper.NetworkUtils;
import com.ralmenex.model.ServiceInfo;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceDomainRenewActivity extends AppCompatActivity {

    private static final String TAG = ServiceDomainRenewActivity.class.getSimpleName();
    private Context context;
    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    private RecyclerView hostingRecyclerView;
    private ProductDomainRenewAdapter hostingAdapter;
    private RecyclerView domainRecyclerView;
    private ProductDomainRenewAdapter domainAdapter;
    private Button continueButton;
    /**
     * Master lists filled only by the network responses. The filter copies references out of them,
     * so the filtered lists hold the same ServiceInfo objects. Any change to an item's autoRenew
     * made while a filter is showing is therefore visible here, and generateInvoices reads these
     * lists.
     */
    private ArrayList<ServiceInfo> hostingItems = new ArrayList<>();
    private ArrayList<ServiceInfo> domainItems = new ArrayList<>();
    /**
     * Each heading is hidden or shown together with its list, depending on whether the list being
     * displayed is empty.
     */
    private TextView domainTitle, hostingTitle;
    private MaterialBetterSpinner dateRangeSpinner;

    //To calculate days
    private Date today;
    /**
     * Shared by the due-date parsing in both responses and by daysBetween. All of these run on the
     * main thread.
     */
    private SimpleDateFormat dateForm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_domain_renew);
        today = Calendar.getInstance ().getTime ();
        dateForm = new SimpleDateFormat("yyyy-MM-dd");
        context = this;
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Upcoming Renewals");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Not cancelable, so the user can't dismiss it while a request is pending. The same
        // instance serves all three requests.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        hostingRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_hosting);
        // At first each adapter wraps its master list directly. The spinner later swaps in
        // adapters over copies, and loadData swaps the master-list adapters back in.
        hostingAdapter = new ProductDomainRenewAdapter(hostingItems, context);
        // Tells RecyclerView that content changes never resize the view itself, so it can skip a
        // full relayout on each update.
        hostingRecyclerView.setHasFixedSize(true);
        LinearLayoutManager hostingLayoutManager = new LinearLayoutManager(context);
        hostingRecyclerView.setLayoutManager(hostingLayoutManager);
        hostingRecyclerView.addItemDecoration(new DividerItemDecoration(context, LinearLayoutManager.VERTICAL));
        hostingRecyclerView.setItemAnimator(new DefaultItemAnimator());
        hostingRecyclerView.setAdapter(hostingAdapter);
        hostingRecyclerView.setNestedScrollingEnabled(false);

        domainRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_domains);
        domainAdapter = new ProductDomainRenewAdapter(domainItems, context);
        domainRecyclerView.setHasFixedSize(true);
        LinearLayoutManager domainLayoutManager = new LinearLayoutManager(context);
        domainRecyclerView.setLayoutManager(domainLayoutManager);
        domainRecyclerView.addItemDecoration(new DividerItemDecoration(context, LinearLayoutManager.VERTICAL));
        domainRecyclerView.setItemAnimator(new DefaultItemAnimator());
        domainRecyclerView.setAdapter(domainAdapter);
        domainRecyclerView.setNestedScrollingEnabled(false);
        domainTitle = (TextView) findViewById(R.id.txtTitleDomain);
        hostingTitle = (TextView) findViewById(R.id.txtTitleHosting);

        dateRangeSpinner = (MaterialBetterSpinner) findViewById(R.id.spinnerDateRange);
        // Titles come from the date_range_titles array. The click position indexes the switch
        // below, so reordering that array changes which day window each title applies.
        ArrayAdapter<String> dateRangeAdapter = new ArrayAdapter<String>(context,
                R.layout.renew_spinner_layout, getResources().getStringArray(R.array.date_range_titles));
        dateRangeSpinner.setAdapter(dateRangeAdapter);
        dateRangeSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // New lists on every click hold references to the master items. Filtering
                // therefore never changes which items the master lists contain.
                ArrayList<ServiceInfo> tmpDomains = new ArrayList<> ();
                ArrayList<ServiceInfo> tmpHosting = new ArrayList<> ();
                switch (position){
                    // A new adapter over a full copy is set, rather than the master adapter, so
                    // every case leaves the views bound to a copy.
                    case 0: //All
                        tmpDomains.addAll(domainItems);
                        domainAdapter = new ProductDomainRenewAdapter(tmpDomains, context);
                        domainRecyclerView.setAdapter(domainAdapter);
                        domainAdapter.notifyDataSetChanged();
                        tmpHosting.addAll(hostingItems);
                        hostingAdapter = new ProductDomainRenewAdapter(tmpHosting, context);
                        hostingRecyclerView.setAdapter(hostingAdapter);
                        hostingAdapter.notifyDataSetChanged();
                        break;
                    case 1: //30 days
                            // quantity holds the days from today to the due date and is negative
                            // once the date has passed. The test "< 31" keeps anything due within
                            // 30 days plus everything overdue: 30 and -5 are kept, 31 is dropped.
                            for (int i = 0; i < domainItems.size(); i++) {
                                if(domainItems.get(i).getQuantity() < 31){
                                    tmpDomains.add(domainItems.get(i));
                                }
                            }
                        domainAdapter = new ProductDomainRenewAdapter(tmpDomains, context);
                        domainRecyclerView.setAdapter(domainAdapter);
                        domainAdapter.notifyDataSetChanged();

                        for (int i = 0; i < hostingItems.size(); i++) {
                            if(hostingItems.get(i).getQuantity() < 31){
                                tmpHosting.add(hostingItems.get(i));
                            }
                        }
                        hostingAdapter = new ProductDomainRenewAdapter(tmpHosting, context);
                        hostingRecyclerView.setAdapter(hostingAdapter);
                        hostingAdapter.notifyDataSetChanged();

                        break;
                    // With "< 181" the window is up to 180 days ahead, again including every
                    // overdue item.
                    case 2: //0-6 Months
                        for (int i = 0; i < domainItems.size(); i++) {
                            if(domainItems.get(i).getQuantity() < 181){
                                tmpDomains.add(domainItems.get(i));
                            }
                        }
                        domainAdapter = new ProductDomainRenewAdapter(tmpDomains, context);
                        domainRecyclerView.setAdapter(domainAdapter);
                        domainAdapter.notifyDataSetChanged();

                        for (int i = 0; i < hostingItems.size(); i++) {
                            if(hostingItems.get(i).getQuantity() < 181){
                                tmpHosting.add(hostingItems.get(i));
                            }
                        }
                        hostingAdapter = new ProductDomainRenewAdapter(tmpHosting, context);
                        hostingRecyclerView.setAdapter(hostingAdapter);
                        hostingAdapter.notifyDataSetChanged();

                        break;
                    // With "< 366" the window is up to 365 days ahead, plus every overdue item.
                    case 3: //0 - 1 year
                        for (int i = 0; i < domainItems.size(); i++) {
                            if(domainItems.get(i).getQuantity() < 366){
                                tmpDomains.add(domainItems.get(i));
                            }
                        }
                        domainAdapter = new ProductDomainRenewAdapter(tmpDomains, context);
                        domainRecyclerView.setAdapter(domainAdapter);
                        domainAdapter.notifyDataSetChanged();

                        for (int i = 0; i < hostingItems.size(); i++) {
                            if(hostingItems.get(i).getQuantity() < 366){
                                tmpHosting.add(hostingItems.get(i));
                            }
                        }
                        hostingAdapter = new ProductDomainRenewAdapter(tmpHosting, context);
                        hostingRecyclerView.setAdapter(hostingAdapter);
                        hostingAdapter.notifyDataSetChanged();
                        break;
                    // Any position beyond 3 behaves exactly like All.
                    default:
                        tmpDomains.addAll(domainItems);
                        domainAdapter = new ProductDomainRenewAdapter(tmpDomains, context);
                        domainRecyclerView.setAdapter(domainAdapter);
                        domainAdapter.notifyDataSetChanged();
                        tmpHosting.addAll(hostingItems);
                        hostingAdapter = new ProductDomainRenewAdapter(tmpHosting, context);
                        hostingRecyclerView.setAdapter(hostingAdapter);
                        hostingAdapter.notifyDataSetChanged();
                        break;
                }
                // Visibility follows the filtered copies, not the master lists. A window with no
                // matches hides the heading along with its list.
                if(tmpHosting.isEmpty()){
                    hostingTitle.setVisibility(View.GONE);
                    hostingRecyclerView.setVisibility(View.GONE);
                } else {
                    hostingTitle.setVisibility(View.VISIBLE);
                    hostingRecyclerView.setVisibility(View.VISIBLE);
                }
                if(tmpDomains.isEmpty()){
                    domainTitle.setVisibility(View.GONE);
                    domainRecyclerView.setVisibility(View.GONE);
                } else {
                    domainTitle.setVisibility(View.VISIBLE);
                    domainRecyclerView.setVisibility(View.VISIBLE);
                }
            }
        });

        continueButton = (Button) findViewById(R.id.btnContinue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the master lists, so this toast appears only when both loads kept
                // nothing, whatever filter is showing.
                if(domainItems.isEmpty() && hostingItems.isEmpty()){
                    Toast.makeText(context, "There is nothing to renew", Toast.LENGTH_SHORT).show();
                } else {
                    // Any flagged item in either master list allows the request. Items hidden by
                    // the current filter still count and are still sent.
                    boolean hostingChecked = false;
                    for (int i = 0; i < hostingItems.size(); i++) {
                        if(hostingItems.get(i).isAutoRenew()){
                            hostingChecked = true;
                        }
                    }
                    boolean domainChecked = false;
                    for (int i = 0; i < domainItems.size(); i++) {
                        if(domainItems.get(i).isAutoRenew()){
                            domainChecked = true;
                        }
                    }
                    if(hostingChecked || domainChecked){
                        generateInvoices();
                    } else {
                        Toast.makeText(context, "Select atleast one item to renew.",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

    }

    /**
     * Posts both loads, resets the spinner label to "All" and rebinds the adapters to the master
     * lists. The rebinding happens before any response can arrive. As a result, the
     * notifyDataSetChanged calls in the callbacks reach adapters showing the refilled lists
     * instead of an adapter left over from an earlier filter.
     */
    private void loadData(){
        if (NetworkUtils.isNetworkAvailable()){
            loadDomains();
            loadHostingServices();
            dateRangeSpinner.setText("All");
            domainAdapter = new ProductDomainRenewAdapter(domainItems, context);
            domainRecyclerView.setAdapter(domainAdapter);
            hostingAdapter = new ProductDomainRenewAdapter(hostingItems, context);
            hostingRecyclerView.setAdapter(hostingAdapter);
        }else {
            showNetworkAlert();
        }
    }

    /**
     * The dialog can't be cancelled, so the only way out is Try Again. That reruns loadData, which
     * shows this alert again if there is still no connection.
     */
    private void showNetworkAlert() {
        AlertDialog.Builder alertDialogBuilderUserInput = new AlertDialog.Builder(context);
        alertDialogBuilderUserInput.setTitle("Network Alert");
        alertDialogBuilderUserInput
                .setMessage("Sorry! Not connected to internet")
                .setCancelable(false).setPositiveButton("Try Again",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogBox, int id) {
                        loadData();
                    }
                });

        AlertDialog alertDialogAndroid = alertDialogBuilderUserInput.create();
        alertDialogAndroid.show();
    }

    /**
     * Fetches the client's products, keeps the active ones that recur, and fills hostingItems with
     * a display label and a day count for each.
     */
    private void loadHostingServices() {
        String tag_string_req = "req_login";

        progressDialog.setMessage("Please Wait ...");
        // Both loads call this. The isShowing check stops a second show, and whichever response
        // arrives first dismisses the shared dialog.
        showProgress();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                ApiUrls.apiUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Login Response: " + response.toString());
                hideProgress();

                try {
                    JSONObject jObj = new JSONObject(response);
                    // The list is cleared at the start of every response, so a reload replaces the
                    // items instead of appending to them.
                    hostingItems.clear();

                    if(jObj.getString("result").equalsIgnoreCase("success")) {
                        // When totalresults is zero, parsing and notify are skipped. The list
                        // stays empty and the section is hidden below.
                        if(jObj.getInt("totalresults") > 0){
                            JSONObject jObject = jObj.getJSONObject("products");
                            JSONArray productList = jObject.getJSONArray("product");
                            if(productList.length() > 0){
                                for (int i = 0; i < productList.length(); i++) {
                                    JSONObject JsonDataObject = productList.getJSONObject(i);

                                    ServiceInfo serviceInfo = new ServiceInfo();
                                    // The server id goes into name because generateInvoices sends
                                    // getName() as the serviceids values. The setters here are
                                    // display slots: the translated name goes into type, the
                                    // billing cycle into domain, and the currency code plus the
                                    // recurring amount into status.
                                    serviceInfo.setName(JsonDataObject.getString("id"));
                                    serviceInfo.setType(JsonDataObject.getString("translated_name"));
                                    String price = HomeActivity.currencyCode +" "
                                            + JsonDataObject.getString("recurringamount");
                                    serviceInfo.setDomain(JsonDataObject.getString("billingcycle"));
                                    serviceInfo.setStatus(price);
                                    serviceInfo.setAutoRenew(false);

                                    // Today is formatted and reparsed to drop the time of day.
                                    // Both dates are then midnight values whose getTime results
                                    // compare cleanly.
                                    String nextDueDate = JsonDataObject.getString("nextduedate");
                                    try {
                                        Date date = dateForm.parse(nextDueDate);
                                        String currentDate = dateForm.format(today);
                                        Date currentDate_ = dateForm.parse(currentDate);
                                        String daysFinal;
                                        // All three branches compute the same signed count and
                                        // differ only in the label. A due date ten days ahead
                                        // gives "Expiry Date: … (10 days)", the same day gives "(0
                                        // days)", and three days past gives "Expired On: … (-3
                                        // days)".
                                        if (currentDate_ .getTime() < date.getTime()){
                                            daysFinal = daysBetween(currentDate, nextDueDate);
                                            serviceInfo.setNextDueDate("Expiry Date: "
                                                    + nextDueDate + " ("+daysFinal+" days)");
                                        }else if (currentDate_ .getTime() == date.getTime()){
                                            daysFinal = daysBetween(currentDate, nextDueDate);
                                            serviceInfo.setNextDueDate("Expiry Date: "
                                                    + nextDueDate + " ("+daysFinal+" days)");
                                        }else{
                                            daysFinal = daysBetween(currentDate, nextDueDate);
                                            serviceInfo.setNextDueDate("Expired On: "
                                                    + nextDueDate + " ("+daysFinal+" days)");
                                        }
                                        // daysBetween returns a rounded int as text, so parseInt
                                        // accepts it. If the due date fails to parse, quantity and
                                        // the label are never set, but the item still goes on to
                                        // the status test.
                                        serviceInfo.setQuantity(Integer.parseInt(daysFinal));
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }

                                    // Every row is parsed, but only rows with an active status and
                                    // a billing cycle other than One Time are kept.
                                    if(JsonDataObject.getString("status").equalsIgnoreCase("active")){
                                        if(!JsonDataObject.getString("billingcycle").equalsIgnoreCase("One Time")){
                                            hostingItems.add(serviceInfo);
                                        }
                                    }
                                }
                            }
                            // Reaches the list only because loadData bound hostingAdapter to
                            // hostingItems before the request was sent.
                            hostingAdapter.notifyDataSetChanged();
                        }
                        if(hostingItems.isEmpty()){
                            hostingTitle.setVisibility(View.GONE);
                            hostingRecyclerView.setVisibility(View.GONE);
                        } else {
                            hostingTitle.setVisibility(View.VISIBLE);
                            hostingRecyclerView.setVisibility(View.VISIBLE);
                        }
                    }else{
                        // When result is not success, the server's message is shown and the list
                        // is left as cleared above.
                        Toast.makeText(context,
                                jObj.getString("message"),
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // getString and getInt throw on a missing key. One bad row stops the remaining
                    // rows and skips the notify and visibility updates for this response.
                    e.printStackTrace();
                    Toast.makeText(context, "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or HTTP failure, the Volley message is shown and the shared dialog
                // is dismissed.
                Log.e(TAG, "Login Error: " + error.getMessage());
                Toast.makeText(context,
                        error.getMessage(), Toast.LENGTH_LONG).show();
                hideProgress();
            }
        }) {

            // Volley sends this map as the form body of the POST. The action selects the product
            // list for HomeActivity.userId. The credential keys are removed only from the logged
            // copy; the returned map still carries them.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("action", "GetClientsProducts");
                params.put("clientid", HomeActivity.userId);
                params.put("username", "YOUR_API_IDENTIFIER");
                params.put("password", "YOUR_API_SECRET");
                params.put("responsetype", "json");
                params.put("accesskey", "YOUR_ACCESS_KEY");

                // Log the parameters without the credentials
                Map<String, String> loggedParams = new HashMap<>(params);
                loggedParams.remove("username");
                loggedParams.remove("password");
                loggedParams.remove("accesskey");
                Log.d("params", loggedParams.toString());
                return params;
            }

        };
        // Caching is off, so each resume reaches the server instead of reusing an earlier
        // response.
        strReq.setShouldCache(false);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    private void showProgress(){
        if(!progressDialog.isShowing()){
            progressDialog.show();
        }
    }

    private void hideProgress(){
        if (progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    /**
     * Same request and response shape as loadHostingServices, but for domains, with the expiry
     * date driving the day count.
     */
    private void loadDomains(){
        String tag_string_req = "req_login";

        progressDialog.setMessage("Please Wait ...");
        showProgress();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                ApiUrls.apiUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Login Response: " + response.toString());
                hideProgress();

                try {
                    JSONObject jObj = new JSONObject(response);
                    domainItems.clear();

                    if(jObj.getString("result").equalsIgnoreCase("success")) {
                        if(jObj.getInt("totalresults") > 0){
                            JSONObject jObject = jObj.getJSONObject("domains");
                            JSONArray domainList = jObject.getJSONArray("domain");
                            if(domainList.length() > 0){
                                for (int i = 0; i < domainList.length(); i++) {
                                    JSONObject JsonDataObject = domainList.getJSONObject(i);

                                    ServiceInfo serviceInfo = new ServiceInfo();
                                    serviceInfo.setName(JsonDataObject.getString("id"));
                                    // The domain name goes into type, and the registration period
                                    // plus " Year(s)" goes into the domain slot.
                                    serviceInfo.setType(JsonDataObject.getString("domainname"));
                                    String price = HomeActivity.currencyCode +" "
                                            + JsonDataObject.getString("recurringamount");
                                    serviceInfo.setDomain(JsonDataObject.getString("regperiod") + " Year(s)");
                                    serviceInfo.setStatus(price);

                                    String nextDueDate = JsonDataObject.getString("expirydate");
                                    serviceInfo.setAutoRenew(false);
                                    // Inactive domains are skipped entirely. An expiry of
                                    // "0000-00-00" is labelled instead of being parsed.
                                    if(JsonDataObject.getString("status").equalsIgnoreCase("active")){
                                        if (nextDueDate.equals("0000-00-00")) {
                                            serviceInfo.setNextDueDate("Past Renewable Period");
                                        } else {
                                            try {
                                                Date date = dateForm.parse(nextDueDate);
                                                String currentDate = dateForm.format(today);
                                                Date currentDate_ = dateForm.parse(currentDate);
                                                String daysFinal;
                                                if (currentDate_ .getTime() < date.getTime()){
                                                    daysFinal = daysBetween(currentDate, nextDueDate);
                                                    serviceInfo.setNextDueDate("Expiry Date: "
                                                            + nextDueDate + " ("+daysFinal+" days)");
                                                }else if (currentDate_ .getTime() == date.getTime()){
                                                    daysFinal = daysBetween(currentDate, nextDueDate);
                                                    serviceInfo.setNextDueDate("Expiry Date: "
                                                            + nextDueDate + " ("+daysFinal+" days)");
                                                }else{
                                                    daysFinal = daysBetween(currentDate, nextDueDate);
                                                    serviceInfo.setNextDueDate("Expired On: "
                                                            + nextDueDate + " ("+daysFinal+" days)");
                                                }
                                                // Same signed day count as for hosting, so the
                                                // spinner windows treat domains and services alike.
                                                serviceInfo.setQuantity(Integer.parseInt(daysFinal));
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                            }
                                            domainItems.add(serviceInfo);
                                        }
                                    }
                                }
                            }
                            // Reaches the list only because loadData bound domainAdapter to
                            // domainItems before the request was sent.
                            domainAdapter.notifyDataSetChanged();
                        }
                        if(domainItems.isEmpty()){
                            domainTitle.setVisibility(View.GONE);
                            domainRecyclerView.setVisibility(View.GONE);
                        } else {
                            domainTitle.setVisibility(View.VISIBLE);
                            domainRecyclerView.setVisibility(View.VISIBLE);
                        }
                    }else{
                        Toast.makeText(context,
                                jObj.getString("message"),
                                Toast.LENGTH_SHORT).show();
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
                Toast.makeText(context,
                        error.getMessage(), Toast.LENGTH_LONG).show();
                hideProgress();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("action", "GetClientsDomains");
                params.put("clientid", HomeActivity.userId);
                params.put("username", "YOUR_API_IDENTIFIER");
                params.put("password", "YOUR_API_SECRET");
                params.put("responsetype", "json");
                params.put("accesskey", "YOUR_ACCESS_KEY");

                // Log the parameters without the credentials
                Map<String, String> loggedParams = new HashMap<>(params);
                loggedParams.remove("username");
                loggedParams.remove("password");
                loggedParams.remove("accesskey");
                Log.d("params", loggedParams.toString());
                return params;
            }

        };
        strReq.setShouldCache(false);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Posts the ids of flagged services and domains and leaves the screen when the server reports
     * success.
     */
    private void generateInvoices() {
        String tag_string_req = "req_login";

        progressDialog.setMessage("Please Wait ...");
        showProgress();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                ApiUrls.apiUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Login Response: " + response.toString());
                hideProgress();

                try {
                    JSONObject jObj = new JSONObject(response);
                    if(jObj.getString("result").equalsIgnoreCase("success")) {
                        // On success the screen closes as if Back were pressed. On any other
                        // result the server's message is shown and the user can try again.
                        onBackPressed();
                    }else{
                        Toast.makeText(context,
                                jObj.getString("message"),
                                Toast.LENGTH_SHORT).show();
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
                Toast.makeText(context,
                        error.getMessage(), Toast.LENGTH_LONG).show();
                hideProgress();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("action", "GenInvoices");
                params.put("clientid", HomeActivity.userId);
                params.put("username", "YOUR_API_IDENTIFIER");
                params.put("password", "YOUR_API_SECRET");
                params.put("responsetype", "json");
                params.put("accesskey", "YOUR_ACCESS_KEY");

                // Selected services and domains are sent as indexed arrays
                int i = 0;
                for (int j = 0; j < hostingItems.size(); j++) {
                    if (hostingItems.get(j).isAutoRenew()){
                        params.put("serviceids["+i+"]", hostingItems.get(j).getName());
                        i = i + 1;
                    }
                }
                int k = 0;
                for (int j = 0; j < domainItems.size(); j++) {
                    if (domainItems.get(j).isAutoRenew()){
                        params.put("domainids["+k+"]", domainItems.get(j).getName());
                        k = k + 1;
                    }
                }

                // Log the parameters without the credentials
                Map<String, String> loggedParams = new HashMap<>(params);
                loggedParams.remove("username");
                loggedParams.remove("password");
                loggedParams.remove("accesskey");
                Log.d("params", loggedParams.toString());
                return params;
            }

        };
        // A 30-second timeout with zero retries, so Volley sends this POST once and does not
        // resend it after a slow reply.
        int socketTimeout = 30000;// 30 seconds
        DefaultRetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strReq.setRetryPolicy(policy);
        strReq.setShouldCache(false);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves exactly like the Back key.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns the whole days from the later of _from and the current day to _to, as signed decimal
     * text. Callers pass today's string and a due date already parsed with dateForm. Ten days
     * ahead gives "10"; five days past gives "-5".
     */
    public String daysBetween(String _from, String _to) {
        Date d1 = null, d2 = null;
        Date today = null;

        try {
            d1 = dateForm.parse(_from);
            d2 = dateForm.parse(_to);
            // This local today is the current day at call time and hides the field of the same
            // name.
            today = dateForm.parse(dateForm.format(new Date()));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Count from the later of the start date and today
        int year1 = 0, month1 = 0, day1 = 0, year2, month2, day2;
        if (d1 != null) {
            // Callers pass today's own string, which is never after today, so the count starts
            // from the current day.
            if (d1.after(today)){
                Calendar _from_ = Calendar.getInstance();
                _from_.setTime(d1);
                year1 = _from_.get(Calendar.YEAR);
                month1 = _from_.get(Calendar.MONTH);
                day1 = _from_.get(Calendar.DAY_OF_MONTH);
            } else {
                Calendar _from_ = Calendar.getInstance();
                _from_.setTime(today);
                year1 = _from_.get(Calendar.YEAR);
                month1 = _from_.get(Calendar.MONTH);
                day1 = _from_.get(Calendar.DAY_OF_MONTH);
            }
        }

        Calendar _to_ = Calendar.getInstance();
        _to_.setTime (d2);
        year2 = _to_.get(Calendar.YEAR);
        month2 = _to_.get(Calendar.MONTH);
        day2 = _to_.get(Calendar.DAY_OF_MONTH);

        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        // clear wipes the time fields, so both calendars hold local midnight and their difference
        // is a whole number of days.
        c1.clear();
        c1.set(year1, month1, day1);
        c2.clear();
        c2.set(year2, month2, day2);
        long diff = c2.getTimeInMillis() - c1.getTimeInMillis();
        // 86,400,000 ms per day. Across a daylight-saving change, a one-day span can be 23 hours,
        // which gives 0.958. Math.round brings that back to 1.
        float dayCount = (float) diff/(1000*60*60*24);
        // Appending "" turns the rounded int into plain decimal text, which callers read back with
        // Integer.parseInt.
        return Math.round(dayCount) + "";
    }

    @Override
    public void onResume() {
        super.onResume();
        loadData();
    }
}
