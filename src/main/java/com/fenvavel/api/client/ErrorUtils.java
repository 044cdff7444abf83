/*
 * Turns Retrofit error responses into APIError objects with Gson. Two overloads parse directly and
 * let parse failures propagate. The Activity overload reads the body once as text, logs it and
 * parses it. If parsing or reading fails, it reports to Crashlytics and returns a fallback
 * APIError with a localized bad-gateway message.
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

public class ErrorUtils {

    private static final String TAG = ErrorUtils.class.getSimpleName();

    /**
     * Reads the error body stream, which OkHttp lets be consumed only once, so this cannot follow
     * another read of the same response.
     */
    public static APIError parseError(Response<?> response) {

        Gson gson = new Gson();

        return gson.fromJson(response.errorBody().charStream(), APIError.class);
    }

    /**
     * Gson returns null for a null string, so callers may get null back.
     */
    public static APIError parseError(String error) {
        Gson gson = new Gson();

        return gson.fromJson(error, APIError.class);
    }

    public static APIError parseError(Activity activity, Response<?> response) {

        APIError e = null;

        try {
            // The body is read into a string first so the same text can be both logged and parsed.
            String errorStr = response.errorBody().string();
            Log.d(TAG, "API Error: " + errorStr);

            try {
                e = parseError(errorStr);
                // A null parse result makes toString() throw here, which also falls into the
                // fallback below.
                Log.d(TAG, e.toString());

            } catch (Exception ex) {

                Crashlytics.log(Log.ERROR, TAG, errorStr);
                Crashlytics.logException(ex);

                // The HTTP status code is kept, so callers still see, for example, 500 even though
                // the body was unreadable JSON.
                e = new APIError(response.code(), new APIError.Error(activity.getString(R.string.api_error_bad_gateway_502), new JSONObject()));
            }

        } catch (IOException ex) {
            ex.printStackTrace();
            Crashlytics.logException(ex);

            // -1 marks that no body could be read, as opposed to a real HTTP code.
            e = new APIError(-1, new APIError.Error(activity.getString(R.string.api_error_bad_gateway_502), new JSONObject()));
        }

        return e;
    }

}
