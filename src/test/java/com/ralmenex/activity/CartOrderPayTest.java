/*
 * Exercises the purchase flow against the stub. The cart is filled directly through DatabaseHelper
 * and SessionManager. The tests then drive CartActivity, AddOrderActivity, InvoiceDetailsActivity
 * and PaymentMethodActivity, and check both the screens and the form fields the app sent. Expected
 * values are looked up in the stub's own data rather than written into the tests, so they follow
 * whatever sample-data.json holds; find and lastRequest are the two lookups.
 */
package com.ralmenex.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.ralmenex.AppTestCase;
import com.ralmenex.R;
import com.ralmenex.adapter.CartAdapter;
import com.ralmenex.adapter.PaymentMethodAdapter;
import com.ralmenex.helper.BadgeDrawable;
import com.ralmenex.helper.DatabaseHelper;
import com.ralmenex.helper.SessionManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.Callable;

import static com.ralmenex.activity.HomeActivityTest.row;
import static com.ralmenex.activity.HomeActivityTest.text;
import static com.ralmenex.activity.HomeActivityTest.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CartOrderPayTest extends AppTestCase {

    /**
     * Opened on the application context; the tests rely on these being the same rows the cart
     * screens read and change.
     */
    private final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
    /**
     * Shares one preferences file with every other SessionManager, since each instance opens the
     * file by the same fixed name.
     */
    private final SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());

    /**
     * A linear search of one array in the stub's data. It returns the first object whose field
     * equals the value, throws an AssertionError naming the value when none does, and throws a
     * JSONException if a checked object lacks the field.
     */
    private JSONObject find(String list, String field, String value) throws Exception {
        JSONArray items = api.data().getJSONArray(list);
        for (int i = 0; i < items.length(); i++)
            if (items.getJSONObject(i).getString(field).equals(value))
                return items.getJSONObject(i);
        throw new AssertionError(value);
    }

    /** Puts a quarterly plan and a domain registration in the cart, as the order screens do. */
    private void fillCart() throws Exception {
        JSONObject plan = find("catalogue", "pid", "4");
        // The quarterly USD price of the plan with pid 4, read as text so it is stored exactly as
        // the stub prices it.
        String planPrice = plan.getJSONObject("pricing").getJSONObject("USD").getString("quarterly");
        // The one-year registration price for .com from the stub's tldpricing.
        String domainPrice = api.data().getJSONObject("tldpricing").getJSONObject("com").getJSONObject("register").getString("1");
        // The plan row passes empty strings for the four domain-side arguments before the price,
        // while the domain row below passes them for pid and billing cycle.
        db.addCartItem(plan.getString("name"), "4", "quarterly", "", "", "", "", planPrice);
        db.addCartItem("Domain Registration", "", "", "brandnewsite.com", "register", "1", "", domainPrice);
        // The count lives in preferences, apart from the database rows, so it is set by hand to
        // match the two rows just added.
        session.saveCartCount("2");
    }

    /**
     * Returns the latest recorded request whose action matches, or null when there was none; each
     * request is read as a map of its form fields.
     */
    private Map<String, String> lastRequest(String action) {
        Map<String, String> found = null;
        for (Map<String, String> request : api.requests)
            if (action.equals(request.get("action")))
                found = request;
        return found;
    }

    @Test
    public void cartBadgeListAndRemoval() throws Exception {
        // Kept so that the logout click below can be followed on this instance.
        HomeActivity before = signIn();
        fillCart();
        // the cart outlives a log out: signing in again keeps its count on the badge
        HomeActivity.navigationView.getHeaderView(0).findViewById(R.id.layout).performClick();
        // Waits for the logout to start its next screen before signing in again.
        nextStarted(before);
        final HomeActivity home = signIn();
        final Toolbar toolbar = (Toolbar) home.findViewById(R.id.toolbar);
        // The badge may be set after setup, so the test polls until the cart icon's badge layer is
        // a BadgeDrawable showing "2", the count saved by fillCart.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                LayerDrawable icon = (LayerDrawable) toolbar.getMenu().findItem(R.id.action_cart).getIcon();
                return icon.findDrawableByLayerId(R.id.ic_badge) instanceof BadgeDrawable
                        && "2".equals(((BadgeDrawable) icon.findDrawableByLayerId(R.id.ic_badge)).getCount());
            }
        });
        toolbar.getMenu().performIdentifierAction(R.id.action_cart, 0);
        // The toolbar action only starts an intent; the cart screen is built from it here.
        CartActivity cart = start(CartActivity.class, nextStarted(home));

        RecyclerView list = (RecyclerView) cart.findViewById(R.id.recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        CartAdapter.CartViewHolder first = (CartAdapter.CartViewHolder) row(list, 0);
        assertEquals(db.getCartItems().get(0).getName(), first.nameText.getText().toString());
        assertEquals("quarterly", first.periodText.getText().toString());
        // The domain row shows its registration period "1" as "1 Year(s)", while the plan row
        // shows its billing cycle as stored.
        assertEquals("1 Year(s)", ((CartAdapter.CartViewHolder) row(list, 1)).periodText.getText().toString());

        // Removal must update three places together: the adapter, the database rows and the saved
        // count, which drops from "2" to "1".
        first.itemView.findViewById(R.id.imgRemove).performClick();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, db.getCartItems().size());
        assertEquals("Domain Registration", db.getCartItems().get(0).getName());
        assertEquals("1", session.getCartCount());
        // With one row left the list stays visible; it is hidden only when the cart empties, as
        // cartRules checks.
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void checkoutPlacesTheOrderAndShowsItsUnpaidInvoice() throws Exception {
        signIn();
        fillCart();
        // Read before ordering: the new invoice is expected at this index, e.g. with 5 existing
        // invoices it sits at index 5.
        int invoices = api.data().getJSONArray("invoices").length();
        CartActivity cart = start(CartActivity.class, null);
        cart.findViewById(R.id.btnCheckout).performClick();
        // Read right after the click without waiting, so the checkout must start the order screen
        // synchronously.
        Intent next = shadowOf(cart).getNextStartedActivity();
        assertEquals(AddOrderActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(cart.isFinishing());

        AddOrderActivity order = start(AddOrderActivity.class, next);
        // No click is made on the order screen, so it sends AddOrder by itself when created and,
        // once answered, starts the invoice details.
        Intent details = nextStarted(order);
        assertEquals(InvoiceDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertTrue(details.getBooleanExtra("isInvoiceUnpaid", false));

        // Cart rows become indexed form fields in cart order: the plan at index 0 and the domain
        // at index 1.
        Map<String, String> sent = lastRequest("AddOrder");
        // No method is chosen in this flow, so the order is expected to carry client 1's default
        // gateway.
        assertEquals(find("clients", "id", "1").getString("defaultgateway"), sent.get("paymentmethod"));
        assertEquals("4", sent.get("pid[0]"));
        assertEquals("quarterly", sent.get("billingcycle[0]"));
        assertEquals("brandnewsite.com", sent.get("domain[1]"));
        assertEquals("register", sent.get("domaintype[1]"));
        assertEquals(api.data().getJSONArray("invoices").getJSONObject(invoices).getString("id"), details.getStringExtra("invoiceId"));
        // A successful order empties both the database rows and the saved count.
        assertTrue(db.getCartItems().isEmpty());
        assertEquals("0", session.getCartCount());
    }

    @Test
    public void invoiceDetailsShowTheInvoiceAndPayOpensPaymentMethods() throws Exception {
        signIn();
        JSONObject invoice = find("invoices", "status", "Unpaid");
        // The unpaid flag travels as an extra; paymentRules passes false to check that the Pay
        // button is then hidden.
        Intent intent = new Intent().putExtra("invoiceId", invoice.getString("id")).putExtra("isInvoiceUnpaid", true);
        InvoiceDetailsActivity details = start(InvoiceDetailsActivity.class, intent);
        View root = details.findViewById(android.R.id.content);
        // The fields are filled from the stub's reply, so the test waits on the status before
        // reading any of them.
        waitForText(root, R.id.txtStatus);
        assertEquals(invoice.getString("id"), text(root, R.id.txtInvoiceNum));
        assertEquals(invoice.getString("date"), text(root, R.id.txtInvoiceDate));
        assertEquals(invoice.getString("duedate"), text(root, R.id.txtDueDate));
        // The total shows the currency code and the amount joined by one space, e.g. "USD 10.00".
        assertEquals(invoice.getString("currencycode") + " " + invoice.getString("total"), text(root, R.id.txtTotal));
        assertEquals(invoice.getString("status"), text(root, R.id.txtStatus));
        assertEquals(invoice.getString("paymentmethod"), text(root, R.id.txtPaymentMethod));

        assertEquals(View.VISIBLE, details.findViewById(R.id.btnPay).getVisibility());
        details.findViewById(R.id.btnPay).performClick();
        // Read at once after the click, with no wait; it must carry the same invoice id.
        Intent pay = shadowOf(details).getNextStartedActivity();
        assertEquals(PaymentMethodActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(invoice.getString("id"), pay.getStringExtra("invoiceId"));
    }

    @Test
    public void paymentMethodConfirmUpdatesTheInvoice() throws Exception {
        signIn();
        JSONObject invoice = find("invoices", "status", "Unpaid");
        final PaymentMethodActivity screen = start(PaymentMethodActivity.class, new Intent().putExtra("invoiceId", invoice.getString("id")));
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler_view);
        final JSONArray methods = api.data().getJSONArray("paymentmethods");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until every method in the stub's data has a row.
                return list.getAdapter().getItemCount() == methods.length();
            }
        });
        // Recording the request count lets the test show that confirming with nothing chosen sends
        // no request.
        int sent = api.requests.size();
        screen.findViewById(R.id.btnConfirm).performClick();
        assertEquals("Please select a payment method", ShadowToast.getTextOfLatestToast());
        assertEquals(sent, api.requests.size());

        // choose a method other than the invoice's
        int choice = methods.getJSONObject(0).getString("module").equals(invoice.getString("paymentmethod")) ? 1 : 0;
        // The choice is index 0 unless method 0 is already the invoice's, in which case it is
        // index 1, so the update always changes the method.
        PaymentMethodAdapter.PaymentMethodViewHolder holder = (PaymentMethodAdapter.PaymentMethodViewHolder) row(list, choice);
        assertEquals(methods.getJSONObject(choice).getString("displayname"), holder.nameText.getText().toString());
        // The click is on a holder bound outside the list, so the selection has to be kept outside
        // the row's view for the confirm to see it.
        holder.radioButton.performClick();
        screen.findViewById(R.id.btnConfirm).performClick();
        // The screen finishes only after the confirm has been handled, so the toast and the
        // UpdateInvoice request are checked after waiting for that.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        assertEquals("Payment method updated", ShadowToast.getTextOfLatestToast());
        assertEquals(invoice.getString("id"), lastRequest("UpdateInvoice").get("invoiceid"));
        assertEquals(methods.getJSONObject(choice).getString("module"), lastRequest("UpdateInvoice").get("paymentmethod"));
    }

    @Test
    public void addInvoicePaymentIsRegisteredAndOpens() throws Exception {
        ComponentName name = new ComponentName(RuntimeEnvironment.getApplication(), AddInvoicePaymentActivity.class);
        // getActivityInfo throws NameNotFoundException for an activity not declared in the
        // manifest, so reaching the assertion already shows it is registered.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(name, 0));
        // Starts with no intent and only checks that the layout, with its toolbar, was inflated.
        assertNotNull(start(AddInvoicePaymentActivity.class, null).findViewById(R.id.toolbar));
    }

    @Test
    public void cartRules() throws Exception {
        signIn();
        // an empty cart sends no order and goes back
        assertTrue(start(AddOrderActivity.class, null).isFinishing());
        // isFinishing being true right after setup means the screen called finish during creation,
        // before sending anything.
        assertNull(lastRequest("AddOrder"));

        // removing the last item hides the list and the checkout button
        fillCart();
        CartActivity cart = start(CartActivity.class, null);
        RecyclerView list = (RecyclerView) cart.findViewById(R.id.recycler_view);
        // Each call binds position 0 afresh, so after the first removal it targets what was the
        // second row.
        row(list, 0).itemView.findViewById(R.id.imgRemove).performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        row(list, 0).itemView.findViewById(R.id.imgRemove).performClick();
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals("0", session.getCartCount());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.GONE, cart.findViewById(R.id.btnCheckout).getVisibility());

        // an empty cart opens with neither
        cart = start(CartActivity.class, null);
        // A fresh screen over an empty cart applies the same hiding rule when it is created, not
        // only after a removal.
        assertEquals(View.GONE, cart.findViewById(R.id.recycler_view).getVisibility());
        assertEquals(View.GONE, cart.findViewById(R.id.btnCheckout).getVisibility());
    }

    @Test
    public void paymentRules() throws Exception {
        signIn();
        // a paid invoice offers no pay button
        JSONObject paid = find("invoices", "status", "Paid");
        // Same kind of details screen as above, but opened with the unpaid flag set to false.
        InvoiceDetailsActivity details = start(InvoiceDetailsActivity.class,
                new Intent().putExtra("invoiceId", paid.getString("id")).putExtra("isInvoiceUnpaid", false));
        assertEquals(View.GONE, details.findViewById(R.id.btnPay).getVisibility());

        // one method at a time is chosen
        PaymentMethodActivity screen = start(PaymentMethodActivity.class, new Intent().putExtra("invoiceId", paid.getString("id")));
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler_view);
        // More than one row is needed so that index 1 exists.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getItemCount() > 1;
            }
        });
        ((PaymentMethodAdapter.PaymentMethodViewHolder) row(list, 0)).radioButton.performClick();
        ((PaymentMethodAdapter.PaymentMethodViewHolder) row(list, 1)).radioButton.performClick();
        // Both rows are bound afresh after the clicks, so their checked state must come from a
        // stored selection that holds only one choice.
        assertFalse(((PaymentMethodAdapter.PaymentMethodViewHolder) row(list, 0)).radioButton.isChecked());
        assertTrue(((PaymentMethodAdapter.PaymentMethodViewHolder) row(list, 1)).radioButton.isChecked());
        // The static selectedModule ends on the last method clicked, which is method 1's module
        // string from the stub data.
        assertEquals(api.data().getJSONArray("paymentmethods").getJSONObject(1).getString("module"), PaymentMethodActivity.selectedModule);
    }
}
