/*
 * Shows the locally stored cart items in a vertical list, with a checkout button that hands off to
 * AddOrderActivity. The list and the button are hidden when the cart is empty, and the toolbar's
 * Up arrow acts like Back.
 */
package com.ralmenex.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.ralmenex.R;
import com.ralmenex.adapter.CartAdapter;
import com.ralmenex.helper.DatabaseHelper;
import com.ralmenex.helper.SessionManager;

public class CartActivity extends AppCompatActivity {

    private static final String TAG = CartActivity.class.getSimpleName();
    private DatabaseHelper session;
    private String userId;
    private Context context;
    private Toolbar toolbar;
    /**
     * Public and static, so code outside this class can reach the list without an instance; each
     * onCreate overwrites it with the newest activity's views.
     */
    public static RecyclerView recyclerView;
    private CartAdapter cartAdapter;
    private SessionManager settings;
    /**
     * Shared statically the same way as recyclerView and replaced on each onCreate.
     */
    public static Button checkoutButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);
        context = this;
        // Toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("My Cart");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        session = new DatabaseHelper(getApplicationContext());
        userId = session.getUser().get("userId");

        settings = new SessionManager(getApplicationContext());
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // The adapter gets the cart as it is read once here; later cart changes show only if
        // something updates this adapter.
        cartAdapter = new CartAdapter(session.getCartItems(), context);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(context, LinearLayoutManager.VERTICAL));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(cartAdapter);


        checkoutButton = (Button) findViewById(R.id.btnCheckout);

        // Checked against the stored cart and only at creation; an empty cart shows neither the
        // list nor the checkout button.
        if (session.getCartItems().size() == 0) {
            checkoutButton.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
        }
        checkoutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {

                // Finishing the cart means Back from the order flow does not return here;
                // AddOrderActivity reads the cart again from the database.
                startActivity(new Intent(context, AddOrderActivity.class));
                finish();
            }
        });

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up in the toolbar is treated as Back rather than as navigation to a parent
                // activity.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }



}
