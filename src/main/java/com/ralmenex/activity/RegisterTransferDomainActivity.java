/*
 * Lets the user pick a domain for a hosting package that arrives in the launching Intent, and adds
 * the package and the domain to a local cart. There are four ways to pick one: register a new
 * domain, transfer one in with an EPP code, reuse a domain-only registration already in the cart,
 * or type in a domain the user already owns. Every server call is a Volley form POST to
 * ApiUrls.apiUrl that differs only in its "action" parameter. The TLD list is loaded on each
 * onResume and bound to both TLD spinners; a DomainWhois check then opens a success or error
 * dialog. Each add writes a row through DatabaseHelper, bumps the cart count in SessionManager and
 * calls invalidateOptionsMenu so the cart badge redraws.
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
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralmenex.R;
import com.ralmenex.app.ApiUrls;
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

public class RegisterTransferDomainActivity extends AppCompatActivity {
    private static final String TAG = RegisterTransferDomainActivity.class.getSimpleName();
    /**
     * Set to this activity in onCreate; the listeners and Volley callbacks use it for toasts,
     * dialogs and starting CartActivity.
     */
    private Context context;
    private Toolbar toolbar;
    private TextView hostingNameText, amountText;
    private Button cartDomainButton,existingDomainButton,checkAvailabilityButton,transferButton;
    private CardView registerCard, transferCard, cartCard, existingCard;
    private RadioButton registerRadio, transferRadio, cartRadio, existingRadio;
    private LinearLayout registerLayout, transferLayout, cartLayout, existingLayout;
    private EditText registerDomainInput, transferDomainInput, existingDomainInput,eppCodeInput;
    private ProgressDialog progressDialog;
    private Spinner tldSpinner, transferTldSpinner, cartDomainSpinner;
    /**
     * Used for two jobs: onCreate reads the signed-in user's ids from it, and every add-to-cart
     * path inserts a row through it.
     */
    private DatabaseHelper cartManager;
    /**
     * Holds the cart count as a string. Each add parses it, adds one and saves it back, so it
     * moves in step with the rows written through cartManager.
     */
    private SessionManager cartCounter;
    /**
     * Both are overwritten in onCreate from the stored user record. They are sent with each
     * GetTLDPricing call, so the currency decides which prices come back.
     */
    private String userId = "0", currencyId;
    /**
     * TLDs with a leading dot, one per key of the pricing reply. One adapter over this list backs
     * both TLD spinners, so both always offer the same choices.
     */
    private ArrayList<String> tldList = new ArrayList<String>();
    /**
     * The two domain names are set only after a DomainWhois reply: registerDomainName when the
     * status is "available", transferDomainName when it is "unavailable". The four hosting fields
     * come from the launching Intent and stay at "" if it carries no pid extra.
     */
    private String registerDomainName = "", transferDomainName = "", productId = "", billingCycle = "", hostingName = "", hostingPrice = "";
    /**
     * Domains from cart rows that are domain-only registrations, collected once in onCreate. It
     * backs cartDomainSpinner.
     */
    private ArrayList<String> cartDomains = new ArrayList<>();
    /**
     * Adds the domain-only cart row that goes with a hosting row already added by
     * showAvailableDialog or showTransferableDialog. It fetches the whole TLD price table, picks
     * the selected TLD and prices it under the "register" or "transfer" block. Nothing is written
     * unless the reply succeeds. Any type other than "register" or "transfer" fetches prices and
     * only redraws the menu.
     */
    private void fetchTldPricing(final String type) {
        StringRequest strReq = new StringRequest(Request.Method.POST,
                ApiUrls.apiUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Login Response: " + response.toString());
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String result = jsonObject.getString("result");
                    if (result.equalsIgnoreCase("success")) {
                        JSONObject pricingData = jsonObject.getJSONObject("pricing");
                        // The spinner is read when the reply arrives, not when the user confirmed.
                        // If the selection changed in between, the price comes from the new TLD
                        // while the stored domain name keeps the old one.
                        Spinner selectedTldSpinner = type.equalsIgnoreCase("transfer") ? transferTldSpinner : tldSpinner;
                        // pricing keys are the TLDs without the leading dot
                        String tld_string = selectedTldSpinner.getSelectedItem().toString().replaceFirst("\\.", "");
                        if (pricingData.getJSONObject(tld_string) != null) {
                            JSONObject tld = pricingData.getJSONObject(tld_string);
                            // The name stored here is registerDomainName, which
                            // checkDomainAvailability captured when the status came back
                            // "available".
                            if (type.equalsIgnoreCase("register")) {
                                JSONObject prices = tld.getJSONObject("register");
                                // The price is the entry under key "1", prefixed with the currency
                                // code. For example, code "USD" and entry "12.00" give "USD
                                // 12.00".
                                String dPrice = HomeActivity.currencyCode + " " + prices.getString("1");
                                // The empty pid together with domain type "register" is exactly
                                // what onCreate looks for when it lists cart domains, so this row
                                // shows up there the next time the activity is created.
                                cartManager.addCartItem("Domain Registration", "", "", registerDomainName, "register", "1", "", dPrice);
                                // For example, a stored count of "3" is saved back as "4".
                                cartCounter.saveCartCount(String.valueOf(Integer.parseInt(cartCounter.getCartCount()) + 1));

                            } else {
                                // The EPP code is read from the field at reply time and stored
                                // with the transfer row.
                                if (type.equalsIgnoreCase("transfer")) {
                                    JSONObject prices = tld.getJSONObject("transfer");
                                    String dPrice = HomeActivity.currencyCode + " " + prices.getString("1");
                                    cartManager.addCartItem("Domain Transfer", "", "", transferDomainName, "transfer", "", eppCodeInput.getText().toString(), dPrice);
                                    cartCounter.saveCartCount(String.valueOf(Integer.parseInt(cartCounter.getCartCount()) + 1));

                                }
                            }
                            // Rebuilds the options menu so onCreateOptionsMenu redraws the badge
                            // with the new count. It runs only when the TLD was priced without an
                            // exception.
                            invalidateOptionsMenu();
                        }


                    } else {
                        // The server refused the request; its "message" text is shown as-is.
                        Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();

                    }
                } catch (JSONException e) {
                    // Reached when the reply is not JSON or lacks any key read above, including
                    // the selected TLD, its price block or the "1" entry. Nothing is added to the
                    // cart then.
                    e.printStackTrace();
                    Toast.makeText(context,
                            "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP failure. hideProgress only dismisses a dialog that is currently
                // showing.
                Log.e(TAG, "Login Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(),
                        error.getMessage(), Toast.LENGTH_LONG).show();
                hideProgress();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the form-encoded body, so currencyId and userId
                // are read at send time.
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", "GetTLDPricing");
                params.put("currencyid", currencyId);
                params.put("clientid", userId);
                params.put("username", "YOUR_API_USERNAME");
                params.put("password", "YOUR_API_PASSWORD");
                params.put("responsetype", "json");
                params.put("accesskey", "YOUR_API_ACCESS_KEY");
                // Only the parameter names are logged, not their values.
                Log.d("params", params.keySet().toString());
                return params;
            }

        };

        // Adding request to request queue
        strReq.setShouldCache(false);
        // Caching is switched off on the line above so each call reaches the server. Every action
        // in this class posts to the same URL and differs only in its form parameters.
        AppController.getInstance().addToRequestQueue(strReq, "req_login");

    }

    /**
     * Shown after any add-to-cart path. The user can either open CartActivity or stay here to add
     * more.
     */
    private void showAddedToCartDialog() {
        SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(context, SweetAlertDialog.SUCCESS_TYPE);
        sweetAlertDialog.setCancelable(false);
        sweetAlertDialog.setTitleText("Congratulations!");
        sweetAlertDialog.setContentText("Product successfully added to your cart");
        sweetAlertDialog.setConfirmText("Go to Cart");
        sweetAlertDialog.setCancelText("Cancel");
        sweetAlertDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
            }
        });
        sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                sDialog.dismiss();
                // Starts the cart on top of this activity; back returns here, and onResume then
                // reloads the TLD list.
                context.startActivity(new Intent(context, CartActivity.class));
            }
        });
        sweetAlertDialog.show();

    }

    /**
     * Fetches the TLD price table only for its keys, fills tldList and binds both TLD spinners.
     * The progress dialog stays up from send until either callback runs.
     */
    private void loadTldList() {
        progressDialog.setMessage("Please Wait ...");
        showProgress();
        StringRequest strReq = new StringRequest(Request.Method.POST,
                ApiUrls.apiUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Login Response: " + response.toString());
                // The dialog is dismissed before parsing, so a bad reply still clears it.
                hideProgress();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String result = jsonObject.getString("result");
                    if (result.equalsIgnoreCase("success")) {
                        JSONObject registerData = jsonObject.getJSONObject("pricing");
                        // Cleared on every successful reply, because onResume calls this each time
                        // and appending would duplicate every TLD. A failed reload keeps the list
                        // that the spinners' adapter still shows.
                        tldList.clear();
                        // Each pricing key becomes one spinner entry; for example, key "com" is
                        // listed as ".com". fetchTldPricing later strips the first dot again to
                        // find the same key.
                        Iterator<String> keys = registerData.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            tldList.add("." + key);
                        }
                        // Spinners are only (re)bound on success. On failure they keep their old
                        // adapter over the unchanged list.
                        setupTldSpinners();
                    } else {
                        // A server-side refusal leaves tldList and the spinners as they were.
                        Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();

                    }
                } catch (JSONException e) {
                    // A malformed reply also leaves the list unchanged, although clear() has
                    // already run if the failure came while reading the keys.
                    e.printStackTrace();
                    Toast.makeText(context,
                            "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Login Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(),
                        error.getMessage(), Toast.LENGTH_LONG).show();
                // The progress dialog shown at the start of loadTldList is closed here on network
                // failure, and the spinners keep whatever they had before.
                hideProgress();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", "GetTLDPricing");
                params.put("currencyid", currencyId);
                params.put("clientid", userId);
                params.put("username", "YOUR_API_USERNAME");
                params.put("password", "YOUR_API_PASSWORD");
                params.put("responsetype", "json");
                params.put("accesskey", "YOUR_API_ACCESS_KEY");
                Log.d("params", params.keySet().toString());
                return params;
            }

        };

        // Adding request to request queue
        strReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(strReq, "req_login");

    }

    /**
     * The entry point used on resume and by the network alert's retry. The request is only sent
     * when NetworkUtils reports a connection.
     */
    private void loadTldListIfOnline() {
        if (NetworkUtils.isNetworkAvailable()) {
            loadTldList();
        } else {
            showNetworkAlert();
        }
    }

    /**
     * A non-cancelable alert whose only button retries the load. Each retry that is still offline
     * builds and shows a fresh alert, so the user stays blocked until a connection returns.
     */
    private void showNetworkAlert() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle("Network Alert");
        alertDialogBuilder.setMessage("Sorry! Not connected to internet")
                .setCancelable(false)
                .setPositiveButton("Try Again",
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int id) {
                                // Re-checks connectivity and either loads the TLDs or shows this
                                // alert again.
                                loadTldListIfOnline();
                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Binds tldList to both TLD spinners through one shared adapter.
     */
    private void setupTldSpinners() {
        // A new adapter is built on each successful load. Setting it moves both spinners back to
        // their first entry, so a selection the user made earlier does not survive a resume.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, tldList);
        tldSpinner.setAdapter(arrayAdapter);
        transferTldSpinner.setAdapter(arrayAdapter);
        // The selection listener does nothing. The selected TLD is read directly from the spinner
        // wherever it is needed.
        tldSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }


    /**
     * Three requests share one dialog. The guard stops a second show while it is already up.
     */
    private void showProgress() {
        if (!progressDialog.isShowing())
            progressDialog.show();
    }

    /**
     * Safe to call from any callback: it does nothing when no dialog is showing.
     */
    private void hideProgress() {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Offers to add the hosting package with registerDomainName, which must already be set by
     * checkDomainAvailability. Confirming writes the hosting row now and requests pricing for the
     * domain row.
     */
    private void showAvailableDialog() {
        final SweetAlertDialog sDialog = new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE);
        sDialog.setCancelable(false);
        sDialog.setTitleText("Congratulations!");
        sDialog.setContentText(registerDomainName + " is available.");
        sDialog.setConfirmText("Add to Register");
        sDialog.setCancelText("Try Another");
        sDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                // "Try Another" only clears the name field. The TLD selection and
                // registerDomainName are kept until the next check.
                registerDomainInput.setText("");
                sDialog.dismiss();
            }
        });
        sDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                // Strips a single billing suffix from the displayed price. For example, "$5.00/mo"
                // becomes "$5.00" and "$50.00/yr" becomes "$50.00"; a price with neither suffix is
                // stored unchanged.
                String hPrice = "";
                if (hostingPrice.contains("/mo")) {
                    hPrice = hostingPrice.replace("/mo", "");
                } else {
                    hPrice = hostingPrice.replace("/yr", "");
                }
                // The hosting row carries the product id and billing cycle from the Intent plus
                // the chosen domain.
                cartManager.addCartItem(hostingName, productId, billingCycle, registerDomainName, "", "", "", hPrice);
                cartCounter.saveCartCount(String.valueOf(Integer.parseInt(cartCounter.getCartCount()) + 1));
                // Adds the domain entry asynchronously; it lands in the cart, and is counted, only
                // when the pricing reply succeeds.
                fetchTldPricing("register");
                invalidateOptionsMenu();
                // The success dialog opens at once, even though the domain row is still waiting
                // for the pricing reply.
                showAddedToCartDialog();
                sweetAlertDialog.dismiss();
            }
        });
        sDialog.show();

    }

    /**
     * The message is rebuilt from the current field and spinner, because registerDomainName is
     * only set on an "available" result.
     */
    private void showUnavailableDialog() {
        final SweetAlertDialog sDialog = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE);
        sDialog.setCancelable(false);
        sDialog.setTitleText("Sorry!");
        sDialog.setContentText(registerDomainInput.getText().toString().trim() + tldSpinner.getSelectedItem().toString() + " is unavailable.");
        sDialog.setConfirmText("Try Another");
        sDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                registerDomainInput.setText("");
                sDialog.dismiss();
            }
        });
        sDialog.show();

    }

    /**
     * Runs a DomainWhois lookup on the typed name plus the selected TLD and branches on the
     * returned status. "available" opens the register offer, "unavailable" opens the error dialog,
     * and any other status shows a toast.
     */
    private void checkDomainAvailability() {
        progressDialog.setMessage("Please Wait ...");
        showProgress();
        StringRequest strReq = new StringRequest(Request.Method.POST,
                ApiUrls.apiUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Login Response: " + response.toString());
                hideProgress();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String result = jsonObject.getString("result");
                    if (result.equalsIgnoreCase("success")) {
                        // Both dialogs are only reached when result is "success". A reply without
                        // a "status" key goes to the JSON catch below.
                        if (jsonObject.getString("status").equalsIgnoreCase("unavailable")) {
                            showUnavailableDialog();
                        } else {
                            if (jsonObject.getString("status").equalsIgnoreCase("available")) {
                                // The name is built again from the widgets at reply time. For
                                // example, input " example " and TLD ".com" give "example.com".
                                // This is the value later stored in the cart.
                                registerDomainName = registerDomainInput.getText().toString().trim() + tldSpinner.getSelectedItem().toString();
                                showAvailableDialog();
                            } else {
                                // Covers any status other than the two handled above.
                                Toast.makeText(context, "Something went wrong, Please try another domain name.", Toast.LENGTH_SHORT).show();

                            }
                        }
                    } else {
                        Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(context,
                            "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Login Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(),
                        error.getMessage(), Toast.LENGTH_LONG).show();
                hideProgress();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // getParams runs when the body is built, and again on each retry, so the domain
                // comes from whatever is in the field and spinner at send time.
                params.put("action", "DomainWhois");
                params.put("domain", registerDomainInput.getText().toString().trim() + tldSpinner.getSelectedItem().toString());
                params.put("username", "YOUR_API_USERNAME");
                params.put("password", "YOUR_API_PASSWORD");
                params.put("responsetype", "json");
                params.put("accesskey", "YOUR_API_ACCESS_KEY");
                Log.d("params", params.keySet().toString());
                return params;
            }

        };

        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The policy above gives each attempt a 10000 ms timeout, with Volley's default retry
        // count and backoff multiplier.
        strReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(strReq, "req_login");

    }

    /**
     * Uses the same DomainWhois lookup as checkDomainAvailability, but on the transfer field and
     * spinner. The EPP code is not sent here; it is only stored with the cart row in
     * fetchTldPricing.
     */
    private void checkTransferEligibility() {
        progressDialog.setMessage("Please Wait ...");
        showProgress();
        StringRequest strReq = new StringRequest(Request.Method.POST,
                ApiUrls.apiUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Login Response: " + response.toString());
                hideProgress();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String result = jsonObject.getString("result");
                    if (result.equalsIgnoreCase("success")) {
                        // The status meanings are inverted compared with registration. An
                        // "unavailable" domain is already registered and so can be transferred,
                        // while an "available" one has nothing to transfer.
                        if (jsonObject.getString("status").equalsIgnoreCase("unavailable")) {
                            // Captured only in this branch. The transferable dialog and
                            // fetchTldPricing("transfer") both read it afterwards.
                            transferDomainName = transferDomainInput.getText().toString().trim() + transferTldSpinner.getSelectedItem().toString();
                            showTransferableDialog();
                        } else {
                            if (jsonObject.getString("status").equalsIgnoreCase("available")) {
                                showNotTransferableDialog();
                            } else {
                                // Any other status is reported as a toast and no dialog opens.
                                Toast.makeText(context, "Something went wrong, Please try another domain name.", Toast.LENGTH_SHORT).show();

                            }
                        }
                    } else {
                        Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(context,
                            "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Login Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(),
                        error.getMessage(), Toast.LENGTH_LONG).show();
                hideProgress();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", "DomainWhois");
                // The name is read at send time, the same way as in checkDomainAvailability.
                params.put("domain", transferDomainInput.getText().toString().trim() + transferTldSpinner.getSelectedItem().toString());
                params.put("username", "YOUR_API_USERNAME");
                params.put("password", "YOUR_API_PASSWORD");
                params.put("responsetype", "json");
                params.put("accesskey", "YOUR_API_ACCESS_KEY");
                Log.d("params", params.keySet().toString());
                return params;
            }

        };

        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // The retry policy set just above matches the availability check: a 10000 ms timeout with
        // Volley's default retries and backoff.
        strReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(strReq, "req_login");

    }

    /**
     * The transfer counterpart of showAvailableDialog: confirming adds the hosting row with
     * transferDomainName and then requests the transfer price for the domain row.
     */
    private void showTransferableDialog() {
        final SweetAlertDialog sDialog = new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE);
        sDialog.setCancelable(false);
        sDialog.setTitleText("Congratulations!");
        sDialog.setContentText(transferDomainName + " is eligible for transfer.");
        sDialog.setConfirmText("Add to Transfer");
        sDialog.setCancelText("Try Another");
        sDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                // Declining clears both the domain and the EPP code, so the next attempt starts
                // from empty fields.
                transferDomainInput.setText("");
                eppCodeInput.setText("");
                sDialog.dismiss();
            }
        });
        sDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                // Strips one "/mo" or "/yr" suffix, the same way as in showAvailableDialog.
                String hPrice = "";
                if (hostingPrice.contains("/mo")) {
                    hPrice = hostingPrice.replace("/mo", "");
                } else {
                    hPrice = hostingPrice.replace("/yr", "");
                }
                // The hosting row is written at once. The transfer row, which carries the EPP
                // code, follows only if the pricing reply succeeds.
                cartManager.addCartItem(hostingName, productId, billingCycle, transferDomainName, "", "", "", hPrice);
                cartCounter.saveCartCount(String.valueOf(Integer.parseInt(cartCounter.getCartCount()) + 1));
                // Selects the "transfer" price block and the transfer spinner inside
                // fetchTldPricing.
                fetchTldPricing("transfer");
                invalidateOptionsMenu();
                showAddedToCartDialog();
                sweetAlertDialog.dismiss();
            }
        });
        sDialog.show();

    }

    /**
     * Shown when DomainWhois reports the domain as "available", meaning it is not registered and
     * cannot be transferred.
     */
    private void showNotTransferableDialog() {
        final SweetAlertDialog sDialog = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE);
        sDialog.setCancelable(false);
        sDialog.setTitleText("Sorry!");
        // The message uses the live field and spinner values because transferDomainName is not set
        // in this case.
        sDialog.setContentText(transferDomainInput.getText().toString().trim() + transferTldSpinner.getSelectedItem().toString() + " is not eligible for transfer.");
        sDialog.setConfirmText("Try Another");
        sDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                // Both fields are cleared so the user can enter a new domain and code.
                transferDomainInput.setText("");
                eppCodeInput.setText("");
                sDialog.dismiss();
            }
        });
        sDialog.show();
    }

    /**
     * Reads the hosting package from the Intent, binds the views and listeners, and picks which
     * domain option is selected first from the cart's contents. The TLD spinners stay empty here
     * until onResume's request returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_transfer_domain);
        // The presence of "pid" decides whether the package extras are read. The other three
        // extras are read without their own check.
        if (getIntent().hasExtra("pid")) {
            productId = getIntent().getStringExtra("pid");
            billingCycle = getIntent().getStringExtra("billingcycle");
            hostingName = getIntent().getStringExtra("hostingName");
            hostingPrice = getIntent().getStringExtra("hostingPrice");

        } else {
            // Without a pid the activity backs out; setup below still runs, and the package fields
            // keep their "" defaults.
            super.onBackPressed();
        }
        context = this;
        hostingNameText = (TextView) findViewById(R.id.txtHostingName);
        amountText = (TextView) findViewById(R.id.txtAmount);
        hostingNameText.setText(hostingName);
        amountText.setText(hostingPrice);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Choose Domain");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        cartManager = new DatabaseHelper(getApplicationContext());
        // userId and currencyId come from the stored user map and feed the pricing request
        // parameters.
        HashMap<String, String> user = cartManager.getUser();
        userId = user.get("userId");
        currencyId = user.get("currencyId");
        // Not cancelable, so the user cannot dismiss it while a request is still running; only
        // hideProgress closes it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        cartCounter = new SessionManager(getApplicationContext());
        tldSpinner = (Spinner) findViewById(R.id.spinnerRegisterTLD);
        registerDomainInput = (EditText) findViewById(R.id.inputRegisterDomainName);
        checkAvailabilityButton = (Button) findViewById(R.id.btnCheckAvailability);
        eppCodeInput = (EditText) findViewById(R.id.inputEppCode);
        // Closes the keyboard, then rejects an empty field before running the availability lookup.
        checkAvailabilityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The soft keyboard is hidden first so the progress dialog and the result dialogs
                // are not covered.
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                if (registerDomainInput.getText().toString().isEmpty()) {
                    Toast.makeText(context, "Kindly enter a valid domain name to check", Toast.LENGTH_SHORT).show();
                } else {
                    checkDomainAvailability();
                }

            }
        });
        cartDomainButton = (Button) findViewById(R.id.btnCartDomainUse);
        existingDomainButton = (Button) findViewById(R.id.btnExistingDomain);

        registerCard = (CardView) findViewById(R.id.cardViewRegister);
        transferCard = (CardView) findViewById(R.id.cardViewTransfer);
        cartCard = (CardView) findViewById(R.id.cardViewUseCartDomain);
        existingCard = (CardView) findViewById(R.id.cardViewUseExisting);
        registerRadio = (RadioButton) findViewById(R.id.radioRegisterDomain);
        transferRadio = (RadioButton) findViewById(R.id.radioTransferDomain);
        existingRadio = (RadioButton) findViewById(R.id.radioExistingDomain);
        cartRadio = (RadioButton) findViewById(R.id.radioCartDomain);
        registerLayout = (LinearLayout) findViewById(R.id.layoutRegisterDomain);

        transferLayout = (LinearLayout) findViewById(R.id.layoutTransferDomain);
        existingLayout = (LinearLayout) findViewById(R.id.layoutExistingDomain);
        cartLayout = (LinearLayout) findViewById(R.id.layoutCartDomain);
        transferDomainInput = (EditText) findViewById(R.id.inputRegisterDomainName1);
        transferButton = (Button) findViewById(R.id.btnDomainTransfer);
        transferTldSpinner = (Spinner) findViewById(R.id.spinnerRegisterTLD1);
        cartDomainSpinner = (Spinner) findViewById(R.id.spinnerCartDomain);
        existingDomainInput = (EditText) findViewById(R.id.inputExistingDomainName);
        // The four radios are kept exclusive by hand: each click unchecks the other three,
        // highlights its own card and shows only its own input layout.
        registerRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click has already checked this radio, so the guard passes and the other three
                // are reset.
                if (registerRadio.isChecked()) {
                    registerRadio.setChecked(true);
                    transferRadio.setChecked(false);
                    cartRadio.setChecked(false);
                    existingRadio.setChecked(false);
                    registerCard.setCardBackgroundColor(getResources().getColor(R.color.selectedbg));
                    transferCard.setCardBackgroundColor(getResources().getColor(R.color.defaultbg));
                    cartCard.setCardBackgroundColor(getResources().getColor(R.color.defaultbg));
                    existingCard.setCardBackgroundColor(getResources().getColor(R.color.defaultbg));

                    registerLayout.setVisibility(View.VISIBLE);
                    transferLayout.setVisibility(View.GONE);
                    cartLayout.setVisibility(View.GONE);
                    existingLayout.setVisibility(View.GONE);

                }

            }
        });
        // Same exclusivity pattern as the register radio, with the transfer card and layout
        // selected.
        transferRadio.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (transferRadio.isChecked()) {
                    transferRadio.setChecked(true);
                    registerRadio.setChecked(false);
                    cartRadio.setChecked(false);
                    existingRadio.setChecked(false);
                    transferCard.setCardBackgroundColor(getResources().getColor(R.color.selectedbg));
                    registerCard.setCardBackgroundColor(getResources().getColor(R.color.defaultbg));
                    cartCard.setCardBackgroundColor(getResources().getColor(R.color.defaultbg));
                    existingCard.setCardBackgroundColor(getResources().getColor(R.color.defaultbg));

                    registerLayout.setVisibility(View.GONE);
                    transferLayout.setVisibility(View.VISIBLE);
                    cartLayout.setVisibility(View.GONE);
                    existingLayout.setVisibility(View.GONE);

                }
            }
        });
        // Same pattern, with the cart-domain card and layout selected.
        cartRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cartRadio.isChecked()) {

                    transferRadio.setChecked(false);
                    registerRadio.setChecked(false);
                    cartRadio.setChecked(true);
                    existingRadio.setChecked(false);

                    transferCard.setCardBackgroundColor(getResources().getColor(R.color.defaultbg));
                    registerCard.setCardBackgroundColor(getResources().getColor(R.color.defaultbg));
                    cartCard.setCardBackgroundColor(getResources().getColor(R.color.selectedbg));
                    existingCard.setCardBackgroundColor(getResources().getColor(R.color.defaultbg));

                    registerLayout.setVisibility(View.GONE);
                    transferLayout.setVisibility(View.GONE);
                    cartLayout.setVisibility(View.VISIBLE);
                    existingLayout.setVisibility(View.GONE);

                }

            }
        });
        // Same pattern, with the existing-domain card and layout selected.
        existingRadio.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (existingRadio.isChecked()) {

                    transferRadio.setChecked(false);
                    registerRadio.setChecked(false);
                    cartRadio.setChecked(false);
                    existingRadio.setChecked(true);

                    transferCard.setCardBackgroundColor(getResources().getColor(R.color.defaultbg));
                    registerCard.setCardBackgroundColor(getResources().getColor(R.color.defaultbg));
                    cartCard.setCardBackgroundColor(getResources().getColor(R.color.defaultbg));
                    existingCard.setCardBackgroundColor(getResources().getColor(R.color.selectedbg));

                    registerLayout.setVisibility(View.GONE);
                    transferLayout.setVisibility(View.GONE);
                    cartLayout.setVisibility(View.GONE);
                    existingLayout.setVisibility(View.VISIBLE);

                }
            }
        });
        // Validates in order: the domain must be non-empty, then the EPP code must be non-empty
        // after trimming. Only then is the eligibility lookup sent.
        transferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                if (transferDomainInput.getText().toString().isEmpty()) {
                    Toast.makeText(context, "Kindly enter a valid domain name to check", Toast.LENGTH_SHORT).show();

                } else {
                    // Asking for the EPP code before the lookup means it is already in the field
                    // when fetchTldPricing stores it with the transfer row.
                    if (eppCodeInput.getText().toString().trim().isEmpty()) {
                        Toast.makeText(context, "Kindly enter EPP Code of your domain to transfer", Toast.LENGTH_SHORT).show();
                    } else {
                        checkTransferEligibility();
                    }
                }
            }
        });

        // With an empty cart there can be no cart domain to reuse, so that card is hidden and
        // registration is shown first.
        if (cartManager.getCartItems().isEmpty()) {

            cartCard.setVisibility(View.GONE);
            registerRadio.setChecked(true);
            transferRadio.setChecked(false);
            cartRadio.setChecked(false);
            existingRadio.setChecked(false);
            registerCard.setCardBackgroundColor(getResources().getColor(R.color.selectedbg));

            transferCard.setCardBackgroundColor(getResources().getColor(R.color.defaultbg));
            cartCard.setCardBackgroundColor(getResources().getColor(R.color.defaultbg));
            existingCard.setCardBackgroundColor(getResources().getColor(R.color.defaultbg));

            registerLayout.setVisibility(View.VISIBLE);
            transferLayout.setVisibility(View.GONE);
            cartLayout.setVisibility(View.GONE);
            existingLayout.setVisibility(View.GONE);

        } else {

            // collect domain-only registrations already in the cart
            boolean hasCartDomain = false;
            // Keeps only domain-only registrations: rows with a domain, domain type "register" and
            // no product id. These are the rows fetchTldPricing("register") writes, and hosting
            // rows never match because they carry a pid.
            for (int i = 0; i < cartManager.getCartItems().size(); i++) {
                if (!cartManager.getCartItems().get(i).getDomain().isEmpty()) {
                    if (cartManager.getCartItems().get(i).getDomainType().equalsIgnoreCase("register")) {
                        if (cartManager.getCartItems().get(i).getPid().isEmpty()) {
                            cartDomains.add(cartManager.getCartItems().get(i).getDomain());
                            hasCartDomain = true;
                        }
                    }
                }


            }
            // When at least one cart domain exists, its card is shown and preselected, and its
            // spinner is filled.
            if (hasCartDomain) {

                cartCard.setVisibility(View.VISIBLE);
                transferRadio.setChecked(false);
                registerRadio.setChecked(false);
                cartRadio.setChecked(true);
                existingRadio.setChecked(false);

                transferCard.setCardBackgroundColor(getResources().getColor(R.color.defaultbg));
                registerCard.setCardBackgroundColor(getResources().getColor(R.color.defaultbg));
                cartCard.setCardBackgroundColor(getResources().getColor(R.color.selectedbg));
                existingCard.setCardBackgroundColor(getResources().getColor(R.color.defaultbg));

                registerLayout.setVisibility(View.GONE);
                transferLayout.setVisibility(View.GONE);
                cartLayout.setVisibility(View.VISIBLE);
                existingLayout.setVisibility(View.GONE);

                // cartDomains is filled only once in onCreate, so rows added while this activity
                // stays open do not appear here until it is created again.
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, cartDomains);
                cartDomainSpinner.setAdapter(arrayAdapter);


            } else {
                // This gives the same layout as the empty-cart branch: cart card hidden and
                // register selected.
                cartCard.setVisibility(View.GONE);
                registerRadio.setChecked(true);
                transferRadio.setChecked(false);
                cartRadio.setChecked(false);
                existingRadio.setChecked(false);
                registerCard.setCardBackgroundColor(getResources().getColor(R.color.selectedbg));

                transferCard.setCardBackgroundColor(getResources().getColor(R.color.defaultbg));
                cartCard.setCardBackgroundColor(getResources().getColor(R.color.defaultbg));
                existingCard.setCardBackgroundColor(getResources().getColor(R.color.defaultbg));

                registerLayout.setVisibility(View.VISIBLE);
                transferLayout.setVisibility(View.GONE);
                cartLayout.setVisibility(View.GONE);
                existingLayout.setVisibility(View.GONE);
            }

        }


        // Pairs the hosting package with the domain selected in the cart-domain spinner. That
        // spinner only has entries when the cart card was made visible above.
        cartDomainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String hPrice = "";
                if (hostingPrice.contains("/mo")) {
                    hPrice = hostingPrice.replace("/mo", "");
                } else {
                    hPrice = hostingPrice.replace("/yr", "");
                }
                // Only a hosting row is added here, because the domain's own registration row is
                // already in the cart.
                cartManager.addCartItem(hostingName, productId, billingCycle, cartDomainSpinner.getSelectedItem().toString(), "", "", "", hPrice);
                cartCounter.saveCartCount(String.valueOf(Integer.parseInt(cartCounter.getCartCount()) + 1));
                invalidateOptionsMenu();
                showAddedToCartDialog();

            }
        });

        // Adds the hosting package for a domain the user already holds. No lookup or pricing
        // request is made.
        existingDomainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty field is rejected; the text is stored untrimmed.
                if (existingDomainInput.getText().toString().isEmpty()) {
                    Toast.makeText(context, "Please enter your existing domain", Toast.LENGTH_SHORT).show();
                } else {
                    String hPrice = "";
                    if (hostingPrice.contains("/mo")) {
                        hPrice = hostingPrice.replace("/mo", "");
                    } else {
                        hPrice = hostingPrice.replace("/yr", "");
                    }
                    // Like the cart-domain path, this writes a single hosting row with no separate
                    // domain row.
                    cartManager.addCartItem(hostingName, productId, billingCycle, existingDomainInput.getText().toString(), "", "", "", hPrice);
                    cartCounter.saveCartCount(String.valueOf(Integer.parseInt(cartCounter.getCartCount()) + 1));
                    invalidateOptionsMenu();
                    showAddedToCartDialog();
                }

            }
        });


    }


    /**
     * Runs on creation and after every invalidateOptionsMenu call, so the badge always shows the
     * latest saved count.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);

        final MenuItem menuItem = menu.findItem(R.id.action_cart);

        LayerDrawable icon = (LayerDrawable) menuItem.getIcon();

        // Casting the cart icon to LayerDrawable assumes main_menu gives action_cart a layered
        // icon, which HomeActivity.setCartBadge draws on.
        HomeActivity.setCartBadge(this, icon, cartCounter.getCartCount());

        return true;
    }

    /**
     * Cart opens CartActivity and the toolbar's up arrow behaves like the back key; everything
     * else falls through to the superclass.
     */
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

    /**
     * Reloads the TLD list on every resume, including the first one right after onCreate and
     * returns from CartActivity. That is why loadTldList clears tldList before refilling it.
     */
    @Override
    public void onResume() {
        super.onResume();


        loadTldListIfOnline();
    }

}
