/*
 * Checks the drawer sections of HomeActivity against api.data(). The services and tickets lists
 * must show only client 1's rows, and tapping a ticket must open its replies, with the client's
 * own messages indented. The overdue banner must open billing on the Unpaid tab, with paid and
 * unpaid invoices split across two child fragments. Expected rows come from mine, which filters
 * the raw data by a client field, so the checks follow whatever rows the data holds. The last test
 * keeps its ActivityController so it can pause and resume home and check that an empty refresh
 * clears both invoice lists.
 */
package com.ralmenex.fragment;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.ralmenex.AppTestCase;
import com.ralmenex.R;
import com.ralmenex.Rows;
import com.ralmenex.activity.HomeActivity;
import com.ralmenex.activity.InvoiceDetailsActivity;
import com.ralmenex.activity.TicketRepliesActivity;
import com.ralmenex.invoices.PaidInvoicesFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SectionsTest extends AppTestCase {

    /** The sample client's rows of a list of the stand-in's data. */
    private List<JSONObject> mine(String key, String clientField) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray all = api.data().getJSONArray(key);
        for (int i = 0; i < all.length(); i++) {
            // Keeps data order, which the lists must match row by row; the client field is userid
            // for invoices and clientid for the other lists.
            if (all.getJSONObject(i).getString(clientField).equals("1"))
                rows.add(all.getJSONObject(i));
        }
        return rows;
    }

    private static RecyclerView listOf(Fragment fragment, int rows) {
        // Rows.list is given the expected row count, and the returned list is then read by
        // position.
        return Rows.list((RecyclerView) fragment.getView().findViewById(R.id.recycler_view), rows);
    }

    @Test
    public void servicesListTheClientsProducts() throws Exception {
        HomeActivity home = signIn();
        Fragment services = Rows.section(home, R.id.nav_service, "service");
        assertEquals("Services", home.getSupportActionBar().getTitle());
        List<JSONObject> products = mine("products", "clientid");
        View row = Rows.row(listOf(services, products.size()), 1);
        assertEquals(products.get(1).getString("translated_name"), Rows.text(row, R.id.txtServiceName));
        assertEquals(products.get(1).getString("domain"), Rows.text(row, R.id.txtServiceDomain));
        // The recurring amount shows behind the currency code, in the same "USD " form the cart
        // uses.
        assertEquals("USD " + products.get(1).getString("recurringamount"), Rows.text(row, R.id.txtPricing));
        assertEquals(products.get(1).getString("nextduedate"), Rows.text(row, R.id.txtNextDate));
    }

    @Test
    public void ticketsListAndATapShowsItsReplies() throws Exception {
        HomeActivity home = signIn();
        List<JSONObject> tickets = mine("tickets", "clientid");
        RecyclerView list = listOf(Rows.section(home, R.id.nav_support, "support"), tickets.size());
        JSONObject ticket = tickets.get(1);
        View row = Rows.row(list, 1);
        assertEquals(ticket.getString("subject"), Rows.text(row, R.id.txtSubjectName));
        assertEquals(ticket.getString("status"), Rows.text(row, R.id.txtStatus));
        assertEquals(ticket.getString("deptname"), Rows.text(row, R.id.txtDepartmentName));
        assertEquals(ticket.getString("lastreply"), Rows.text(row, R.id.txtLastUpdated));

        Rows.tap(list, 1);
        Intent intent = nextStarted(home);
        assertEquals(TicketRepliesActivity.class.getName(), intent.getComponent().getClassName());
        TicketRepliesActivity screen = start(TicketRepliesActivity.class, intent);
        JSONArray replies = ticket.getJSONArray("replies");
        RecyclerView replyList = Rows.list((RecyclerView) screen.findViewById(R.id.recycler_view), replies.length());
        for (int i = 0; i < replies.length(); i++) {
            View reply = Rows.row(replyList, i);
            assertEquals(replies.getJSONObject(i).getString("message"), Rows.text(reply, R.id.txtMessage));
            // the client's own replies sit on the sent side, indented from the left
            int left = ((ViewGroup.MarginLayoutParams) reply.findViewById(R.id.chatLayout).getLayoutParams()).leftMargin;
            // A reply whose userid is 1, the signed-in client, needs a 256-pixel left margin on
            // chatLayout, and any other reply needs none.
            assertEquals(replies.getJSONObject(i).getString("userid").equals("1") ? 256 : 0, left);
        }
    }

    @Test
    public void overdueBannerOpensUnpaidInvoicesAndEachTabListsOnlyItsStatus() throws Exception {
        // Adds a Cancelled copy of the client's first invoice with id 190, so both tabs must leave
        // out a status that is neither Paid nor Unpaid.
        api.data().getJSONArray("invoices").put(new JSONObject(mine("invoices", "userid").get(0).toString())
                .put("id", "190").put("status", "Cancelled"));
        // The controller is kept so home can be paused and resumed at the end.
        ActivityController<HomeActivity> controller = signInKeepingController();
        HomeActivity home = controller.get();
        final View banner = home.findViewById(R.id.layoutOverdueInvoice);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return banner.getVisibility() == View.VISIBLE;
            }
        });
        banner.performClick();
        Fragment billing = Rows.shown(home, "billing");
        assertTrue(billing instanceof InvoicesFragment);
        // Once billing is shown, the banner's request flag must be cleared.
        assertFalse(HomeActivity.billingRequested);
        TabLayout tabs = (TabLayout) billing.getView().findViewById(R.id.tabs);
        assertEquals("Unpaid", tabs.getTabAt(tabs.getSelectedTabPosition()).getText());

        List<String> unpaid = new ArrayList<>(), paid = new ArrayList<>();
        for (JSONObject invoice : mine("invoices", "userid")) {
            if (invoice.getString("status").equals("Unpaid")) unpaid.add(invoice.getString("id"));
            if (invoice.getString("status").equals("Paid")) paid.add(invoice.getString("id"));
        }
        Rows.layout(banner);
        List<Fragment> pages = billing.getChildFragmentManager().getFragments();
        // The order of the child fragments is not fixed, so the paid page is found by its type and
        // the other page is taken as unpaid.
        RecyclerView paidList = listOf(pages.get(pages.get(0) instanceof PaidInvoicesFragment ? 0 : 1), paid.size());
        RecyclerView unpaidList = listOf(pages.get(pages.get(0) instanceof PaidInvoicesFragment ? 1 : 0), unpaid.size());
        for (int i = 0; i < paid.size(); i++)
            assertEquals(paid.get(i), Rows.text(Rows.row(paidList, i), R.id.txtInvoiceNo));
        for (int i = 0; i < unpaid.size(); i++)
            assertEquals(unpaid.get(i), Rows.text(Rows.row(unpaidList, i), R.id.txtInvoiceNo));

        // Tapping unpaid row 1 must start InvoiceDetailsActivity with that invoice's id and the
        // unpaid flag set.
        Rows.tap(unpaidList, 1);
        Intent intent = nextStarted(home);
        assertEquals(InvoiceDetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(unpaid.get(1), intent.getStringExtra("invoiceId"));
        assertTrue(intent.getBooleanExtra("isInvoiceUnpaid", false));

        // a refresh on return that finds no invoices takes the shown rows away
        api.data().put("invoices", new JSONArray());
        controller.pause().resume();
        for (final RecyclerView list : new RecyclerView[]{paidList, unpaidList})
            waitFor(() -> {
                // Lays the list out again on each poll, since rows that were removed only leave
                // the view after a layout pass.
                Rows.layout(list);
                return list.getChildCount() == 0;
            });
    }
}
