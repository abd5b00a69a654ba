/*
 * Opens a support ticket end to end: the home screen's add-ticket button starts
 * OpenTicketActivity, whose department spinner is filled from the departments array of api.data().
 * A submit with the message still empty must be refused on the spot, with no new request. A submit
 * with both fields filled must finish the screen and send an OpenTicket request carrying client id
 * 1, the chosen department's id, the subject and the message.
 */
package com.ralmenex.activity;

import android.widget.EditText;
import android.widget.Spinner;

import com.ralmenex.AppTestCase;
import com.ralmenex.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;

public class OpenTicketTest extends AppTestCase {

    @Test
    public void ticketIsOpenedInTheChosenDepartment() throws Exception {
        HomeActivity home = signIn();
        home.findViewById(R.id.fabAddTicket).performClick();
        final OpenTicketActivity screen = start(OpenTicketActivity.class, nextStarted(home));
        final JSONArray departments = api.data().getJSONArray("departments");
        final Spinner spinner = (Spinner) screen.findViewById(R.id.spinnerDepartment);
        // The spinner fills only after the departments load, so the wait needs both an adapter and
        // a count equal to the array's length; otherwise the position-1 lookup could run on a
        // partial list.
        waitFor(() -> spinner.getAdapter() != null && spinner.getCount() == departments.length());
        JSONObject billing = departments.getJSONObject(1);
        assertEquals(billing.getString("name"), spinner.getItemAtPosition(1));
        spinner.setSelection(1);

        EditText subject = (EditText) screen.findViewById(R.id.inputSubject);
        EditText message = (EditText) screen.findViewById(R.id.inputMessage);
        subject.setText("Refund for invoice 104");
        // Recording the request count before the click lets the next assertion prove that the
        // refused submit sent nothing.
        int sent = api.requests.size();
        screen.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Please enter subject and message", ShadowToast.getTextOfLatestToast());
        assertEquals(sent, api.requests.size());

        message.setText("Please refund the duplicate payment.");
        screen.findViewById(R.id.btnSubmit).performClick();
        waitFor(screen::isFinishing);
        assertEquals("Ticket opened successfully", ShadowToast.getTextOfLatestToast());
        // The last recorded request is the submit, since the screen finishes only after it has
        // been answered.
        Map<String, String> request = api.requests.get(api.requests.size() - 1);
        // Comparing two lists reports all five fields in one failure message instead of stopping
        // at the first mismatch.
        assertEquals(Arrays.asList("OpenTicket", "1", billing.getString("id"), "Refund for invoice 104", "Please refund the duplicate payment."),
                Arrays.asList(request.get("action"), request.get("clientid"), request.get("deptid"), request.get("subject"), request.get("message")));
    }
}
