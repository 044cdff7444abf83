/*
 * Flat price record for one currency and fiat currency pair. amount is a primitive double, so it
 * reads 0.0 when missing, unlike Order's string amounts.
 */
package com.fenvavel.api.model;

public class MarketPrice {
    public String currency;
    public String fiat_currency;
    public double amount;
    public String crypto_source;

    @Override
    public String toString() {
        return "MarketPrice{" +
                "currency='" + currency + '\'' +
                ", fiat_currency='" + fiat_currency + '\'' +
                ", amount=" + amount +
                ", crypto_source='" + crypto_source + '\'' +
                '}';
    }
}
