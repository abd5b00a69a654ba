/*
 * Checks the Renewals screen. After signIn, the drawer's renewal item starts
 * ServiceDomainRenewActivity, which lists due hosting services and domains in two lists, each with
 * a title hidden while it is empty. Each test first sets due and expiry dates relative to today in
 * api.data(). It then checks the listed rows, the day counts, the date range filter, the colour
 * and checkbox for each row state, and the GenInvoices request sent for ticked items. The
 * controller field keeps the activity's lifecycle so a test can pause and resume it to make the
 * screen reload.
 */
package com.ralmenex.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralmenex.AppTestCase;
import com.ralmenex.R;
import com.ralmenex.Rows;
import com.ralmenex.adapter.ProductDomainRenewAdapter;
import com.ralmenex.model.ServiceInfo;
import com.weiwangcn.betterspinner.library.material.MaterialBetterSpinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RenewalsTest extends AppTestCase {

    /**
     * Ids of the hosting and domain lists, passed as the list argument to shows and item.
     */
    private static final int H = R.id.recycler_view_hosting, D = R.id.recycler_view_domains;
    private ActivityController<ServiceDomainRenewActivity> controller;

    private static String day(int fromToday) {
        // ISO yyyy-MM-dd text, so day(-3) is the date three days before today, in the same form
        // the rows display.
        return LocalDate.now().plusDays(fromToday).toString();
    }

    private JSONObject row(String list, int index) throws Exception {
        return api.data().getJSONArray(list).getJSONObject(index);
    }

    /** Signs in and opens Renewals from the drawer; returns it once both lists are in. */
    private ServiceDomainRenewActivity renewals(final int hosting, final int domains) {
        HomeActivity home = signIn();
        HomeActivity.navigationView.getMenu().performIdentifierAction(R.id.nav_renewal, 0);
        // buildActivity with setup takes the activity through to resumed and keeps the controller
        // in the field for later pause and resume.
        controller = Robolectric.buildActivity(ServiceDomainRenewActivity.class, nextStarted(home)).setup();
        final ServiceDomainRenewActivity screen = controller.get();
        // Both lists load asynchronously, so the wait needs both row counts and both title
        // visibilities to match.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shows(screen, H, R.id.txtTitleHosting, hosting)
                        && shows(screen, D, R.id.txtTitleDomain, domains);
            }
        });
        return screen;
    }

    /** The list holds the rows, and its title shows only when there are any. */
    private static boolean shows(ServiceDomainRenewActivity screen, int list, int title, int rows) {
        // Uses the adapter count, not laid-out children, so the check holds even before layout.
        return ((RecyclerView) screen.findViewById(list)).getAdapter().getItemCount() == rows
                && screen.findViewById(title).getVisibility() == (rows == 0 ? View.GONE : View.VISIBLE);
    }

    private static View item(ServiceDomainRenewActivity screen, int list, int position) {
        return Rows.row((RecyclerView) screen.findViewById(list), position);
    }

    @Test
    public void renewalsListDueItemsAndInvoiceTheCheckedOnes() throws Exception {
        row("products", 0).put("nextduedate", day(10));
        row("products", 1).put("nextduedate", day(-3));
        row("domains", 0).put("expirydate", day(100));
        row("domains", 1).put("expirydate", day(400));
        // the one-time service and the expired domain are not listed
        final ServiceDomainRenewActivity screen = renewals(2, 2);
        assertEquals("Expiry Date: " + day(10) + " (10 days)", Rows.text(item(screen, H, 0), R.id.txtExpriryDate));
        // A date in the past switches the label to "Expired On" and gives a negative day count.
        assertEquals("Expired On: " + day(-3) + " (-3 days)",
                Rows.text(item(screen, H, 1), R.id.txtExpriryDate));
        View domain = item(screen, D, 0);
        assertEquals(row("domains", 0).getString("domainname"), Rows.text(domain, R.id.txtName));
        assertEquals("Expiry Date: " + day(100) + " (100 days)", Rows.text(domain, R.id.txtExpriryDate));
        assertEquals(row("domains", 0).getString("regperiod") + " Year(s)", Rows.text(domain, R.id.txtPeriod));

        // a range picked before leaving the screen gives way to the whole list reloaded on return
        ((MaterialBetterSpinner) screen.findViewById(R.id.spinnerDateRange)).getOnItemClickListener().onItemClick(null, null, 1, 1);
        assertTrue(shows(screen, D, R.id.txtTitleDomain, 0));
        // Pausing and resuming makes the screen reload, and both lists must come back full
        // whatever range was picked before.
        controller.pause().resume();
        waitFor(() -> shows(screen, D, R.id.txtTitleDomain, 2) && shows(screen, H, R.id.txtTitleHosting, 2));

        screen.findViewById(R.id.btnContinue).performClick();
        assertEquals("Select atleast one item to renew.", ShadowToast.getTextOfLatestToast());

        // Ticks the overdue service and the first domain, whose ids must then arrive as
        // serviceids[0] and domainids[0].
        item(screen, H, 1).findViewById(R.id.checkbox).performClick();
        item(screen, D, 0).findViewById(R.id.checkbox).performClick();
        screen.findViewById(R.id.btnContinue).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        Map<String, String> sent = api.requests.get(api.requests.size() - 1);
        assertEquals("GenInvoices", sent.get("action"));
        assertEquals(row("products", 1).getString("id"), sent.get("serviceids[0]"));
        assertEquals(row("domains", 0).getString("id"), sent.get("domainids[0]"));
    }

    @Test
    public void nothingToRenewIsSaid() throws Exception {
        // put returns the data object, so one chain empties both lists; with nothing listed,
        // Continue gives a different message from the nothing-ticked case.
        api.data().put("products", new JSONArray()).put("domains", new JSONArray());
        ServiceDomainRenewActivity screen = renewals(0, 0);
        screen.findViewById(R.id.btnContinue).performClick();
        assertEquals("There is nothing to renew", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void daysAreCountedFromTodayAndTheRangeFilterKeepsItsBounds() throws Exception {
        // TimeZone.setDefault changes the zone for the whole JVM, so the old zone is kept here and
        // restored in finally for later tests.
        TimeZone zone = TimeZone.getDefault();
        // a zone with summer time: a month across the change is still whole days
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            row("products", 0).put("nextduedate", day(30));
            row("products", 1).put("nextduedate", day(31));
            row("domains", 0).put("expirydate", day(180));
            row("domains", 1).put("expirydate", day(181));
            row("domains", 2).put("status", "Active").put("expirydate", day(365));
            // Copies domain 2 through its JSON text so the new row is a separate object, then
            // gives it id "4" and a date one day past domain 2's.
            api.data().getJSONArray("domains").put(new JSONObject(row("domains", 2).toString()).put("id", "4").put("expirydate", day(366)));
            ServiceDomainRenewActivity screen = renewals(2, 4);
            MaterialBetterSpinner range = (MaterialBetterSpinner) screen.findViewById(R.id.spinnerDateRange);
            // kept[p] holds the expected hosting and domain counts at range position p, and each
            // bound is inclusive. Position 1 keeps day 30 but not 31 (1 and 0), position 2 keeps
            // day 180 but not 181 (2 and 1), position 3 keeps up to day 365 (2 and 3), and
            // position 0 shows everything.
            int[][] kept = {{2, 4}, {1, 0}, {2, 1}, {2, 3}};
            item(screen, D, 0).findViewById(R.id.checkbox).performClick();
            // The order ends on position 0, so the ticked-box checks below run with all four
            // domains shown.
            for (int position : new int[]{1, 2, 3, 0}) {
                range.getOnItemClickListener().onItemClick(null, null, position, position);
                assertTrue(shows(screen, H, R.id.txtTitleHosting, kept[position][0]));
                assertTrue(shows(screen, D, R.id.txtTitleDomain, kept[position][1]));
            }
            // a ticked domain stays ticked under the new range
            assertTrue(((CheckBox) item(screen, D, 0).findViewById(R.id.checkbox)).isChecked());
            assertFalse(((CheckBox) item(screen, D, 1).findViewById(R.id.checkbox)).isChecked());

            int year = LocalDate.now().getYear() + 1;
            assertEquals("30", screen.daysBetween("2000-01-01", day(30)));
            assertEquals("-3", screen.daysBetween(day(0), day(-3)));
            // These dates span the spring clock change in New York, so a count that lost an hour
            // would give 30 and not 31 whole days.
            assertEquals("31", screen.daysBetween(year + "-03-01", year + "-04-01"));

            // expired: red and renewable; past the renewable period: blue, no box; due: green
            String[] dates = {"Expired On: 2020-01-01 (-9 days)", "Past Renewable Period", "Expiry Date: 2099-01-01 (9 days)"};
            int[][] looks = {{R.color.colorRed, View.VISIBLE}, {R.color.colorskyBlue, View.GONE}, {R.color.colorGreen, View.VISIBLE}};
            for (int i = 0; i < looks.length; i++) {
                ServiceInfo info = new ServiceInfo();
                info.setNextDueDate(dates[i]);
                RecyclerView list = (RecyclerView) screen.findViewById(D);
                // Each label gets a fresh one-row adapter in the domain list, so Rows.row reads a
                // view bound from just that label.
                list.setAdapter(new ProductDomainRenewAdapter(Arrays.asList(info), screen));
                View view = Rows.row(list, 0);
                assertEquals(screen.getResources().getColor(looks[i][0]), ((TextView) view.findViewById(R.id.txtExpriryDate)).getCurrentTextColor());
                assertEquals(looks[i][1], view.findViewById(R.id.checkbox).getVisibility());
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
