package com.ralmenex.activity;

import android.support.v7.app.AppCompatActivity;

public class PaymentMethodActivity extends AppCompatActivity {
    public static String selectedModule = "";
}
