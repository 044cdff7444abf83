/*
 * Holds one currency account. balance and locked stay strings and are parsed by the adapter that
 * shows them.
 */
package com.fenvavel.api.model;

public class Account {
    public String currency;
    public String balance;
    public String locked;

    @Override
    public String toString() {
        return "Account{" +
                "currency='" + currency + '\'' +
                ", balance='" + balance + '\'' +
                ", locked='" + locked + '\'' +
                '}';
    }
}
