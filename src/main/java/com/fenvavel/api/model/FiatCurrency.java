/*
 * Holds one fiat currency code, with a toString that prints it.
 */
package com.fenvavel.api.model;

public class FiatCurrency {
    public String code;

    @Override
    public String toString() {
        return "FiatCurrency{" +
                "code='" + code + '\'' +
                '}';
    }
}
