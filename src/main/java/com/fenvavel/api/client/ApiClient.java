/*
 * Declares a Retrofit call that posts an API key and an app key as form fields to the app check
 * path, and parses the reply as a Version.
 */
package com.fenvavel.api.client;

import com.fenvavel.api.model.Version;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ApiClient {

    @FormUrlEncoded
    @POST("apiv2/app/check")
    Call<Version> checkVersion(
            @Field("_api_key") String apiKey,
            @Field("appKey") String appKey);

}
