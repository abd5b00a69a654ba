/*
 * Lets the signed-in client file a support ticket. onCreate reads the client id from the stored
 * user and immediately loads the departments into a spinner. The submit button requires a trimmed
 * subject and message before calling openTicket. Both requests go through the local post wrapper,
 * which adds a network check and retry around AppController.post. The ticket request uses the
 * spinner position to pick the matching department id, and a successful reply closes the screen.
 */
package com.ralmenex.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Response;
import com.ralmenex.R;
import com.ralmenex.app.AppController;
import com.ralmenex.helper.DatabaseHelper;
import com.ralmenex.helper.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens a support ticket: the department comes from GetSupportDepartments, then OpenTicket sends
 * it with the subject and message.
 */
public class OpenTicketActivity extends AppCompatActivity {

    private Context context;
    private Toolbar toolbar;
    private Spinner departmentSpinner;
    private EditText subjectInput, messageInput;
    private ProgressDialog progressDialog;
    private String userId;
    /**
     * These two lists run in parallel and are filled in the same loop: the spinner shows
     * departmentNames, and the same position in departmentIds is the id that gets sent.
     */
    private ArrayList<String> departmentIds = new ArrayList<String>();
    private ArrayList<String> departmentNames = new ArrayList<String>();

    /**
     * Posts the parameters and hands a success reply on; an error reply shows its message.
     */
    private void post(final Map<String, String> params, final Response.Listener<JSONObject> onSuccess) {
        // When offline, the same params map and listener are kept for the retry, so Try Again
        // resends exactly the same request.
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
        // Only reached when the network check passes; the shared progress dialog is handed on for
        // the request.
        AppController.post(context, progressDialog, params, onSuccess);
    }

    private void loadDepartments() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("action", "GetSupportDepartments");
        post(params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The reply holds the list at departments.department; if either key is
                    // missing, a JSONException leads to the toast.
                    JSONArray departments = response.getJSONObject("departments").getJSONArray("department");
                    // Both lists are cleared together so their positions stay in step.
                    departmentIds.clear();
                    departmentNames.clear();
                    for (int i = 0; i < departments.length(); i++) {
                        departmentIds.add(departments.getJSONObject(i).getString("id"));
                        departmentNames.add(departments.getJSONObject(i).getString("name"));
                    }
                    // A new adapter is set on every load, so the spinner shows exactly the freshly
                    // loaded names.
                    departmentSpinner.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, departmentNames));
                } catch (JSONException e) {
                    Toast.makeText(context, "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void openTicket() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("action", "OpenTicket");
        params.put("clientid", userId);
        // The selected spinner position indexes departmentIds, which relies on the two lists
        // sharing one order.
        params.put("deptid", departmentIds.get(departmentSpinner.getSelectedItemPosition()));
        // The subject and message are sent trimmed, matching the emptiness check made on the
        // button.
        params.put("subject", subjectInput.getText().toString().trim());
        params.put("message", messageInput.getText().toString().trim());
        post(params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Toast.makeText(context, "Ticket opened successfully", Toast.LENGTH_SHORT).show();
                // Closing the screen after success returns the user to wherever they opened it
                // from.
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_ticket);
        context = this;
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Open Ticket");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The client id is read from the stored user, not from the intent.
        userId = new DatabaseHelper(getApplicationContext()).getUser().get("userId");
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        departmentSpinner = (Spinner) findViewById(R.id.spinnerDepartment);
        subjectInput = (EditText) findViewById(R.id.inputSubject);
        messageInput = (EditText) findViewById(R.id.inputMessage);
        findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text of only spaces counts as empty, so both fields need real content.
                if (subjectInput.getText().toString().trim().isEmpty() || messageInput.getText().toString().trim().isEmpty()) {
                    Toast.makeText(context, "Please enter subject and message", Toast.LENGTH_SHORT).show();
                } else {
                    openTicket();
                }
            }
        });
        // Departments load once, when the screen opens; a retry through the network alert reloads
        // them.
        loadDepartments();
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
