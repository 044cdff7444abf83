/*
 * Lighter copy of an order's scalar fields, used where a Message or UnReadMessage refers to its
 * order. It mirrors Order's field names and string-typed amounts but has no state, offer, parties,
 * reviews or screenshots, so code needing those must fetch the full Order with getOrder using this
 * token.
 */
package com.fenvavel.api.model;

public class OrderBrief {
    public String  token;
    public String  currency;
    public String  fiat_currency;
    public String  crypto_currency_amount;
    public String  crypto_currency_price;
    public String  fiat_currency_amount;
    public String  fee;
    public boolean chat_ended;
    public String  created_at;
    public String  expired_at;

    @Override
    public String toString() {
        return "OrderBrief{" +
                "token='" + token + '\'' +
                ", currency='" + currency + '\'' +
                ", fiat_currency='" + fiat_currency + '\'' +
                ", crypto_currency_amount='" + crypto_currency_amount + '\'' +
                ", crypto_currency_price='" + crypto_currency_price + '\'' +
                ", fiat_currency_amount='" + fiat_currency_amount + '\'' +
                ", fee='" + fee + '\'' +
                ", chat_ended=" + chat_ended +
                ", created_at='" + created_at + '\'' +
                ", expired_at='" + expired_at + '\'' +
                '}';
    }
}
