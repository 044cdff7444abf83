/*
 * Holds a user profile. Fenvavel stores the whole object as Gson JSON and reads it back. Gson
 * matches fields by name, including the spelling of avg_recieved_reviews_rating, so renaming a
 * field loses that value from stored users. A new User has null strings, false flags and zero
 * counts.
 */
package com.fenvavel.api.model;

public class User {
    public String  sn;
    public String  name;
    public String  email;
    public String  phone_number;
    public String  image_url;
    public boolean alive;
    public boolean is_certified_merchant;
    public boolean email_confirmed;
    public boolean identify_confirmed;
    public boolean advanced_identity_confirmed;
    public int     successful_trading_orders_count;
    public int     trusted_count;
    public double  avg_recieved_reviews_rating;

    @Override
    public String toString() {
        return "User{" +
                "sn='" + sn + '\'' +
                ", name='" + name + '\'' +
                ", email='" + email + '\'' +
                ", phone_number='" + phone_number + '\'' +
                ", image_url='" + image_url + '\'' +
                ", alive=" + alive +
                ", is_certified_merchant=" + is_certified_merchant +
                ", email_confirmed=" + email_confirmed +
                ", identify_confirmed=" + identify_confirmed +
                ", advanced_identity_confirmed=" + advanced_identity_confirmed +
                ", successful_trading_orders_count=" + successful_trading_orders_count +
                ", trusted_count=" + trusted_count +
                ", avg_recieved_reviews_rating=" + avg_recieved_reviews_rating +
                '}';
    }
}
