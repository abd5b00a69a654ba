/*
 * One class serving two levels of the order flow, chosen by the "gid" extra. Without it, the
 * GetProducts reply is reduced to one row per group, and tapping a row starts this class again
 * with that group's id and name. With it, the request asks for that group only, and each product
 * becomes a plan whose prices are formatted by toPlan. Both modes share fetchProducts, which
 * clears and refills the lists the adapters hold. The cart badge is redrawn from SessionManager on
 * every resume.
 */
package com.ralmenex.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralmenex.R;
import com.ralmenex.adapter.ProductGroupAdapter;
import com.ralmenex.adapter.ProductPlanAdapter;
import com.ralmenex.app.ApiUrls;
import com.ralmenex.app.AppController;
import com.ralmenex.helper.DatabaseHelper;
import com.ralmenex.helper.NetworkUtils;
import com.ralmenex.helper.RecyclerItemClickListener;
import com.ralmenex.helper.SessionManager;
import com.ralmenex.model.ServiceInfo;
import com.ralmenex.model.TicketInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the product groups from GetProducts. Tapping a group opens this screen again with its
 * "gid" and "groupName", where it lists that group's plans through ProductPlanAdapter.
 */
public class ProductGroupsActivity extends AppCompatActivity {

    private static final String TAG = ProductGroupsActivity.class.getSimpleName();
    /**
     * Order matters: a plan's prices are listed in this order, and each cycle name is also the key
     * read from the pricing object.
     */
    private static final String[] CYCLES = {"monthly", "quarterly", "semiannually", "annually"};
    private Context context;
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private ProgressDialog progressDialog;
    /**
     * Used only to read the cart count for the toolbar badge.
     */
    private SessionManager cartCounter;
    /**
     * groupId being null or not decides the mode throughout the class; currencyCode picks which
     * pricing block a plan reads.
     */
    private String groupId, currencyCode;
    /**
     * groups feeds the group list and plans feeds the plan list; only the one matching the mode is
     * filled.
     */
    private ArrayList<ServiceInfo> groups = new ArrayList<>();
    private ArrayList<TicketInfo> plans = new ArrayList<>();

