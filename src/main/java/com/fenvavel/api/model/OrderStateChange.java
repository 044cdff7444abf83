/*
 * Describes an order moving between two states as from and to strings plus the order token. The
 * nested inner class shadows the top-level Order model inside this file, so Order here means the
 * three-field class.
 */
package com.fenvavel.api.model;

public class OrderStateChange {
    public Order order;

    public class Order   {
        public String from;
        public String to;
        public String token;

        @Override
        public String toString() {
            return "Order{" +
                    "from='" + from + '\'' +
                    ", to=" + to +
                    ", token=" + token +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "OrderStateChange{" +
                "order='" + order.toString() + '}';
    }
}
