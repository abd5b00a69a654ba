/*
 * Wraps one private SharedPreferences file that holds two values, each written with apply. apply
 * updates the in-memory copy at once and saves to disk in the background, so a read straight after
 * a write already sees the new value.
 */
package com.ralmenex.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the logged-in flag and the cart count (a decimal string) in shared preferences.
 */
public class SessionManager {

    private static final String PREF_NAME = "RalmenexLogin";
    private static final String KEY_IS_LOGGED_IN = "isLoggedIn";
    private static final String KEY_CART_COUNT = "cartCount";
    private SharedPreferences pref;

    public SessionManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void setLoggedIn(boolean isLoggedIn) {
        pref.edit().putBoolean(KEY_IS_LOGGED_IN, isLoggedIn).apply();
    }

    public boolean isLoggedIn() {
        return pref.getBoolean(KEY_IS_LOGGED_IN, false);
    }

    public void saveCartCount(String count) {
        pref.edit().putString(KEY_CART_COUNT, count).apply();
    }

    public String getCartCount() {
        // Returns "0" until a count is first saved; the value is text, so callers compare strings
        // such as "2".
        return pref.getString(KEY_CART_COUNT, "0");
    }
}
