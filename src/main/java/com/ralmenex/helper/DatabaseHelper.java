/*
 * Keeps the signed-in user and the shopping cart in a local SQLite database. The user table holds
 * at most one row, because addUser empties it before inserting, and getUser reads that row back
 * into a map keyed by USER_KEYS. Cart rows get an autoincrement id, which fixes their order in
 * getCartItems and identifies them for deleteCartItem. Any change of schema version drops both
 * tables.
 */
package com.ralmenex.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralmenex.model.CartItem;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The signed-in user (one row) and the cart, in SQLite.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "ralmenex.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_USER = "user";
    private static final String TABLE_CART = "cart";
    /**
     * addUser pairs these names with its arguments by index, and getUser reads cursor columns by
     * the same index. Reordering this array without reordering addUser's data array would mislabel
     * the values.
     */
    private static final String[] USER_KEYS = {"userId", "userName", "emailId", "currencyCode", "currencyId", "defaultGateway"};

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_USER + " (userId TEXT, userName TEXT, emailId TEXT, currencyCode TEXT, currencyId TEXT, defaultGateway TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_CART + " (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, pid TEXT, billingCycle TEXT, domain TEXT, domainType TEXT, regPeriod TEXT, eppCode TEXT, price TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping rather than migrating means a version bump erases the stored user and every
        // cart item.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CART);
        onCreate(db);
    }

    /**
     * Replaces the stored user.
     */
    public void addUser(String userId, String userName, String emailId, String currencyCode, String currencyId, String defaultGateway) {
        SQLiteDatabase db = getWritableDatabase();
        // Emptying the table first keeps it at one row, so getUser's moveToFirst sees the latest
        // user.
        db.delete(TABLE_USER, null, null);
        ContentValues values = new ContentValues();
        String[] data = {userId, userName, emailId, currencyCode, currencyId, defaultGateway};
        for (int i = 0; i < USER_KEYS.length; i++) {
            // For example, USER_KEYS[3], "currencyCode", takes data[3], the currencyCode argument.
            values.put(USER_KEYS[i], data[i]);
        }
        db.insert(TABLE_USER, null, values);
    }

    /**
     * The stored user under the keys of USER_KEYS; empty when nobody is signed in.
     */
    public HashMap<String, String> getUser() {
        HashMap<String, String> user = new HashMap<String, String>();
        // Projecting USER_KEYS makes cursor column i the value for USER_KEYS[i].
        Cursor cursor = getReadableDatabase().query(TABLE_USER, USER_KEYS, null, null, null, null, null);
        // With no row the map is returned empty, never null.
        if (cursor.moveToFirst()) {
            for (int i = 0; i < USER_KEYS.length; i++) {
                user.put(USER_KEYS[i], cursor.getString(i));
            }
        }
        cursor.close();
        return user;
    }

    public void deleteUser() {
        getWritableDatabase().delete(TABLE_USER, null, null);
    }

    public void addCartItem(String name, String pid, String billingCycle, String domain, String domainType, String regPeriod, String eppCode, String price) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("pid", pid);
        values.put("billingCycle", billingCycle);
        values.put("domain", domain);
        values.put("domainType", domainType);
        values.put("regPeriod", regPeriod);
        values.put("eppCode", eppCode);
        values.put("price", price);
        // The id is assigned by AUTOINCREMENT, so adding the same item twice produces two separate
        // rows.
        getWritableDatabase().insert(TABLE_CART, null, values);
    }

    public ArrayList<CartItem> getCartItems() {
        ArrayList<CartItem> items = new ArrayList<CartItem>();
        // Ordered by id, so items come back in the order they were added.
        Cursor cursor = getReadableDatabase().query(TABLE_CART, null, null, null, null, null, "id");
        while (cursor.moveToNext()) {
            CartItem item = new CartItem();
            item.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
            item.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            item.setPid(cursor.getString(cursor.getColumnIndexOrThrow("pid")));
            item.setBillingCycle(cursor.getString(cursor.getColumnIndexOrThrow("billingCycle")));
            item.setDomain(cursor.getString(cursor.getColumnIndexOrThrow("domain")));
            item.setDomainType(cursor.getString(cursor.getColumnIndexOrThrow("domainType")));
            item.setRegPeriod(cursor.getString(cursor.getColumnIndexOrThrow("regPeriod")));
            item.setEppCode(cursor.getString(cursor.getColumnIndexOrThrow("eppCode")));
            item.setPrice(cursor.getString(cursor.getColumnIndexOrThrow("price")));
            items.add(item);
        }
        cursor.close();
        return items;
    }

    public void deleteCartItem(int id) {
        // An id not present in the table deletes nothing and raises no error.
        getWritableDatabase().delete(TABLE_CART, "id = ?", new String[]{String.valueOf(id)});
    }

    public void clearCart() {
        getWritableDatabase().delete(TABLE_CART, null, null);
    }
}
