/*
 * Declares the Retrofit endpoints that need no signed-in user: API and app version checks, offer
 * lookup and listing, currency and price-source lists, the latest market price, and email sign-in
 * and sign-up. Query and path parameters carry the filters. The two auth calls post form fields
 * and return an Auth.
 */
package com.fenvavel.api.client;

import com.fenvavel.api.model.ApiVersions;
import com.fenvavel.api.model.AppVersion;
import com.fenvavel.api.model.Auth;
import com.fenvavel.api.model.CryptoSource;
import com.fenvavel.api.model.Currency;
import com.fenvavel.api.model.FiatCurrency;
import com.fenvavel.api.model.MarketPrice;
import com.fenvavel.api.model.Offer;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface PublicApiClient {

    @GET("public/api_versions")
    Call<ApiVersions> apiVersions();

    /**
     * The app channel name is fixed in the path, so this only checks that one channel.
     */
    @GET("public/mobile_app_versions/android_otc_beta")
    Call<AppVersion> appVersion();

    @GET("public/offers/{token}")
    Call<Offer> offer(
            @Path("token") String token);

    /**
     * Pages through offers, filtered by crypto currency, fiat currency and offer type.
     */
    @GET("public/offers")
    Call<List<Offer>> offerIndex(
            @Query("limit") int limit,
            @Query("page") int page,
            @Query("currency") String currency,
            @Query("fiat_currency") String fiat_currency,
            @Query("type") String type);

    @GET("public/fiat_currencies")
    Call<List<FiatCurrency>> fiatCurrencies();

    @GET("public/currencies")
    Call<List<Currency>> currencies();

    @GET("public/crypto_sources")
    Call<List<CryptoSource>> cryptoSources();

    /**
     * Latest price for one crypto and fiat currency pair from one chosen price source.
     */
    @GET("public/market_prices/latest")
    Call<MarketPrice> latestMarketPrice(
            @Query("currency") String currency,
            @Query("fiat_currency") String fiat_currency,
            @Query("crypto_source") String crypto_source);

    // User auth

    @FormUrlEncoded
    @POST("auth/users/sign_in")
    Call<Auth> signIn(
            @Field("email") String email,
            @Field("password") String password,
            @Field("otp") String otp);

    /**
     * The server receives both password fields to compare.
     */
    @FormUrlEncoded
    @POST("auth/users/sign_up")
    Call<Auth> signUp(
            @Field("email") String email,
            @Field("password") String password,
            @Field("password_confirmation") String password_confirmation);

}
