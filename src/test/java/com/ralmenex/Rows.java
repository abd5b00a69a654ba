/*
 * Static helpers that act on screens through their real views: they choose drawer items, wait for
 * fragments and lists to fill, bind single rows, lay the window out at 1080×1920 and send a finger
 * tap. Every wait goes through AppTestCase.waitFor, so each helper either returns once its
 * condition holds or fails the test after ten seconds.
 */
package com.ralmenex;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ralmenex.activity.HomeActivity;

import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static com.ralmenex.AppTestCase.waitFor;

/** Drives the app's drawer and lists as a user would. */
public final class Rows {

    /** Picks a drawer item and returns the section's fragment once it is shown. */
    public static Fragment section(HomeActivity home, int itemId, String tag) {
        // Goes through HomeActivity's static navigationView, so it acts on whichever home screen
        // last set that field; the fragment is then found by its tag.
        HomeActivity.navigationView.getMenu().performIdentifierAction(itemId, 0);
        return shown(home, tag);
    }

    public static Fragment shown(final HomeActivity home, final String tag) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Fragment f = home.getSupportFragmentManager().findFragmentByTag(tag);
                // Requires the fragment to be resumed, not just added, so the returned fragment
                // has its views and is in the foreground.
                return f != null && f.isResumed();
            }
        });
        return home.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Waits until the list holds the given number of rows. */
    public static RecyclerView list(final RecyclerView list, final int rows) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The count must match exactly: a list that never reaches it, or goes past it,
                // fails after the timeout.
                return list.getAdapter() != null && list.getAdapter().getItemCount() == rows;
            }
        });
        return list;
    }

    /** The row's view as the list's adapter binds it. */
    public static View row(RecyclerView list, int position) {
        // A fresh holder of view type 0 is created and bound outside the RecyclerView, so the
        // list's own children are untouched. Adapters with several view types always get type 0
        // here.
        RecyclerView.ViewHolder holder = list.getAdapter().onCreateViewHolder(list, 0);
        list.getAdapter().onBindViewHolder(holder, position);
        return holder.itemView;
    }

    public static void layout(View view) {
        View root = view.getRootView();
        // Measuring and laying out the root at 1080×1920 gives the RecyclerView real bounds, which
        // it needs before it creates and positions its rows.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** Lays the screen out and taps the row with a finger. */
    public static void tap(RecyclerView list, int position) {
        layout(list);
        // This is null, so the next line throws a NullPointerException, if the row is not among
        // the laid-out children, e.g. one further down than the screen shows.
        View child = list.getLayoutManager().findViewByPosition(position);
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        // A down at time 0 and an up at 10 ms with no movement is a quick tap, well short of the
        // long-press timeout, so a GestureDetector such as the one in RecyclerItemClickListener
        // reads it as a single tap.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    public static String text(View view, int id) {
        // Throws a ClassCastException if the id names a view that is not a TextView, and a
        // NullPointerException if no view has the id.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    public static String text(Activity screen, int id) {
        // Searches from the decor view, so any view in the window, the toolbar included, can be
        // read.
        return text(screen.getWindow().getDecorView(), id);
    }

    public static void waitForText(final Activity screen, final int id, final String value) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Re-reads the field on every poll, so text set later by a response is seen once
                // the main looper runs.
                return text(screen, id).equals(value);
            }
        });
    }

    public static void waitForToast(final String value) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Written as value.equals, so a null latest text (no toast yet) simply returns
                // false. Only the newest toast counts, so a matching toast is missed if another
                // one follows it.
                return value.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }
}
