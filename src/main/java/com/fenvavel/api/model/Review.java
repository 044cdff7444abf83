/*
 * Holds the user attached to a review. Its toString nests User.toString.
 */
package com.fenvavel.api.model;

public class Review {
    public User user;

    @Override
    public String toString() {
        return "Review{" +
                "user=" + user +
                '}';
    }
}
