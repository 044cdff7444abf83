package com.fenvavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvavel.activity.MainActivity;
import com.fenvavel.api.model.Offer;
import com.fenvavel.fragment.OfferBuyDetailFragment;
import com.fenvavel.fragment.OfferDetailFragment;
import com.fenvavel.fragment.OfferPagerFragment;
import com.fenvavel.fragment.OrderDetailFragment;
import com.fenvavel.fragment.SearchListFragment;
import com.fenvavel.fragment.SignInFragment;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Offer list, search, order placement and amount limit tests.
 */
public class OffersTest extends AppTest {

    @Test
    public void browse() {
        signIn("bob@example.com");
        final MainActivity a = startMain();
        // 10 rows is a full first page; the paging test relies on the same size.
        waitFor(() -> rows(a) == 10);
        assertEquals(3, ((android.support.design.widget.TabLayout) a.findViewById(R.id.tabs)).getTabCount());
        assertEquals("SellOffer", offer(a, 0).type);
        assertEquals("s-eth-cny-03", offer(a, 3).token);
        // Row 3 requires an identified taker, so tapping it only shows a toast.
        tapRow(a, 3);
        assertEquals(a.getString(R.string.need_taker_identified), ShadowToast.getTextOfLatestToast());
        tapRow(a, 0);
        assertTrue(shown(a) instanceof OfferDetailFragment);
        a.onBackPressed();
        waitFor(() -> shown(a) instanceof OfferPagerFragment && rows(a) == 10);

        // The sell switch lists buy offers instead.
        a.findViewById(R.id.rbtn_sell).performClick();
        waitFor(() -> rows(a) == 3 && "BuyOffer".equals(offer(a, 0).type));
        a.findViewById(R.id.text_choose_currency).performClick();
        pick(R.id.list_fiat_currency, 2);
        a.findViewById(R.id.text_choose_currency).performClick();
        pick(R.id.list_currency, 1);
        waitFor(() -> rows(a) == 1 && "b-btc-usd-01".equals(offer(a, 0).token));
        // The label reads fiat/crypto for the chosen pair.
        assertEquals("USD/BTC", text(a, R.id.text_choose_currency));
        tapRow(a, 0);
        assertTrue(shown(a) instanceof OfferBuyDetailFragment);
    }

    @Test
    public void search() {
        final MainActivity a = startMain();
        a.findViewById(R.id.btn_search).performClick();
        idle();
        assertTrue(shown(a) instanceof SearchListFragment);
        ((EditText) a.findViewById(R.id.edit_query)).setText("bt");
        ListView result = (ListView) a.findViewById(R.id.list_result);
        assertEquals(1, result.getCount());
        result.performItemClick(null, 0, 0);
        waitFor(() -> shown(a) instanceof OfferPagerFragment && "CNY/BTC".equals(text(a, R.id.text_choose_currency)));
        assertEquals("[{\"query\":\"bt\"}]", history());

        a.findViewById(R.id.btn_search).performClick();
        idle();
        ListView history = (ListView) a.findViewById(R.id.list_history);
        assertEquals(1, history.getCount());
        history.performItemClick(null, 0, 0);
        assertEquals("bt", text(a, R.id.edit_query));
        ((EditText) a.findViewById(R.id.edit_query)).setText("");
        history.getAdapter().getView(0, null, history).findViewById(R.id.btn_del).performClick();
        assertEquals(0, history.getCount());
        assertEquals("[]", history());
    }

    @Test
    public void buyFromASellOffer() {
        signIn("bob@example.com");
        final MainActivity a = startMain();
        waitFor(() -> rows(a) == 10);
        tapRow(a, 1);
        waitFor(() -> text(a, R.id.text_name).equals("Alice"));
        // At 2100 CNY, 0.5 gives 1050, and 4200 CNY gives 2. Whichever field was typed drives the
        // other.
        assertEquals("2100 CNY", text(a, R.id.text_price));
        type(a, R.id.edit_currency, "0.5");
        assertEquals("1050", text(a, R.id.edit_fiat_currency));
        type(a, R.id.edit_fiat_currency, "4200");
        assertEquals("2", text(a, R.id.edit_currency));
        confirm(a);
        waitFor(() -> shown(a) instanceof OrderDetailFragment);
        JsonObject order = lastOrder();
        assertEquals("s-eth-cny-01", order.get("offer").getAsString());
        // Buying from a sell offer makes the viewer the payee, and the fiat amount is sent as
        // typed.
        assertEquals(2, order.get("payee").getAsInt());
        assertEquals(4200, order.get("fiat").getAsDouble(), 0);
    }

