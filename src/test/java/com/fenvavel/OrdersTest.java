package com.fenvavel;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.bumptech.glide.Glide;
import com.fenvavel.activity.MainActivity;
import com.fenvavel.api.client.ApiServiceFactory;
import com.fenvavel.api.client.PrivateApiService;
import com.fenvavel.api.model.Order;
import com.fenvavel.fragment.AccountListFragment;
import com.fenvavel.fragment.OrderDetailFragment;
import com.fenvavel.fragment.PhotoFragment;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Orders tab, order detail and live order event tests.
 */
public class OrdersTest extends AppTest {

    private MainActivity start(String email) {
        // Caches currencies under the keys the launcher writes, so main can start without the
        // launcher.
        app().getSharedPreferences("categorry", Context.MODE_PRIVATE).edit()
                .putString("Currency", backend.state().get("currencies").toString())
                .putString("FiatCurrency", backend.state().get("fiat_currencies").toString()).commit();
        signIn(email);
        MainActivity main = startMain();
        // Tab 1 is Orders.
        tab(main, 1);
        return main;
    }

    private PrivateApiService as(String email) {
        return ApiServiceFactory.createPrivateService(app(), backend.signIn(email));
    }

    /**
     * The first order in the state, or null if none.
     */
    private static String order(String state) {
        for (JsonElement order : backend.state().getAsJsonArray("orders")) {
            if (state.equals(order.getAsJsonObject().get("state").getAsString())) {
                return order.getAsJsonObject().get("token").getAsString();
            }
        }
        return null;
    }

    private static String first(MainActivity main) {
        // Item 1 because position 0 is the header; null when the list is empty.
        return rows(main) > 0 ? ((Order) shownList(main).getAdapter().getItem(1)).token : null;
    }

    private static String badge(MainActivity main) {
        View tab = ((AHBottomNavigation) main.findViewById(R.id.navigation)).getViewAtPosition(1);
        return ((TextView) tab.findViewById(R.id.bottom_navigation_notification)).getText().toString();
    }

