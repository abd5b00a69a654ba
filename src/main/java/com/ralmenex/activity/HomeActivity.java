/*
 * Runs the signed-in client's main screen: a navigation drawer that swaps five content fragments
 * into one frame, a floating menu of shortcuts, an overdue-invoice banner and a cart badge in the
 * toolbar. The navigation state lives in the static fields selectedIndex and currentTag.
 * showFragment reads them to tick the drawer item, set the title and, when no fragment with that
 * tag exists yet, post a replacement transaction. onCreate loads the stored user, builds the
 * drawer and shows home on first creation. Every onResume shows the floating menu again, redraws
 * the cart badge and calls refreshStats, whose response decides whether the banner is visible.
 */
package com.ralmenex.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.ralmenex.R;
import com.ralmenex.app.ApiUrls;
import com.ralmenex.app.AppController;
import com.ralmenex.fragment.DomainsFragment;
import com.ralmenex.fragment.HomeFragment;
import com.ralmenex.fragment.InvoicesFragment;
import com.ralmenex.fragment.ServicesFragment;
import com.ralmenex.fragment.TicketsFragment;
import com.ralmenex.helper.BadgeDrawable;
import com.ralmenex.helper.DatabaseHelper;
import com.ralmenex.helper.NetworkUtils;
import com.ralmenex.helper.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity {

    private static final String TAG = HomeActivity.class.getSimpleName();
    private Context context;
    private Toolbar toolbar;
    private Handler handler;
    private String[] navTitles;
    private DrawerLayout drawerLayout;
    /**
     * These static fields keep their values beyond this instance and are reassigned on every
     * onCreate.
     */
    public static NavigationView navigationView;
    private View headerView;
    private boolean backPressEnabled = true;
    private LinearLayout myAccountLayout;
    private RelativeLayout logoutLayout, overdueInvoiceLayout;
    private TextView invoiceDueView;
    public static FloatingActionMenu floatingMenu;
    private Button myAccountButton;
    public static SessionManager loginSession;
    public static DatabaseHelper userSession;
    public static String userId, currencyCode;
    /**
     * selectedIndex indexes both navTitles and the drawer menu items, so it must stay within their
     * shared order (0 home through 4 support); currentTag is the fragment tag used to tell whether
     * the wanted fragment is already in the frame.
     */
    public static int selectedIndex = 0;
    public static String currentTag = "home";
    /**
     * Set to true when the overdue-invoice banner sends the user to billing.
     */
    public static boolean billingRequested = false;

    /**
     * The BadgeDrawable already in the ic_badge layer is reused if present; otherwise a new one is
     * created. mutate() gives this icon its own drawable state, so changing the layer does not
     * affect other users of the same drawable resource. The count is set before the layer is
     * replaced, so the badge that is drawn already carries the new value.
     */
    public static void setCartBadge(Context context, LayerDrawable icon, String count) {
        Drawable reuse = icon.findDrawableByLayerId(R.id.ic_badge);
        BadgeDrawable badge;

        // Reuse drawable if possible
        if (reuse != null && reuse instanceof BadgeDrawable) {
            badge = (BadgeDrawable) reuse;
        } else {
            badge = new BadgeDrawable(context);
        }

        badge.setCount(count);
        icon.mutate();
        icon.setDrawableByLayerId(R.id.ic_badge, badge);
    }

    /**
     * Fills the drawer header from the stored user and wires its controls. The My Account button
     * and the account row both close the drawer and open MyAccountActivity with the static userId,
     * so userId must be loaded before either is tapped.
     */
    private void setupNavHeader() {
        HashMap<String, String> user = userSession.getUser();
        TextView userName = (TextView) headerView.findViewById(R.id.txtUserName);
        TextView userEmail = (TextView) headerView.findViewById(R.id.txtUserEmail);
        myAccountLayout = (LinearLayout) headerView.findViewById(R.id.btnLMyAccount);
        logoutLayout = (RelativeLayout) headerView.findViewById(R.id.layout);
        userName.setText(user.get("userName"));
        userEmail.setText(user.get("emailId"));
        myAccountButton = (Button) headerView.findViewById(R.id.btnMyAccount);

        myAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //close drawer
                drawerLayout.closeDrawers();
                //redirect to my account
                Intent intent = new Intent(context, MyAccountActivity.class);
                intent.putExtra("userId", userId);
                startActivity(intent);
            }
        });

        logoutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //call logout method
                logout();
            }
        });

        myAccountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //close drawer
                drawerLayout.closeDrawers();
                //redirect to my account
                Intent intent = new Intent(context, MyAccountActivity.class);
                intent.putExtra("userId", userId);
                startActivity(intent);
            }
        });
    }

    /**
     * A fresh fragment is created on every call from selectedIndex; any index outside 0 to 4 falls
     * back to home.
     */
    private Fragment createFragment() {
        Fragment fragment;
        switch (selectedIndex) {
            case 0:
                fragment = new HomeFragment();
                break;
            case 1:
                fragment = new DomainsFragment();
                break;
            case 2:
                fragment = new ServicesFragment();
                break;
            case 3:
                fragment = new InvoicesFragment();
                break;
            case 4:
                fragment = new TicketsFragment();
                break;
            default:
                fragment = new HomeFragment();
                break;
        }
        return fragment;
    }

    /**
     * navTitles must follow the same order as selectedIndex; an index past the end of the array
     * throws.
     */
    private void updateTitle() {
        getSupportActionBar().setTitle(navTitles[selectedIndex]);
    }

    private void checkNavItem(){
        navigationView.getMenu().getItem(selectedIndex).setChecked(true);
    }

    /**
     * Each drawer item sets the index and tag, then calls showFragment. The renewal item only
     * opens ServiceDomainRenewActivity and returns early, so the current selection is unchanged.
     * An unknown item resets the index to 0 but leaves currentTag as it was.
     */
    private void setupNavigation() {
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                //check selected menu item
                switch (menuItem.getItemId()) {
                    case R.id.nav_home:
                        selectedIndex = 0;
                        currentTag = "home";
                        break;
                    case R.id.nav_domains:
                        selectedIndex = 1;
                        currentTag = "domain";
                        break;
                    case R.id.nav_service:
                        selectedIndex = 2;
                        currentTag = "service";
                        break;
                    case R.id.nav_billing:
                        selectedIndex = 3;
                        currentTag = "billing";
                        break;
                    case R.id.nav_support:
                        selectedIndex = 4;
                        currentTag = "support";
                        break;
                    case R.id.nav_renewal:
                        drawerLayout.closeDrawers();
                        Intent intent = new Intent(context, ServiceDomainRenewActivity.class);
                        startActivity(intent);
                        return true;
                    default:
                        selectedIndex = 0;
                }

                if (menuItem.isChecked()) {
                    menuItem.setChecked(false);
                } else {
                    menuItem.setChecked(true);
                }
                // Whatever the branch above did, the item always ends up checked.
                menuItem.setChecked(true);
                // An open floating menu is closed before the content changes, so it does not stay
                // over the new fragment.
                if (floatingMenu.isOpened())
                    floatingMenu.close(true);
                showFragment();
                return true;
            }
        });

        // The toggle links the toolbar's hamburger icon to the drawer; syncState matches the icon
        // to the drawer's current open or closed state.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.openDrawer, R.string.closeDrawer) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };

        drawerLayout.setDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();
    }

    /**
     * The login flag is cleared and the stored user deleted before LoginActivity starts; finish()
     * removes this screen so back cannot return to it.
     */
    private void logout() {
        loginSession.setLoggedIn(false);
        userSession.deleteUser();
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    /**
     * Called on every resume; without a network the retry dialog appears, and its button calls
     * this method again.
     */
    private void refreshStats() {
        if (NetworkUtils.isNetworkAvailable())
            fetchStats();
        else
            showNetworkAlert();
    }

    private void showNetworkAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Network Alert");
        builder.setMessage("Sorry! Not connected to internet")
                .setCancelable(false)
                .setPositiveButton("Try Again",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                refreshStats();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Requests GetClientsDetails with stats for the stored userId. No progress dialog is shown, so
     * the banner updates in the background whenever the response arrives.
     */
    private void fetchStats() {
        StringRequest strReq = new StringRequest(Request.Method.POST, ApiUrls.apiUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Login Response: " + response.toString());
                try {
                    JSONObject jObj = new JSONObject(response);
                    if (jObj.getString("result").equalsIgnoreCase("success")) {
                        JSONObject object = jObj.getJSONObject("stats");
                        // For example, numdueinvoices 2 and dueinvoicesbalance "40.00" show the
                        // banner as "You have 2 invoice(s) currently unpaid with a total balance
                        // of 40.00". On an error response the banner keeps its previous
                        // visibility.
                        if (object.getInt("numdueinvoices") > 0) {
                            overdueInvoiceLayout.setVisibility(View.VISIBLE);
                            invoiceDueView.setText("You have " + object.getString("numdueinvoices") + " invoice(s) currently unpaid with a total balance of " + object.getString("dueinvoicesbalance"));
                        } else {
                            overdueInvoiceLayout.setVisibility(View.GONE);
                        }
                    } else {
                        Toast.makeText(context,
                                jObj.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                    Toast.makeText(context, "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Login Error: " + error.getMessage());
                // The error toast uses the application context rather than the activity.
                Toast.makeText(context.getApplicationContext(),
                        error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // POST form fields for the stats request; stats is sent as the string "true".
                final Map<String, String> params = new HashMap<String, String>();
                params.put("action", "GetClientsDetails");
                params.put("clientid", userId);
                params.put("stats", "true");
                params.put("username", "YOUR_API_USERNAME");
                params.put("password", "YOUR_API_PASSWORD");
                params.put("responsetype", "json");
                params.put("accesskey", "YOUR_API_ACCESS_KEY");
                return params;
            }
        };
        // Adding request to request queue
        strReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(strReq, "req_login");
    }

    /**
     * The drawer check and the title are updated first. If a fragment tagged currentTag already
     * exists, only the drawer closes, so choosing the current section again does not rebuild it.
     * Otherwise the replacement is posted to the handler, so it runs after the current message and
     * the drawer starts closing first. commitAllowingStateLoss lets the commit go through even
     * after the activity state is saved, at the cost of losing it on restore.
     * invalidateOptionsMenu rebuilds the toolbar menu and so redraws the cart badge.
     */
    public void showFragment() {
        checkNavItem();
        updateTitle();

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(currentTag);
        if (fragment != null) {
            drawerLayout.closeDrawers();
        } else {
            Runnable mPendingRunnable = new Runnable() {
                @Override
                public void run() {
                    //perform action
                    Fragment fragment = createFragment();
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                    fragmentTransaction.replace(R.id.frame, fragment, currentTag);
                    fragmentTransaction.commitAllowingStateLoss();
                }
            };
            if (mPendingRunnable != null) {
                handler.post(mPendingRunnable);
            }

            drawerLayout.closeDrawers();
            invalidateOptionsMenu();
        }
    }

    /**
     * Back works in layers: it closes the drawer first, then the floating menu, then returns from
     * any other section to home, and only on home does it leave the activity. backPressEnabled is
     * never changed in this class.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
        } else if (backPressEnabled) {
            if (floatingMenu.isOpened()) {
                floatingMenu.close(true);
            } else if (selectedIndex != 0) {
                selectedIndex = 0;
                currentTag = "home";
                showFragment();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The Handler is created on the main thread, so the fragment transactions posted by
        // showFragment run on the UI thread.
        handler = new Handler();
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        headerView = navigationView.getHeaderView(0);
        context = this;
        // session manager
        loginSession = new SessionManager(getApplicationContext());
        userSession = new DatabaseHelper(getApplicationContext());
        // A user who is not logged in is sent to LoginActivity through logout.
        if (!loginSession.isLoggedIn())
            logout();

        userSession = new DatabaseHelper(context);
        HashMap<String, String> user = userSession.getUser();
        userId = user.get("userId");
        currencyCode = user.get("currencyCode");

        // navTitles must be loaded before showFragment runs, because updateTitle reads it.
        navTitles = getResources().getStringArray(R.array.nav_item_activity_titles);
        setupNavHeader();
        setupNavigation();
        // The home fragment is shown only on first creation; after a recreation the fragment
        // manager restores the frame, and the static selectedIndex still holds the last section.
        if (savedInstanceState == null) {
            selectedIndex = 0;
            currentTag = "home";
            showFragment();
        }

        // floatingMenu is assigned here, after the drawer listener is set up; the listener reads
        // it only when an item is tapped.
        floatingMenu = (FloatingActionMenu) findViewById(R.id.fabeMenu);
        floatingMenu.setClosedOnTouchOutside(true);
        invoiceDueView = (TextView) findViewById(R.id.txtInvoiceDue);
        overdueInvoiceLayout = (RelativeLayout) findViewById(R.id.layoutOverdueInvoice);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fabAddDomain);
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (floatingMenu.isOpened())
                    floatingMenu.close(true);
                // redirect to domain registration
                startActivity(new Intent(HomeActivity.this, RegisterNewDomainActivity.class));
            }
        });

        fab = (FloatingActionButton) findViewById(R.id.fabAddTicket);
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (floatingMenu.isOpened())
                    floatingMenu.close(true);
                // redirect to new ticket
                startActivity(new Intent(HomeActivity.this, OpenTicketActivity.class));
            }
        });

        fab = (FloatingActionButton) findViewById(R.id.fabAddService);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (floatingMenu.isOpened())
                    floatingMenu.close(true);

                // redirect to new orders
                startActivity(new Intent(HomeActivity.this, ProductGroupsActivity.class));
            }
        });

        // Tapping the banner triggers nav_billing through the drawer menu, so it takes the same
        // path in the navigation listener as tapping the Billing item.
        overdueInvoiceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                billingRequested = true;
                navigationView.getMenu().performIdentifierAction(R.id.nav_billing, 3);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // The badge count is read from the session each time the menu is built; the
        // invalidateOptionsMenu calls in onResume and showFragment rebuild the menu so that the
        // count refreshes.
        final MenuItem menuItem = menu.findItem(R.id.action_cart);

        LayerDrawable icon = (LayerDrawable) menuItem.getIcon();

        //set Badge Count
        setCartBadge(this, icon, loginSession.getCartCount());

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_cart) {
            Intent intent = new Intent(context, CartActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The floating menu is shown again each time the screen returns to the foreground.
        floatingMenu.showMenu(true);
        invalidateOptionsMenu();
        refreshStats();
        // The drawer item is checked again from the static selectedIndex, which may have changed
        // while another screen was open.
        navigationView.getMenu().getItem(selectedIndex).setChecked(true);
    }
}
