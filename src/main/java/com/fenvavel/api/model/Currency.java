/*
 * Holds one currency code, which the adapters upper-case for display.
 */
package com.fenvavel.api.model;

public class Currency {
    public String code;

    @Override
    public String toString() {
        return "Currency{" +
                "code='" + code + '\'' +
                '}';
    }
}