    @Test
    public void sellIntoABuyOffer() {
        signIn("bob@example.com");
        final MainActivity a = startMain();
        a.findViewById(R.id.rbtn_sell).performClick();
        waitFor(() -> rows(a) == 3 && "BuyOffer".equals(offer(a, 0).type));
        tapRow(a, 0);
        waitFor(() -> text(a, R.id.text_name).equals("Carol"));
        // At 2050 CNY, 1025 gives 0.5, and 1 gives 2050.
        type(a, R.id.edit_fiat_currency, "1025");
        assertEquals("0.5", text(a, R.id.edit_currency));
        type(a, R.id.edit_currency, "1");
        assertEquals("2050", text(a, R.id.edit_fiat_currency));
        confirm(a);
        waitFor(() -> shown(a) instanceof OrderDetailFragment);
        JsonObject order = lastOrder();
        assertEquals("b-eth-cny-01", order.get("offer").getAsString());
        // Selling into a buy offer makes the viewer the payer.
        assertEquals(2, order.get("payer").getAsInt());
        assertEquals(1, order.get("crypto").getAsDouble(), 0);
    }

    @Test
    public void offersLeftBeforeTheOrderAnswerLetItGo() {
        signIn("bob@example.com");
        final MainActivity a = startMain();
        waitFor(() -> rows(a) == 10);
        tapRow(a, 1);
        orderAndLeave(a, "Alice", R.id.edit_currency, "0.5", "s-eth-cny-01");
        a.findViewById(R.id.rbtn_sell).performClick();
        waitFor(() -> rows(a) == 3 && "BuyOffer".equals(offer(a, 0).type));
        tapRow(a, 0);
        orderAndLeave(a, "Carol", R.id.edit_fiat_currency, "1025", "b-eth-cny-01");
        // After both orders the screen has returned to the offer list, not an order.
        assertTrue(shown(a) instanceof OfferPagerFragment);
    }

    /** Orders on the offer shown and goes back before the answer; the order is still made. */
    private void orderAndLeave(MainActivity a, String trader, int field, String amount, String offer) {
        waitFor(() -> text(a, R.id.text_name).equals(trader));
        type(a, field, amount);
        answerAfter(() -> {
            confirm(a);
            a.onBackPressed();
        });
        assertEquals(offer, lastOrder().get("offer").getAsString());
    }

    @Test
    public void buySideLimitIsTheFiatAmountWithinMinimumAndAffordable() {
        accounts(0).addProperty("eth", 1.3);
        final MainActivity a = startMain();
        waitFor(() -> rows(a) == 10);
        tapRow(a, 1);
        waitFor(() -> text(a, R.id.text_name).equals("Alice"));
        // The limits are shown in fiat on the buy side.
        assertEquals("Enter an amount between 100 and 2100 CNY", text(a, R.id.text_price_min_max_detail));
        refused(a, R.id.edit_fiat_currency, "99", OfferDetailFragment.class);
        refused(a, R.id.edit_fiat_currency, "2101", OfferDetailFragment.class);
        // 1 ETH at 2100 is 2100 CNY, the top of the range, and still accepted.
        type(a, R.id.edit_currency, "1");
        assertLimitColor(a, R.color.green_dark);
        assertTrue(shown(a) instanceof OfferDetailFragment);
        a.findViewById(R.id.btn_action).performClick();
        idle();
        // Not signed in, so acting leads to sign-in instead of a confirmation.
        assertTrue(shown(a) instanceof SignInFragment);
    }

    @Test
    public void sellSideLimitIsTheCryptoAmountWithinMinimumAndAffordable() {
        final MainActivity a = startMain();
        a.findViewById(R.id.rbtn_sell).performClick();
        waitFor(() -> rows(a) == 3 && "BuyOffer".equals(offer(a, 0).type));
        tapRow(a, 1);
        waitFor(() -> text(a, R.id.text_name).equals("Carol"));
        // The sell side limits are in crypto. The price works out at 2040 per ETH, so 1000 CNY is
        // about 0.49 ETH, below the minimum.
        assertEquals("Enter an amount between 0.5 and 2 ETH", text(a, R.id.text_price_min_max_detail));
        refused(a, R.id.edit_fiat_currency, "1000", OfferBuyDetailFragment.class);
        refused(a, R.id.edit_currency, "2.5", OfferBuyDetailFragment.class);
        // A lone "." must leave the other field empty instead of failing; ".5" is read as 0.5.
        type(a, R.id.edit_fiat_currency, ".");
        assertEquals("", text(a, R.id.edit_currency));
        type(a, R.id.edit_currency, ".");
        type(a, R.id.edit_currency, ".5");
        assertEquals("1020", text(a, R.id.edit_fiat_currency));
        type(a, R.id.edit_currency, "2");
        assertEquals("4080", text(a, R.id.edit_fiat_currency));
        assertLimitColor(a, R.color.green_dark);
        a.findViewById(R.id.btn_action).performClick();
        idle();
        assertTrue(shown(a) instanceof SignInFragment);
    }

