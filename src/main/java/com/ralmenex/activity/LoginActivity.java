/*
 * The app's entry screen: it either skips straight to HomeActivity for a signed-in client or signs
 * one in. A button press is checked for empty fields, then for network, then starts a chain of two
 * AppController.post calls sharing one progress dialog. ValidateLogin returns a user id, and that
 * id drives GetClientsDetails, whose reply is saved through DatabaseHelper before the
 * SessionManager flag is set and Home opens. The chain stops at whichever step fails to parse.
 */
package com.ralmenex.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.ralmenex.R;
import com.ralmenex.app.AppController;
import com.ralmenex.helper.DatabaseHelper;
import com.ralmenex.helper.NetworkUtils;
import com.ralmenex.helper.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: signs the client in with ValidateLogin, stores the client from GetClientsDetails
 * and opens HomeActivity. A client already signed in goes straight there.
 */
public class LoginActivity extends AppCompatActivity {

    private Context context;
    private EditText emailInput, passwordInput;
    private ProgressDialog progressDialog;
    /**
     * loginSession holds the signed-in flag; userSession stores the client row that other screens
     * later read.
     */
    private SessionManager loginSession;
    private DatabaseHelper userSession;

    private void openHome() {
        startActivity(new Intent(context, HomeActivity.class));
        // finish removes this screen from the back stack, so pressing back on Home does not return
        // here.
        finish();
    }

    private void login() {
        if (NetworkUtils.isNetworkAvailable()) {
            // The email is trimmed but the password is sent exactly as typed.
            checkLogin(emailInput.getText().toString().trim(), passwordInput.getText().toString());
        } else {
            showNetworkAlert();
        }
    }

    /**
     * Cannot be cancelled; Try Again reruns login, which reads the fields again and rechecks the
     * network.
     */
    private void showNetworkAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Network Alert");
        builder.setMessage("Sorry! Not connected to internet")
                .setCancelable(false)
                .setPositiveButton("Try Again",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                login();
                            }
                        });
        builder.create().show();
    }

    /**
     * The first step only yields the user id; nothing is stored until the second step succeeds.
     */
    private void checkLogin(final String email, String password) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("action", "ValidateLogin");
        params.put("email", email);
        params.put("password2", password);
        AppController.post(context, progressDialog, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A reply without "userid" throws here, so the toast shows and no second
                    // request is sent.
                    fetchClient(response.getString("userid"));
                } catch (JSONException e) {
                    Toast.makeText(context, "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void fetchClient(final String userId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("action", "GetClientsDetails");
        params.put("clientid", userId);
        AppController.post(context, progressDialog, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject client) {
                try {
                    // The name is first and last joined by one space, so "A" and "B" are stored as
                    // "A B".
                    userSession.addUser(userId,
                            client.getString("firstname") + " " + client.getString("lastname"),
                            client.getString("email"), client.getString("currency_code"),
                            client.getString("currency"), client.getString("defaultgateway"));
                    // The flag is set only after the user row is written, so the shortcut in
                    // onCreate always finds a stored client.
                    loginSession.setLoggedIn(true);
                    openHome();
                } catch (JSONException e) {
                    Toast.makeText(context, "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        loginSession = new SessionManager(getApplicationContext());
        userSession = new DatabaseHelper(getApplicationContext());
        // This returns before setContentView, so on this path the views and progress dialog are
        // never created.
        if (loginSession.isLoggedIn()) {
            openHome();
            return;
        }
        setContentView(R.layout.activity_login);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        emailInput = (EditText) findViewById(R.id.inputEmail);
        passwordInput = (EditText) findViewById(R.id.inputPassword);
        Button loginButton = (Button) findViewById(R.id.btnLogin);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The password is checked untrimmed, so a password of only spaces passes, while an
                // email of only spaces is rejected.
                if (emailInput.getText().toString().trim().isEmpty() || passwordInput.getText().toString().isEmpty()) {
                    Toast.makeText(context, "Please enter your email and password", Toast.LENGTH_SHORT).show();
                } else {
                    login();
                }
            }
        });
    }
}
