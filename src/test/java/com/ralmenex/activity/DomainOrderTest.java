/*
 * Robolectric tests that drive the domain ordering screens against a fake API and check the rows
 * written to the local cart database and the cart count kept by SessionManager. The fake API's
 * api.data() both feeds the screens and supplies the expected values, so tests read prices and
 * names from it instead of fixing them. The screens load asynchronously, so the helpers poll. type
 * waits until the TLD spinner holds one entry per tldpricing key before it selects. sweet waits
 * for a SweetAlertDialog with the exact content text. waitForCart polls until the cart reaches a
 * given size. One lazily created DatabaseHelper serves every cart check within a test.
 */
package com.ralmenex.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.ralmenex.AppTestCase;
import com.ralmenex.R;
import com.ralmenex.Rows;
import com.ralmenex.helper.DatabaseHelper;
import com.ralmenex.helper.SessionManager;
import com.ralmenex.model.CartItem;

import cn.pedant.SweetAlert.SweetAlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DomainOrderTest extends AppTestCase {

    /**
     * Filled only by cart(), so a test that uses db directly must call cart() first or db is still
     * null.
     */
    DatabaseHelper db;

    DatabaseHelper cart() {
        if (db == null)
            db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        return db;
    }

    /**
     * A new SessionManager is built on each call, so it returns whatever count the screen last
     * saved, as a string such as "2".
     */
    String count() {
        return new SessionManager(RuntimeEnvironment.getApplication()).getCartCount();
    }

    /**
     * Flattens a cart row into the same eight fields, in the same order, that addCartItem takes. A
     * whole row can then be checked with one assertEquals, and a mismatch shows every field.
     */
    static List<String> item(CartItem c) {
        return Arrays.asList(c.getName(), c.getPid(), c.getBillingCycle(), c.getDomain(), c.getDomainType(), c.getRegPeriod(), c.getEppCode(), c.getPrice());
    }

    /**
     * Reads the one-year price, under key "1", from tldpricing. The TLD is passed without its dot,
     * so tldPrice("com", "register") gives "USD " followed by tldpricing.com.register's "1" value.
     */
    String tldPrice(String tld, String type) throws Exception {
        return "USD " + api.data().getJSONObject("tldpricing").getJSONObject(tld).getJSONObject(type).getString("1");
    }

    /** Waits for the TLDs, then types the name and picks the TLD. */
    void type(Activity screen, int input, int spinner, String name, String tld) {
        final Spinner tlds = (Spinner) screen.findViewById(spinner);
        // Waiting for the full count, not only for an adapter, keeps the selection loop from
        // scanning a partly filled list and leaving another TLD selected.
        waitFor(() -> tlds.getAdapter() != null && tlds.getCount() == api.data().getJSONObject("tldpricing").length());
        // If no entry equals tld, the spinner keeps its current selection.
        for (int i = 0; i < tlds.getCount(); i++)
            if (tlds.getItemAtPosition(i).equals(tld))
                tlds.setSelection(i);
        ((EditText) screen.findViewById(input)).setText(name);
    }

    static SweetAlertDialog sweet(final String content) {
        // Matching the content as well as the type skips any earlier SweetAlertDialog that is
        // still the latest one shown.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog
                && content.equals(((SweetAlertDialog) ShadowDialog.getLatestDialog()).getContentText()));
        return (SweetAlertDialog) ShadowDialog.getLatestDialog();
    }

    static void confirm(String content) {
        // In these tests the cart rows appear only after this confirm click, which is why each
        // call is followed by waitForCart.
        sweet(content).findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
    }

    void waitForCart(final int size) {
        waitFor(() -> cart().getCartItems().size() == size);
    }

    /**
     * Builds the screen directly with the extras a hosting order carries, so tests skip the
     * product list. The price keeps its suffix here: "USD 5.00/mo" is stored in the cart as "USD
     * 5.00", and "USD 50.00/yr" as "USD 50.00".
     */
    static ActivityController<RegisterTransferDomainActivity> hosting(String price) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterTransferDomainActivity.class);
        intent.putExtra("pid", "1").putExtra("billingcycle", "monthly").putExtra("hostingName", "Starter Linux").putExtra("hostingPrice", price);
        // setup() takes the activity through create, start and resume, so callers can later pause
        // and resume the controller.
        return Robolectric.buildActivity(RegisterTransferDomainActivity.class, intent).setup();
    }

    @Test
    public void hostingPlanGetsANewDomainRegistered() throws Exception {
        HomeActivity home = signIn();
        ProductGroupsActivity linux = OrderProductTest.openGroup(home, 0, 2);
        OrderProductTest.row(linux, 0).orderButton.performClick();
        RegisterTransferDomainActivity screen = start(RegisterTransferDomainActivity.class, nextStarted(linux));
        type(screen, R.id.inputRegisterDomainName, R.id.spinnerRegisterTLD, "freshname", ".com");
        screen.findViewById(R.id.btnCheckAvailability).performClick();
        confirm("freshname.com is available.");
        // Confirming adds two rows: the hosting plan first, then the domain.
        waitForCart(2);

        JSONObject plan = api.data().getJSONArray("catalogue").getJSONObject(0);
        // For example, a monthly price of "5.00" gives "USD 5.00 Monthly".
        String price = "USD " + plan.getJSONObject("pricing").getJSONObject("USD").getString("monthly") + " Monthly";
        List<CartItem> items = cart().getCartItems();
        // The plan row leaves domain type, period and EPP code empty.
        assertEquals(Arrays.asList(plan.getString("name"), plan.getString("pid"), "monthly", "freshname.com", "", "", "", price), item(items.get(0)));
        // The domain row has no pid or billing cycle, and its period is "1".
        assertEquals(Arrays.asList("Domain Registration", "", "", "freshname.com", "register", "1", "", tldPrice("com", "register")), item(items.get(1)));
        assertEquals("2", count());
    }

    @Test
    public void whoisBranchesForRegisterAndTransfer() throws Exception {
        signIn();
        ActivityController<RegisterTransferDomainActivity> controller = hosting("USD 5.00/mo");
        RegisterTransferDomainActivity screen = controller.get();
        type(screen, R.id.inputRegisterDomainName, R.id.spinnerRegisterTLD, "taken", ".com");
        // a failed reload on return keeps the TLDs that the check reads
        JSONArray currencies = api.data().getJSONArray("currencies");
        // Emptying currencies makes the reload fail with "Invalid Currency ID".
        api.data().put("currencies", new JSONArray());
        // Pausing and resuming triggers the reload that runs when the screen is returned to.
        controller.pause().resume();
        Rows.waitForToast("Invalid Currency ID");
        // The list is restored before the check, so later requests succeed.
        api.data().put("currencies", currencies);
        screen.findViewById(R.id.btnCheckAvailability).performClick();
        sweet("taken.com is unavailable.");

        ((RadioButton) screen.findViewById(R.id.radioTransferDomain)).performClick();
        // Choosing transfer reveals the second set of inputs, whose ids end in 1.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutTransferDomain).getVisibility());
        type(screen, R.id.inputRegisterDomainName1, R.id.spinnerRegisterTLD1, "taken", ".com");
        // Recording the request count proves that a missing EPP code is refused locally, with no
        // API call.
        int sent = api.requests.size();
        screen.findViewById(R.id.btnDomainTransfer).performClick();
        assertEquals("Kindly enter EPP Code of your domain to transfer", ShadowToast.getTextOfLatestToast());
        assertEquals(sent, api.requests.size());

        ((EditText) screen.findViewById(R.id.inputEppCode)).setText("EPP-123");
        screen.findViewById(R.id.btnDomainTransfer).performClick();
        confirm("taken.com is eligible for transfer.");
        waitForCart(2);
        List<CartItem> items = cart().getCartItems();
        // The hosting row drops the "/mo" suffix from the extra.
        assertEquals(Arrays.asList("Starter Linux", "1", "monthly", "taken.com", "", "", "", "USD 5.00"), item(items.get(0)));
        // The transfer row has type "transfer", no period, and keeps the EPP code.
        assertEquals(Arrays.asList("Domain Transfer", "", "", "taken.com", "transfer", "", "EPP-123", tldPrice("com", "transfer")), item(items.get(1)));
        assertEquals("2", count());

        type(screen, R.id.inputRegisterDomainName1, R.id.spinnerRegisterTLD1, "freshname", ".net");
        ((EditText) screen.findViewById(R.id.inputEppCode)).setText("EPP-123");
        screen.findViewById(R.id.btnDomainTransfer).performClick();
        // A refused transfer gets its own negative dialog with no confirm step.
        sweet("freshname.net is not eligible for transfer.");
    }

    @Test
    public void cartDomainOfferedOnlyForDomainOnlyRegistrations() {
        signIn();
        // Sets db so the direct addCartItem calls below work.
        cart();
        // Only this row is a domain-only registration. The next one has a pid even though its type
        // is register, and the third is a transfer, so the spinner below holds exactly one domain.
        db.addCartItem("Domain Registration", "", "", "mine.com", "register", "1", "", "USD 12.00");
        db.addCartItem("Starter Linux", "1", "monthly", "other.com", "register", "", "", "USD 5.00");
        db.addCartItem("Domain Transfer", "", "", "moved.com", "transfer", "", "X", "USD 10.00");
        RegisterTransferDomainActivity screen = hosting("USD 50.00/yr").get();
        // Saved after the screen is built, so the Use button raises the count from "3" to "4".
        new SessionManager(RuntimeEnvironment.getApplication()).saveCartCount("3");
        Spinner domains = (Spinner) screen.findViewById(R.id.spinnerCartDomain);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cardViewUseCartDomain).getVisibility());
        assertEquals(1, domains.getCount());
        screen.findViewById(R.id.btnCartDomainUse).performClick();
        // The new row is appended at index 3. It takes the cart domain and the "/yr" extra's price
        // without its suffix.
        assertEquals(Arrays.asList("Starter Linux", "1", "monthly", "mine.com", "", "", "", "USD 50.00"), item(db.getCartItems().get(3)));
        assertEquals("4", count());

        // Removing mine.com leaves no domain-only row, so the card is hidden. The cart keeps three
        // rows, so the next appended row is again at index 3.
        db.deleteCartItem(db.getCartItems().get(0).getId());
        screen = hosting("USD 5.00/mo").get();
        assertEquals(View.GONE, screen.findViewById(R.id.cardViewUseCartDomain).getVisibility());
        // With the card gone, the register option is the default.
        assertTrue(((RadioButton) screen.findViewById(R.id.radioRegisterDomain)).isChecked());
        screen.findViewById(R.id.btnExistingDomain).performClick();
        assertEquals("Please enter your existing domain", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.inputExistingDomainName)).setText("owned.org");
        screen.findViewById(R.id.btnExistingDomain).performClick();
        assertEquals(Arrays.asList("Starter Linux", "1", "monthly", "owned.org", "", "", "", "USD 5.00"), item(db.getCartItems().get(3)));
        // The count moves from "4" to "5".
        assertEquals("5", count());
    }

    @Test
    public void newDomainRegistrationGoesToTheCart() throws Exception {
        HomeActivity home = signIn();
        home.findViewById(R.id.fabAddDomain).performClick();
        RegisterNewDomainActivity screen = start(RegisterNewDomainActivity.class, nextStarted(home));
        // An empty name with a TLD selected must be refused with a toast.
        type(screen, R.id.inputDomainName, R.id.spinnerTLD, "", ".net");
        screen.findViewById(R.id.btnCheckAvailability).performClick();
        assertEquals("Kindly enter a valid domain name to check", ShadowToast.getTextOfLatestToast());

        type(screen, R.id.inputDomainName, R.id.spinnerTLD, "brandnew", ".net");
        screen.findViewById(R.id.btnCheckAvailability).performClick();
        // On this screen an available name goes into the cart straight away, without a confirm
        // click.
        sweet("brandnew.net is available and added to your cart");
        assertEquals(Arrays.asList("Domain Registration", "", "", "brandnew.net", "register", "1", "", tldPrice("net", "register")),
                item(cart().getCartItems().get(0)));
        assertEquals("1", count());

        type(screen, R.id.inputDomainName, R.id.spinnerTLD, "taken", ".com");
        screen.findViewById(R.id.btnCheckAvailability).performClick();
        sweet("taken.com is unavailable.");
        // An unavailable name adds no row and leaves the count unchanged.
        assertEquals(1, cart().getCartItems().size());
        assertEquals("1", count());
    }
}
