/*
 * Builds Retrofit clients for the public and private API interfaces. Each factory method makes a
 * new OkHttpClient whose interceptor copies every outgoing request and stamps it with a JSON
 * Accept header, the device id, a client version tag and a client name; the private variant also
 * adds a token Authorization header. Both then call buildRetrofit for the base URL and Gson
 * conversion, so the two services differ only in their interceptor and interface. Nothing is
 * cached: each call yields a separate client with its own connection pool.
 */
package com.fenvavel.api.client;

import android.content.Context;
import android.provider.Settings;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiServiceFactory {

    /**
     * The context is captured by the interceptor and used on every request, so the device id is
     * looked up per request rather than once at creation.
     */
    public static PublicApiService createPublicService(final Context context) {
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

        httpClient.addInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                Request original = chain.request();
                // header() replaces any header of the same name already on the request, so these
                // values override anything Retrofit or a caller set per call.
                Request request = original
                        .newBuilder()
                        .header("Accept", "application/json")
                        .header("Deviseid", getDeviceId(context))
                        .header("Client-Version-Tag", "0.10.13")
                        .header("Client", "android_otc_beta")
                        .build();

                // Only the rebuilt request is passed on; proceeding with the original would send
                // none of the headers.
                return chain.proceed(request);
            }
        });

        Retrofit retrofit = buildRetrofit()
                .client(httpClient.build())
                .build();

        return retrofit.create(PublicApiService.class);
    }

    /**
     * The token is captured when the service is built, so a different token needs a new service;
     * for a token of abc every request carries "Authorization: Token abc".
     */
    public static PrivateApiService createPrivateService(final Context context, final String authToken) {
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

        httpClient.addInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                Request original = chain.request();
                Request request = original
                        .newBuilder()
                        .header("Accept", "application/json")
                        .header("Deviseid", getDeviceId(context))
                        .header("Client-Version-Tag", "0.10.13")
                        .header("Client", "android_otc_beta")
                        .header("Authorization", "Token " + authToken)
                        .build();

                return chain.proceed(request);
            }
        });

        Retrofit retrofit = buildRetrofit()
                .client(httpClient.build())
                .build();

        return retrofit.create(PrivateApiService.class);
    }

    private static Retrofit.Builder buildRetrofit() {
        // The URL comes from a system property when set, else the fixed default. Retrofit rejects
        // a base URL without a trailing slash, and the relative endpoint paths resolve beneath it.
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("fenvavel.api.url", "https://exchange.example/api/v0/"))
                .addConverterFactory(GsonConverterFactory.create());
    }

    /**
     * Reads the platform's ANDROID_ID value from secure settings.
     */
    private static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }
}
