/*
 * A Robolectric test class that hosts the app for a user instead of asserting. It starts
 * NvrStandIn, binds the NVR service, gives storage this machine's free space, launches
 * StartActivity, then runs commands from standard input until quit or end of input. mScreens holds
 * an ActivityController for each open screen, and mRequests, kept in step, holds the request that
 * opened it. After each command settle runs the main looper with the wall clock and lets follow
 * push started and pop finished activities, passing results back. It then prints any new toast and
 * the visible texts, and ends the JVM once no screen is left.
 */
package com.ZENDAVEL.NVR.VMobile;

import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedList;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import com.ZENDAVEL.NVR.VMobile.Activity.StartActivity;

import nvrstandin.NvrStandIn;

/**
 * The start command (see README, start.sh): runs the app in Robolectric, its host here, with the
 * stand-in NVR up on 127.0.0.1. It launches StartActivity, follows each activity that the app
 * starts, prints each screen with the texts it shows, and takes a user's commands from standard
 * input. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    /**
     * The top is the screen in front. Each push and pop here is matched by one on mRequests, so
     * its top is the request that started the top screen.
     */
    private final Deque<ActivityController<? extends Activity>> mScreens = new ArrayDeque<ActivityController<? extends Activity>>();
    private final Deque<ShadowActivity.IntentForResult> mRequests = new LinkedList<ShadowActivity.IntentForResult>();
    /**
     * Screens already paused and stopped because another started above them; follow uses it to
     * avoid a second stop and to know which screen to restart.
     */
    private final java.util.Set<Activity> mStopped = new java.util.HashSet<Activity>();
    /**
     * Last toast text seen, so a toast is printed only when the text changes.
     */
    private String mLastToast = null;

    @Test
    public void run() throws Exception {
        NvrStandIn nvr = NvrStandIn.start(new File("stubs/nvrstandin/sample-nvr.properties"), 0);
        System.out.println("Stand-in NVR at 127.0.0.1:" + nvr.getPort());
        try {
            TestHost.bindNVRService();
            // Robolectric's storage reports no free space: give it this machine's
            long blocks = new File(".").getUsableSpace() / 4096;
            ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), (int) blocks, (int) blocks, (int) blocks);
            // and its storage mounted, as a phone has
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // The first screen has no request, hence the null pushed with it.
            mScreens.push(Robolectric.buildActivity(StartActivity.class).setup());
            mRequests.push(null);
            // Ten seconds for the start screen to connect and move on before the first command is
            // read.
            settle(10);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
                line = line.trim();
                if (line.isEmpty())
                    continue;
                System.out.println("> " + line);
                // A failing command, such as enter or wait without its argument, is printed and
                // the loop goes on.
                try {
                    command(line);
                } catch (Exception e) {
                    System.out.println("! " + e);
                }
                settle(2);
            }
        } finally {
            nvr.stop();
        }
    }

    private void command(String line) throws InterruptedException {
        // At most three parts, so the text given to enter keeps its spaces in words[2].
        String[] words = line.split(" ", 3);
        Activity activity = current();
        switch (words[0]) {
            case "click":
                // Everything after "click " is the text, which must equal a view's whole trimmed
                // text.
                View view = findByText(root(), line.substring(6).trim());
                if (view == null)
                    System.out.println("! nothing shows that text");
                else
                    tap(view);
                break;
            case "enter":
                // The field is looked up by its id name in the app's package, and only an EditText
                // is filled; with no such id the lookup finds nothing and a message is printed.
                int id = activity.getResources().getIdentifier(words[1], "id", activity.getPackageName());
                View field = root().findViewById(id);
                if (field instanceof EditText)
                    ((EditText) field).setText(words.length > 2 ? words[2] : "");
                else
                    System.out.println("! no field " + words[1]);
                break;
            case "menu":
                // A fresh RoboMenu is created and prepared by the activity on each command. The
                // first item whose trimmed title equals the text is selected.
                Menu menu = new RoboMenu(activity);
                activity.onCreateOptionsMenu(menu);
                activity.onPrepareOptionsMenu(menu);
                boolean found = false;
                for (int i = 0; i < menu.size() && !found; i++) {
                    MenuItem item = menu.getItem(i);
                    if (item.getTitle() != null && item.getTitle().toString().trim().equals(line.substring(5).trim())) {
                        activity.onOptionsItemSelected(item);
                        found = true;
                    }
                }
                if (!found)
                    System.out.println("! no menu item of that title");
                break;
            case "back":
                // An open dialog takes back as a cancel; otherwise the activity gets the back
                // press.
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing())
                    dialog.cancel();
                else
                    activity.onBackPressed();
                break;
            case "wait":
                settle(Integer.parseInt(words[1]));
                break;
            // Nothing to do: the settle after every command prints the screen.
            case "show":
                break;
            default:
                System.out.println("! commands: click TEXT, enter ID TEXT, menu TITLE, back, wait SECONDS, show, quit");
        }
    }

    /** Lets the app work for a while, follows the activities it started or finished, prints the screen. */
    private void settle(int seconds) throws InterruptedException {
        // Example: settle(2) runs about twenty rounds of 100 ms of looper time plus a 100 ms
        // sleep, ending early once no screen is left.
        long end = System.currentTimeMillis() + seconds * 1000L;
        do {
            // the app's clock runs on with the wall clock: animations and delayed work happen
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            follow();
        } while (System.currentTimeMillis() < end && !mScreens.isEmpty());
        // Only the latest toast is read, so a toast replaced by another within one settle is not
        // printed.
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(mLastToast))
            System.out.println("(toast) " + toast);
        mLastToast = toast;
        if (mScreens.isEmpty()) {
            System.out.println("== the app has closed");
            // With no screen left the JVM is ended, since the read loop would otherwise keep
            // waiting on standard input.
            System.exit(0);
        }
        print();
    }

    private void follow() {
        // Repeats until the top screen neither started anything nor is finishing, so a chain of
        // starts and finishes is handled in one call.
        while (!mScreens.isEmpty()) {
            ShadowActivity.IntentForResult started = shadowOf(current()).getNextStartedActivityForResult();
            if (started != null && started.intent.getComponent() != null) {
                try {
                    Class<? extends Activity> cls = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
                    // the screen below stops, finishing or not, before the next one starts
                    if (mStopped.add(current()))
                        mScreens.peek().pause().stop();
                    // setup takes the new activity through create, start and resume with the
                    // intent it was started with.
                    mScreens.push(Robolectric.buildActivity(cls, started.intent).setup());
                    mRequests.push(started);
                } catch (ClassNotFoundException e) {
                    System.out.println("! no activity " + started.intent.getComponent().getClassName());
                }
                continue;
            }
            if (!current().isFinishing())
                return;
            ActivityController<? extends Activity> closed = mScreens.pop();
            Activity finished = closed.get();
            ShadowActivity.IntentForResult request = mRequests.pop();
            // A result goes back only to a start made for a result, one with a non-negative
            // request code, and only if a screen remains below.
            if (!mScreens.isEmpty() && request != null && request.requestCode >= 0) {
                shadowOf(current()).receiveResult(request.intent, shadowOf(finished).getResultCode(),
                        shadowOf(finished).getResultIntent());
            }
            // A screen that was stopped already needs only destroy; one still resumed is paused
            // and stopped first.
            if (mStopped.remove(finished))
                closed.destroy();
            else
                closed.pause().stop().destroy();
            // The uncovered screen is restarted and resumed only if it was stopped and is not
            // finishing; a finishing one is popped on the next pass.
            if (!mScreens.isEmpty() && !current().isFinishing() && mStopped.remove(current()))
                mScreens.peek().restart().resume();
        }
    }

    /** The page a child of a ViewPager shows (its layout params keep it in a hidden field). */
    private static int pageOf(View child) {
        // Reads the position field of ViewPager.LayoutParams by reflection. Any failure gives -1,
        // which matches no page, so such a child is left out of the print.
        try {
            java.lang.reflect.Field position = ViewPager.LayoutParams.class.getDeclaredField("position");
            position.setAccessible(true);
            return position.getInt(child.getLayoutParams());
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * A finger on a text: the nearest clickable view around it takes the tap (a clickable view that
     * the text is laid over counts), else the list row it stands in (the list's item click). A view
     * with no click listener (one that reacts to touch) is pressed and released.
     */
    private void tap(View view) throws InterruptedException {
        // Walks from the text up through its parents. At each level the target is the view itself
        // if it is clickable, else a clickable sibling drawn below it at its centre.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            View target = v.isClickable() ? v : v.getParent() instanceof ViewGroup ? under((ViewGroup) v.getParent(), v) : null;
            // With no target, a view whose parent is a list is clicked as that list's item at its
            // position.
            if (target == null && v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (target != null) {
                if (target.hasOnClickListeners())
                    target.performClick();
                else
                    press(target);
                return;
            }
        }
        System.out.println("! nothing takes a tap there");
    }

    /** A clickable view that lies below the middle of the given one, among the views drawn before it. */
    private static View under(ViewGroup parent, View view) {
        // The centre is in the parent's coordinates. Siblings are checked from the one drawn just
        // before the view back to the first, and the first clickable, visible one containing the
        // centre wins, with its right and bottom edges excluded.
        int x = (view.getLeft() + view.getRight()) / 2, y = (view.getTop() + view.getBottom()) / 2;
        for (int i = parent.indexOfChild(view) - 1; i >= 0; i--) {
            View s = parent.getChildAt(i);
            if (s.isClickable() && s.getVisibility() == View.VISIBLE && x >= s.getLeft() && x < s.getRight()
                    && y >= s.getTop() && y < s.getBottom())
                return s;
        }
        return null;
    }

    /** Touch down, a second held while the app works, touch up: as a finger does. */
    private void press(View view) throws InterruptedException {
        // Both events share the down time, at the view's own centre.
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten rounds of 100 ms looper time and sleep: about one second held.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    private Activity current() {
        return mScreens.peek().get();
    }

    private View root() {
        // An open dialog, when there is one, is searched instead of the activity.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            return dialog.getWindow().getDecorView();
        return current().getWindow().getDecorView();
    }

    private void print() {
        Activity activity = current();
        // The support action bar's title when the activity has one, else the activity's own title.
        CharSequence title = activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
                ? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
        System.out.println("== " + activity.getClass().getSimpleName() + (title != null ? " [" + title + "]" : ""));
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.append("\n  -- dialog:");
            collect(dialog.getWindow().getDecorView(), texts);
        }
        System.out.println(texts.toString().trim());
    }

    private void collect(View view, StringBuilder texts) {
        if (!shows(view))
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // EditTexts are printed with their id name, the one enter takes; a view without a
            // positive id prints an empty name.
            String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
            // EditTexts are printed in brackets even when empty, other texts only when not empty.
            if (view instanceof EditText)
                texts.append("\n  [").append(id).append(": ").append(text.getText()).append("]");
            else if (text.getText().length() > 0)
                texts.append("\n  ").append(text.getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                // of a pager's pages only the one in view
                if (!(view instanceof ViewPager) || pageOf(child) == ((ViewPager) view).getCurrentItem())
                    collect(child, texts);
            }
        }
    }

    /** Visible, and not laid out to nothing (as a word over a button that is gone). */
    private static boolean shows(View view) {
        // A view not yet laid out counts as showing; only a laid-out view of zero width or height
        // is left out.
        return view.getVisibility() == View.VISIBLE && !(view.isLaidOut() && (view.getWidth() == 0 || view.getHeight() == 0));
    }

    /**
     * Depth-first in child order, skipping views that do not show; the first TextView whose
     * trimmed text equals the given text is returned.
     */
    private View findByText(View view, String text) {
        if (!shows(view))
            return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim()))
            return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
