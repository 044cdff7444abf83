/*
 * Holds a payment type's code and name, with a toString that prints both.
 */
package com.fenvavel.api.model;

public class PaymentType {
    public String code;
    public String name;

    @Override
    public String toString() {
        return "PaymentType{" +
                "code='" + code + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
