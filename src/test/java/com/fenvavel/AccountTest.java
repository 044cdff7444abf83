package com.fenvavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.fenvavel.activity.MainActivity;
import com.fenvavel.api.model.Account;
import com.fenvavel.fragment.AboutFragment;
import com.fenvavel.fragment.AccountFragment2;
import com.fenvavel.fragment.AccountListFragment;
import com.fenvavel.fragment.OfferPagerFragment;
import com.fenvavel.fragment.OtpFragment;
import com.fenvavel.fragment.ReferralInfoFragment;
import com.fenvavel.fragment.ReferralQrcodeFragment;
import com.fenvavel.fragment.SettingFragment;
import com.fenvavel.fragment.SignInFragment;
import com.fenvavel.fragment.SignUpFragment;
import com.fenvavel.fragment.WebViewFragment;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives MainActivity through its bottom tabs against the backend replacement, which is reset
 * before every test.
 */
public class AccountTest extends AppTest {
    private MainActivity main;

    @Test
    public void signInFromOrdersTab() {
        main = startMain();
        tab(1);
        assertTrue(shown(main) instanceof SignInFragment);
        type(R.id.edit_email, "alice@example.com");
        type(R.id.edit_pwd, "password123");
        click(R.id.btn_sign_in);
        // Answers arrive on other threads, so the test waits for the screen instead of asserting
        // at once.
        waitFor(() -> shown(main) instanceof OfferPagerFragment);
        assertEquals(0, main.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE);
        final String token = app().getToken();
        assertEquals("Alice", app().getCurrentUser().name);
        // Channel names embed the session token; both channels must be subscribed after sign-in.
        waitFor(() -> backend.isSubscribed("user-" + token + "-orders-channel")
                && backend.isSubscribed("user-" + token + "-messages-channel"));
    }

    @Test
    public void signInRefusesEmptyFieldsAndWrongPassword() {
        main = startMain();
        tab(3);
        // Invite friend while signed out leads to sign-in first.
        click(R.id.text_invite_friend);
        assertTrue(shown(main) instanceof SignInFragment);
        // The email is checked before the password, so the empty-email toast comes first.
        click(R.id.btn_sign_in);
        assertEquals(main.getString(R.string.error_email_input_empty), ShadowToast.getTextOfLatestToast());
        type(R.id.edit_email, "alice@example.com");
        click(R.id.btn_sign_in);
        assertEquals(main.getString(R.string.error_pwd_input_empty), ShadowToast.getTextOfLatestToast());
        type(R.id.edit_pwd, "password124");
        click(R.id.btn_sign_in);
        waitToast("Invalid email or password");
        assertTrue(shown(main) instanceof SignInFragment);
        assertNull(app().getToken());
    }

    @Test
    public void oneTimePasswordIsAskedAndChecked() {
        main = startMain();
        tab(2);
        type(R.id.edit_email, "bob@example.com");
        type(R.id.edit_pwd, "password123");
        click(R.id.btn_sign_in);
        // This account answers the first sign-in with the one-time password request.
        waitFor(() -> shown(main) instanceof OtpFragment);
        click(R.id.btn_send);
        // An empty one-time password is refused on the device, before any request.
        assertEquals(main.getString(R.string.error_otp_input_invalidate), ShadowToast.getTextOfLatestToast());
        type(R.id.edit_otp, "654321");
        click(R.id.btn_send);
        waitToast("The one-time password is invalid");
        assertTrue(shown(main) instanceof OtpFragment);
        assertNull(app().getToken());
        type(R.id.edit_otp, "123456");
        click(R.id.btn_send);
        waitFor(() -> shown(main) instanceof OfferPagerFragment);
        assertNotNull(app().getToken());
        assertEquals("Bob", app().getCurrentUser().name);
    }

    @Test
    public void signUpFromMePagePrompt() {
        main = startMain();
        tab(3);
        assertEquals(main.getString(R.string.sign_in), text(R.id.text_name));
        assertEquals(View.VISIBLE, view(R.id.text_sign_in_up_hint).getVisibility());
        assertEquals(View.GONE, view(R.id.text_logout).getVisibility());
        click(R.id.holder_user);
        click(R.id.text_sign_up);
        assertTrue(shown(main) instanceof SignUpFragment);
        type(R.id.edit_email, "dave@example.com");
        type(R.id.edit_pwd, "password456");
        type(R.id.edit_pwd_confirm, "password456");
        click(R.id.btn_sign_up);
        waitFor(() -> shown(main) instanceof AccountFragment2 && "dave".equals(text(R.id.text_name)));
        assertNotNull(app().getToken());
        assertEquals(View.GONE, view(R.id.text_sign_in_up_hint).getVisibility());
    }

