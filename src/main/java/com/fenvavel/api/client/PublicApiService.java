/*
 * Declares the endpoints that need no auth token: API and app version checks, currency lists,
 * offer browsing, and sign-in and sign-up. Services from createPublicService still carry the
 * device and client headers but no Authorization. signIn and signUp return an Auth holding a token
 * and a user id.
 */
package com.fenvavel.api.client;

import com.fenvavel.api.model.ApiVersions;
import com.fenvavel.api.model.AppVersion;
import com.fenvavel.api.model.Auth;
import com.fenvavel.api.model.Currency;
import com.fenvavel.api.model.FiatCurrency;
import com.fenvavel.api.model.Offer;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface PublicApiService {

    @GET("public/api_versions")
    Call<ApiVersions> getApiVersions();

    @GET("public/currencies")
    Call<List<Currency>> listCurrencies();
    @GET("public/fiat_currencies")
    Call<List<FiatCurrency>> listFiatCurrencies();

    /**
     * A null filter is left out of the query string rather than sent empty.
     */
    @GET("public/offers")
    Call<List<Offer>> listOffers(
            @Query("limit")         int limit,
            @Query("page")          int page,
            @Query("currency")      String currency,
            @Query("fiat_currency") String fiatCurrency,
            @Query("type")          String type);

    @GET("public/offers/{token}")
    Call<Offer> getOffer(@Path("token") String token);

    /**
     * The last path segment is the same text as the Client header the factory sends.
     */
    @GET("public/mobile_app_versions/android_otc_beta")
    Call<AppVersion> getAppVersion();

    /**
     * Null fields are omitted from the form body, so otp and the three challenge values can be
     * left null.
     */
    @FormUrlEncoded
    @POST("auth/users/sign_in")
    Call<Auth> signIn(
            @Field("login")               String login,
            @Field("password")            String password,
            @Field("otp")                 String otp,
            @Field("geetest_challenge")   String geetestChallenge,
            @Field("geetest_validate")    String geetestValidate,
            @Field("geetest_seccode")     String geetestSeccode
    );

    /**
     * Both the password and its confirmation are sent as given; nothing here compares them.
     */
    @FormUrlEncoded
    @POST("auth/users/sign_up")
    Call<Auth> signUp(
            @Field("email")                 String email,
            @Field("password")              String password,
            @Field("password_confirmation") String passwordConfirmation,
            @Field("geetest_challenge")     String geetestChallenge,
            @Field("geetest_validate")      String geetestValidate,
            @Field("geetest_seccode")       String geetestSeccode
    );
}
