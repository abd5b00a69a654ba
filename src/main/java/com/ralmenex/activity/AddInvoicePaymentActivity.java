/*
 * Shows the invoice payment layout and nothing else: it reads no intent extras and keeps no state.
 */
package com.ralmenex.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.ralmenex.R;

public class AddInvoicePaymentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_invoice_payment);
    }
}
