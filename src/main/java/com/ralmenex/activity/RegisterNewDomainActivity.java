/*
 * Lets the user pick a TLD, check whether a typed name with that TLD is free, and put a free one
 * in the cart. onCreate reads the user's ids and currency from the local database and calls
 * loadTldList. That request fills the spinner and keeps the pricing object. A tap on the check
 * button runs checkDomainAvailability, which needs both the spinner entries and that pricing
 * object. On an available reply it writes the cart row, bumps the stored cart count and redraws
 * the menu so the badge shows the new count. Every request goes through post, which checks the
 * network before handing off to AppController.post.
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
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Response;
import com.ralmenex.R;
import com.ralmenex.app.AppController;
import com.ralmenex.helper.DatabaseHelper;
import com.ralmenex.helper.NetworkUtils;
import com.ralmenex.helper.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers a new domain on its own: the TLDs and their prices come from GetTLDPricing, and a
 * name found available by DomainWhois goes into the cart as a one-year "Domain Registration".
 */
public class RegisterNewDomainActivity extends AppCompatActivity {

    private Context context;
    private Toolbar toolbar;
    private EditText domainInput;
    private Spinner tldSpinner;
    private ProgressDialog progressDialog;
    /**
     * Serves two purposes: it stores cart rows and supplies the user record read in onCreate.
     */
    private DatabaseHelper cartManager;
    /**
     * Keeps the cart count as a string, so each change is parsed, incremented and saved back.
     */
    private SessionManager cartCounter;
    /**
     * Set once in onCreate from the user record: userId and currencyId go into the pricing
     * request, and currencyCode is put in front of each cart price.
     */
    private String userId, currencyId, currencyCode;
    /**
     * Set by the GetTLDPricing reply and keyed by TLD without its leading dot, then read again for
     * the price of each domain that is found available.
     */
    private JSONObject pricing;
    /**
     * Backs the spinner adapter, so the spinner's selected item is always one of these dotted
     * strings.
     */
    private ArrayList<String> tldList = new ArrayList<String>();

    /**
     * Posts the parameters and hands a success reply on; an error reply shows its message.
     */
    private void post(final Map<String, String> params, final Response.Listener<JSONObject> onSuccess) {
        // When there is no network, nothing is sent. The "Try Again" button calls post again with
        // the same map and listener, so the network check runs again on each retry.
        if (!NetworkUtils.isNetworkAvailable()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Network Alert");
            builder.setMessage("Sorry! Not connected to internet")
                    .setCancelable(false)
                    .setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            post(params, onSuccess);
                        }
                    });
            builder.create().show();
            return;
        }
        AppController.post(context, progressDialog, params, onSuccess);
    }

    /**
     * Fills the TLD spinner from the pricing keys, each with a leading dot: "com" becomes ".com".
     */
    private void loadTldList() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("action", "GetTLDPricing");
        params.put("currencyid", currencyId);
        params.put("clientid", userId);
        post(params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                pricing = response.optJSONObject("pricing");
                // Cleared first so that a repeated pricing reply replaces the entries instead of
                // adding duplicates.
                tldList.clear();
                Iterator<String> keys = pricing.keys();
                while (keys.hasNext()) {
                    tldList.add("." + keys.next());
                }
                tldSpinner.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, tldList));
            }
        });
    }

    /**
     * Sends DomainWhois for the typed name plus the selected TLD and branches on the reply's
     * status, compared without regard to case. "available" prices the domain and adds it to the
     * cart, "unavailable" shows an error dialog, and any other status shows a toast.
     */
    private void checkDomainAvailability() {
        final String tld = tldSpinner.getSelectedItem().toString();
        // The input is trimmed before the TLD is appended, so "  example " with ".com" selected
        // becomes "example.com".
        final String domain = domainInput.getText().toString().trim() + tld;
        Map<String, String> params = new HashMap<String, String>();
        params.put("action", "DomainWhois");
        params.put("domain", domain);
        post(params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                String status = response.optString("status");
                if (status.equalsIgnoreCase("available")) {
                    try {
                        // Strips only the first dot to get the pricing key, then reads the
                        // one-year register price. For ".co.uk" the key is "co.uk", and a price of
                        // "9.95" becomes, say, "USD 9.95" in the cart row.
                        String price = pricing.getJSONObject(tld.replaceFirst("\\.", "")).getJSONObject("register").getString("1");
                        cartManager.addCartItem("Domain Registration", "", "", domain, "register", "1", "", currencyCode + " " + price);
                        // The count is saved before the menu is invalidated, because the redraw
                        // reads it for the badge. For example, "3" becomes "4".
                        cartCounter.saveCartCount(String.valueOf(Integer.parseInt(cartCounter.getCartCount()) + 1));
                        invalidateOptionsMenu();
                        showAddedToCartDialog(domain);
                    } catch (JSONException e) {
                        // A missing TLD, "register" or "1" entry lands here, and then nothing is
                        // added and the count stays unchanged.
                        Toast.makeText(context, "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                } else if (status.equalsIgnoreCase("unavailable")) {
                    SweetAlertDialog sDialog = new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE);
                    sDialog.setTitleText("Sorry!");
                    sDialog.setContentText(domain + " is unavailable.");
                    sDialog.setConfirmText("Try Another");
                    sDialog.show();
                } else {
                    Toast.makeText(context, "Something went wrong, Please try another domain name.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Confirms the addition. The confirm button closes the dialog and opens CartActivity, while
     * Cancel only closes it, leaving the user on this screen.
     */
    private void showAddedToCartDialog(String domain) {
        SweetAlertDialog sDialog = new SweetAlertDialog(context, SweetAlertDialog.SUCCESS_TYPE);
        // Not cancelable, so only one of the two buttons can close the dialog.
        sDialog.setCancelable(false);
        sDialog.setTitleText("Congratulations!");
        sDialog.setContentText(domain + " is available and added to your cart");
        sDialog.setConfirmText("Go to Cart");
        sDialog.setCancelText("Cancel");
        sDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
                startActivity(new Intent(context, CartActivity.class));
            }
        });
        sDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_new_domain);
        context = this;
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Register Domain");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        cartManager = new DatabaseHelper(getApplicationContext());
        cartCounter = new SessionManager(getApplicationContext());
        HashMap<String, String> user = cartManager.getUser();
        userId = user.get("userId");
        currencyId = user.get("currencyId");
        currencyCode = user.get("currencyCode");
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        domainInput = (EditText) findViewById(R.id.inputDomainName);
        tldSpinner = (Spinner) findViewById(R.id.spinnerTLD);
        findViewById(R.id.btnCheckAvailability).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an all-blank entry is refused here. Any other text is sent as typed, with
                // the TLD added.
                if (domainInput.getText().toString().trim().isEmpty()) {
                    Toast.makeText(context, "Kindly enter a valid domain name to check", Toast.LENGTH_SHORT).show();
                } else {
                    checkDomainAvailability();
                }
            }
        });
        // Called last, because the request needs currencyId and userId and the reply fills
        // tldSpinner, and both are set above.
        loadTldList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        LayerDrawable icon = (LayerDrawable) menu.findItem(R.id.action_cart).getIcon();
        // Draws the stored cart count on the cart icon. This runs again after each
        // invalidateOptionsMenu.
        HomeActivity.setCartBadge(this, icon, cartCounter.getCartCount());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_cart:
                // The cart button works the same way as the dialog's "Go to Cart" button.
                startActivity(new Intent(context, CartActivity.class));
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
