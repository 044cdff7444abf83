/*
 * Models an order as returned by createOrder, getOrder, listOrders and the paid, release and
 * cancel actions. Amounts, price and fee arrive as strings, so arithmetic needs parsing first,
 * unlike the doubles createOrder sends. It nests the full Offer, the payer and payee, reviews and
 * payment-setting screenshots; OrderBrief carries a subset of the scalar fields without these
 * nested objects.
 */
package com.fenvavel.api.model;

import java.util.List;

public class Order {
    public String        token;
    public String        currency;
    public String        fiat_currency;
    /**
     * Strings keep the exact decimal text from the JSON; parse with BigDecimal rather than double
     * if precision matters.
     */
    public String        crypto_currency_amount;
    public String        crypto_currency_price;
    public String        fiat_currency_amount;
    public String        fee;
    public boolean       chat_ended;
    public String        state;
    public String        no;
    /**
     * Null rather than empty when the key is absent.
     */
    public List<PaymentSettingScreenshot> payment_setting_screenshots;

    public Offer         offer;

    public String        auto_cancelled_at;
    public String        created_at;
    public String        expired_at;
    /**
     * Both parties use the same User type, so which side each is comes only from the field name.
     */
    public User          payer;
    public User          payee;
    public List<Review>  reviews;

    @Override
    public String toString() {
        return "Order{" +
                "token='" + token + '\'' +
                ", currency='" + currency + '\'' +
                ", fiat_currency='" + fiat_currency + '\'' +
                ", crypto_currency_amount='" + crypto_currency_amount + '\'' +
                ", crypto_currency_price='" + crypto_currency_price + '\'' +
                ", fiat_currency_amount='" + fiat_currency_amount + '\'' +
                ", fee='" + fee + '\'' +
                ", chat_ended=" + chat_ended +
                ", state='" + state + '\'' +
                ", no='" + no + '\'' +
                ", offer=" + offer +
                ", auto_cancelled_at='" + auto_cancelled_at + '\'' +
                ", created_at='" + created_at + '\'' +
                ", expired_at='" + expired_at + '\'' +
                ", payer=" + payer +
                ", payee=" + payee +
                ", reviews=" + reviews +
                ", payment_setting_screenshots=" + payment_setting_screenshots +
                '}';
    }
}
