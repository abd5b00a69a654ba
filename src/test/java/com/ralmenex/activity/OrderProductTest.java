/*
 * Walks the product catalogue. The home screen's add-service button opens a ProductGroupsActivity
 * that lists two groups, and a tap on a group row opens a second ProductGroupsActivity that lists
 * that group's plans. Each plan's order button either stores a CartItem through DatabaseHelper or,
 * for a hosting plan, starts RegisterTransferDomainActivity with the plan and its cycle as extras.
 * The static helpers chain in the order tap, loaded, openGroup, row, and they all need laid-out
 * rows, which loaded waits for. Expected values are read from api.data(), and one test edits
 * prices there before signIn so the screens load the edited values.
 */
package com.ralmenex.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.ralmenex.AppTestCase;
import com.ralmenex.R;
import com.ralmenex.adapter.ProductGroupAdapter;
import com.ralmenex.adapter.ProductPlanAdapter;
import com.ralmenex.helper.DatabaseHelper;
import com.ralmenex.helper.SessionManager;
import com.ralmenex.model.CartItem;
import com.ralmenex.model.ServiceInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class OrderProductTest extends AppTestCase {

    /**
     * Cycles in the order the spinner offers them when all four are priced; the second test
     * indexes this array by spinner position, so position 1 must be quarterly.
     */
    static final String[] CYCLES = {"monthly", "quarterly", "semiannually", "annually"};

    static void tap(RecyclerView list, int position) {
        View row = list.getChildAt(position);
        // Aims at the centre of the child at that position, so the row's own touch handling runs
        // just as for a finger tap. The position is a child index and works only for rows already
        // attached, which loaded ensures.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event follows the down by 10 ms at the same point, so it reads as a tap and not
        // as a drag.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    static RecyclerView loaded(ProductGroupsActivity screen, final int count) {
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler_view);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The adapter count alone can be reached before layout, so the wait also needs
                // count laid-out children; getChildAt in tap and row depends on them.
                return list.getAdapter().getItemCount() == count && list.getChildCount() == count;
            }
        });
        return list;
    }

    /**
     * Returns the raw catalogue entry as the expected value. Index order is not list order:
     * entries 2 and 3 are shown as rows 0 and 1 of the second group's list.
     */
    JSONObject catalogue(int i) throws Exception {
        return api.data().getJSONArray("catalogue").getJSONObject(i);
    }

    /** Opens the group at the position from the home screen's floating menu and waits for its plans. */
    static ProductGroupsActivity openGroup(HomeActivity home, int position, int plans) {
        home.findViewById(R.id.fabAddService).performClick();
        ProductGroupsActivity groups = start(ProductGroupsActivity.class, nextStarted(home));
        // The groups list always has two rows here, so position must be 0 or 1; the intent from
        // the tapped row is then started as a fresh ProductGroupsActivity.
        tap(loaded(groups, 2), position);
        ProductGroupsActivity screen = start(ProductGroupsActivity.class, nextStarted(groups));
        loaded(screen, plans);
        return screen;
    }

    static ProductPlanAdapter.ProductPlanViewHolder row(ProductGroupsActivity screen, int i) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler_view);
        // The cast assumes the screen shows plans, so calling this on a groups screen throws
        // ClassCastException.
        return (ProductPlanAdapter.ProductPlanViewHolder) list.getChildViewHolder(list.getChildAt(i));
    }

    @Test
    public void orderingFromTheGroupsPutsPlansInTheCart() throws Exception {
        HomeActivity home = signIn();
        home.findViewById(R.id.fabAddService).performClick();
        ProductGroupsActivity groups = start(ProductGroupsActivity.class, nextStarted(home));
        RecyclerView list = loaded(groups, 2);
        JSONObject names = api.data().getJSONObject("productgroups");
        int[] icons = {R.drawable.linux_hosting, R.drawable.ic_default};
        for (int i = 0; i < 2; i++) {
            ProductGroupAdapter.ProductGroupViewHolder g = (ProductGroupAdapter.ProductGroupViewHolder) list.getChildViewHolder(list.getChildAt(i));
            assertEquals(names.getString(String.valueOf(i + 1)), g.groupNameText.getText().toString());
            // getCreatedFromResId gives the resource the drawable came from, so this checks which
            // icon was chosen and not its pixels.
            assertEquals(icons[i], shadowOf(g.groupImage.getDrawable()).getCreatedFromResId());
        }

        tap(list, 1);
        Intent seo = nextStarted(groups);
        // The gid extra is the group key, "2" for the second row, and the same key gives the plans
        // screen its title.
        assertEquals("2", seo.getStringExtra("gid"));
        ProductGroupsActivity plans = start(ProductGroupsActivity.class, seo);
        loaded(plans, 2);
        assertEquals(names.getString("2"), plans.getSupportActionBar().getTitle().toString());

        JSONObject audit = catalogue(2), boost = catalogue(3);
        ProductPlanAdapter.ProductPlanViewHolder once = row(plans, 0), periodic = row(plans, 1);
        assertEquals(audit.getString("name"), once.planNameText.getText().toString());
        assertEquals(audit.getString("description"), once.descriptionText.getText().toString());
        String auditPrice = "USD " + audit.getJSONObject("pricing").getJSONObject("USD").getString("monthly");
        // A one-time plan shows "One Time", hides its cycle spinner and is carted with cycle
        // onetime at its monthly price. Expected strings are built from the data, so only the
        // formatting is fixed here.
        assertEquals(auditPrice + " One Time", once.priceText.getText().toString());
        assertEquals(View.GONE, once.priceSpinner.getVisibility());
        once.orderButton.performClick();

        JSONObject boostPrices = boost.getJSONObject("pricing").getJSONObject("USD");
        // Selecting position 1 must cart the quarterly price, so the order button has to read the
        // spinner's current selection.
        periodic.priceSpinner.setSelection(1);
        periodic.orderButton.performClick();

        List<CartItem> cart = new DatabaseHelper(RuntimeEnvironment.getApplication()).getCartItems();
        assertEquals(2, cart.size());
        assertEquals(Arrays.asList(audit.getString("name"), audit.getString("pid"), "onetime", auditPrice),
                Arrays.asList(cart.get(0).getName(), cart.get(0).getPid(), cart.get(0).getBillingCycle(), cart.get(0).getPrice()));
        assertEquals(Arrays.asList(boost.getString("name"), boost.getString("pid"), "quarterly", "USD " + boostPrices.getString("quarterly")),
                Arrays.asList(cart.get(1).getName(), cart.get(1).getPid(), cart.get(1).getBillingCycle(), cart.get(1).getPrice()));
        // The session keeps the cart count as a string, and it must follow the two items just
        // added.
        assertEquals("2", new SessionManager(RuntimeEnvironment.getApplication()).getCartCount());

        // a hosting plan goes on to choose its domain
        ProductGroupsActivity linux = openGroup(home, 0, 2);
        row(linux, 0).orderButton.performClick();
        Intent hosting = nextStarted(linux);
        assertEquals(RegisterTransferDomainActivity.class.getName(), hosting.getComponent().getClassName());
        assertEquals(catalogue(0).getString("pid"), hosting.getStringExtra("pid"));
        assertEquals("monthly", hosting.getStringExtra("billingcycle"));
        assertEquals(catalogue(0).getString("name"), hosting.getStringExtra("hostingName"));
        // Currency, monthly amount and capitalised cycle make up the price text; the 5.00 comes
        // from the first catalogue plan's monthly price in the data.
        assertEquals("USD 5.00 Monthly", hosting.getStringExtra("hostingPrice"));
    }

    @Test
    public void eachBillingCycleKeepsItsOwnCycle() throws Exception {
        // every cycle offered for the first hosting plan; a cycle priced -1.00 is not listed
        JSONObject starter = catalogue(0).getJSONObject("pricing").getJSONObject("USD");
        // put returns the same object, so one chain sets both prices on the first plan's USD
        // pricing; this runs before signIn so the screens load it.
        starter.put("quarterly", "14.00").put("semiannually", "27.00");
        // A -1.00 quarterly price drops that cycle from the boost plan's spinner, which leaves
        // three cycles for the check further down.
        catalogue(3).getJSONObject("pricing").getJSONObject("USD").put("quarterly", "-1.00");
        HomeActivity home = signIn();

        ProductGroupsActivity linux = openGroup(home, 0, 2);
        ProductPlanAdapter.ProductPlanViewHolder plan = row(linux, 0);
        assertEquals(4, plan.priceSpinner.getCount());
        for (int i = 0; i < 4; i++) {
            plan.priceSpinner.setSelection(i);
            plan.orderButton.performClick();
            Intent next = nextStarted(linux);
            assertEquals(CYCLES[i], next.getStringExtra("billingcycle"));
            // Capitalises the first letter: "semiannually" becomes "Semiannually", so at position
            // 2 the expected extra is "USD 27.00 Semiannually".
            String cycle = CYCLES[i].substring(0, 1).toUpperCase() + CYCLES[i].substring(1);
            assertEquals("USD " + starter.getString(CYCLES[i]) + " " + cycle, next.getStringExtra("hostingPrice"));
        }

        ProductGroupsActivity seo = openGroup(home, 1, 2);
        plan = row(seo, 1);
        JSONObject boost = catalogue(3).getJSONObject("pricing").getJSONObject("USD");
        List<String> offered = new ArrayList<>();
        // Every offered position is selected and ordered in turn, so the cart ends with one item
        // per cycle, in spinner order.
        for (int i = 0; i < plan.priceSpinner.getCount(); i++) {
            offered.add(plan.priceSpinner.getItemAtPosition(i).toString());
            plan.priceSpinner.setSelection(i);
            plan.orderButton.performClick();
        }
        assertEquals(Arrays.asList("USD " + boost.getString("monthly") + " Monthly", "USD " + boost.getString("semiannually") + " Semiannually",
                "USD " + boost.getString("annually") + " Annually"), offered);
        List<CartItem> cart = new DatabaseHelper(RuntimeEnvironment.getApplication()).getCartItems();
        String[] cycles = {"monthly", "semiannually", "annually"};
        for (int i = 0; i < 3; i++) {
            assertEquals(cycles[i], cart.get(i).getBillingCycle());
            // Cart items keep click order, so item i must carry cycles[i] and that cycle's price.
            assertEquals("USD " + boost.getString(cycles[i]), cart.get(i).getPrice());
        }
        assertEquals("3", new SessionManager(RuntimeEnvironment.getApplication()).getCartCount());
    }

    @Test
    public void groupIconsFallBackAndColoursCycle() {
        HomeActivity home = signIn();
        List<ServiceInfo> groups = new ArrayList<>();
        // "99" matches no known group, so it must fall back to ic_default; ids are in the same
        // order as the expected icons.
        String[] ids = {"1", "13", "14", "15", "16", "17", "99"};
        int[] icons = {R.drawable.linux_hosting, R.drawable.cloud_hosting, R.drawable.seo, R.drawable.google_ads,
                R.drawable.sm_management, R.drawable.sm_advertisement, R.drawable.ic_default};
        for (String id : ids) {
            ServiceInfo group = new ServiceInfo();
            group.setName(id);
            group.setType("Group " + id);
            groups.add(group);
        }
        // Builds the adapter directly with home as its context, so no network load is involved;
        // views are created under a bare FrameLayout parent.
        ProductGroupAdapter adapter = new ProductGroupAdapter(groups, home);
        FrameLayout parent = new FrameLayout(home);
        for (int i = 0; i < ids.length; i++) {
            ProductGroupAdapter.ProductGroupViewHolder holder = adapter.onCreateViewHolder(parent, 0);
            adapter.onBindViewHolder(holder, i);
            assertEquals(icons[i], shadowOf(holder.groupImage.getDrawable()).getCreatedFromResId());
            // Colours repeat with period 4 over adapter.colors, so the seventh group, at index 6,
            // takes colors[2].
            assertEquals(Color.parseColor(adapter.colors[i % 4]), ((ColorDrawable) holder.backgroundBox.getBackground()).getColor());
        }
    }
}
