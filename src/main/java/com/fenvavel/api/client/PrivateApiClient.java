/*
 * Declares the Retrofit endpoints for signed-in calls: balances, per-order chat messages, orders
 * and their state changes, reviews, sign-out, the current user and push device tokens. Form posts
 * use bracketed field names such as order[payment_type], so the server receives nested parameters.
 * List calls take limit and page for paging. Order and message endpoints are addressed by the
 * order's token in the path.
 */
package com.fenvavel.api.client;

import com.fenvavel.api.model.Account;
import com.fenvavel.api.model.Message;
import com.fenvavel.api.model.Order;
import com.fenvavel.api.model.PushyToken;
import com.fenvavel.api.model.Review;
import com.fenvavel.api.model.UnReadMessage;
import com.fenvavel.api.model.User;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface PrivateApiClient {

    //Account

    @GET("private/accounts")
    Call<List<Account>> accounts(
            @Query("hide_zero") boolean hide_zero);

    //Message

    @FormUrlEncoded
    @POST("private/orders/{order_token}/messages")
    Call<Message> createMessage(
            @Path("order_token") String order_token,
            @Field("message[context]") String context,
            @Field("message[attachment]") String attachment,
            @Field("message[client_token]") String client_token);

    /**
     * Pages through one order's messages; limit is the page size.
     */
    @GET("private/orders/{order_token}/messages")
    Call<List<Message>> messageIndex(
            @Path("order_token") String order_token,
            @Query("limit") int limit,
            @Query("page") int page);

    /**
     * Posts with no body to the read path of an order's messages, returning a Message.
     */
    @POST("private/orders/{order_token}/messages/read")
    Call<Message> messageRead(
            @Path("order_token") String order_token);

    /**
     * Unread messages across all of the user's orders, with no paging.
     */
    @GET("private/messages/unread")
    Call<List<UnReadMessage>> messageUnread();

    //Order

    @FormUrlEncoded
    @POST("private/offers/{offer_token}/orders")
    Call<Order> createOrder(
            @Path("offer_token") String offer_token,
            @Field("order[fiat_currency_amount]") double fiat_currency_amount,
            @Field("order[crypto_currency_amount]") double crypto_currency_amount,
            @Field("order[payment_type]") String payment_type,
            @Field("order[calculation_based_on]") String calculation_based_on);

    @GET("private/orders/{token}")
    Call<Order> order(
            @Path("token") String token);

    /**
     * Cancel, release and paid calls each post with no body, and the server replies with the
     * updated Order.
     */
    @POST("private/orders/{token}/cancel")
    Call<Order> orderCancel(
            @Path("token") String token);

    /**
     * Named orderDone, but it posts to the release path.
     */
    @POST("private/orders/{token}/release")
    Call<Order> orderDone(
            @Path("token") String token);

    /**
     * Retrofit sends each element of states as its own states[] query parameter, for example
     * states[]=done&states[]=cancelled.
     */
    @GET("private/orders")
    Call<List<Order>> orderIndex(
            @Query("limit") int limit,
            @Query("page") int page,
            @Query("states[]") String[] states,
            @Query("role") String role);

    @POST("private/orders/{token}/paid")
    Call<Order> orderPaid(
            @Path("token") String token);

    /**
     * The rating is sent as a string form field, not a number.
     */
    @FormUrlEncoded
    @POST("private/orders/{token}/reviews")
    Call<Review> orderReviews(
            @Path("token") String token,
            @Field("review[rating]") String rating,
            @Field("review[content]") String content);


    //User

    @DELETE("auth/users/sign_out")
    Call<Void> signOut();

    /**
     * Fetches the signed-in user's profile.
     */
    @GET("private/users")
    Call<User> user();

    //DeviceToken

    @FormUrlEncoded
    @POST("private/pushy_device_tokens")
    Call<PushyToken> pushyDeviceTokenBind(
            @Field("pushy_device_token[token]") String token
    );

    /**
     * Lists the device tokens the server holds for this user.
     */
    @GET("private/pushy_device_tokens")
    Call<List<PushyToken>> pushyDeviceTokens();

}
