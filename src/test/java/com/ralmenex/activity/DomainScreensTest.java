/*
 * Robolectric tests that walk the domain screens from the Domains list to the details screen and
 * on to its nameserver and contact update screens. The fake API's data supplies both what the
 * screens show and what the tests expect. api.requests records each outgoing request as a map, so
 * tests can check the fields that were sent, or that a refusal sent nothing. details() signs in,
 * checks one list row, taps it and starts the details activity from the resulting intent. open()
 * then clicks an update button and starts the screen it launches, always checking against domain
 * 0. Tests edit api.data() before opening a screen to steer what the fake API replies.
 */
package com.ralmenex.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.ralmenex.AppTestCase;
import com.ralmenex.R;
import com.ralmenex.Rows;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DomainScreensTest extends AppTestCase {

    /**
     * Returns the live JSON object, so a put through it changes what the fake API later replies.
     * The contact test relies on this.
     */
    private JSONObject domain(int index) throws Exception {
        return api.data().getJSONArray("domains").getJSONObject(index);
    }

    private static void type(Activity screen, int id, String value) {
        ((EditText) screen.findViewById(id)).setText(value);
    }

    /** Signs in, opens Domains from the drawer, taps the row and returns its details once loaded. */
    private DomainDetailsActivity details(int position) throws Exception {
        HomeActivity home = signIn();
        RecyclerView list = (RecyclerView) Rows.section(home, R.id.nav_domains, "domain").getView().findViewById(R.id.recycler_view);
        // Waits until the list shows every domain before reading rows.
        Rows.list(list, api.data().getJSONArray("domains").length());
        View row = Rows.row(list, position);
        JSONObject domain = domain(position);
        // The row shows these fields exactly as the API returns them.
        assertEquals(domain.getString("domainname"), Rows.text(row, R.id.txtDomainName));
        assertEquals(domain.getString("regdate"), Rows.text(row, R.id.txtRegistrationDate));
        assertEquals(domain.getString("nextduedate"), Rows.text(row, R.id.txtNextDate));
        Rows.tap(list, position);
        Intent intent = nextStarted(home);
        // The details screen receives only the domain id and loads the rest itself.
        assertEquals(domain.getString("id"), intent.getStringExtra("domainId"));
        DomainDetailsActivity screen = start(DomainDetailsActivity.class, intent);
        // Details load after start, so the test waits for the name before returning.
        Rows.waitForText(screen, R.id.txtDomainName, domain.getString("domainname"));
        return screen;
    }

    /** Clicks a details button and opens the screen it starts. */
    private <T extends Activity> T open(DomainDetailsActivity details, int button, Class<T> type) throws Exception {
        details.findViewById(button).performClick();
        // Checks the intent against domain(0), so open() only fits screens reached through
        // details(0).
        Intent intent = shadowOf(details).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        assertEquals(domain(0).getString("id"), intent.getStringExtra("domainId"));
        assertEquals(domain(0).getString("domainname"), intent.getStringExtra("domainName"));
        return start(type, intent);
    }

    @Test
    public void domainListOpensItsDetailsWithTheUpdateButtons() throws Exception {
        DomainDetailsActivity screen = details(0);
        JSONObject domain = domain(0);
        assertEquals(domain.getString("regdate"), Rows.text(screen, R.id.txtRegistartionDate));
        assertEquals(domain.getString("nextduedate"), Rows.text(screen, R.id.txtNextDueDate));
        // Amounts are shown with "USD " in front. A regperiod of "1" reads "Every 1 Year/s".
        assertEquals("USD " + domain.getString("recurringamount"), Rows.text(screen, R.id.txtRecurringAmount));
        assertEquals("USD " + domain.getString("firstpaymentamount"), Rows.text(screen, R.id.txtFirstPayment));
        assertEquals("Every " + domain.getString("regperiod") + " Year/s", Rows.text(screen, R.id.txtRecurring));
        assertEquals(domain.getString("status"), Rows.text(screen, R.id.txtStatus));
        assertEquals(domain.getString("paymentmethodname"), Rows.text(screen, R.id.txtpaymentMethod));
        // For domain 0 the update buttons are shown.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutUpdate).getVisibility());
    }

    @Test
    public void inactiveDomainHidesTheUpdateButtons() throws Exception {
        // The status is read from the data rather than fixed here. Domain 2's status hides
        // layoutUpdate.
        DomainDetailsActivity screen = details(2);
        assertEquals(domain(2).getString("status"), Rows.text(screen, R.id.txtStatus));
        assertEquals(View.GONE, screen.findViewById(R.id.layoutUpdate).getVisibility());
    }

    @Test
    public void nameServersLoadAndSave() throws Exception {
        UpdateNameServerActivity screen = open(details(0), R.id.btnUpdateNS, UpdateNameServerActivity.class);
        JSONObject ns = domain(0).getJSONObject("nameservers");
        // Nameservers load after the screen starts, so the test waits for ns1 to fill.
        Rows.waitForText(screen, R.id.inputNS1, ns.getString("ns1"));
        assertEquals(ns.getString("ns2"), Rows.text(screen, R.id.inputNS2));

        // With ns2 empty the save is refused locally and the request count does not change.
        type(screen, R.id.inputNS2, "");
        int sent = api.requests.size();
        screen.findViewById(R.id.btnSaveChanges).performClick();
        assertEquals("Please enter nameserver 1 and 2", ShadowToast.getTextOfLatestToast());
        assertEquals(sent, api.requests.size());

        type(screen, R.id.inputNS2, "ns2.other-host.net");
        type(screen, R.id.inputNS3, "ns3.other-host.net");
        // ns4 is left empty and is still sent, as "".
        screen.findViewById(R.id.btnSaveChanges).performClick();
        Rows.waitForToast("Nameservers updated successfully");
        // A successful save closes the screen.
        assertTrue(screen.isFinishing());
        Map<String, String> saved = api.requests.get(api.requests.size() - 1);
        assertEquals("DomainUpdateNameservers", saved.get("action"));
        // ns1 is the unchanged value loaded from the data.
        assertEquals(Arrays.asList("ns1.example-host.com", "ns2.other-host.net", "ns3.other-host.net", ""),
                Arrays.asList(saved.get("ns1"), saved.get("ns2"), saved.get("ns3"), saved.get("ns4")));
    }

    @Test
    public void contactsLoadSwitchRoleAndSaveAsEscapedXml() throws Exception {
        // a three-word name keeps its last two words as the last name; one word has no last name
        domain(0).getJSONObject("contacts").getJSONObject("Tech").put("Full_Name", "Mary Ann Lee");
        // A single word fills only the first name.
        domain(0).getJSONObject("contacts").getJSONObject("Admin").put("Full_Name", "Cher");
        UpdateDomainContactActivity screen = open(details(0), R.id.btnUpdateContactInfo, UpdateDomainContactActivity.class);
        JSONObject registrant = domain(0).getJSONObject("contacts").getJSONObject("Registrant");
        // The registrant's name is expected to have exactly two words.
        String[] name = registrant.getString("Full_Name").split(" ");
        Rows.waitForText(screen, R.id.inputRFName, name[0]);
        assertEquals(name[1], Rows.text(screen, R.id.inputRLName));
        assertEquals("Mary", Rows.text(screen, R.id.inputTFName));
        assertEquals("Ann Lee", Rows.text(screen, R.id.inputTLName));
        assertEquals("Cher", Rows.text(screen, R.id.inputAFName));
        assertEquals("", Rows.text(screen, R.id.inputALName));

        // Switching roles shows only the chosen contact's layout.
        screen.findViewById(R.id.radioTech).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutTechContact).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.layoutRegistrantContact).getVisibility());

        // all fields of a role empty: refused without a request
        for (int id : new int[]{R.id.inputAFName, R.id.inputALName, R.id.inputAAddress1, R.id.inputAAddress2,
                R.id.inputACompanyName, R.id.inputACity, R.id.inputAEmail, R.id.inputAState, R.id.inputACountry, R.id.inputAZip})
            type(screen, id, "");
        // The request count before the click proves the refusal made no call.
        int sent = api.requests.size();
        screen.findViewById(R.id.btnASaveChanges).performClick();
        assertEquals("Please enter all required feilds", ShadowToast.getTextOfLatestToast());
        assertEquals(sent, api.requests.size());

        // Characters that XML must escape, used to check the saved payload.
        type(screen, R.id.inputTCompanyName, "R&D <Labs>");
        // an error reply shows the server's message and keeps the form
        domain(0).put("id", "99");
        // Id 99 makes the fake API reply with an error. The id is restored before the retry.
        screen.findViewById(R.id.btnTSaveChanges).performClick();
        Rows.waitForToast("Domain Not Found");
        domain(0).put("id", "1");
        screen.findViewById(R.id.btnTSaveChanges).performClick();
        Rows.waitForToast("Contact information updated successfully");
        assertTrue(screen.isFinishing());
        // The last request carries the contact payload as XML. The Tech name is joined back as
        // "Mary Ann Lee", and the company is escaped to &amp;, &lt; and &gt;.
        String xml = api.requests.get(api.requests.size() - 1).get("xml");
        assertTrue(xml, xml.startsWith("<contactdetails><Tech><Name>Mary Ann Lee</Name>"));
        assertTrue(xml, xml.contains("<Company>R&amp;D &lt;Labs&gt;</Company>"));
    }
}
