/*
 * Lets the user view and edit the four WHOIS contact roles (registrant, admin, tech, billing) of
 * one domain, whose id comes from the launching intent. onCreate binds the views and listeners.
 * Each onResume then calls refreshContacts, which either offers a retry dialog when offline or
 * runs fetchContacts: that POSTs a DomainGetWhoisInfo request and fills the forms from the JSON
 * reply. Radio clicks in onClick choose which role's form is shown, and a role's save button
 * builds an XML contact block from that form for sendContactUpdate to POST as
 * DomainUpdateWhoisInfo. Both requests share one non-cancelable progress dialog and are queued
 * through AppController.
 */
package com.ralmenex.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralmenex.R;
import com.ralmenex.app.ApiUrls;
import com.ralmenex.app.AppController;
import com.ralmenex.helper.NetworkUtils;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one role's form at a time and acts as the single click listener for eight views: the four
 * role radio buttons and the four save buttons. onClick tells them apart by view id.
 */
public class UpdateDomainContactActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = UpdateDomainContactActivity.class.getSimpleName();
    private Toolbar toolbar;
    /**
     * Set to this activity in onCreate; the toasts and the network alert dialog are built from it.
     */
    private Context context;
    /**
     * One dialog shared by the fetch and the update requests; it is created in onCreate before
     * onResume starts the first request, which relies on it existing.
     */
    private ProgressDialog progressDialog;
    /**
     * Read from the intent extras in onCreate. domainId is sent as the domainid parameter of both
     * API calls, and domainName only feeds the toolbar title.
     */
    private String domainId, domainName;
    /**
     * errorLayout and updateLayout are always toggled as a pair: a failed fetch shows the error
     * view with errorText and hides the form, and a successful fetch does the reverse.
     */
    private RelativeLayout errorLayout;
    private NestedScrollView updateLayout;
    private TextView errorText;
    private CardView registrantCard, adminCard, techCard, billingCard;
    private RadioButton radioRegistrant, radioAdmin, radioTech, radioBilling;
    private LinearLayout registrantLayout, adminLayout, techLayout, billingLayout;
    /**
     * Ten inputs per role, in the same order for each role. fetchContacts fills them from the
     * reply, and onClick reads them back into the XML payload.
     */
    private MaterialEditText registrantFirstName, registrantLastName, registrantAddress1, registrantAddress2, registrantCompany, registrantCity, registrantEmail, registrantState, registrantCountry, registrantZip;
    private MaterialEditText adminFirstName, adminLastName, adminAddress1, adminAddress2, adminCompany, adminCity, adminEmail, adminState, adminCountry, adminZip;
    private MaterialEditText techFirstName, techLastName, techAddress1, techAddress2, techCompany, techCity, techEmail, techState, techCountry, techZip;
    private MaterialEditText billingFirstName, billingLastName, billingAddress1, billingAddress2, billingCompany, billingCity, billingEmail, billingState, billingCountry, billingZip;
    private Button registrantSaveButton, adminSaveButton, techSaveButton, billingSaveButton;

    // Escapes user input before it is placed inside the contact XML
    private static String xmlText(MaterialEditText field) {
        // TextUtils.htmlEncode replaces markup characters with entities, so a company typed as "A
        // & B <Ltd>" is placed in the XML as "A &amp; B &lt;Ltd&gt;" and cannot break the element
        // structure around it.
        return TextUtils.htmlEncode(field.getText().toString());
    }

    /**
     * Sends one role's contact block as a DomainUpdateWhoisInfo POST. The xml argument is captured
     * by the anonymous request and returned from getParams when Volley builds the form body.
     */
    private void sendContactUpdate(final String xml){

        progressDialog.setMessage("Please Wait ...");
        // showProgress only shows the dialog if it is not already visible, so a save started while
        // a fetch is still pending does not stack a second dialog.
        showProgress();


        StringRequest strReq = new StringRequest(Request.Method.POST, ApiUrls.apiUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Login Response: " + response.toString());

                // The dialog is dismissed before parsing, so it closes even when the reply is not
                // valid JSON and the catch branch runs.
                hideProgress();
                try {
                    JSONObject jObj = new JSONObject(response);
                    // A reply without a "result" key makes getString throw JSONException, which
                    // lands in the catch and shows the "Json error" toast instead of any of the
                    // branches below.
                    if (jObj.getString("result").equalsIgnoreCase("success")) {

                        Toast.makeText(context, "Contact information updated successfully", Toast.LENGTH_LONG).show();
                        // On success the activity is left, returning to the previous screen,
                        // rather than reloading the contacts.
                        onBackPressed();

                    }else if(jObj.isNull("error")){
                        Toast.makeText(context, jObj.getString("message"), Toast.LENGTH_LONG).show();
                    }
                    else {
                        Toast.makeText(context, jObj.getString("error"), Toast.LENGTH_LONG).show();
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
                Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
                hideProgress();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                // Posting parameters to the API
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", "DomainUpdateWhoisInfo");
                params.put("domainid", domainId);
                params.put("username", "YOUR_API_USERNAME");
                params.put("password", "YOUR_API_PASSWORD");
                params.put("responsetype", "json");
                params.put("accesskey", "YOUR_API_ACCESS_KEY");
                // The whole contact block travels as one form field; Volley URL-encodes it along
                // with the other parameters.
                params.put("xml",xml);

                // A copy is trimmed so that the log line leaves out the username, password and
                // accesskey entries while the map actually returned for sending keeps them.
                // Removing through keySet() deletes the matching entries from the copy only.
                Map<String, String> loggedParams = new HashMap<String, String>(params);
                loggedParams.keySet().removeAll(Arrays.asList("username", "password", "accesskey"));
                Log.d("params", loggedParams.toString());

                return params;
            }

        };

        // Adding request to request queue
        strReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(strReq, "req_login");

    }

    /**
     * Entry point for loading the contacts. It runs on every onResume, so returning to this screen
     * reloads the server values and replaces any unsaved text in the forms once the fetch
     * succeeds.
     */
    private void refreshContacts() {

        // When no network is available, no request is queued and the progress dialog is not shown;
        // the user only gets the retry dialog.
        if (NetworkUtils.isNetworkAvailable()) {
            fetchContacts();
        } else {
            showNoNetworkDialog();
        }

    }

    /**
     * The dialog cannot be dismissed with back or an outside tap. Its only button calls
     * refreshContacts again, which either fetches or shows a fresh copy of this dialog, so the
     * user stays here until a connection is found.
     */
    private void showNoNetworkDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Network Alert");
        builder.setMessage("Sorry! Not connected to internet").setCancelable(false)
                .setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        refreshContacts();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    /**
     * Requests the current WHOIS contacts with DomainGetWhoisInfo and, on success, copies each
     * role's object into that role's ten inputs.
     */
    private void fetchContacts(){

        progressDialog.setMessage("Please Wait ...");
        showProgress();


        StringRequest strReq = new StringRequest(Request.Method.POST, ApiUrls.apiUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Login Response: " + response.toString());

                hideProgress();
                try {
                    JSONObject jObj = new JSONObject(response);
                    // Any result other than "success", ignoring case, takes the else branch that
                    // hides the form and shows the error text.
                    if (jObj.getString("result").equalsIgnoreCase("success")) {

                        updateLayout.setVisibility(View.VISIBLE);
                        errorLayout.setVisibility(View.GONE);

                        // A role that is missing from the reply or null is skipped, so its inputs
                        // keep whatever text they already held. If a role object lacks one of the
                        // keys read below, getString throws; the inputs set before that point keep
                        // their new values, and the rest of this role and all later roles are left
                        // unfilled.
                        if(!jObj.isNull("Registrant")){
                            JSONObject registrant = jObj.getJSONObject("Registrant");

                            // Full_Name is split at its first space. The first token becomes the
                            // first name and the rest becomes the last name, so "Jane Doe" gives
                            // "Jane" and "Doe", "Mary Ann Lee" gives "Mary" and "Ann Lee", and a
                            // single word leaves the last name empty.
                            String[] rArray = registrant.getString("Full_Name").split(" ", 2);

                            registrantFirstName.setText(rArray[0]);
                            registrantLastName.setText(rArray.length > 1 ? rArray[1] : "");
                            registrantAddress1.setText(registrant.getString("Address_1"));
                            registrantAddress2.setText(registrant.getString("Address_2"));
                            registrantCompany.setText(registrant.getString("Company_Name"));
                            registrantCity.setText(registrant.getString("City"));
                            registrantEmail.setText(registrant.getString("Email"));
                            registrantState.setText(registrant.getString("State"));
                            registrantCountry.setText(registrant.getString("Country"));
                            registrantZip.setText(registrant.getString("Postcode"));



                        }

                        // Same mapping as the registrant block, including the first-space split of
                        // Full_Name.
                        if(!jObj.isNull("Admin")){
                            JSONObject admin = jObj.getJSONObject("Admin");


                            String[] aArray = admin.getString("Full_Name").split(" ", 2);
                            adminFirstName.setText(aArray[0]);
                            adminLastName.setText(aArray.length > 1 ? aArray[1] : "");
                            adminAddress1.setText(admin.getString("Address_1"));
                            adminAddress2.setText(admin.getString("Address_2"));
                            adminCompany.setText(admin.getString("Company_Name"));
                            adminCity.setText(admin.getString("City"));
                            adminEmail.setText(admin.getString("Email"));
                            adminState.setText(admin.getString("State"));
                            adminCountry.setText(admin.getString("Country"));
                            adminZip.setText(admin.getString("Postcode"));


                        }

                        // Same mapping as the registrant block, including the first-space split of
                        // Full_Name.
                        if(!jObj.isNull("Tech")){
                            JSONObject tech = jObj.getJSONObject("Tech");


                            String[] tArray = tech.getString("Full_Name").split(" ", 2);

                            techFirstName.setText(tArray[0]);
                            techLastName.setText(tArray.length > 1 ? tArray[1] : "");
                            techAddress1.setText(tech.getString("Address_1"));
                            techAddress2.setText(tech.getString("Address_2"));
                            techCompany.setText(tech.getString("Company_Name"));
                            techCity.setText(tech.getString("City"));
                            techEmail.setText(tech.getString("Email"));
                            techState.setText(tech.getString("State"));
                            techCountry.setText(tech.getString("Country"));
                            techZip.setText(tech.getString("Postcode"));
                        }

                        // Same mapping as the registrant block, including the first-space split of
                        // Full_Name.
                        if(!jObj.isNull("Billing")){
                            JSONObject billing = jObj.getJSONObject("Billing");

                            String[] bArray = billing.getString("Full_Name").split(" ", 2);
                            billingFirstName.setText(bArray[0]);
                            billingLastName.setText(bArray.length > 1 ? bArray[1] : "");
                            billingAddress1.setText(billing.getString("Address_1"));
                            billingAddress2.setText(billing.getString("Address_2"));
                            billingCompany.setText(billing.getString("Company_Name"));
                            billingCity.setText(billing.getString("City"));
                            billingEmail.setText(billing.getString("Email"));
                            billingState.setText(billing.getString("State"));
                            billingCountry.setText(billing.getString("Country"));
                            billingZip.setText(billing.getString("Postcode"));


                        }



                    } else {

                        // A non-success reply replaces the form with the error panel. Nothing here
                        // switches back until a later successful fetch, which happens on the next
                        // onResume.
                        updateLayout.setVisibility(View.GONE);
                        errorLayout.setVisibility(View.VISIBLE);
                        // Uses the same error-versus-message rule as sendContactUpdate, but shows
                        // the text in the error panel instead of a toast.
                        if(jObj.isNull("error")){
                            errorText.setText(jObj.getString("message"));
                        }else{
                            errorText.setText(jObj.getString("error"));
                        }

                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(context, "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // The form and error panels are left as they were, so after a failed fetch the
                // inputs show whatever they held before.
                Log.e(TAG, "Login Error: " + error.getMessage());
                Toast.makeText(context, error.getMessage(), Toast.LENGTH_LONG).show();
                hideProgress();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {

                // Posting parameters to the API
                Map<String, String> params = new HashMap<String, String>();
                // Same parameter set as the update call, but without an xml field.
                params.put("action", "DomainGetWhoisInfo");
                params.put("domainid", domainId);
                params.put("username", "YOUR_API_USERNAME");
                params.put("password", "YOUR_API_PASSWORD");
                params.put("responsetype", "json");
                params.put("accesskey", "YOUR_API_ACCESS_KEY");

                Map<String, String> loggedParams = new HashMap<String, String>(params);
                loggedParams.keySet().removeAll(Arrays.asList("username", "password", "accesskey"));
                Log.d("params", loggedParams.toString());

                return params;
            }

        };

        // Adding request to request queue
        strReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(strReq, "req_login");

    }

    /**
     * showProgress and hideProgress check isShowing first, so calling either twice in a row is
     * harmless. This matters because both request paths and both of their listeners call them.
     */
    private void showProgress(){
        if(!progressDialog.isShowing()){
            progressDialog.show();
        }
    }

    private void hideProgress(){

        if(progressDialog.isShowing()){
            progressDialog.dismiss();
        }

    }
    @Override
    public void onClick(View v) {

        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        switch (v.getId()){

            case R.id.btnRSaveChanges:
                // The toast appears only when every one of the ten registrant inputs is empty; if
                // any one has text, the update is sent, and empty inputs go out as empty elements.
                if(registrantFirstName.getText().toString().isEmpty() && registrantLastName.getText().toString().isEmpty() && registrantAddress1.getText().toString().isEmpty() && registrantAddress2.getText().toString().isEmpty() && registrantCompany.getText().toString().isEmpty() && registrantCity.getText().toString().isEmpty() && registrantEmail.getText().toString().isEmpty() && registrantState.getText().toString().isEmpty() && registrantCountry.getText().toString().isEmpty() && registrantZip.getText().toString().isEmpty()){
                    Toast.makeText(context, "Please enter all required feilds", Toast.LENGTH_SHORT).show();
                }else{
                    // The payload carries only the registrant element. Name joins first and last
                    // name with one space, so "Mary" and "Ann Lee" give "Mary Ann Lee", matching
                    // how fetchContacts split it, and an empty last name leaves a trailing space.
                    // Address3 is always sent empty.
                    sendContactUpdate("<contactdetails><Registrant><Name>"+xmlText(registrantFirstName)+" "+xmlText(registrantLastName)+"</Name><Email>"+xmlText(registrantEmail)+"</Email><Company>"+xmlText(registrantCompany)+"</Company><Address1>"+xmlText(registrantAddress1)+"</Address1><Address2>"+xmlText(registrantAddress2)+"</Address2><Address3></Address3><City>"+xmlText(registrantCity)+"</City><State>"+xmlText(registrantState)+"</State><Zip>"+xmlText(registrantZip)+"</Zip><Country>"+xmlText(registrantCountry)+"</Country></Registrant></contactdetails>");
                }

                break;

            case R.id.btnASaveChanges:
                // Same all-empty check as the registrant case, applied to the admin inputs.
                if(adminFirstName.getText().toString().isEmpty() && adminLastName.getText().toString().isEmpty() && adminAddress1.getText().toString().isEmpty() && adminAddress2.getText().toString().isEmpty() && adminCompany.getText().toString().isEmpty() && adminCity.getText().toString().isEmpty() && adminEmail.getText().toString().isEmpty() && adminState.getText().toString().isEmpty() && adminCountry.getText().toString().isEmpty() && adminZip.getText().toString().isEmpty()){
                    Toast.makeText(context, "Please enter all required feilds", Toast.LENGTH_SHORT).show();
                }else{
                    // Same layout as the registrant payload, but wrapped in an Admin element and
                    // read from the admin inputs.
                    sendContactUpdate("<contactdetails><Admin><Name>"+xmlText(adminFirstName)+" "+xmlText(adminLastName)+"</Name><Email>"+xmlText(adminEmail)+"</Email><Company>"+xmlText(adminCompany)+"</Company><Address1>"+xmlText(adminAddress1)+"</Address1><Address2>"+xmlText(adminAddress2)+"</Address2><Address3></Address3><City>"+xmlText(adminCity)+"</City><State>"+xmlText(adminState)+"</State><Zip>"+xmlText(adminZip)+"</Zip><Country>"+xmlText(adminCountry)+"</Country></Admin></contactdetails>");
                }

                break;

            case R.id.btnTSaveChanges:
                // Same all-empty check as the registrant case, applied to the tech inputs.
                if(techFirstName.getText().toString().isEmpty() && techLastName.getText().toString().isEmpty() && techAddress1.getText().toString().isEmpty() && techAddress2.getText().toString().isEmpty() && techCompany.getText().toString().isEmpty() && techCity.getText().toString().isEmpty() && techEmail.getText().toString().isEmpty() && techState.getText().toString().isEmpty() && techCountry.getText().toString().isEmpty() && techZip.getText().toString().isEmpty()){
                    Toast.makeText(context, "Please enter all required feilds", Toast.LENGTH_SHORT).show();
                }else{
                    // Same layout as the registrant payload, but wrapped in a Tech element and
                    // read from the tech inputs.
                    sendContactUpdate("<contactdetails><Tech><Name>"+xmlText(techFirstName)+" "+xmlText(techLastName)+"</Name><Email>"+xmlText(techEmail)+"</Email><Company>"+xmlText(techCompany)+"</Company><Address1>"+xmlText(techAddress1)+"</Address1><Address2>"+xmlText(techAddress2)+"</Address2><Address3></Address3><City>"+xmlText(techCity)+"</City><State>"+xmlText(techState)+"</State><Zip>"+xmlText(techZip)+"</Zip><Country>"+xmlText(techCountry)+"</Country></Tech></contactdetails>");
                }

                break;

            case R.id.btnBSaveChanges:
                // Same all-empty check as the registrant case, applied to the billing inputs.
                if(billingFirstName.getText().toString().isEmpty() && billingLastName.getText().toString().isEmpty() && billingAddress1.getText().toString().isEmpty() && billingAddress2.getText().toString().isEmpty() && billingCompany.getText().toString().isEmpty() && billingCity.getText().toString().isEmpty() && billingEmail.getText().toString().isEmpty() && billingState.getText().toString().isEmpty() && billingCountry.getText().toString().isEmpty() && billingZip.getText().toString().isEmpty()){
                    Toast.makeText(context, "Please enter all required feilds", Toast.LENGTH_SHORT).show();
                }else{
                    // Same layout as the registrant payload, but wrapped in a Billing element and
                    // read from the billing inputs.
                    sendContactUpdate("<contactdetails><Billing><Name>"+xmlText(billingFirstName)+" "+xmlText(billingLastName)+"</Name><Email>"+xmlText(billingEmail)+"</Email><Company>"+xmlText(billingCompany)+"</Company><Address1>"+xmlText(billingAddress1)+"</Address1><Address2>"+xmlText(billingAddress2)+"</Address2><Address3></Address3><City>"+xmlText(billingCity)+"</City><State>"+xmlText(billingState)+"</State><Zip>"+xmlText(billingZip)+"</Zip><Country>"+xmlText(billingCountry)+"</Country></Billing></contactdetails>");
                }


                break;

            // Each radio case sets all four radios, all four card colours and all four layouts
            // explicitly. Whatever was selected before, exactly one radio is checked, one card is
            // highlighted and one role's form is visible afterwards.
            case R.id.radioRegistant:
                radioRegistrant.setChecked(true);
                radioAdmin.setChecked(false);
                radioTech.setChecked(false);
                radioBilling.setChecked(false);

                registrantCard.setCardBackgroundColor(getResources().getColor(R.color.selectedbg));
                adminCard.setCardBackgroundColor(getResources().getColor(R.color.defaultbg));
                techCard.setCardBackgroundColor(getResources().getColor(R.color.defaultbg));
                billingCard.setCardBackgroundColor(getResources().getColor(R.color.defaultbg));

                registrantLayout.setVisibility(View.VISIBLE);
                adminLayout.setVisibility(View.GONE);
                techLayout.setVisibility(View.GONE);
                billingLayout.setVisibility(View.GONE);
                break;
            // Same exclusive switch as the registrant case, with the admin card and form selected.
            case R.id.radioAdmin:
                radioRegistrant.setChecked(false);
                radioAdmin.setChecked(true);
                radioTech.setChecked(false);
                radioBilling.setChecked(false);

                registrantCard.setCardBackgroundColor(getResources().getColor(R.color.defaultbg));
                adminCard.setCardBackgroundColor(getResources().getColor(R.color.selectedbg));
                techCard.setCardBackgroundColor(getResources().getColor(R.color.defaultbg));
                billingCard.setCardBackgroundColor(getResources().getColor(R.color.defaultbg));

                registrantLayout.setVisibility(View.GONE);
                adminLayout.setVisibility(View.VISIBLE);
                techLayout.setVisibility(View.GONE);
                billingLayout.setVisibility(View.GONE);
                break;
            // Same exclusive switch as the registrant case, with the tech card and form selected.
            case R.id.radioTech:
                radioRegistrant.setChecked(false);
                radioAdmin.setChecked(false);
                radioTech.setChecked(true);
                radioBilling.setChecked(false);

                registrantCard.setCardBackgroundColor(getResources().getColor(R.color.defaultbg));
                adminCard.setCardBackgroundColor(getResources().getColor(R.color.defaultbg));
                techCard.setCardBackgroundColor(getResources().getColor(R.color.selectedbg));
                billingCard.setCardBackgroundColor(getResources().getColor(R.color.defaultbg));

                registrantLayout.setVisibility(View.GONE);
                adminLayout.setVisibility(View.GONE);
                techLayout.setVisibility(View.VISIBLE);
                billingLayout.setVisibility(View.GONE);
                break;
            // Same exclusive switch as the registrant case, with the billing card and form
            // selected.
            case R.id.radioBilling:
                radioRegistrant.setChecked(false);
                radioAdmin.setChecked(false);
                radioTech.setChecked(false);
                radioBilling.setChecked(true);

                registrantCard.setCardBackgroundColor(getResources().getColor(R.color.defaultbg));
                adminCard.setCardBackgroundColor(getResources().getColor(R.color.defaultbg));
                techCard.setCardBackgroundColor(getResources().getColor(R.color.defaultbg));
                billingCard.setCardBackgroundColor(getResources().getColor(R.color.selectedbg));

                registrantLayout.setVisibility(View.GONE);
                adminLayout.setVisibility(View.GONE);
                techLayout.setVisibility(View.GONE);
                billingLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById call below, or those lookups return
        // null.
        setContentView(R.layout.activity_update_domain_contact);

        context = this;

        // Both extras are read only when "domainId" is present; otherwise domainId and domainName
        // stay null.
        if(getIntent().hasExtra("domainId")){
            domainId = getIntent().getStringExtra("domainId");
            domainName = getIntent().getStringExtra("domainName");
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar becomes the action bar before getSupportActionBar is used for the title and
        // the up arrow; without it that call has no bar to return.
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Managing "+domainName);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressDialog = new ProgressDialog(this);
        // A non-cancelable dialog keeps the user from dismissing it and working on the form while
        // a request is still pending.
        progressDialog.setCancelable(false);

        updateLayout = (NestedScrollView) findViewById(R.id.updateLayout);
        errorLayout = (RelativeLayout) findViewById(R.id.layoutError);
        errorText = (TextView) findViewById(R.id.txtError);

        registrantCard = (CardView) findViewById(R.id.cardViewRegistant);
        adminCard = (CardView) findViewById(R.id.cardViewAdmin);
        techCard = (CardView) findViewById(R.id.cardViewTech);
        billingCard = (CardView) findViewById(R.id.cardViewBilling);

        radioRegistrant = (RadioButton) findViewById(R.id.radioRegistant);
        radioAdmin = (RadioButton) findViewById(R.id.radioAdmin);
        radioTech = (RadioButton) findViewById(R.id.radioTech);
        radioBilling = (RadioButton) findViewById(R.id.radioBilling);

        registrantLayout = (LinearLayout) findViewById(R.id.layoutRegistrantContact);
        adminLayout = (LinearLayout) findViewById(R.id.layoutAdminContact);
        techLayout = (LinearLayout) findViewById(R.id.layoutTechContact);
        billingLayout = (LinearLayout) findViewById(R.id.layoutBillingContact);

        // The radio buttons get click listeners rather than check-change listeners, so switching
        // roles is handled entirely by the radio cases in onClick.
        radioRegistrant.setOnClickListener(this);
        radioAdmin.setOnClickListener(this);
        radioTech.setOnClickListener(this);
        radioBilling.setOnClickListener(this);

        registrantFirstName = (MaterialEditText) findViewById(R.id.inputRFName);
        registrantLastName = (MaterialEditText) findViewById(R.id.inputRLName);
        registrantAddress1 = (MaterialEditText) findViewById(R.id.inputRAddress1);
        registrantAddress2 = (MaterialEditText) findViewById(R.id.inputRAddress2);
        registrantCompany = (MaterialEditText) findViewById(R.id.inputRCompanyName);
        registrantCity = (MaterialEditText) findViewById(R.id.inputRCity);
        registrantEmail = (MaterialEditText) findViewById(R.id.inputREmail);
        registrantState = (MaterialEditText) findViewById(R.id.inputRState);
        registrantCountry = (MaterialEditText) findViewById(R.id.inputRCountry);
        registrantZip = (MaterialEditText) findViewById(R.id.inputRZip);

        adminFirstName = (MaterialEditText) findViewById(R.id.inputAFName);
        adminLastName = (MaterialEditText) findViewById(R.id.inputALName);
        adminAddress1 = (MaterialEditText) findViewById(R.id.inputAAddress1);
        adminAddress2 = (MaterialEditText) findViewById(R.id.inputAAddress2);
        adminCompany = (MaterialEditText) findViewById(R.id.inputACompanyName);
        adminCity = (MaterialEditText) findViewById(R.id.inputACity);
        adminEmail = (MaterialEditText) findViewById(R.id.inputAEmail);
        adminState = (MaterialEditText) findViewById(R.id.inputAState);
        adminCountry = (MaterialEditText) findViewById(R.id.inputACountry);
        adminZip = (MaterialEditText) findViewById(R.id.inputAZip);

        techFirstName = (MaterialEditText) findViewById(R.id.inputTFName);
        techLastName = (MaterialEditText) findViewById(R.id.inputTLName);
        techAddress1 = (MaterialEditText) findViewById(R.id.inputTAddress1);
        techAddress2 = (MaterialEditText) findViewById(R.id.inputTAddress2);
        techCompany = (MaterialEditText) findViewById(R.id.inputTCompanyName);
        techCity = (MaterialEditText) findViewById(R.id.inputTCity);
        techEmail = (MaterialEditText) findViewById(R.id.inputTEmail);
        techState = (MaterialEditText) findViewById(R.id.inputTState);
        techCountry = (MaterialEditText) findViewById(R.id.inputTCountry);
        techZip = (MaterialEditText) findViewById(R.id.inputTZip);

        billingFirstName = (MaterialEditText) findViewById(R.id.inputBFName);
        billingLastName = (MaterialEditText) findViewById(R.id.inputBLName);
        billingAddress1 = (MaterialEditText) findViewById(R.id.inputBAddress1);
        billingAddress2 = (MaterialEditText) findViewById(R.id.inputBAddress2);
        billingCompany = (MaterialEditText) findViewById(R.id.inputBCompanyName);
        billingCity = (MaterialEditText) findViewById(R.id.inputBCity);
        billingEmail = (MaterialEditText) findViewById(R.id.inputBEmail);
        billingState = (MaterialEditText) findViewById(R.id.inputBState);
        billingCountry = (MaterialEditText) findViewById(R.id.inputBCountry);
        billingZip = (MaterialEditText) findViewById(R.id.inputBZip);

        registrantSaveButton = (Button)findViewById(R.id.btnRSaveChanges);
        adminSaveButton = (Button)findViewById(R.id.btnASaveChanges);
        techSaveButton = (Button)findViewById(R.id.btnTSaveChanges);
        billingSaveButton = (Button)findViewById(R.id.btnBSaveChanges);

        // The save buttons share the activity as listener; onClick tells them apart by their ids.
        registrantSaveButton.setOnClickListener(this);
        adminSaveButton.setOnClickListener(this);
        techSaveButton.setOnClickListener(this);
        billingSaveButton.setOnClickListener(this);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves like the back key and leaves this screen.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the contacts every time the activity comes to the foreground, including the
        // first time after onCreate.
        refreshContacts();
    }

}
