package com.fenvavel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.fenvavel.activity.LauncherActivity;
import com.fenvavel.activity.MainActivity;
import com.fenvavel.stub.Backend;
import com.google.gson.JsonElement;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs the app under Robolectric against the backend replacement, started once for all tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Static, so one backend serves every test in the JVM; it is reset before each test.
     */
    protected static Backend backend;

    static {
        // the device: Retrofit posts its callbacks to the main looper on Dalvik only
        System.setProperty("java.vm.name", "Dalvik");
    }

    @Before
    public void startBackend() {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
        if (backend == null) {
            backend = Backend.start();
        }
        backend.reset();
    }

    protected Fenvavel app() {
        return (Fenvavel) RuntimeEnvironment.getApplication();
    }

    /** Signs the seeded user in as the app keeps a session. */
    protected void signIn(String email) {
        com.fenvavel.api.model.Auth auth = new com.fenvavel.api.model.Auth();
        // The backend issues the token directly, skipping the HTTP sign-in and its verification
        // dialog; the stored auth and email are what a real sign-in saves.
        auth.token = backend.signIn(email);
        app().saveAuth(auth);
        app().saveEmail(email);
    }

    /** Starts the app from its launcher, which caches the currencies and opens MainActivity. */
    protected MainActivity startMain() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The launcher starts MainActivity only after its own request has been answered.
        waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        idle();
        return activity;
    }

    /** Runs the main looper until the condition holds (HTTP answers arrive on other threads). */
    protected static void waitFor(Callable<Boolean> condition) {
        // Ten-second deadline. Checked exceptions from the condition are wrapped, and unchecked
        // ones are rethrown as they are.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting");
                }
                // time goes on: animations (pull to refresh) and delays run
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                // Each round moves the fake clock 20 ms and sleeps 10 ms of real time, so answers
                // from other threads can be posted.
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }

    /** Lets a second of answers arrive. */
    protected static void settle() {
        // One second of real time while the main looper keeps running.
        final long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Runs the steps before the backend's answers to them arrive. */
    protected static void answerAfter(Runnable steps) {
        backend.holdAnswers(steps);
        settle();
    }

    /** Runs the steps while the API replacement, without its orders, answers every request with a server error. */
    protected static void whileServerFails(Runnable steps) {
        // Removing the orders makes the backend answer with server errors. The finally block puts
        // them back even when the steps throw.
        JsonElement orders = backend.state().remove("orders");
        try {
            steps.run();
        } finally {
            backend.state().add("orders", orders);
        }
    }

    /** Runs the steps with the API's address pointing at a port where nothing listens. */
    protected static void whileServerUnreachable(Runnable steps) {
        String url = System.getProperty("fenvavel.api.url");
        // Port 1 on the loopback address has nothing listening, so requests fail to connect. The
        // old address is restored afterwards.
        System.setProperty("fenvavel.api.url", "http://127.0.0.1:1/api/v0/");
        try {
            steps.run();
        } finally {
            System.setProperty("fenvavel.api.url", url);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** The view of the page shown by the pager fragment on screen. */
    protected static View page(MainActivity activity) {
        for (Fragment page : shown(activity).getChildFragmentManager().getFragments()) {
            // The pager keeps pages next to the shown one; the user-visible hint picks the one on
            // screen, and pages without a view are skipped.
            if (page != null && page.getUserVisibleHint() && page.getView() != null) {
                return page.getView();
            }
        }
        return null;
    }

    protected static ListView shownList(MainActivity activity) {
        View page = page(activity);
        return page == null ? null : ((PullToRefreshListView) page.findViewById(R.id.pull_to_refresh_listView)).getRefreshableView();
    }

    /** Rows of the shown page's list; -1 while there is none. */
    protected static int rows(MainActivity activity) {
        ListView list = shownList(activity);
        return list == null ? -1 : rows(list);
    }

    /** Rows of a list, headers and footers left out; -1 while it has no adapter. */
    protected static int rows(ListView list) {
        // -1 tells a list with no data yet apart from an empty one.
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    protected static void tab(MainActivity main, int position) {
        ((AHBottomNavigation) main.findViewById(R.id.navigation)).getViewAtPosition(position).performClick();
        idle();
    }

    /** A finger pulling the list down: PullToRefresh 2.1.1 refreshes on that gesture only. */
    protected static void pull(View pullToRefresh) {
        long t = SystemClock.uptimeMillis();
        // Thirteen events at the same timestamp, from y 0 to 600 in steps of 50: a DOWN at 0, then
        // MOVEs, then an UP at 600.
        for (int y = 0; y <= 600; y += 50) {
            pullToRefresh.dispatchTouchEvent(MotionEvent.obtain(t, t, y == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        pullToRefresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 600, 0));
    }
}