    @Test
    public void signUpChecksItsInput() {
        main = startMain();
        tab(2);
        click(R.id.text_sign_up);
        // The same toast covers a missing email and a too-short password.
        String invalid = main.getString(R.string.error_email_or_pwd_input_invalidate);
        type(R.id.edit_pwd, "password456");
        click(R.id.btn_sign_up);
        assertEquals(invalid, ShadowToast.getTextOfLatestToast());
        type(R.id.edit_email, "alice@example.com");
        type(R.id.edit_pwd, "pass456");
        type(R.id.edit_pwd_confirm, "pass456");
        click(R.id.btn_sign_up);
        assertEquals(invalid, ShadowToast.getTextOfLatestToast());
        type(R.id.edit_pwd, "password456");
        type(R.id.edit_pwd_confirm, "password457");
        click(R.id.btn_sign_up);
        assertEquals(main.getString(R.string.error_pwd_confirm_input_invalidate), ShadowToast.getTextOfLatestToast());
        type(R.id.edit_pwd_confirm, "password456");
        click(R.id.btn_sign_up);
        waitToast("Email has already been taken");
        assertTrue(shown(main) instanceof SignUpFragment);
        assertNull(app().getToken());
    }

    @Test
    public void mePageShowsUserAndOpensItsPages() {
        signIn("alice@example.com");
        main = startMain();
        tab(3);
        waitFor(() -> "Alice".equals(text(R.id.text_name)));
        assertEquals("2 trades", text(R.id.text_successful_trading_orders_count));
        assertEquals("Trusted by 12", text(R.id.text_trusted_count));
        assertEquals("Rating 100", text(R.id.text_avg_recieved_reviews_rating));
        click(R.id.text_identify_confirmed);
        assertEquals(main.getString(R.string.identify_confirmed_done), ShadowToast.getTextOfLatestToast());

        click(R.id.text_help_center);
        WebView web = (WebView) view(R.id.webview);
        String help = web.getUrl();
        assertTrue(help.startsWith("https://support.example/hc/"));
        // The history is pushed by hand because the shadow WebView loads nothing. The first back
        // press moves back in that history and stays on the web screen; the second one leaves it.
        shadowOf(web).pushEntryToHistory(help);
        shadowOf(web).pushEntryToHistory("https://support.example/hc/articles/1");
        main.onBackPressed();
        idle();
        assertEquals(help, web.getUrl());
        assertTrue(shown(main) instanceof WebViewFragment);
        main.onBackPressed();
        idle();
        click(R.id.text_about_us);
        assertEquals("https://exchange.example/company", ((WebView) view(R.id.webview)).getUrl());
        main.onBackPressed();
        idle();
        assertTrue(shown(main) instanceof AccountFragment2);

        shadowOf(main).clearNextStartedActivities();
        click(R.id.text_web);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://exchange.example", browser.getDataString());
        click(R.id.contact);
        // The contact button only shows up as a log line under this tag, so the latest entry is
        // checked.
        List<ShadowLog.LogItem> intercom = ShadowLog.getLogsForTag("Intercom");
        assertTrue(intercom.get(intercom.size() - 1).msg.startsWith("displayMessenger"));

        String token = app().getToken();
        final String channel = "user-" + token + "-orders-channel";
        waitFor(() -> backend.isSubscribed(channel));
        // Logout needs the confirmation dialog's positive button. It must end the backend session
        // and unsubscribe the channel.
        click(R.id.text_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> app().getToken() == null);
        assertFalse(backend.state().getAsJsonObject("sessions").has(token));
        assertEquals(View.VISIBLE, view(R.id.text_sign_in_up_hint).getVisibility());
        waitFor(() -> !backend.isSubscribed(channel));
    }

    @Test
    public void screensLeftBeforeTheirAnswerLetItGo() {
        signIn("alice@example.com");
        main = startMain();
        tab(3);
        answerAfter(() -> {
            click(R.id.text_invite_friend);
            main.onBackPressed();
        });
        tab(0);
        answerAfter(() -> {
            // Resetting the backend while answers are held drops the stored session on the server,
            // so the app is expected to end up signed out on the offers tab.
            backend.reset();
            tab(3);
            tab(2);
            tab(0);
        });
        assertTrue(shown(main) instanceof OfferPagerFragment);
        assertNull(app().getToken());

        tab(1);
        type(R.id.edit_email, "alice@example.com");
        type(R.id.edit_pwd, "password123");
        // Sign-in is pressed and then left before the answer, so no token may be saved.
        answerAfter(() -> {
            click(R.id.btn_sign_in);
            main.onBackPressed();
        });
        assertNull(app().getToken());
    }