    /**
     * The alert cannot be cancelled; Try Again calls this method again, so the network is
     * rechecked each time.
     */
    private void fetchProductsIfOnline() {
        if (NetworkUtils.isNetworkAvailable()) {
            fetchProducts();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Network Alert");
            builder.setMessage("Sorry! Not connected to internet")
                    .setCancelable(false)
                    .setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            fetchProductsIfOnline();
                        }
                    });
            builder.create().show();
        }
    }

    /**
     * A onetime plan is priced by its monthly entry; a periodic plan lists every offered cycle,
     * for example "USD 10.00 Monthly". A price of -1.00 means the cycle is not offered.
     */
    private TicketInfo toPlan(JSONObject product) throws JSONException {
        // The TicketInfo fields hold plan data: status is the name, department the description,
        // subject the product id, lastReply the type, priority the one-time price text, ticketId
        // the "onetime" marker, and replies the per-cycle prices.
        TicketInfo plan = new TicketInfo();
        plan.setStatus(product.getString("name"));
        plan.setDepartment(product.getString("description"));
        plan.setSubject(product.getString("pid"));
        plan.setLastReply(product.getString("type"));
        // The pricing object is keyed by currency code; a reply without the user's currency throws
        // JSONException.
        JSONObject pricing = product.getJSONObject("pricing").getJSONObject(currencyCode);
        ArrayList<String> prices = new ArrayList<>();
        if (product.getString("paytype").equalsIgnoreCase("onetime")) {
            // For example, currency "USD" and monthly "49.00" give "USD 49.00 One Time", and the
            // replies list stays empty.
            plan.setPriority(currencyCode + " " + pricing.getString("monthly") + " One Time");
            plan.setTicketId("onetime");
        } else {
            for (String cycle : CYCLES) {
                // With monthly "10.00", quarterly "-1.00" and annually "100.00", the quarterly
                // entry is skipped. A price of 0.00 still passes the test and is listed.
                if (Double.parseDouble(pricing.getString(cycle)) >= 0) {
                    // The first letter is capitalized, so "semiannually" with "55.00" becomes "USD
                    // 55.00 Semiannually".
                    prices.add(currencyCode + " " + pricing.getString(cycle) + " " + cycle.substring(0, 1).toUpperCase() + cycle.substring(1));
                }
            }
            // Periodic plans get an empty priority and ticketId, which is what tells them apart
            // from one-time plans.
            plan.setPriority("");
            plan.setTicketId("");
        }
        plan.setReplies(prices);
        return plan;
    }

    private void fetchProducts() {
        progressDialog.setMessage("Please Wait ...");
        showProgress();
        StringRequest strReq = new StringRequest(Request.Method.POST,
                ApiUrls.apiUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Login Response: " + response);
                hideProgress();
                // Both lists are cleared before parsing, so a failed or error reply leaves an
                // empty list rather than stale rows.
                groups.clear();
                plans.clear();
                try {
                    JSONObject jObj = new JSONObject(response);
                    if (jObj.getString("result").equalsIgnoreCase("success")) {
                        JSONArray products = jObj.getJSONObject("products").getJSONArray("product");
                        // groupIds records ids already seen, so each group appears once, in the
                        // order it is first met in the products array.
                        ArrayList<String> groupIds = new ArrayList<>();
                        for (int i = 0; i < products.length(); i++) {
                            JSONObject product = products.getJSONObject(i);
                            // In plan mode every returned product becomes a plan, since the
                            // request already sent the group id.
                            if (groupId != null) {
                                plans.add(toPlan(product));
                            } else if (!groupIds.contains(product.getString("gid"))) {
                                groupIds.add(product.getString("gid"));
                                ServiceInfo group = new ServiceInfo();
                                group.setName(product.getString("gid"));
                                group.setType(product.getString("groupname"));
                                groups.add(group);
                            }
                        }
                    } else {
                        Toast.makeText(context, jObj.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(context, "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
                // This runs after both success and failure, so the adapter for either mode always
                // matches the cleared or refilled list.
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Login Error: " + error.getMessage());
                Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
                // Failed requests do not touch the lists; they only toast and close the dialog.
                hideProgress();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", "GetProducts");
                // Only plan mode sends "gid"; group mode asks for every product so all groups can
                // be found.
                if (groupId != null)
                    params.put("gid", groupId);
                params.put("username", "YOUR_API_USERNAME");
                params.put("password", "YOUR_API_PASSWORD");
                params.put("responsetype", "json");
                params.put("accesskey", "YOUR_API_ACCESS_KEY");
                return params;
            }
        };
        // Caching is off so every open asks the server.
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
        setContentView(R.layout.activity_product_groups);
        context = this;
        groupId = getIntent().getStringExtra("gid");
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Group mode gets a fixed title; plan mode shows the group name passed in by the tapping
        // row.
        getSupportActionBar().setTitle(groupId == null ? "Order New Service" : getIntent().getStringExtra("groupName"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Read before the first fetch because toPlan needs it to pick the pricing block.
        currencyCode = new DatabaseHelper(getApplicationContext()).getUser().get("currencyCode");
        cartCounter = new SessionManager(getApplicationContext());
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        if (groupId != null) {
            // Plan rows have no tap listener here.
            recyclerView.setAdapter(new ProductPlanAdapter(plans, context));
        } else {
            recyclerView.setAdapter(new ProductGroupAdapter(groups, context));
            // The click listener is attached only in group mode, and the positions it receives
            // index groups.
            recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    Intent intent = new Intent(context, ProductGroupsActivity.class);
                    // The row's name field holds the group id and its type field holds the group
                    // name, as set when groups were built.
                    intent.putExtra("gid", groups.get(position).getName());
                    intent.putExtra("groupName", groups.get(position).getType());
                    startActivity(intent);
                }

                @Override
                public void onItemLongClick(View view, int position) {
                }
            }));
        }
        fetchProductsIfOnline();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // The cast requires the cart item's icon to be a LayerDrawable; any other drawable type
        // would throw here.
        LayerDrawable icon = (LayerDrawable) menu.findItem(R.id.action_cart).getIcon();
        // The badge shows the count stored in SessionManager at the moment the menu is built.
        HomeActivity.setCartBadge(this, icon, cartCounter.getCartCount());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_cart:
                startActivity(new Intent(context, CartActivity.class));
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forces onCreateOptionsMenu to run again, so a cart count changed on another screen shows
        // on return.
        invalidateOptionsMenu();
    }
}
