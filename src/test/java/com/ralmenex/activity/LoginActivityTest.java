/*
 * Drives the login flow through AppTestCase's helpers and checks what it leaves behind. A good
 * sign-in must store the user row in DatabaseHelper, mark SessionManager logged in with an empty
 * cart and set HomeActivity.userId. A later LoginActivity must then forward straight to
 * HomeActivity and finish itself. A wrong password must show the server's message as a toast
 * without navigating, and an empty field must be refused before any request reaches api.requests.
 */
package com.ralmenex.activity;

import com.ralmenex.AppTestCase;
import com.ralmenex.helper.DatabaseHelper;
import com.ralmenex.helper.SessionManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTestCase {

    @Test
    public void goodLoginStoresTheUserAndOpensHome() {
        HomeActivity home = signIn();
        HashMap<String, String> user = new DatabaseHelper(RuntimeEnvironment.getApplication()).getUser();
        assertEquals("1", user.get("userId"));
        assertEquals("Jane Doe", user.get("userName"));
        assertEquals("demo@example.com", user.get("emailId"));
        assertEquals("USD", user.get("currencyCode"));
        assertEquals("paypal", user.get("defaultGateway"));
        SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
        assertTrue(session.isLoggedIn());
        assertEquals("0", session.getCartCount());
        // HomeActivity.userId is static, so this reads state left by the sign-in and not a field
        // of the home instance.
        assertEquals("1", HomeActivity.userId);

        // signed in: the launcher goes straight on to the home screen
        LoginActivity again = start(LoginActivity.class, null);
        assertEquals(HomeActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        final LoginActivity login = typeLogin("demo@example.com", "nope");
        // The server reply arrives asynchronously, so the test polls for a toast before reading
        // its text; reading at once could find no toast yet.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        assertEquals("Email or Password Invalid", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void emptyFieldIsRefusedWithoutARequest() {
        typeLogin("demo@example.com", "");
        assertEquals("Please enter your email and password", ShadowToast.getTextOfLatestToast());
        // The refusal toast is asserted with no wait, so the check must run synchronously on the
        // click, and an empty request log proves no call was made.
        assertTrue(api.requests.isEmpty());
    }
}
