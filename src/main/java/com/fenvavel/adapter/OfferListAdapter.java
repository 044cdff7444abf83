/*
 * Shows trade offers: the trader's avatar, online dot, name, merchant badge, stats, price, limits
 * and payment icons. The buyOffer flag, fixed at construction, picks the currency that labels the
 * limits and the action text and color. Binding the last row calls notifyOnGetMore. The callback
 * can then supply a longer list through setOffers.
 */
package com.fenvavel.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.fenvavel.R;
import com.fenvavel.api.model.Offer;
import com.fenvavel.api.model.User;
import com.fenvavel.util.UnitUtil;

import java.util.List;

public class OfferListAdapter extends GetMoreAdapter {

    private static final String TAG = OfferListAdapter.class.getSimpleName();
    private Context context;
    private boolean buyOffer;
    private List<Offer> offers;

    public OfferListAdapter(Context context, boolean buyOffer) {
        this.context = context;
        this.buyOffer = buyOffer;
    }

    @Override
    public int getCount() {
        return offers != null ? offers.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return getOffer(position);
    }

    public Offer getOffer(int position) {
        return offers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Fires every time the last row is bound, including rebinds after scrolling back. The
        // callback may therefore run more than once for the same list.
        if (position == getCount() - 1) {
            notifyOnGetMore();
        }
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_offer, null);
        }

        Offer offer = getOffer(position);
        User user = offer.user;
        AQuery aq = new AQuery(convertView);

        // A null or empty image path shows the default icon. Otherwise the relative path is
        // prefixed with the server base.
        if (user.image_url == null || user.image_url.isEmpty()) {
            aq.id(R.id.img_user).image(R.drawable.icon_account);
        } else {
            aq.id(R.id.img_user).image("https://exchange.example" + user.image_url);
        }
        aq.id(R.id.img_alive).image(user.alive ? R.drawable.shape_online : R.drawable.shape_offline);
        aq.id(R.id.text_name).text(user.name);
        // Both branches set visibility, because the view may be recycled from a row in the other
        // state.
        if (user.is_certified_merchant) {
            aq.id(R.id.text_certified_merchant).visible();
        } else {
            aq.id(R.id.text_certified_merchant).gone();
        }
        aq.id(R.id.text_successful_trading_orders_count)
                .text(R.string.successful_trading_orders_count, user.successful_trading_orders_count);
        aq.id(R.id.text_avg_recieved_reviews_rating)
                .text(R.string.avg_recieved_reviews_rating, UnitUtil.getAvgRating(user.avg_recieved_reviews_rating) + "%");

        aq.id(R.id.text_price).text(UnitUtil.doubleDecimalToString(offer.price) + " " + offer.fiat_currency.toUpperCase());
        // The limits are labeled with offer.currency for buy offers and with fiat_currency
        // otherwise. For example, with currency "abc" and fiat "xyz", a buy offer shows ABC and a
        // sell offer shows XYZ.
        aq.id(R.id.text_price_min_max).text(R.string.offer_price_min_max,
                UnitUtil.doubleDecimalToString(offer.minimum_amount),
                UnitUtil.doubleDecimalToString(offer.max_amount),
                (buyOffer ? offer.currency : offer.fiat_currency).toUpperCase());

        // String.valueOf turns a null value into the text "null", so no icon matches. Matching is
        // by substring, so any value containing "paypal" shows that icon.
        String paymentTypes = String.valueOf(offer.payment_types);
        aq.id(R.id.img_alipay).visibility(paymentTypes.contains("alipay") ? View.VISIBLE : View.GONE);
        aq.id(R.id.img_wechat).visibility(paymentTypes.contains("wechat") ? View.VISIBLE : View.GONE);
        aq.id(R.id.img_upay).visibility(paymentTypes.contains("bank_transfer") ? View.VISIBLE : View.GONE);
        aq.id(R.id.img_paypal).visibility(paymentTypes.contains("paypal") ? View.VISIBLE : View.GONE);

        if (buyOffer) { // buy offer: the user sells
            aq.id(R.id.text_offer_action).text(R.string.offer_type_sell).background(R.color.red_bg);
        } else { // sell offer: the user buys
            aq.id(R.id.text_offer_action).text(R.string.offer_type_buy).background(R.color.green);
        }

        return convertView;
    }

    public void setOffers(List<Offer> offers) {
        this.offers = offers;
        this.notifyDataSetChanged();
    }
}
