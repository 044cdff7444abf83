package com.fenvavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.fenvavel.activity.LauncherActivity;
import com.fenvavel.activity.MainActivity;
import com.fenvavel.fragment.SignInFragment;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Startup tests for the launcher: currency caching, version limits, retry on server errors, update
 * offers and token expiry.
 */
public class LaunchTest extends AppTest {

    @Test
    public void launchCachesCurrenciesAndOpensMain() {
        final LauncherActivity launcher = launch();
        waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        // "categorry" is the preferences file the app itself uses. Its Currency key holds the
        // cached currency list.
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(app().getSharedPreferences("categorry", Context.MODE_PRIVATE).getString("Currency", "").contains("btc"));
    }

    @Test
    public void versionsBelowTheServersLimitsAreStoppedOrWarned() {
        // With the server's not_supported limit set, this launch must be blocked.
        backend.state().getAsJsonObject("api_versions").addProperty("not_supported", "0.10.14");
        LauncherActivity launcher = launch();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        final android.support.v7.app.AlertDialog blocking = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Tapping positive starts a view intent, but the dialog stays up and the launcher keeps
        // running, so the user cannot continue.
        blocking.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(blocking.isShowing());
        assertEquals(Intent.ACTION_VIEW, shadowOf(launcher).getNextStartedActivity().getAction());
        assertFalse(launcher.isFinishing());

        // Reset so the second launch no longer carries the not_supported limit.
        backend.reset();
        backend.state().getAsJsonObject("api_versions").addProperty("deprecated", "0.10.14");
        launcher = launch();
        // The latest dialog is shared across launches, so the wait is for a dialog other than the
        // blocking one.
        waitFor(() -> ShadowDialog.getLatestDialog() != blocking);
        android.support.v7.app.AlertDialog deprecated = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Dismissing the deprecation warning must still continue into main.
        deprecated.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(MainActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unreachableOrFailingServerOffersRetry() {
        // While the server is down, retry must show a fresh dialog rather than proceed.
        whileServerUnreachable(() -> {
            Robolectric.buildActivity(LauncherActivity.class).setup();
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
            first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
        });

        final AlertDialog unreachable = ShadowAlertDialog.getLatestAlertDialog();
        final LauncherActivity[] launcher = new LauncherActivity[1];
        whileServerFails(() -> {
            launcher[0] = Robolectric.buildActivity(LauncherActivity.class).setup().get();
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != unreachable);
        });
        // This retry runs after the server recovers, so the launcher must move on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(launcher[0]).peekNextStartedActivity() != null);
    }

    @Test
    public void newerAppVersionOffersUpdate() {
        // A version_tag newer than the app's makes main offer an update with the server's note as
        // its message.
        backend.state().getAsJsonObject("app_version").addProperty("version_tag", "0.10.17");
        MainActivity main = startMain();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Bug fixes", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent open = shadowOf(main).getNextStartedActivity();
        // Main may start other activities first; skip ahead to the view intent.
        while (!Intent.ACTION_VIEW.equals(open.getAction())) {
            open = shadowOf(main).getNextStartedActivity();
        }
        assertTrue(open.getDataString().endsWith("/app/fenvavel.apk"));
    }

    @Test
    public void expiredTokenSignsOutAndOpensSignIn() {
        signIn("alice@example.com");
        // The reset drops the stored token's session on the backend, so the first authenticated
        // call reports expiry.
        backend.reset();
        final MainActivity main = startMain();
        signInAfterExpiry(main);
        tab(main, 1);
        // 2 rows are this user's seeded orders.
        waitFor(() -> rows(main) == 2);
        backend.reset();
        pull(page(main).findViewById(R.id.pull_to_refresh_listView));
        signInAfterExpiry(main);
        waitFor(() -> rows(main) == 2);

        tab(main, 2);
        final PullToRefreshListView wallet = (PullToRefreshListView) shown(main).getView().findViewById(R.id.pull_to_refresh_listView);
        waitFor(() -> rows(wallet.getRefreshableView()) == 3);
        backend.reset();
        pull(wallet);
        signInAfterExpiry(main);
        // Looked up again, since the fragment shown after sign-in need not be the one wallet came
        // from.
        final PullToRefreshListView again = (PullToRefreshListView) shown(main).getView().findViewById(R.id.pull_to_refresh_listView);
        assertEquals(3, rows(again.getRefreshableView()));
    }

    /** The token-expired dialog signs out; its OK opens sign in, and signing in returns to the screen before. */
    private void signInAfterExpiry(MainActivity main) {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The token is already cleared before the user answers the dialog.
        assertNull(app().getToken());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(shown(main) instanceof SignInFragment);
        ((EditText) main.findViewById(R.id.edit_email)).setText("alice@example.com");
        ((EditText) main.findViewById(R.id.edit_pwd)).setText("password123");
        main.findViewById(R.id.btn_sign_in).performClick();
        waitFor(() -> app().getToken() != null && !(shown(main) instanceof SignInFragment));
    }

    private LauncherActivity launch() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Waits for the fiat list to be cached, then drains the looper so dialogs or started
        // activities are queued before the caller checks.
        waitFor(() -> app().getSharedPreferences("categorry", Context.MODE_PRIVATE).contains("FiatCurrency"));
        idle();
        return launcher;
    }
}
