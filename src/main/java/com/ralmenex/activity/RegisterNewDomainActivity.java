package com.ralmenex.activity;

import android.support.v7.app.AppCompatActivity;

public class RegisterNewDomainActivity extends AppCompatActivity {
}