    @Test
    public void referralInfoAndQrcode() throws Exception {
        signIn("alice@example.com");
        main = startMain();
        tab(3);
        click(R.id.text_invite_friend);
        assertTrue(shown(main) instanceof ReferralInfoFragment);
        waitFor(() -> text(R.id.text_referral_link).length() > 0);
        assertEquals("https://exchange.example/r/U1001", text(R.id.text_referral_link));
        assertEquals("Friends invited: 1", text(R.id.text_referees_count));
        // One line per currency, value then upper-cased key, in the order the rewards map returns
        // them.
        assertEquals("0.0004 ETH\n0 BTC\n0 USDT", text(R.id.text_order_rewards));
        click(R.id.btn_qrcode);
        assertTrue(shown(main) instanceof ReferralQrcodeFragment);
        // The shown bitmap is decoded back to text to prove it encodes the referral link.
        Bitmap qr = ((BitmapDrawable) ((ImageView) view(R.id.img_qrcode)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
        assertEquals("https://exchange.example/r/U1001", new QRCodeReader().decode(image).getText());
    }

    @Test
    public void walletListsAccountsAndRefreshes() {
        signIn("bob@example.com");
        main = startMain();
        tab(2);
        assertTrue(shown(main) instanceof AccountListFragment);
        final ListView list = ((PullToRefreshListView) view(R.id.pull_to_refresh_listView)).getRefreshableView();
        waitFor(() -> rows(list) == 2);
        // Starting at the header count skips the list's headers and reads the first data row.
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("ETH", ((TextView) row.findViewById(R.id.text_currency)).getText().toString());
        assertEquals("10", ((TextView) row.findViewById(R.id.text_balance)).getText().toString());
        // Changing the backend state is reflected only after a pull to refresh.
        bobAccounts().addProperty("usdt", 7.5);
        pull((PullToRefreshListView) view(R.id.pull_to_refresh_listView));
        waitFor(() -> rows(list) == 3);
        assertEquals("usdt", ((Account) list.getAdapter().getItem(list.getHeaderViewsCount() + 2)).currency);
    }

    @Test
    public void hideZeroIsRememberedAndSent() {
        // With both balances at zero and hiding zero balances on by default, the list starts
        // empty.
        bobAccounts().addProperty("btc", 0);
        bobAccounts().addProperty("eth", 0);
        signIn("bob@example.com");
        main = startMain();
        tab(2);
        waitFor(() -> view(R.id.empty).getVisibility() == View.VISIBLE);
        final ListView list = ((PullToRefreshListView) view(R.id.pull_to_refresh_listView)).getRefreshableView();
        assertEquals(0, rows(list));
        click(R.id.switch_hide_zero);
        SharedPreferences prefs = app().getSharedPreferences("user", Context.MODE_PRIVATE);
        // The default of true makes this fail if the switch never wrote the key.
        assertFalse(prefs.getBoolean("account_hide_zero", true));
        waitFor(() -> rows(list) == 3);
        assertEquals(View.GONE, view(R.id.empty).getVisibility());

        // Leaving the tab and coming back must restore the switch from the preferences.
        tab(0);
        tab(2);
        final ListView again = ((PullToRefreshListView) view(R.id.pull_to_refresh_listView)).getRefreshableView();
        assertFalse(((Switch) view(R.id.switch_hide_zero)).isChecked());
        waitFor(() -> rows(again) == 3);
    }

    @Test
    public void settingsSaveNotificationSwitches() {
        main = startMain();
        tab(3);
        click(R.id.text_setting);
        assertTrue(shown(main) instanceof SettingFragment);
        SharedPreferences prefs = app().getSharedPreferences("user", Context.MODE_PRIVATE);
        click(R.id.switch_notification_order);
        assertFalse(prefs.getBoolean("notification_order", true));
        // The message key is written only once its own switch is toggled.
        assertFalse(prefs.contains("notification_message"));
        click(R.id.switch_notification_message);
        assertFalse(prefs.getBoolean("notification_message", true));
        click(R.id.switch_notification_order);
        assertTrue(prefs.getBoolean("notification_order", false));
    }

    @Test
    public void aboutShowsNameAndVersion() {
        main = startMain();
        tab(3);
        click(R.id.holder_about);
        assertTrue(shown(main) instanceof AboutFragment);
        assertEquals("Fenvavel", text(R.id.text_app_name));
        assertEquals("Version 0.10.16", text(R.id.text_version));
    }

    private JsonObject bobAccounts() {
        // Index 1 is the second seeded user in the backend state; changing this object changes
        // what the backend answers.
        return backend.state().getAsJsonArray("users").get(1).getAsJsonObject().getAsJsonObject("accounts");
    }

    private void tab(int position) {
        tab(main, position);
    }

    private View view(int id) {
        return shown(main).getView().findViewById(id);
    }

    private void click(int id) {
        // Idling runs the work the click posted to the main looper; network answers still need
        // waitFor.
        view(id).performClick();
        idle();
    }

    /**
     * Typing does not idle the looper.
     */
    private void type(int id, String value) {
        ((EditText) view(id)).setText(value);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static void waitToast(final String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
