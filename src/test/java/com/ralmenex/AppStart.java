/*
 * Drives the real launch path end to end. It resolves the launcher activity from the package
 * manager rather than naming it, fills the login form, and follows the intent the login screen
 * starts into HomeActivity. It waits for network traffic before capturing each screen. Native
 * graphics mode is requested so that drawing the decor view into a Canvas produces real pixels in
 * the PNGs. Because it extends AppTestCase, a fresh BillingApiStub runs for the whole method.
 */
package com.ralmenex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ralmenex.activity.HomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start (mvn test -Dtest=AppStart), not part of the test run: launches the
 * manifest's launcher against the API stand-in, prints what each screen shows and writes a PNG
 * of it under target/, then signs in as the sample client and does the same for the home screen.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestCase {

    @Test
    public void start() throws Exception {
        System.out.println("API stand-in at " + api.url());
        Context app = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest's launcher entry, so renaming or replacing the
        // start activity needs no change here; it is null when no launcher is declared.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views exist and are attached to a window.
        Activity login = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        show(login, "login");
        ((EditText) login.findViewById(R.id.inputEmail)).setText("demo@example.com");
        ((EditText) login.findViewById(R.id.inputPassword)).setText("demo123");
        login.findViewById(R.id.btnLogin).performClick();
        // nextStarted takes the intent the login screen started after the click, and HomeActivity
        // is built from it so that its extras reach the screen.
        final Activity home = start(HomeActivity.class, nextStarted(login));
        // Waits until the stub has recorded at least three requests in total, so the home screen
        // is captured after that traffic rather than mid-load.
        waitFor(() -> api.requests.size() >= 3);
        show(home, "home");
    }

    private static void show(Activity activity, String name) throws Exception {
        // Runs pending main-thread work, such as posted UI updates, before the texts are read and
        // the view is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getSimpleName());
        printTexts(root);
        // Sized from the laid-out decor view; a zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; there is one file per name, overwritten
        // on each run.
        String file = "target/screen-" + name + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: " + file);
    }

    private static void printTexts(View view) {
        // Returning early skips the whole subtree, so texts inside a hidden container are never
        // printed.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // EditText and Button extend TextView, so typed input and button labels are printed too.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field falls back to its hint, so an untouched form still shows its prompts.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0)
                System.out.println("   " + shown);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
