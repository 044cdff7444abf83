/*
 * Pairs a currency with an array of source names; Arrays.toString prints the elements rather than
 * the array reference.
 */
package com.fenvavel.api.model;

import java.util.Arrays;

public class CryptoSource {
    public String   currency;
    public String[] crypto_sources;

    @Override
    public String toString() {
        return "CryptoSource{" +
                "currency='" + currency + '\'' +
                ", crypto_sources=" + Arrays.toString(crypto_sources) +
                '}';
    }
}
