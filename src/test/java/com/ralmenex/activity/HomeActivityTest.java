/*
 * Robolectric tests of the signed-in home screen: the navigation header, the overdue-invoice
 * banner and the Home section's counts, drawer navigation and the back stack, the offline alert's
 * retry, My Account, logout, and hiding the banner once nothing is due. Each expected value is
 * computed from the fake API's data, by summing or counting the same lists the screen uses. The
 * static helpers row, text and waitForText lay out lists, read text views and wait for them to
 * fill. Tests also read and reset HomeActivity's static fields, such as navigationView,
 * floatingMenu, billingRequested and userSession, directly.
 */
package com.ralmenex.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.ralmenex.AppTestCase;
import com.ralmenex.R;
import com.ralmenex.adapter.CustomFieldAdapter;
import com.ralmenex.fragment.DomainsFragment;
import com.ralmenex.fragment.HomeFragment;
import com.ralmenex.fragment.InvoicesFragment;
import com.ralmenex.fragment.ServicesFragment;
import com.ralmenex.fragment.TicketsFragment;
import com.ralmenex.helper.DatabaseHelper;
import com.ralmenex.helper.SessionManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeActivityTest extends AppTestCase {

    /** Lays the list out and returns its row at the position. */
    static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        // Robolectric does not lay views out unprompted, and RecyclerView binds rows only during
        // layout. Measuring to a fixed 480 by 2000 and laying out creates holders for the rows
        // that fit. A position beyond that height still returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private JSONObject client() throws Exception {
        return api.data().getJSONArray("clients").getJSONObject(0);
    }

    /**
     * Matching ignores case, so "active" and "Active" both count.
     */
    private int count(String list, String field, String value) throws Exception {
        JSONArray items = api.data().getJSONArray(list);
        int n = 0;
        for (int i = 0; i < items.length(); i++)
            if (items.getJSONObject(i).getString(field).equalsIgnoreCase(value))
                n++;
        return n;
    }

    /**
     * Fragment transactions commit later, so this waits until the fragment with the tag is
     * resumed, not merely added.
     */
    private Fragment shown(final HomeActivity home, final String tag) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Fragment f = home.getSupportFragmentManager().findFragmentByTag(tag);
                return f != null && f.isResumed();
            }
        });
        return home.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Waits until the text view is non-empty, meaning its data has arrived.
     */
    static void waitForText(final View parent, final int id) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !text(parent, id).isEmpty();
            }
        });
    }

    @Test
    public void homeShowsHeaderBannerAndCountsAndTheBannerOpensBilling() throws Exception {
        final HomeActivity home = signIn();
        View header = HomeActivity.navigationView.getHeaderView(0);
        assertEquals(client().getString("firstname") + " " + client().getString("lastname"), text(header, R.id.txtUserName));
        assertEquals(client().getString("email"), text(header, R.id.txtUserEmail));

        JSONArray invoices = api.data().getJSONArray("invoices");
        // BigDecimal keeps the sum of the decimal strings exact. For example, totals "10" and
        // "5.5" give 15.5, and setScale(2) prints it as 15.50.
        BigDecimal due = BigDecimal.ZERO;
        for (int i = 0; i < invoices.length(); i++)
            if (invoices.getJSONObject(i).getString("status").equals("Unpaid"))
                due = due.add(new BigDecimal(invoices.getJSONObject(i).getString("total")));
        int unpaid = count("invoices", "status", "Unpaid");
        waitForText(home.findViewById(R.id.layoutOverdueInvoice), R.id.txtInvoiceDue);
        assertEquals(View.VISIBLE, home.findViewById(R.id.layoutOverdueInvoice).getVisibility());
        // The expected text joins the unpaid count, the client's currency code and the two-decimal
        // total.
        assertEquals("You have " + unpaid + " invoice(s) currently unpaid with a total balance of "
                + client().getString("currency_code") + " " + due.setScale(2), text(home.findViewById(R.id.layoutOverdueInvoice), R.id.txtInvoiceDue));

        // the Home section's counts
        View counts = shown(home, "home").getView();
        waitForText(counts, R.id.txtServicesCount);
        assertEquals(String.valueOf(count("products", "status", "Active")), text(counts, R.id.txtServicesCount));
        assertEquals(String.valueOf(count("domains", "status", "Active")), text(counts, R.id.txtDomainsCount));
        assertEquals(String.valueOf(unpaid), text(counts, R.id.txtInvoicesCount));
        // Open tickets are every ticket whose status is not Closed.
        int open = api.data().getJSONArray("tickets").length() - count("tickets", "status", "Closed");
        assertEquals(String.valueOf(open), text(counts, R.id.txtTicketsCount));

        // The static flag is cleared first, so the check below shows that the click set it and the
        // Billing section then took it.
        HomeActivity.billingRequested = false;
        home.findViewById(R.id.layoutOverdueInvoice).performClick();
        assertTrue(shown(home, "billing") instanceof InvoicesFragment);
        assertFalse(HomeActivity.billingRequested); // taken by the Billing section
        assertEquals("Billing", home.getSupportActionBar().getTitle());
    }

    @Test
    public void offlineHomeShowsNetworkAlertAndItsButtonRetries() throws Exception {
        // The controller is kept so the test can pause and resume the activity.
        ActivityController<HomeActivity> controller = signInKeepingController();
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // A null active network is how the test makes the device look offline before the resume
        // check.
        shadowOf(network).setActiveNetworkInfo(null);
        controller.pause().resume();

        AlertDialog alert = null;
        // Picks the first shown AlertDialog whose title is "Network Alert".
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (alert == null && d instanceof AlertDialog && "Network Alert".equals(String.valueOf(((ShadowAlertDialog) shadowOf(d)).getTitle())))
                alert = (AlertDialog) d;
        assertTrue(alert != null && alert.isShowing());

        // The network is restored before retrying, so the retry can reach the API.
        shadowOf(network).setActiveNetworkInfo(online);
        final int sent = api.requests.size();
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for exactly one new request: the client details call with stats set to "true".
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return api.requests.size() == sent + 1;
            }
        });
        assertEquals("GetClientsDetails", api.requests.get(sent).get("action"));
        assertEquals("true", api.requests.get(sent).get("stats"));
    }

    @Test
    public void drawerOpensEachSectionAndBackUnwinds() throws Exception {
        final HomeActivity home = signIn();
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        Menu menu = HomeActivity.navigationView.getMenu();
        // These arrays are parallel, so index i pairs a menu item with its fragment tag, title and
        // fragment type.
        int[] items = {R.id.nav_domains, R.id.nav_service, R.id.nav_billing, R.id.nav_support, R.id.nav_home};
        String[] tags = {"domain", "service", "billing", "support", "home"};
        String[] titles = {"Domains", "Services", "Billing", "Support", "Home"};
        Class<?>[] types = {DomainsFragment.class, ServicesFragment.class, InvoicesFragment.class, TicketsFragment.class, HomeFragment.class};
        for (int i = 0; i < items.length; i++) {
            drawer.openDrawer(GravityCompat.START);
            menu.performIdentifierAction(items[i], 0);
            assertTrue(tags[i], types[i].isInstance(shown(home, tags[i])));
            assertEquals(titles[i], home.getSupportActionBar().getTitle());
            assertTrue(menu.findItem(items[i]).isChecked());
        }
        // Renewal starts an activity instead of switching fragments.
        menu.performIdentifierAction(R.id.nav_renewal, 0);
        assertEquals(ServiceDomainRenewActivity.class.getName(), nextStarted(home).getComponent().getClassName());

        menu.performIdentifierAction(R.id.nav_support, 0);
        shown(home, "support");
        // Opening without animation makes the drawer open at once.
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // With the drawer open, back only closes the drawer.
        home.onBackPressed();
        // Robolectric draws no frames: step the drawer's closing slide as each frame would
        for (int i = 0; i < 20 && drawer.isDrawerOpen(GravityCompat.START); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // One second of idling lets the menu's open animation finish. The next back then closes
        // the menu and stays on Support.
        HomeActivity.floatingMenu.open(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(HomeActivity.floatingMenu.isOpened());
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(HomeActivity.floatingMenu.isOpened());
        assertEquals("Support", home.getSupportActionBar().getTitle());
        // Back from a section returns to Home, and back from Home finishes the activity.
        home.onBackPressed();
        assertTrue(shown(home, "home") instanceof HomeFragment);
        assertEquals("Home", home.getSupportActionBar().getTitle());
        assertTrue(menu.findItem(R.id.nav_home).isChecked());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void myAccountShowsTheClientsDetails() throws Exception {
        HomeActivity home = signIn();
        View header = HomeActivity.navigationView.getHeaderView(0);
        // Both header buttons start MyAccountActivity. The second also checks that the client id
        // is passed as userId.
        header.findViewById(R.id.btnLMyAccount).performClick();
        assertEquals(MyAccountActivity.class.getName(), nextStarted(home).getComponent().getClassName());
        header.findViewById(R.id.btnMyAccount).performClick();
        Intent intent = nextStarted(home);
        assertEquals(client().getString("id"), intent.getStringExtra("userId"));

        MyAccountActivity account = start(MyAccountActivity.class, intent);
        final RecyclerView list = (RecyclerView) account.findViewById(R.id.recycler_view);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getItemCount() > 0;
            }
        });
        Map<String, String> rows = new HashMap<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each field must be shown read-only, with the value visible and the input hidden.
            // Rows are collected by label so the check does not depend on their order.
            CustomFieldAdapter.CustomFieldViewHolder holder = (CustomFieldAdapter.CustomFieldViewHolder) row(list, i);
            assertEquals(View.VISIBLE, holder.valueText.getVisibility());
            assertEquals(View.GONE, holder.inputField.getVisibility());
            rows.put(holder.nameText.getText().toString(), holder.valueText.getText().toString());
        }
        assertEquals(client().getString("firstname"), rows.get("First Name"));
        assertEquals(client().getString("email"), rows.get("Email"));
        assertEquals(client().getString("companyname"), rows.get("Company Name"));
        assertEquals(client().getString("phonenumber"), rows.get("Phone Number"));
        assertEquals(client().getString("address1"), rows.get("Address"));
    }

    @Test
    public void logoutClearsTheSessionAndShowsLogin() {
        HomeActivity home = signIn();
        // Tapping the header's layout view logs out.
        HomeActivity.navigationView.getHeaderView(0).findViewById(R.id.layout).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(home).getComponent().getClassName());
        assertTrue(home.isFinishing());
        assertFalse(new SessionManager(RuntimeEnvironment.getApplication()).isLoggedIn());
        assertTrue(new DatabaseHelper(RuntimeEnvironment.getApplication()).getUser().isEmpty());

        // signed out in a fresh process: the home screen hands over to login
        HomeActivity.userSession = null;
        // A null intent starts the home screen as a fresh launch would.
        HomeActivity again = start(HomeActivity.class, null);
        assertEquals(LoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void bannerHidesOnceNothingIsDue() throws Exception {
        ActivityController<HomeActivity> controller = signInKeepingController();
        final View banner = controller.get().findViewById(R.id.layoutOverdueInvoice);
        // Waiting for the banner to appear first makes the later GONE a real change.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return banner.getVisibility() == View.VISIBLE;
            }
        });
        JSONArray invoices = api.data().getJSONArray("invoices");
        // With every invoice marked Paid, the reload on resume finds nothing due and hides the
        // banner.
        for (int i = 0; i < invoices.length(); i++)
            invoices.getJSONObject(i).put("status", "Paid");
        controller.pause().resume();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return banner.getVisibility() == View.GONE;
            }
        });
    }
}