    @Test
    public void listLoadsTheNextPageAtTheEndUntilAShortPage() {
        final MainActivity a = startMain();
        waitFor(() -> rows(a) == 10);
        // A page that fails to load must not count as the end; a later scroll to the end retries.
        whileServerFails(() -> {
            toEnd(a);
            settle();
        });
        // Scrolling back first makes the next move to the end a fresh trigger.
        shownList(a).setSelection(0);
        settle();
        toEnd(a);
        waitFor(() -> rows(a) == 12);
        for (int i = 0; i < 10; i++) {
            JsonObject more = backend.state().getAsJsonArray("offers").get(0).getAsJsonObject().deepCopy();
            more.addProperty("token", "more-" + i);
            more.addProperty("price", 3000 + i);
            backend.state().getAsJsonArray("offers").add(more);
        }
        // The page of 2 was short, so paging stopped and new offers are not fetched until a
        // refresh.
        toEnd(a);
        settle();
        assertEquals(12, rows(a));
        pull(a);
        // The refresh restarts at one page; then two more loads give 20 and 22.
        waitFor(() -> rows(a) == 10);
        toEnd(a);
        waitFor(() -> rows(a) == 20);
        toEnd(a);
        waitFor(() -> rows(a) == 22);
    }

    @Test
    public void emptyResultShowsTheEmptyViewWhichReloads() {
        final MainActivity a = startMain();
        waitFor(() -> rows(a) == 10);
        a.findViewById(R.id.text_choose_currency).performClick();
        pick(R.id.list_fiat_currency, 2);
        // Fiat position 2 has no offers, so the empty view shows; tapping it must reload.
        waitFor(() -> page(a) != null && page(a).findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertEquals(0, rows(a));
        JsonObject usd = backend.state().getAsJsonArray("offers").get(0).getAsJsonObject();
        usd.addProperty("fiat_currency", "usd");
        page(a).findViewById(R.id.empty).performClick();
        waitFor(() -> rows(a) == 1);
        assertEquals(View.GONE, page(a).findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void historyIsNewestFirstWithoutRepeatsAndAtMostFive() {
        // Seeds five entries, the maximum kept.
        app().getSharedPreferences("search", Context.MODE_PRIVATE).edit().putString("history",
                "[{\"query\":\"e\"},{\"query\":\"bt\"},{\"query\":\"u\"},{\"query\":\"t\"},{\"query\":\"et\"}]").commit();
        final MainActivity a = startMain();
        for (String query : new String[]{"bt", "b"}) {
            a.findViewById(R.id.btn_search).performClick();
            idle();
            ((EditText) a.findViewById(R.id.edit_query)).setText(query);
            ((ListView) a.findViewById(R.id.list_result)).performItemClick(null, 0, 0);
            waitFor(() -> shown(a) instanceof OfferPagerFragment);
        }
        // "bt" moves to the front without a duplicate, "b" goes before it, and the oldest, "et",
        // is dropped.
        assertEquals("[{\"query\":\"b\"},{\"query\":\"bt\"},{\"query\":\"e\"},{\"query\":\"u\"},{\"query\":\"t\"}]", history());
    }

    private static void toEnd(MainActivity a) {
        // The last data row, skipping footer views.
        shownList(a).setSelection(shownList(a).getCount() - 1 - shownList(a).getFooterViewsCount());
    }

    private static void pull(MainActivity a) {
        shownList(a).setSelection(0);
        idle();
        pull(page(a).findViewById(R.id.pull_to_refresh_listView));
    }

    private static Offer offer(MainActivity a, int row) {
        ListView l = shownList(a);
        // Callers count data rows, so header views are added to get the list position.
        return (Offer) l.getItemAtPosition(row + l.getHeaderViewsCount());
    }

    private static void tapRow(MainActivity a, int row) {
        ListView l = shownList(a);
        l.performItemClick(null, row + l.getHeaderViewsCount(), 0);
        idle();
    }

    private static void pick(int listId, int position) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ListView) dialog.findViewById(listId)).performItemClick(null, position, 0);
        idle();
        // Picking an item must also close the dialog.
        assertFalse(dialog.isShowing());
    }

    private static String text(MainActivity a, int id) {
        View v = a.findViewById(id);
        // A missing view reads as "" so waits can poll before the screen is built.
        return v == null ? "" : ((TextView) v).getText().toString();
    }

    private static void type(MainActivity a, int id, String value) {
        EditText edit = (EditText) a.findViewById(id);
        edit.requestFocus();
        edit.setText(value);
    }

    private static void assertLimitColor(MainActivity a, int color) {
        assertEquals(a.getResources().getColor(color), ((TextView) a.findViewById(R.id.text_price_min_max_detail)).getCurrentTextColor());
    }

    private static void refused(MainActivity a, int field, String value, Class<?> screen) {
        type(a, field, value);
        assertLimitColor(a, R.color.text_red);
        a.findViewById(R.id.btn_action).performClick();
        idle();
        // Refused input must not reach the confirmation AlertDialog and must stay on the detail
        // screen.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(screen.isInstance(shown(a)));
    }

    private static void confirm(MainActivity a) {
        a.findViewById(R.id.btn_action).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private String history() {
        return app().getSharedPreferences("search", Context.MODE_PRIVATE).getString("history", null);
    }

    private JsonObject accounts(int user) {
        return backend.state().getAsJsonArray("users").get(user).getAsJsonObject().getAsJsonObject("accounts");
    }

    private JsonObject lastOrder() {
        com.google.gson.JsonArray orders = backend.state().getAsJsonArray("orders");
        return orders.get(orders.size() - 1).getAsJsonObject();
    }
}
