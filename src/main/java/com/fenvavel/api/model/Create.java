/*
 * Wraps a single Order under an order key; toString delegates to it.
 */
package com.fenvavel.api.model;

public class Create {
    public Order order;

    @Override
    public String toString() {
        return "Create{" +
                "order='" + order.toString() + '}';
    }
}
