/*
 * Converts the error body of a Retrofit response into an APIError with Gson. parseErrorResponse
 * reads the body as a string and logs it before parsing it. If parsing throws, it reports to
 * Crashlytics and falls back to the bad-gateway string resource with the HTTP status code. If
 * reading fails, it uses the same message with -1.
 */
package com.fenvavel.api.client;

import android.app.Activity;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.fenvavel.R;
import com.fenvavel.api.model.APIError;

import java.io.IOException;

import org.json.JSONObject;

import retrofit2.Response;

public class ApiErrorParser {
    private static final String TAG = ApiErrorParser.class.getSimpleName();

    public static APIError fromResponse(Response<?> response) {
        Gson gson = new Gson();
        return gson.fromJson(response.errorBody().charStream(), APIError.class);
    }

    public static APIError fromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, APIError.class);
    }
    public static APIError parseErrorResponse(Activity context, Response<?> response) {
        APIError error;
        try {
            // The body is read once into a string so the raw text stays available for logging and
            // crash reports if parsing fails.
            String json = response.errorBody().string();
            Log.d(TAG, "API Error: " + json);

            try {
                error = fromJson(json);
                // An empty body makes Gson return null, so this toString throws and the fallback
                // below is used.
                Log.d(TAG, error.toString());
            } catch(Exception e) {
                // An unparseable error body falls back to the bad-gateway message
                Crashlytics.log(Log.ERROR, TAG, json);
                Crashlytics.logException(e);
                error = new APIError(response.code(), new APIError.Error(
                        context.getString(R.string.api_error_bad_gateway_502),
                        new JSONObject()));
            }
        } catch (IOException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
            // -1 stands in for a status code because the body could not be read.
            error = new APIError(-1,
                    new APIError.Error(context.getString(R.string.api_error_bad_gateway_502),
                            new JSONObject()));
        }

        return error;
    }
}