    @Test
    public void ordersTabListsOrdersWithUnreadCountsAndOpensOne() throws Exception {
        String placed = order("order_placed");
        // One unread message must show as badge "1" and as a count on that order's row only.
        as("alice@example.com").sendMessage(placed, "Paid yet?", null, null).execute();
        final MainActivity main = start("bob@example.com");
        assertEquals(3, ((TabLayout) shown(main).getView().findViewById(R.id.tabs)).getTabCount());
        waitFor(() -> rows(main) == 2 && "1".equals(badge(main)));
        ListView list = shownList(main);
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("1", ((TextView) row.findViewById(R.id.text_unread_count)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.text_unread_count).getVisibility());
        // A zero count is hidden, not shown as 0.
        assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.text_unread_count).getVisibility());
        list.performItemClick(row, 2, 0);
        idle();
        final OrderDetailFragment detail = (OrderDetailFragment) shown(main);
        waitFor(() -> detail.getView().findViewById(R.id.holder_content).getVisibility() == View.VISIBLE);
        assertTrue(((TextView) detail.getView().findViewById(R.id.text_price)).getText().toString().startsWith("210"));
    }

    @Test
    public void rolesAndTabsPickTheOrdersAndAnEmptyListSaysSo() {
        // A copy with payer and payee swapped, so the signed-in user appears on both role filters.
        JsonObject alicePaysFiat = stored(order("notify_paid")).deepCopy();
        alicePaysFiat.addProperty("token", "alice-pays-fiat");
        alicePaysFiat.addProperty("payer", 2);
        alicePaysFiat.addProperty("payee", 1);
        backend.state().getAsJsonArray("orders").add(alicePaysFiat);
        final String placed = order("order_placed");
        final MainActivity main = start("alice@example.com");
        waitFor(() -> rows(main) == 3);
        View pager = shown(main).getView();
        pager.findViewById(R.id.rbtn_payee).performClick();
        waitFor(() -> rows(main) == 1 && "alice-pays-fiat".equals(first(main)));
        pager.findViewById(R.id.rbtn_payer).performClick();
        waitFor(() -> rows(main) == 1 && placed.equals(first(main)));
        ((TabLayout) pager.findViewById(R.id.tabs)).getTabAt(1).select();
        waitFor(() -> rows(main) == 2);
        ((TabLayout) pager.findViewById(R.id.tabs)).getTabAt(2).select();
        waitFor(() -> rows(main) == 1);
        pager.findViewById(R.id.rbtn_payee).performClick();
        waitFor(() -> page(main).findViewById(R.id.empty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void pullingRefreshesAndTheEndOfTheListLoadsTheNextPage() {
        final MainActivity main = start("alice@example.com");
        waitFor(() -> rows(main) == 2);
        JsonObject seeded = backend.state().getAsJsonArray("orders").get(0).getAsJsonObject();
        // 11 copies plus the 2 seeded orders give 13. The first page shows 10, newest first, so
        // extra10 is on top.
        for (int i = 0; i < 11; i++) {
            JsonObject copy = seeded.deepCopy();
            copy.addProperty("token", "extra" + i);
            backend.state().getAsJsonArray("orders").add(copy);
        }
        pull(page(main).findViewById(R.id.pull_to_refresh_listView));
        waitFor(() -> rows(main) == 10);
        assertEquals("extra10", first(main));
        // A failed next page must not stop paging; scrolling away and back loads the last 3.
        whileServerFails(() -> {
            shownList(main).setSelection(10);
            settle();
        });
        shownList(main).setSelection(0);
        settle();
        shownList(main).setSelection(10);
        waitFor(() -> rows(main) == 13);
    }

    @Test
    public void aFailedFirstPageOffersReloadAndALeftListLetsItsAnswerGo() {
        final MainActivity main = start("alice@example.com");
        waitFor(() -> rows(main) == 2);
        tab(main, 0);
        whileServerUnreachable(() -> {
            tab(main, 1);
            waitFor(() -> page(main) != null && page(main).findViewById(R.id.empty).getVisibility() == View.VISIBLE);
            // The error string's resource name is used as it stands.
            assertEquals(str(R.string.networ_error), ShadowToast.getTextOfLatestToast());
        });
        page(main).findViewById(R.id.empty).performClick();
        waitFor(() -> rows(main) == 2);

        tab(main, 0);
        // The reset expires the session while the list is loading, and the list is left before the
        // answer. The token must still be cleared.
        answerAfter(() -> {
            backend.reset();
            tab(main, 1);
            waitFor(() -> page(main) != null);
            tab(main, 0);
        });
        assertNull(app().getToken());
    }

    @Test
    public void liveOrderEventsRefreshTheListAndNewMessagesRaiseTheBadge() throws Exception {
        final MainActivity main = start("alice@example.com");
        // Channel names are built from the current token.
        final String channel = "user-" + app().getToken() + "-orders-channel";
        waitFor(() -> rows(main) == 2 && backend.isSubscribed(channel)
                && backend.isSubscribed("user-" + app().getToken() + "-messages-channel"));
        JsonObject live = stored(order("order_placed")).deepCopy();
        live.addProperty("token", "live");
        backend.state().getAsJsonArray("orders").add(live);
        JsonObject event = JsonParser.parseString("{\"order\":{\"token\":\"live\"}}").getAsJsonObject();
        // The event carries only the token, so the list must fetch the order itself.
        backend.trigger(channel, "create", event);
        waitFor(() -> rows(main) == 3);
        live.addProperty("state", "cancelled");
        backend.trigger(channel, "state_change", event);
        // A cancelled order drops off this tab on a state change event.
        waitFor(() -> rows(main) == 2);
        as("bob@example.com").sendMessage(order("notify_paid"), "Sent the money", null, null).execute();
        // A message on another order raises the tab badge.
        waitFor(() -> "1".equals(badge(main)));
    }

    private OrderDetailFragment open(MainActivity main, String token) {
        main.showOrderDetail(token);
        idle();
        final OrderDetailFragment detail = (OrderDetailFragment) shown(main);
        waitFor(() -> detail.getView().findViewById(R.id.holder_content).getVisibility() == View.VISIBLE);
        return detail;
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    private static String actions(Fragment detail) {
        StringBuilder shown = new StringBuilder();
        for (int id : new int[]{R.id.order_action_cancel, R.id.order_action_paid, R.id.order_action_reminder_payer,
                R.id.order_action_done, R.id.order_has_done, R.id.order_has_cancel, R.id.text_message_close}) {
            if (detail.getView().findViewById(id).isShown()) {
                shown.append(detail.getResources().getResourceEntryName(id)).append(' ');
            }
        }
        return shown.toString().trim();
    }

    private static void confirmBehindTheCheckbox(Fragment detail, int button) {
        detail.getView().findViewById(button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirm stays disabled until the checkbox is ticked.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        dialog.findViewById(R.id.chk_msg).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static JsonObject stored(String token) {
        for (JsonElement order : backend.state().getAsJsonArray("orders")) {
            if (token.equals(order.getAsJsonObject().get("token").getAsString())) {
                return order.getAsJsonObject();
            }
        }
        return null;
    }

    private String str(int id) {
        return app().getString(id);
    }

    @Test
    public void payeeMarksPaidAndRemindsThePayer() {
        String token = order("order_placed");
        final OrderDetailFragment d = open(start("bob@example.com"), token);
        assertEquals(str(R.string.state_order_placed_payee), text(d, R.id.text_state));
        assertEquals("Alice", text(d, R.id.text_name));
        // The hint holds a countdown. Either of two adjacent values is accepted, since a tick may
        // pass before it is read.
        assertTrue(text(d, R.id.order_action_hint), text(d, R.id.order_action_hint).matches("(?s).*00:1[45]:\\d\\d.*"));
        d.getView().findViewById(R.id.order_action_paid).performClick();
        waitFor(() -> str(R.string.state_notify_paid).equals(text(d, R.id.text_state)));
        assertEquals("notify_paid", stored(token).get("state").getAsString());
        d.getView().findViewById(R.id.order_action_reminder_payer).performClick();
        // The reminder is posted as a chat message with that text.
        waitFor(() -> backend.state().getAsJsonArray("messages").toString().contains(str(R.string.order_reminder_done_message)));
    }

    @Test
    public void payerReleasesBehindTheCheckboxReviewsAndChecksTheWallet() {
        String token = order("notify_paid");
        final MainActivity main = start("alice@example.com");
        final OrderDetailFragment d = open(main, token);
        assertEquals("order_action_done", actions(d));
        confirmBehindTheCheckbox(d, R.id.order_action_done);
        // After release, the done button turns into a review prompt.
        waitFor(() -> str(R.string.order_review).equals(text(d, R.id.order_has_done)));
        assertEquals("done", stored(token).get("state").getAsString());
        assertEquals(49.8, backend.state().getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonObject("accounts").get("eth").getAsDouble(), 1e-9);
        d.getView().findViewById(R.id.order_has_done).performClick();
        AlertDialog review = (AlertDialog) ShadowDialog.getLatestDialog();
        // A bad rating without text must be refused with a toast, leaving the dialog open.
        review.findViewById(R.id.rbtn_bad).performClick();
        review.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(str(R.string.rating_bad_need_content), ShadowToast.getTextOfLatestToast());
        assertTrue(review.isShowing());
        ((EditText) review.findViewById(R.id.edit_content)).setText("Slow release");
        review.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once reviewed, the button leads to the accounts screen.
        waitFor(() -> str(R.string.check_account).equals(text(d, R.id.order_has_done)));
        assertTrue(stored(token).get("reviews").toString().contains("\"bad\""));
        d.getView().findViewById(R.id.order_has_done).performClick();
        idle();
        assertTrue(shown(main) instanceof AccountListFragment);
    }

    @Test
    public void payeeCancelsBehindTheCheckboxOnlyBeforePaying() {
        String paid = order("notify_paid");
        String placed = order("order_placed");
        final MainActivity main = start("bob@example.com");
        confirmBehindTheCheckbox(open(main, paid), R.id.order_action_cancel);
        // The server refuses to cancel a paid order, and its state stays unchanged.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("can't be cancelled"));
        assertEquals("notify_paid", stored(paid).get("state").getAsString());
        main.onBackPressed();
        idle();
        final OrderDetailFragment d = open(main, placed);
        confirmBehindTheCheckbox(d, R.id.order_action_cancel);
        // A cancelled order shows the cancelled marker and closes the chat.
        waitFor(() -> "order_has_cancel text_message_close".equals(actions(d)));
        assertEquals("cancelled", stored(placed).get("state").getAsString());
    }

    @Test
    public void eachStateShowsThePayeeOnlyWhatItAllows() {
        MainActivity main = start("bob@example.com");
        String[][] cases = {
                {"order_placed", "order_action_cancel order_action_paid"},
                {"notify_paid", "order_action_cancel order_action_reminder_payer"},
                {"done", "order_has_done text_message_close"},
                {"cancelled", "order_has_cancel text_message_close"}};
        for (String[] c : cases) {
            OrderDetailFragment d = open(main, order(c[0]));
            assertEquals(c[0], c[1], actions(d));
            if (c[0].equals("done")) {
                assertEquals(str(R.string.check_account), text(d, R.id.order_has_done));
            }
            main.onBackPressed();
            idle();
        }
    }

    @Test
    public void theCountdownRunningOutCancelsTheOrder() {
        String token = order("order_placed");
        MainActivity main = start("bob@example.com");
        // Milliseconds, about 4 seconds from now, so the countdown ends during the wait.
        stored(token).addProperty("auto_cancelled_at", System.currentTimeMillis() + 4000);
        final OrderDetailFragment d = open(main, token);
        assertTrue(text(d, R.id.order_action_hint).contains("00:00:0"));
        // The screen marks the order cancelled when time runs out, while the backend still holds
        // order_placed.
        waitFor(() -> "order_has_cancel".equals(actions(d)));
        assertEquals(str(R.string.state_cancelled), text(d, R.id.text_state));
        assertEquals("order_placed", stored(token).get("state").getAsString());
    }

    @Test
    public void theOrderShowsItsTermsCounterpartyAndPaymentScreenshotAndCopies() {
        final MainActivity main = start("alice@example.com");
        final OrderDetailFragment d = open(main, order("order_placed"));
        assertEquals("order_action_done", actions(d));
        Dialog before = ShadowDialog.getLatestDialog();
        // The payer cannot release a placed order: tapping opens no new dialog.
        d.getView().findViewById(R.id.order_action_done).performClick();
        assertSame(before, ShadowDialog.getLatestDialog());

        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // Tapping these fields copies their text to the clipboard.
        for (int id : new int[]{R.id.text_order_no, R.id.text_price}) {
            d.getView().findViewById(id).performClick();
            assertEquals(text(d, id), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        }
        d.getView().findViewById(R.id.text_detail_info).performClick();
        assertTrue(d.getView().findViewById(R.id.holder_order_more_detail).isShown());
        d.getView().findViewById(R.id.text_trading_instruction).performClick();
        assertEquals("Put the order number in the payment note.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        d.getView().findViewById(R.id.text_offer_terms).performClick();
        assertEquals("Pay within the payment window; no third-party payments.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        d.getView().findViewById(R.id.text_detail_info).performClick();
        assertFalse(d.getView().findViewById(R.id.holder_order_more_detail).isShown());

        d.getView().findViewById(R.id.text_name).performClick();
        Dialog counterparty = ShadowDialog.getLatestDialog();
        assertEquals("Bob", ((TextView) counterparty.findViewById(R.id.text_name)).getText().toString());
        counterparty.findViewById(R.id.text_ok).performClick();
        assertFalse(counterparty.isShowing());

        // Only payment methods the counterparty has are shown.
        assertFalse(d.getView().findViewById(R.id.img_wechat).isShown());
        String screenshot = "https://exchange-site.example/uploads/payment/alipay_qr.png";
        // Glide is paused and the screenshot URL is seeded in the AQuery cache, so the photo
        // screen gets its image from the local cache.
        Glide.with(main).pauseRequests();
        AQUtility.write(AQUtility.getCacheFile(AQUtility.getCacheDir(main), screenshot), new byte[]{1});
        d.getView().findViewById(R.id.img_alipay).performClick();
        Dialog payment = ShadowDialog.getLatestDialog();
        assertEquals("Alipay: alice@example.com", ((TextView) payment.findViewById(R.id.text_description)).getText().toString());
        payment.findViewById(R.id.img_screenshot).performClick();
        idle();
        assertTrue(shown(main) instanceof PhotoFragment);
        waitFor(() -> ((ImageView) shown(main).getView().findViewById(R.id.img_photo)).getDrawable() != null);
    }
}
