/*
 * Runs the startup sequence behind a splash layout: three asynchronous requests are chained,
 * fetching the currency list, then the fiat currency list, then the API version thresholds. Each
 * list is saved as JSON in shared preferences before the next request starts. The fixed app
 * version is then compared with the server's thresholds to block the user, warn them, or continue
 * to the main screen once at least two seconds have passed since onCreate. A failure at any step
 * shows a retry dialog that reruns only that step, identified by the codes 0, 1 and 2.
 */
package com.fenvavel.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.fenvavel.R;
import com.fenvavel.api.client.ApiErrorParser;
import com.fenvavel.api.client.ApiServiceFactory;
import com.fenvavel.api.client.PublicApiService;
import com.fenvavel.api.model.APIError;
import com.fenvavel.api.model.ApiVersions;
import com.fenvavel.api.model.Currency;
import com.fenvavel.api.model.FiatCurrency;
import com.fenvavel.util.AppVersionCode;

import io.fabric.sdk.android.Fabric;

import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LauncherActivity extends AppCompatActivity {

    /**
     * Minimum time the splash stays on screen, 2000 ms, counted from onCreate and including
     * network time.
     */
    public static final long SPLASH_DELAY = TimeUnit.SECONDS.toMillis(2);

    /**
     * Set in onCreate just before the first request, so getRemainingSplashTime subtracts the whole
     * request chain from the splash delay.
     */
    private long startTime;
    PublicApiService apiService;
    /**
     * Shared by both list callbacks; each put is followed by apply, which writes to disk
     * asynchronously.
     */
    SharedPreferences.Editor preferencesEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crash reporting is set up before the layout or network code runs, so failures from those
        // steps can be reported.
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_launcher);
        apiService = ApiServiceFactory.createPublicService(this);
        // Opened once here, so both currency lists end up in this same preferences file.
        preferencesEditor = getSharedPreferences("categorry", MODE_PRIVATE).edit();
        startTime = System.currentTimeMillis();
        // First link of the chain; every later request is started only from the previous request's
        // success branch.
        loadCurrencies();
    }

    private void loadCurrencies() {
        // Retrofit's enqueue runs the request in the background and delivers the callbacks on the
        // Android main thread, so the UI calls below are allowed.
        apiService.listCurrencies().enqueue(new Callback<List<Currency>>() {
            @Override
            public void onResponse(Call<List<Currency>> call, Response<List<Currency>> response) {
                if (response.isSuccessful()) {
                    Log.d("onResponse", response.body().toString());

                    Gson gson = new Gson();
                    // Serialised with Gson so the whole list is kept as one string under the key
                    // "Currency".
                    preferencesEditor.putString("Currency",
                            gson.toJson(response.body())).apply();

                    // Started only after the save, so the fiat request never runs before the
                    // currency list is stored.
                    loadFiatCurrencies();
                } else {
                    // An HTTP error status: the parsed error body's message and code are shown as
                    // a toast, then step 0 is offered for retry.
                    APIError error = ApiErrorParser.parseErrorResponse(LauncherActivity.this, response);
                    Log.d("apiError", error.toString());
                    Toast.makeText(LauncherActivity.this,
                            error.errors.message + ", " + error.code, Toast.LENGTH_SHORT).show();
                    showNetworkError(0);
                }
            }

            @Override
            public void onFailure(Call<List<Currency>> call, Throwable t) {
                // A transport failure such as no connection or a timeout skips the toast and goes
                // straight to the retry dialog.
                showNetworkError(0);
            }
        });
    }

    private void loadFiatCurrencies() {
        apiService.listFiatCurrencies().enqueue(new Callback<List<FiatCurrency>>() {
            @Override
            public void onResponse(Call<List<FiatCurrency>> call, Response<List<FiatCurrency>> response) {
                if (response.isSuccessful()) {
                    Log.d("onResponse", "getFiatCurrencies:" + response.body().toString());

                    Gson gson = new Gson();
                    preferencesEditor.putString("FiatCurrency",
                            gson.toJson(response.body())).apply();

                    // Third step, reached only when both lists have been saved.
                    loadApiVersions();
                } else {
                    APIError error = ApiErrorParser.parseErrorResponse(LauncherActivity.this, response);
                    Log.d("apiError", error.toString());
                    Toast.makeText(LauncherActivity.this,
                            error.errors.message + ", " + error.code, Toast.LENGTH_SHORT).show();
                    showNetworkError(1);
                }
            }

            @Override
            public void onFailure(Call<List<FiatCurrency>> call, Throwable t) {
                showNetworkError(1);
            }
        });
    }

    private void loadApiVersions() {
        apiService.getApiVersions().enqueue(new Callback<ApiVersions>() {
            @Override
            public void onResponse(Call<ApiVersions> call, Response<ApiVersions> response) {
                if (response.isSuccessful()) {
                    Log.d("onResponse", response.body().toString());
                    checkApiVersion(response.body());
                } else {
                    APIError error = ApiErrorParser.parseErrorResponse(LauncherActivity.this, response);
                    Log.d("apiError", error.toString());
                    Toast.makeText(LauncherActivity.this,
                            error.errors.message + ", " + error.code, Toast.LENGTH_SHORT).show();
                    showNetworkError(2);
                }
            }

            @Override
            public void onFailure(Call<ApiVersions> call, Throwable t) {
                showNetworkError(2);
            }
        });
    }

    /**
     * The not_supported threshold is checked first, so a version that isOlderThan reports as older
     * than both thresholds gets the blocking dialog, not the deprecation warning. Navigation
     * happens only when neither check is true.
     */
    private void checkApiVersion(ApiVersions versions) {
        AppVersionCode deprecated = new AppVersionCode(versions.deprecated);
        AppVersionCode not_supported = new AppVersionCode(versions.not_supported);
        // The running version is fixed here rather than read from the installed package, so it
        // must be changed with each release.
        AppVersionCode current = new AppVersionCode("0.10.13");

        if (current.isOlderThan(not_supported)) {
            showApiNotSupportedDialog();
        } else if (current.isOlderThan(deprecated)) {
            showDeprecatedDialog();
        } else {
            scheduleNavigation();
        }
    }

    /**
     * The dialog cannot be cancelled and no path from it calls openMain, so an unsupported app
     * stays on this screen.
     */
    private void showApiNotSupportedDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.api_not_supported_title)
                .setMessage(R.string.api_not_supported_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        android.support.v7.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // replace the default handler so the dialog stays open after the click
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap opens the download page again while the dialog stays shown.
                openDownloadPage();
            }
        });
    }

    private void showDeprecatedDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.api_deprecated_title)
                .setMessage(R.string.api_deprecated_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both are called, so choosing update also moves the app on to the main
                        // screen besides opening the download page.
                        openMain();
                        openDownloadPage();
                    }
                })
                .setNegativeButton(R.string.update_next_time, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        openMain();
                    }
                });

        android.support.v7.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Example: if the three requests took 500 ms, the remaining 1500 ms is waited out; if they
     * took 3000 ms, the result is -1000 and navigation is immediate.
     */
    private void scheduleNavigation() {
        long timeRemaining = getRemainingSplashTime();
        if (timeRemaining > 0) {
            // The Handler binds to the calling thread's looper, which here is the main thread
            // because this runs from a Retrofit callback.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Skips navigation if the activity was closed while waiting, so the main
                    // screen is not started after the user has left.
                    if (!isFinishing()) {
                        openMain();
                    }
                }
            }, timeRemaining);
        } else {
            openMain();
        }
    }

    private void openMain() {
        Intent intent = new Intent();
        // Passes the launching intent's "data" extra on to the main screen, and leaves it out when
        // it is absent.
        String data = getIntent().getStringExtra("data");
        if (data != null) {
            intent.putExtra("data", data);
        }
        intent.setClass(LauncherActivity.this, MainActivity.class);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back from the main screen does not
        // return here.
        finish();
    }

    private void openDownloadPage() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://exchange.example/app"));
        startActivity(intent);
    }

    private long getRemainingSplashTime() {
        // Negative once the splash delay has already passed.
        return SPLASH_DELAY - (System.currentTimeMillis() - startTime);
    }

    /**
     * requestType selects the step to rerun: 0 for currencies, 1 for fiat currencies, 2 for
     * versions; any other value just closes the dialog.
     */
    private void showNetworkError(final int requestType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(R.string.networ_error)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.intercom_retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        switch (requestType) {
                            case 0:
                                loadCurrencies();
                                break;
                            case 1:
                                loadFiatCurrencies();
                                break;
                            case 2:
                                loadApiVersions();
                                break;
                        }
                    }
                });
        // Showing a dialog on an activity that is finishing would fail because its window is going
        // away, so the dialog is skipped in that case.
        if (!isFinishing()) {
            builder.show();
        }
    }
}
