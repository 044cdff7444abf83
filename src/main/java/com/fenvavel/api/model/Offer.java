/*
 * Models a trade offer as returned by listOffers and getOffer and nested in each Order. Gson fills
 * fields by exact name, so these snake_case names must match the JSON keys. Amount limits, price
 * and margin are primitives that read 0 when absent, while minimum_price and maximum_price are
 * boxed Double and stay null when omitted. The nested user and payment_types reuse other model
 * classes, and toString prints every field.
 */
package com.fenvavel.api.model;

import java.util.List;

public class Offer {
    public String  type;
    public String  currency;
    public double  max_amount;
    public double  minimum_amount;
    public String  offer_terms;
    public String  created_at;
    public String  updated_at;
    public String  fiat_currency;
    public double  price;
    /**
     * Boxed so a missing bound can be told apart from 0.0; unboxing a null here throws
     * NullPointerException, so check before arithmetic.
     */
    public Double  minimum_price;
    public Double  maximum_price;
    public double  margin;
    public int     payment_window;
    public String  trading_instruction;
    public String  aasm_state;
    public String  expired_at;
    public boolean buyer_phone_confirmed;
    public int     buyer_min_successful_orders;
    public int     orders_count;
    public String  token;
    public boolean need_taker_identified;
    public String  crypto_source;
    public boolean is_single;
    public boolean need_advanced_identity_identified;
    /**
     * Kept as a string, unlike the numeric limits above, so it must be parsed before comparing
     * with them.
     */
    public String  affordable_amount;

    public User user;
    public boolean owner_reach_order_limit;
    /**
     * Keeps the JSON array's order; null when the key is absent.
     */
    public List<PaymentType> payment_types;

    @Override
    public String toString() {
        return "Offer{" +
                "type='" + type + '\'' +
                ", currency='" + currency + '\'' +
                ", max_amount=" + max_amount +
                ", minimum_amount=" + minimum_amount +
                ", offer_terms='" + offer_terms + '\'' +
                ", created_at='" + created_at + '\'' +
                ", updated_at='" + updated_at + '\'' +
                ", fiat_currency='" + fiat_currency + '\'' +
                ", price=" + price +
                ", minimum_price=" + minimum_price +
                ", maximum_price=" + maximum_price +
                ", margin=" + margin +
                ", payment_window=" + payment_window +
                ", trading_instruction='" + trading_instruction + '\'' +
                ", aasm_state='" + aasm_state + '\'' +
                ", expired_at='" + expired_at + '\'' +
                ", buyer_phone_confirmed=" + buyer_phone_confirmed +
                ", buyer_min_successful_orders=" + buyer_min_successful_orders +
                ", orders_count=" + orders_count +
                ", token='" + token + '\'' +
                ", need_taker_identified=" + need_taker_identified +
                ", crypto_source='" + crypto_source + '\'' +
                ", is_single=" + is_single +
                ", need_advanced_identity_identified=" + need_advanced_identity_identified +
                ", affordable_amount=" + affordable_amount +
                ", user=" + user +
                ", owner_reach_order_limit=" + owner_reach_order_limit +
                ", payment_types=" + payment_types +
                '}';
    }
}
