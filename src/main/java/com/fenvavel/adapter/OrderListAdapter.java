/*
 * Renders the signed-in user's trade orders as list rows. Each row shows the other party's photo
 * and name, whether the user buys or sells, a coloured state label, the amounts and an
 * unread-message badge. Orders arrive through setData, which swaps the list and redraws. Drawing
 * the last row calls notifyOnGetMore on the GetMoreAdapter base so more rows can be asked for. The
 * user's email is read once in the constructor and compared with each order's payee and payer
 * emails to decide which side to show.
 */
package com.fenvavel.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.fenvavel.Fenvavel;
import com.fenvavel.R;
import com.fenvavel.api.model.Order;
import com.fenvavel.util.UnitUtil;

import java.util.List;

public class OrderListAdapter extends GetMoreAdapter {

    private static final String TAG = OrderListAdapter.class.getSimpleName();
    private Context mContext;
    private Fenvavel fenvavel;
    private List<Order> data;
    /**
     * Captured once in the constructor, so a later change of signed-in user is not seen by an
     * adapter built earlier.
     */
    private String email;

    public OrderListAdapter(Context c) {
        mContext = c;
        // The application object must be a Fenvavel, or this cast throws, and getCurrentUser()
        // must give a user here, or reading email throws.
        fenvavel = (Fenvavel) mContext.getApplicationContext();
        email = fenvavel.getCurrentUser().email;
    }

    @Override
    public int getCount() {
        // Before the first setData, or after setData(null), the list has zero rows.
        return data != null ? data.size() : 0;
    }

    @Override
    public Order getItem(int position) {
        // No null or range check, so this relies on callers passing positions below getCount().
        return data.get(position);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        // With 20 orders, drawing position 19 fires the request, and it fires again each time that
        // row is redrawn.
        if (position == getCount() - 1) {
            notifyOnGetMore();
        }

        View v;
        // Reuses the recycled row when the list offers one; a new one is inflated without a
        // parent.
        if (view == null) {
            v = View.inflate(mContext, R.layout.item_order, null);
        } else {
            v = view;
        }

        final Order order = getItem(position);

        AQuery aq = new AQuery(v);

        // If the user is the payee the payer is shown, otherwise the payee is shown, so the row
        // always names the counterparty.
        if (order.payee.email.equals(email)) {
            // A null or empty image path falls back to the default account icon; otherwise the
            // relative path is appended to the fixed host.
            if (order.payer.image_url != null && !order.payer.image_url.isEmpty()) {
                aq.id(R.id.img_user).image("https://trade-platform.example" + order.payer.image_url);
            } else {
                aq.id(R.id.img_user).image(R.drawable.icon_account);
            }
            aq.id(R.id.text_name).text(order.payer.name);
        } else {
            if (order.payee.image_url != null && !order.payee.image_url.isEmpty()) {
                aq.id(R.id.img_user).image("https://trade-platform.example" + order.payee.image_url);
            } else {
                aq.id(R.id.img_user).image(R.drawable.icon_account);
            }
            aq.id(R.id.text_name).text(order.payee.name);
        }

        if (order.offer.type.equals("BuyOffer")) { // buy offer: the user sells
            // For example, a BuyOffer in "btc" shows the sell label followed by "BTC" on a red
            // background.
            aq.id(R.id.text_offer_type_currency).text(mContext.getString(R.string.sell) + order.offer.currency.toUpperCase()).background(R.color.red_bg);
        } else { // sell offer: the user buys
            aq.id(R.id.text_offer_type_currency).text(mContext.getString(R.string.buy) + order.offer.currency.toUpperCase()).background(R.color.green);
        }

        // A state not listed below sets nothing on text_state.
        switch (order.state) {
            case "order_placed":
                // The same state gets different wording for payer and payee, chosen by comparing
                // the payer's email with the stored one.
                if (order.payer.email.equals(email)) {
                    aq.id(R.id.text_state).text(R.string.state_order_placed_payer).textColor(mContext.getResources().getColor(R.color.yellow));
                } else {
                    aq.id(R.id.text_state).text(R.string.state_order_placed_payee).textColor(mContext.getResources().getColor(R.color.yellow));
                }
                break;
            case "notify_paid":
                if (order.payer.email.equals(email)) {
                    aq.id(R.id.text_state).text(R.string.state_notify_paid_release).textColor(mContext.getResources().getColor(R.color.green_dark));
                } else {
                    aq.id(R.id.text_state).text(R.string.state_notify_paid).textColor(mContext.getResources().getColor(R.color.green_dark));
                }
                break;
            case "cancelled":
                aq.id(R.id.text_state).text(R.string.state_cancelled).textColor(mContext.getResources().getColor(R.color.grey));
                break;
            case "done":
                aq.id(R.id.text_state).text(R.string.state_done).textColor(mContext.getResources().getColor(R.color.green_dark));
                break;
        }

        aq.id(R.id.text_order_no).text(mContext.getString(R.string.order_no, order.no));
        aq.id(R.id.text_order_time).text(mContext.getString(R.string.order_time, UnitUtil.getDate(order.created_at)));
        // The amounts come as strings and are parsed here, so a null or non-numeric value makes
        // parseDouble throw while the row is drawn.
        aq.id(R.id.text_price).text(UnitUtil.doubleDecimalToString(Double.parseDouble(order.fiat_currency_amount)) + order.fiat_currency.toUpperCase());
        aq.id(R.id.text_order_crypto_currency_price).text(R.string.order_crypto_currency_price, UnitUtil.doubleDecimalToString(Double.parseDouble(order.crypto_currency_price)) + " " + order.fiat_currency.toUpperCase());
        aq.id(R.id.text_order_amount).text(R.string.order_amount, UnitUtil.doubleCurrencyDecimalToString(Double.parseDouble(order.crypto_currency_amount)) + " " + order.currency.toUpperCase());

        // Unread counts are kept by the application object and looked up by the order token.
        int unReadCount = fenvavel.getUnreadCount(order.token);

        if (unReadCount == 0) {
            // gone() also removes the badge's layout space, so a zero count leaves no empty
            // bubble.
            aq.id(R.id.text_unread_count).gone();
        } else {

            // Caps the badge, so 150 unread messages display as "99".
            if (unReadCount > 99) {
                unReadCount = 99;
            }

            aq.id(R.id.text_unread_count).text(String.valueOf(unReadCount)).visible();
        }

        return v;
    }

    /**
     * Replaces the list and redraws; passing null shows an empty list.
     */
    public void setData(List<Order> result) {
        data = result;
        notifyDataSetChanged();
    }
}
