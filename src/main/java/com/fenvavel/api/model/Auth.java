/*
 * Result of signIn and signUp; user_id is a primitive long, so it reads 0 when absent.
 */
package com.fenvavel.api.model;

public class Auth {
    public String token;
    public long user_id;

    @Override
    public String toString() {
        return "Auth{" +
                "token='" + token + '\'' +
                ", user_id=" + user_id +
                '}';
    }
}
