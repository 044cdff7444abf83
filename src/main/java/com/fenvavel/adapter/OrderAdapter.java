/*
 * Binds a list of Order records into rows for a list that can load more pages. Each row shows the
 * other party, the offer direction, a state label, the amounts and an unread badge. The current
 * user's sn is read once in the constructor and compared against payer and payee to choose what to
 * show. setOrders swaps in the data and redraws the list, and getView asks the base class for more
 * whenever the last row is drawn.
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

public class OrderAdapter extends GetMoreAdapter {
    private static final String TAG = OrderAdapter.class.getSimpleName();

    private Fenvavel app;
    private Context context;
    private List<Order> orders;
    /**
     * Cached when the adapter is built, so later changes to the app's current user do not reach
     * this adapter.
     */
    private String userSn;

    public OrderAdapter(Context context) {
        this.context = context;
        app = (Fenvavel) this.context.getApplicationContext();
        userSn = app.getCurrentUser().sn;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows, so the adapter can be attached before setOrders is called.
        return orders != null ? orders.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return getOrder(position);
    }

    public Order getOrder(int position) {
        // No bounds or null check, so callers must pass a position from 0 to getCount()-1 after
        // setOrders.
        return orders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Drawing the last row (for example position 19 of 20) calls notifyOnGetMore so another
        // page can be requested. This fires every time that row is bound, not just once.
        if (position == getCount() - 1) {
            notifyOnGetMore();
        }
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_order, null);
        }

        Order order = getOrder(position);
        AQuery aq = new AQuery(convertView);

        // If the current user is the payee, the row shows the payer, and otherwise the payee. A
        // null or empty image_url falls back to the local icon, and any other value is treated as
        // a path appended to a fixed host prefix.
        if (order.payee.sn.equals(userSn)) {
            if (order.payer.image_url == null || order.payer.image_url.isEmpty()) {
                aq.id(R.id.img_user).image(R.drawable.icon_account);
            } else {
                aq.id(R.id.img_user).image("https://exchange.example" + order.payer.image_url);
            }
            aq.id(R.id.text_name).text(order.payer.name);
        } else {
            if (order.payee.image_url == null || order.payee.image_url.isEmpty()) {
                aq.id(R.id.img_user).image(R.drawable.icon_account);
            } else {
                aq.id(R.id.img_user).image("https://exchange.example" + order.payee.image_url);
            }
            aq.id(R.id.text_name).text(order.payee.name);
        }

        // A "BuyOffer" is labelled with the sell string on a red background, and any other type
        // with buy on green. The currency is upper-cased after the label, so "btc" shows as "BTC".
        if (order.offer.type.equals("BuyOffer")) {
            aq.id(R.id.text_offer_type_currency)
                    .text(context.getString(R.string.sell) + order.offer.currency.toUpperCase())
                    .background(R.color.red_bg);
        } else {
            aq.id(R.id.text_offer_type_currency)
                    .text(context.getString(R.string.buy) + order.offer.currency.toUpperCase())
                    .background(R.color.green);
        }

        // For the first two states the wording depends on whether the current user is the payer.
        // Cancelled and done rows look the same for both sides.
        switch (order.state) {
            case "order_placed":
                if (order.payer.sn.equals(userSn)) {
                    aq.id(R.id.text_state).text(R.string.state_order_placed_payer).textColor(context.getResources().getColor(R.color.yellow));
                } else {
                    aq.id(R.id.text_state).text(R.string.state_order_placed_payee).textColor(context.getResources().getColor(R.color.yellow));
                }
                break;
            case "notify_paid":
                if (order.payer.sn.equals(userSn)) {
                    aq.id(R.id.text_state).text(R.string.state_notify_paid_release).textColor(context.getResources().getColor(R.color.green_dark));
                } else {
                    aq.id(R.id.text_state).text(R.string.state_notify_paid).textColor(context.getResources().getColor(R.color.green_dark));
                }
                break;
            case "cancelled":
                aq.id(R.id.text_state).text(R.string.state_cancelled).textColor(context.getResources().getColor(R.color.grey));
                break;
            case "done":
                aq.id(R.id.text_state).text(R.string.state_done).textColor(context.getResources().getColor(R.color.green_dark));
                break;
        }

        aq.id(R.id.text_order_no).text(context.getString(R.string.order_no, order.no));
        aq.id(R.id.text_order_time).text(context.getString(R.string.order_time, UnitUtil.getDate(order.created_at)));
        // Amounts arrive as strings and are parsed with Double.parseDouble, so a null or
        // non-numeric field throws while the row is being bound.
        aq.id(R.id.text_price).text(UnitUtil.doubleDecimalToString(Double.parseDouble(order.fiat_currency_amount)) + order.fiat_currency.toUpperCase());

        aq.id(R.id.text_order_crypto_currency_price)
                .text(R.string.order_crypto_currency_price,
                        UnitUtil.doubleDecimalToString(Double.parseDouble(order.crypto_currency_price)) + " " + order.fiat_currency.toUpperCase());

        aq.id(R.id.text_order_amount)
                .text(R.string.order_amount,
                        UnitUtil.doubleCurrencyDecimalToString(Double.parseDouble(order.crypto_currency_amount)) + " " + order.currency.toUpperCase());

        // The unread count is looked up by the order's token. Zero hides the badge, and anything
        // above 99 is capped, so 150 shows as "99".
        int unread = app.getUnreadCount(order.token);
        if (unread == 0) {
            aq.id(R.id.text_unread_count).gone();
        } else {
            unread = unread > 99 ? 99 : unread;
            aq.id(R.id.text_unread_count).text(String.valueOf(unread)).visible();
        }

        return convertView;
    }

    /**
     * Keeps the caller's list reference and notifies observers, so the next layout pass rebinds
     * every row from it.
     */
    public void setOrders(List<Order> orders) {
        this.orders = orders;
        this.notifyDataSetChanged();
    }
}
