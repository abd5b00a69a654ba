/*
 * Gives each test its own BillingApiStub. The stub is started before the test, its URL is written
 * into ApiUrls.apiUrl, and it is stopped afterwards, so requests and data never carry over between
 * tests. The static helpers build on waitFor, which runs the main looper while a condition is
 * polled so that work posted to the main thread gets done. nextStarted, start, typeLogin and the
 * two signIn methods combine it into the usual login-to-home sequence.
 */
package com.ralmenex;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.ralmenex.activity.HomeActivity;
import com.ralmenex.activity.LoginActivity;
import com.ralmenex.app.ApiUrls;
import com.ralmenex.stub.BillingApiStub;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the API stand-in, started afresh with the sample data.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * Reassigned in every startApi, so it always refers to the current test's stub; tests read its
     * recorded requests and its data.
     */
    protected BillingApiStub api;

    @Before
    public void startApi() {
        // The stubs.dir system property must be set by the build; if it is unset, string
        // concatenation turns the path into null/sample-data.json.
        api = new BillingApiStub(BillingApiStub.load(System.getProperty("stubs.dir") + "/sample-data.json"), 0).start();
        // Set in @Before, so it runs before any test body builds an activity.
        ApiUrls.apiUrl = api.url();
    }

    @After
    public void stopApi() {
        api.stop();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(Callable<Boolean> condition) {
        // The deadline is ten seconds from the first call. The condition is checked before the
        // clock, so one that is already true returns at once without running the looper.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end)
                    fail("timed out waiting");
                // idle runs every task queued on the main looper, then the short sleep gives other
                // threads time to progress before the next check.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // Exceptions thrown by the condition are wrapped so the test fails without needing a
            // throws clause. The AssertionError from fail is an Error, not an Exception, so it
            // passes through unwrapped.
            throw new AssertionError(e);
        }
    }

    /** Waits for the activity to start another one, and returns that intent. */
    public static Intent nextStarted(final Activity activity) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // peek leaves the intent queued, so the getNextStartedActivity call below still
                // finds and removes it; a later nextStarted on the same activity then waits for
                // the following start.
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(activity).getNextStartedActivity();
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Types the sample client's credentials into the launcher and returns it after the click. */
    public static LoginActivity typeLogin(String email, String password) {
        // Built with no intent of its own.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.inputEmail)).setText(email);
        ((EditText) login.findViewById(R.id.inputPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    /** Signs in from the launcher as the sample client and opens the home screen it leads to. */
    public static HomeActivity signIn() {
        return signInKeepingController().get();
    }

    /** Signs in and keeps the home screen's controller, to pause and resume it later. */
    public static ActivityController<HomeActivity> signInKeepingController() {
        Intent home = nextStarted(typeLogin("demo@example.com", "demo123"));
        // Fails at once if the login screen started anything other than HomeActivity, instead of
        // building the wrong screen.
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The controller is returned after setup, so callers can pause, resume or destroy that
        // same instance.
        return Robolectric.buildActivity(HomeActivity.class, home).setup();
    }
}
