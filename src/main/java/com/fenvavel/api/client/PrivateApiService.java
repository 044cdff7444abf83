/*
 * Declares the authenticated endpoints as Retrofit calls: account balances, order listing and
 * creation, the paid, release and cancel actions, per-order chat, reviews, user and referral info,
 * sign-out and push-device tokens. None of these methods declares an Authorization header; the
 * interceptor built by createPrivateService adds it. Paths are relative, so they resolve under the
 * base URL set in buildRetrofit, and Gson converts responses into the model classes.
 */
package com.fenvavel.api.client;

import com.fenvavel.api.model.Account;
import com.fenvavel.api.model.Message;
import com.fenvavel.api.model.Order;
import com.fenvavel.api.model.PushyToken;
import com.fenvavel.api.model.Referral;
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

public interface PrivateApiService {

    /**
     * Retrofit sends the boolean as the text true or false.
     */
    @GET("private/accounts")
    Call<List<Account>> listAccounts(@Query("hide_zero") boolean hideZero);

    /**
     * states[] repeats once per array element, so {x, y} becomes states[]=x&states[]=y; a null
     * array or role leaves that parameter out.
     */
    @GET("private/orders")
    Call<List<Order>> listOrders(
            @Query("limit") int limit,
            @Query("page") int page,
            @Query("states[]") String[] states,
            @Query("role") String role);


    /**
     * Form-encoded with bracketed keys such as order[payment_type]. The doubles go through
     * String.valueOf, so 0.5 is sent as 0.5 but 0.0001 as 1.0E-4.
     */
    @FormUrlEncoded
    @POST("private/offers/{offer_token}/orders")
    Call<Order> createOrder(
            @Path("offer_token")                   String offerToken,
            @Field("order[fiat_currency_amount]")  double fiatCurrencyAmount,
            @Field("order[crypto_currency_amount]")double cryptoCurrencyAmount,
            @Field("order[payment_type]")          String paymentType,
            @Field("order[calculation_based_on]")  String calculationBasedOn);

    @GET("private/orders/{token}")
    Call<Order> getOrder(@Path("token") String token);

    @POST("private/orders/{order_token}/messages/read")
    Call<Message> markMessagesRead(@Path("order_token") String orderToken);

    @GET("private/orders/{order_token}/messages")
    Call<List<Message>> listOrderMessages(
            @Path("order_token") String orderToken,
            @Query("limit") int limit,
            @Query("page") int page);

    @FormUrlEncoded
    @POST("private/orders/{order_token}/messages")
    Call<Message> sendMessage(
            @Path("order_token") String orderToken,
            @Field("message[context]") String context,
            @Field("message[attachment]") String image,
            @Field("message[client_token]") String clientToken
    );

    @FormUrlEncoded
    @POST("private/orders/{token}/reviews")
    Call<Review> createReview(
            @Path("token")              String orderToken,
            @Field("review[rating]")    String rating,
            @Field("review[content]")   String content);

    /**
     * paid, release and cancel are bodiless POSTs keyed by order token, each returning an Order.
     */
    @POST("private/orders/{token}/paid")
    Call<Order> markOrderPaid(@Path("token") String token);

    @POST("private/orders/{token}/release")
    Call<Order> releaseOrder(@Path("token") String token);

    @POST("private/orders/{token}/cancel")
    Call<Order> cancelOrder(@Path("token") String token);

    @GET("private/users")
    Call<User> getUser();

    @GET("private/referral_infos")
    Call<Referral> getReferralInfo();

    /**
     * Call<Void> discards the response body, so only the status code is available.
     */
    @DELETE("auth/users/sign_out")
    Call<Void> signOut();

    @GET("private/messages/unread")
    Call<List<UnReadMessage>> listUnreadMessages();

    @FormUrlEncoded
    @POST("private/pushy_device_tokens")
    Call<PushyToken> registerPushyToken(@Field("pushy_device_token[token]") String pushyToken);

    @GET("private/pushy_device_tokens")
    Call<List<PushyToken>> listPushyTokens();
}
