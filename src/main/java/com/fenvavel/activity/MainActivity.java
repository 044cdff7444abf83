/*
 * Hosts the main screen: a four-tab bottom bar swaps root fragments, and public show methods let
 * fragments open detail, sign-in, web and photo screens through showFragment. While a session
 * token exists, resume subscribes to per-user Pusher channels for order and message events and
 * pause unsubscribes; those events refresh the order pager, raise the unread badge on the second
 * tab and play a sound. Retrofit calls check the user, unread messages, push-token registration
 * and app version, and error code 7001 from the user or unread calls ends the session through a
 * blocking dialog that leads to sign-in. Pushy registration runs in a background task and then
 * posts the device token to the server. The activity also keeps currency, fiat and buy/sell
 * choices for its fragments to share.
 */
package com.fenvavel.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.fenvavel.Fenvavel;
import com.fenvavel.R;
import com.fenvavel.api.client.ApiErrorParser;
import com.fenvavel.api.client.ApiServiceFactory;
import com.fenvavel.api.client.PrivateApiService;
import com.fenvavel.api.client.PublicApiService;
import com.fenvavel.api.model.APIError;
import com.fenvavel.api.model.AppVersion;
import com.fenvavel.api.model.Create;
import com.fenvavel.api.model.Message;
import com.fenvavel.api.model.NewMessage;
import com.fenvavel.api.model.Order;
import com.fenvavel.api.model.OrderStateChange;
import com.fenvavel.api.model.PushyToken;
import com.fenvavel.api.model.Referral;
import com.fenvavel.api.model.UnReadMessage;
import com.fenvavel.api.model.User;
import com.fenvavel.fragment.AboutFragment;
import com.fenvavel.fragment.AccountListFragment;
import com.fenvavel.fragment.OfferDetailFragment;
import com.fenvavel.fragment.OfferPagerFragment;
import com.fenvavel.fragment.OfferBuyDetailFragment;
import com.fenvavel.fragment.OrderDetailFragment;
import com.fenvavel.fragment.OrderListFragment;
import com.fenvavel.fragment.OrderPagerFragment;
import com.fenvavel.fragment.OtpFragment;
import com.fenvavel.fragment.PhotoFragment;
import com.fenvavel.fragment.ReferralInfoFragment;
import com.fenvavel.fragment.ReferralQrcodeFragment;
import com.fenvavel.fragment.SearchListFragment;
import com.fenvavel.fragment.SettingFragment;
import com.fenvavel.fragment.SignInFragment;
import com.fenvavel.fragment.SignUpFragment;
import com.fenvavel.fragment.AccountFragment2;
import com.fenvavel.fragment.WebViewFragment;
import com.fenvavel.util.AppVersionCode;
import com.pusher.android.PusherAndroid;
import com.pusher.client.Pusher;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.SubscriptionEventListener;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionStateChange;

import io.fabric.sdk.android.Fabric;
import io.intercom.android.sdk.Intercom;

import java.text.MessageFormat;
import java.util.List;

import me.pushy.sdk.Pushy;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements OnQueryCallback so the search screen can hand a chosen currency back, and
 * ConnectionEventListener so the activity can be passed to pusher.connect; both callbacks are
 * defined further down.
 */
public class MainActivity extends BaseActivity implements SearchListFragment.OnQueryCallback, ConnectionEventListener {
    private static final String TAG = MainActivity.class.getSimpleName();
    private AQuery query;
    private AHBottomNavigation bottomNavigation;
    private Fenvavel app;
    private PrivateApiService apiService;
    /**
     * Written by PushyRegisterTask on its background thread and read by sendPushyTokenToServer
     * after the task finishes; being static, it outlives this activity instance.
     */
    public static String pushyDeviceToken;
    /**
     * Taken from the application object in subscribeChannels; unsubscribeChannels uses this field,
     * so a subscribe must have happened before any unsubscribe.
     */
    private Pusher pusher;
    private Channel messagesChannel;
    private Channel ordersChannel;
    private PublicApiService versionApi;
    /**
     * Running total shown on the badge of tab index 1; recomputed from the server in
     * fetchUnreadMessages and increased by one for each new_message event.
     */
    private int unreadCount;

    /**
     * Selection state held here so fragments can share it through the getters and setters at the
     * end; onCreate resets all three unconditionally, so they do not survive recreation of the
     * activity.
     */
    private int currencyPosition;
    private int fiatPosition;
    private boolean buyOffer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts Pushy's listener on every creation; the device registration itself happens later
        // in PushyRegisterTask.
        Pushy.listen(this);


        // Checks only the write permission but requests read and write together with request code
        // 0; onRequestPermissionsResult forwards code 0 results to the photo_view fragment.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_main);
        query = new AQuery(this);

        app = (Fenvavel) getApplication();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        currencyPosition = 0;
        fiatPosition = 0;

        buyOffer = false;

        //bottom navigation
        bottomNavigation = (AHBottomNavigation) findViewById(R.id.navigation);

        // Create items
        AHBottomNavigationItem itemBuy = new AHBottomNavigationItem(R.string.title_offer, R.drawable.bottomnav_icon_trade_normal, R.color.green);
        AHBottomNavigationItem itemOrder = new AHBottomNavigationItem(R.string.title_order, R.drawable.bottomnav_icon_orders_normal, R.color.green);
        AHBottomNavigationItem itemAccount = new AHBottomNavigationItem(R.string.title_account, R.drawable.bottomnav_icon_wallet_normal, R.color.green);
        AHBottomNavigationItem itemUser = new AHBottomNavigationItem(R.string.title_user, R.drawable.bottomnav_icon_my_normal, R.color.green);

        bottomNavigation.addItem(itemBuy);
        bottomNavigation.addItem(itemOrder);
        bottomNavigation.addItem(itemAccount);
        bottomNavigation.addItem(itemUser);

        // Change colors
        bottomNavigation.setAccentColor(getResources().getColor(R.color.green));
        bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);

        // Add a listener
        bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                boolean show = false;
                switch (position) {
                    case 0:
                        showOfferPager();
                        show = true;
                        break;
                    case 1:
                        if (app.getToken() == null) {
                            showSignIn();
                        } else {
                            showOrderPager();
                            show = true;
                        }
                        break;
                    case 2:
                        if (app.getToken() == null) {
                            showSignIn();
                        } else {
                            showAccount();
                            show = true;
                        }
                        break;
                    case 3:
                        showUser();
                        show = true;
                        break;
                }
                return show;
            }
        });

        // Only on first creation; after recreation the fragment manager restores the fragments
        // that were showing, so adding the offer pager again would stack a second copy.
        if (savedInstanceState == null) {
            showOfferPager();
        }

        // The public service carries no token, so the version check below works whether or not the
        // user is signed in.
        versionApi = ApiServiceFactory.createPublicService(this);

        //pusher setup
        PusherAndroid pusherAndroid = new PusherAndroid("YOUR_PUSHER_APP_KEY");

        // With a session, asks the server whether this user has any Pushy tokens; an empty list
        // triggers registration.
        if (app.getToken() != null) {
            checkPushyTokenStatus();
        }

        // A launch intent may carry a JSON string extra named data; its order_token opens that
        // order's detail screen directly.
        String data = getIntent().getStringExtra("data");
        Log.d(TAG, "data: " + data);
        if (data != null) {
            handleOrderLink(data);
        }
        checkAppVersion();
        requestIgnoreBatteryOptimization();
    }

    /**
     * A missing order_token makes optString return an empty string, which is still passed to
     * showOrderDetail; malformed JSON is only printed and no screen is opened.
     */
    private void handleOrderLink(String data) {
        String orderToken;
        try {
            JSONObject jsonData = new JSONObject(data);
            orderToken = jsonData.optString("order_token");
            showOrderDetail(orderToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports foreground state to the application object; paired with activityPaused in
        // onPause.
        app.activityResumed();
        if (app.getToken() != null) {
            // Channels are joined on every resume and left on every pause, so realtime events
            // reach the UI only while the activity is in the foreground.
            subscribeChannels();
            fetchUserInfo();// to check account expire status
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        app.activityPaused();
        if (app.getToken() != null) {
            unsubscribeChannels();
        }
    }

    /**
     * Builds a fresh private service with the current token on each call, since the token changes
     * with sign-in and sign-out. A successful body replaces the user on the application object;
     * error code 7001 ends the session through showTokenExpiredDialog, and any other error shows
     * its message as a toast.
     */
    private void fetchUserInfo() {
        apiService = ApiServiceFactory.createPrivateService(this, app.getToken());
        apiService.getUser().enqueue(new Callback<User>() {

            @Override
            public void onResponse(Call<User> call, Response<User> response) {

                if (response.isSuccessful()) {
                    Log.d("onResponse", response.body().toString());
                    User user = response.body();
                    app.setUser(user);
                } else {
                    APIError error = ApiErrorParser.fromResponse(response);
                    Log.d("apiError", error.toString());
                    if (error.code == 7001)
                    {
                        showTokenExpiredDialog();
                    } else {
                        Toast.makeText(MainActivity.this, error.errors.message, Toast.LENGTH_SHORT).show();
                    }
                }

            }
            @Override
            public void onFailure(Call<User> call, Throwable t) {

            }
        });
    }

    /**
     * Detail and secondary screens pass true as the third showFragment argument, while the four
     * tab roots (account, user, offer pager, order pager) pass false; each tag string here is what
     * the lookups elsewhere in this class rely on.
     */
    public void showOrderDetail(String token) {
        Fragment fragment = OrderDetailFragment.newInstance(token);
        showFragment(fragment, "order_detail", true);
    }

    public void showOfferBuyDetail(String token) {
        Fragment fragment = OfferDetailFragment.newInstance(token);
        showFragment(fragment, "offer_buy_detail", true);
    }

    public void showOfferSellDetail(String token) {
        Fragment fragment = OfferBuyDetailFragment.newInstance(token);
        showFragment(fragment, "offer_sell_detail", true);
    }

    public void showAccount() {
        Fragment fragment = AccountListFragment.newInstance();
        showFragment(fragment, "account", false);
    }

    public void showUser() {
        Fragment fragment = AccountFragment2.newInstance();
        showFragment(fragment, "user", false);
    }

    /**
     * Tag offer_pager is what onQueryCallback looks up to pass on a currency chosen in search.
     */
    public void showOfferPager() {
        Fragment fragment = OfferPagerFragment.newInstance();
        showFragment(fragment, "offer_pager", false);
    }


    /**
     * Tag order_pager is what refreshOrderPager looks up when Pusher events arrive; if this
     * fragment is not showing, events only update the badge and play the sound.
     */
    public void showOrderPager() {
        Fragment fragment = OrderPagerFragment.newInstance();
        showFragment(fragment, "order_pager", false);
    }

    public void showSignIn() {
        Fragment fragment = SignInFragment.newInstance();
        showFragment(fragment, "sign_in", true);
    }

    /**
     * Hands the entered email and password on to the one-time-password screen.
     */
    public void showSignInOtp(String email, String password) {
        Fragment fragment = OtpFragment.newInstance(email, password);
        showFragment(fragment, "sign_in_otp", true);
    }

    public void showSignUp() {
        Fragment fragment = SignUpFragment.newInstance();
        showFragment(fragment, "sign_up", true);
    }


    public void showSearch() {
        Fragment fragment = SearchListFragment.newInstance();
        showFragment(fragment, "search", true);
    }

    public void showSetting() {
        Fragment fragment = SettingFragment.newInstance();
        showFragment(fragment, "setting", true);
    }

    public void showAbout() {
        Fragment fragment = AboutFragment.newInstance();
        showFragment(fragment, "about", true);
    }

    /**
     * Tag webview lets onBackPressed find this fragment and step back through its page history
     * first.
     */
    public void showWebView(String url, String webTitle) {
        Fragment fragment = WebViewFragment.newInstance(url, webTitle);
        showFragment(fragment, "webview", true);

    }

    /**
     * Tag photo_view is where onRequestPermissionsResult forwards results for request code 0.
     */
    public void showPhotoView(String photoId) {
        Fragment fragment = PhotoFragment.newInstance(photoId);
        showFragment(fragment, "photo_view", true);
    }

    public void showReferralInfo() {
        Fragment fragment = ReferralInfoFragment.newInstance();
        showFragment(fragment, "referral_info", true);
    }

    public void showReferralQrcode(Referral referral) {
        Fragment fragment = ReferralQrcodeFragment.newInstance(referral);
        showFragment(fragment, "referral_qrcode", true);
    }

    /**
     * With no token, only clears the badge. Otherwise sums unread_count over every returned entry,
     * e.g. entries of 3, 0 and 5 give 8, updates the badge and stores the list on the application
     * object; this replaces any count built up from new_message events.
     */
    public void fetchUnreadMessages() {
        if (app.getToken() == null) {
            bottomNavigation.setNotification("", 1);
        } else {
            apiService = ApiServiceFactory.createPrivateService(this, app.getToken());
            apiService.listUnreadMessages().enqueue(new Callback<List<UnReadMessage>>() {

                @Override
                public void onResponse(Call<List<UnReadMessage>> call, Response<List<UnReadMessage>> response) {

                    if (response.isSuccessful()) {
                        Log.d("onResponse", response.body().toString());
                        //save to local storage or app object
                        List<UnReadMessage> messages = response.body();
                        unreadCount = 0;
                        for (int i = 0; i < messages.size(); i++) {
                            unreadCount += messages.get(i).unread_count;
                        }
                        updateNotificationBadge();
                        app.setUnreadMessages(messages);
                    } else {
                        // Unlike fetchUserInfo, errors here go through parseErrorResponse with the
                        // activity as context; 7001 still ends the session, and other errors toast
                        // the message followed by its code.
                        APIError error = ApiErrorParser.parseErrorResponse(MainActivity.this, response);
                        Log.d("apiError", error.toString());

                        if (error.code == 7001)
                        {
                            showTokenExpiredDialog();
                        } else {
                            Log.d("apiError", error.toString());
                            Toast.makeText(MainActivity.this, error.errors.message + ", " + error.code, Toast.LENGTH_SHORT).show();
                        }

                    }
                }

                @Override
                public void onFailure(Call<List<UnReadMessage>> call, Throwable t) {

                }
            });
        }

    }

    /**
     * The badge sits on tab index 1. Counts over 99 collapse to 99+, e.g. 120 shows 99+ and 42
     * shows 42; zero or a negative count sets an empty string, which clears it.
     */
    private void updateNotificationBadge() {
        if (unreadCount > 0) {
            if (unreadCount > 99) {
                bottomNavigation.setNotification("99+", 1);
            } else {
                bottomNavigation.setNotification(String.valueOf(unreadCount), 1);
            }
        } else {
            bottomNavigation.setNotification("", 1);
        }
    }

    /**
     * Acts only while a token exists. Channels are left before clearSession because
     * unsubscribeChannels rebuilds the channel names from the token. The dialog is not cancelable,
     * so the only way out is OK, which clears the session again and opens sign-in.
     */
    public void showTokenExpiredDialog() {
        if (app.getToken() != null) {
            unsubscribeChannels();
            app.clearSession();
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error_http_token_access_denied_title)
                    .setMessage(R.string.error_http_token_access_denied_msg)
                    .setCancelable(false)
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            app.clearSession();
                            showSignIn();
                        }
                    })
                    .show();
        }
    }

    /**
     * GONE rather than INVISIBLE, so the bar also gives up its layout space while hidden.
     */
    public void setNavigationVisible(boolean show) {
        if (show) {
            bottomNavigation.setVisibility(View.VISIBLE);
        } else {
            bottomNavigation.setVisibility(View.GONE);
        }
    }



    /**
     * Both channel names embed the value from app.getToken(), e.g. a token abc gives
     * user-abc-orders-channel and user-abc-messages-channel. pusher.connect registers this
     * activity for connection callbacks. Each handler parses its JSON with Gson on the thread that
     * delivers the event, then moves the UI work onto the main thread with runOnUiThread.
     */
    private void subscribeChannels() {
        String userId = app.getToken();
        pusher = app.getPusher();
        pusher.connect(this);
        String ordersChannelName = MessageFormat.format("user-{0}-orders-channel", userId);
        ordersChannel = pusher.subscribe(ordersChannelName);
        // A new order refreshes the order pager and plays the notification sound.
        ordersChannel.bind("create", new SubscriptionEventListener() {
            @Override
            public void onEvent(String channel, String event, String fromJson) {
                //channel = channel name
                //event = bind event
                //fromJson = json string, that can parse to java object
                Gson gson = new Gson();
                Create createEvent = gson.fromJson(fromJson, Create.class);
                Order order = createEvent.order;
                Log.d(TAG, "create data:" + fromJson);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshOrderPager();
                        playNotificationSound();
                    }
                });

            }
        });

        // Order state changes get the same refresh and sound as a new order.
        ordersChannel.bind("state_change", new SubscriptionEventListener() {
            @Override
            public void onEvent(String channel, String event, String fromJson) {
                Gson gson = new Gson();
                OrderStateChange orderStateChangeEvent = gson.fromJson(fromJson, OrderStateChange.class);
                OrderStateChange.Order order = orderStateChangeEvent.order;
                final String orderToken = order.token;
                Log.d(TAG, "state_change data:" + fromJson);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshOrderPager();
                        playNotificationSound();
                    }
                });
            }
        });

        // Built by concatenation, but yields the same pattern that unsubscribeChannels formats
        // with MessageFormat, so the two must stay in step or the channel is never left.
        String messagesChannelName = "user-" + userId + "-messages-channel";
        messagesChannel = pusher.subscribe(messagesChannelName);
        messagesChannel.bind("new_message", new SubscriptionEventListener() {

            @Override
            public void onEvent(String channel, String event, String fromJson) {
                Log.d(TAG, "new_message data:" + fromJson);
                Gson gson = new Gson();
                NewMessage newMessage = gson.fromJson(fromJson, NewMessage.class);
                Message message = newMessage.message;
                // Records the message's order as unread on the application object, then adds one
                // to the local count instead of refetching the totals.
                app.addUnreadOrder(message.order_token);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshOrderPager();
                        unreadCount += 1;
                        updateNotificationBadge();
                        playNotificationSound();
                    }
                });
            }
        });
    }

    /**
     * Rebuilds the exact names subscribeChannels used from the current token, so it must run
     * before the token is cleared and after pusher has been set by a subscribe.
     */
    private void unsubscribeChannels() {
        String userId = app.getToken();
        String ordersChannelName = MessageFormat.format("user-{0}-orders-channel", userId);
        pusher.unsubscribe(ordersChannelName);
        String messagesChannelName = MessageFormat.format("user-{0}-messages-channel", userId);
        pusher.unsubscribe(messagesChannelName);
    }

    private void refreshOrderList() {
        Log.d(TAG, "refreshOrderListFragment");
        if (getSupportFragmentManager().findFragmentByTag("order_list") != null) {
            ((OrderListFragment) getSupportFragmentManager().findFragmentByTag("order_list")).refresh();
        }
    }

    /**
     * Refreshes the order pager only when a fragment with tag order_pager is present; otherwise
     * there is no list to redraw.
     */
    private void refreshOrderPager() {
        Log.d(TAG, "refreshOrderListFragment");
        if (getSupportFragmentManager().findFragmentByTag("order_pager") != null) {
            ((OrderPagerFragment) getSupportFragmentManager().findFragmentByTag("order_pager")).refresh();
        }
    }

    /**
     * Joins the user's channels, closes the soft keyboard left open by the form, and starts Pushy
     * registration for this device, in that order.
     */
    public void onLogin() {
        subscribeChannels();
        hideKeyboard();
        registerPushy();
    }

    /**
     * unsubscribeChannels reads the token, so this needs the session still in place; it also
     * clears the badge and switches Intercom from the known user back to an unidentified one.
     */
    public void onLogout() {
        unsubscribeChannels();
        bottomNavigation.setNotification("", 1);
        Intercom.client().logout();
        Intercom.client().registerUnidentifiedUser();
    }

    /**
     * getCurrentFocus returns null when nothing has focus, and then there is no window token to
     * hide the keyboard from.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Plays the device's default notification sound; any exception, such as from a missing
     * ringtone, is caught and printed so the event handler that called it carries on.
     */
    private void playNotificationSound() {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The web view consumes back presses while it has history; once it cannot go back, or when no
     * webview fragment is found, the normal back handling runs.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().findFragmentByTag("webview") != null) {
            WebViewFragment fragment = (WebViewFragment) getSupportFragmentManager().findFragmentByTag("webview");
            Log.d(TAG, "fragment.canGoBack())" + fragment.canGoBack());
            if (fragment.canGoBack()) {
                fragment.goBack();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Connection changes are only logged; no reconnect or UI change happens here.
     */
    @Override
    public void onConnectionStateChange(ConnectionStateChange change) {
        Log.d(TAG, "Pusher onConnectionStateChange:" + change);
    }

    /**
     * Pusher errors are also only logged.
     */
    @Override
    public void onError(String message, String code, Exception e) {
        Log.d(TAG, "Pusher onError:" + message + " " + code);
    }

    /**
     * Routes results by request code: 0 is the storage request made in onCreate and goes to
     * photo_view, OrderDetailFragment.PERMISSION_REQUEST_STORAGE goes to order_detail. If the
     * target fragment is not showing, the result is dropped.
     */
    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] grants) {
        if (code == 0) {
            if (getSupportFragmentManager().findFragmentByTag("photo_view") != null) {
                getSupportFragmentManager().findFragmentByTag("photo_view").onRequestPermissionsResult(code, perms, grants);
            }
        } else if (code == OrderDetailFragment.PERMISSION_REQUEST_STORAGE) {
            if (getSupportFragmentManager().findFragmentByTag("order_detail") != null) {
                getSupportFragmentManager().findFragmentByTag("order_detail").onRequestPermissionsResult(code, perms, grants);
            }
        }
    }

    /**
     * Receives the currency chosen in search and hands it to the offer pager, only if that pager
     * is showing.
     */
    @Override
    public void onQueryCallback(String currency) {
        if (getSupportFragmentManager().findFragmentByTag("offer_pager") != null) {
            ((OfferPagerFragment) getSupportFragmentManager().findFragmentByTag("offer_pager")).selectCurrency(currency);
        }
    }

    /**
     * The AsyncTask keeps the blocking Pushy.register call off the main thread.
     */
    public void registerPushy() {
        new PushyRegisterTask().execute();
    }

    /**
     * Sends the static token set by PushyRegisterTask, using a fresh private service with the
     * current session token; the outcome is only logged.
     */
    private void sendPushyTokenToServer() {
        Log.d(TAG, "postPushyDeviceToken:" + pushyDeviceToken);
        apiService = ApiServiceFactory.createPrivateService(this, app.getToken());
        apiService.registerPushyToken(pushyDeviceToken).enqueue(new Callback<PushyToken>() {

            @Override
            public void onResponse(Call<PushyToken> call, Response<PushyToken> response) {

                if (response.isSuccessful()) {
                    Log.d("postPushyDeviceToken", "isSuccessful pushyToken:" + response.body());
                } else {
                    Log.d("apiError", "error:" + response.toString());
                }
            }

            @Override
            public void onFailure(Call<PushyToken> call, Throwable t) {

            }
        });
    }

    /**
     * Registers only when the server reports no tokens for this user, so an existing registration
     * is not repeated on each launch. A 502 gets its own toast; other errors are parsed and logged
     * only.
     */
    private void checkPushyTokenStatus() {
        Log.d(TAG, "checkPushyTokenStatus");

        apiService = ApiServiceFactory.createPrivateService(this, app.getToken());
        apiService.listPushyTokens().enqueue(new Callback<List<PushyToken>>() {
            @Override
            public void onResponse(Call<List<PushyToken>> call, Response<List<PushyToken>> response) {
                Log.e(TAG, "onResponse:" + response.toString());
                if (response.isSuccessful()) {
                    Log.d("onResponse", response.body().toString());
                    List<PushyToken> tokenList = response.body();
                    if (tokenList.size() == 0) {
                        registerPushy();
                    }
                } else {
                    if(response.code() == 502) {
                        Toast.makeText(MainActivity.this, R.string.api_error_bad_gateway_502,Toast.LENGTH_SHORT).show();
                    } else {
                        APIError error = ApiErrorParser.fromResponse(response);
                        Log.d("apiError", error.toString());
                    }
                }
            }

            @Override
            public void onFailure(Call<List<PushyToken>> call, Throwable t) {

            }
        });
    }

    /**
     * Being an inner class, it reaches the activity's context and sendPushyTokenToServer.
     * doInBackground returns the caught exception instead of throwing it, so onPostExecute can
     * report it on the main thread.
     */
    private class PushyRegisterTask extends AsyncTask<Void, Void, Exception> {
        @Override
        protected Exception doInBackground(Void... args) {
            try {
                // Assign a unique token to this device
                String deviceToken = Pushy.register(getApplicationContext());

                // Log it for debugging purposes
                Log.d(TAG, "Pushy device token: " + deviceToken);

                // Keep the device token for the backend registration
                pushyDeviceToken = deviceToken;

                // Subscribes the device to the news topic after the token is stored; if this
                // throws, the token stays set but is not sent to the server.
                Pushy.subscribe("news", getApplicationContext());
            } catch (Exception exc) {
                // Return exc to onPostExecute
                return exc;
            }

            // Success
            return null;
        }

        @Override
        protected void onPostExecute(Exception exc) {
            onRegisterFinished(exc);
        }

        /**
         * Runs on the main thread through onPostExecute: a failure shows the exception text as a
         * long toast, success posts the token.
         */
        protected void onRegisterFinished(Exception exc) {
            if (exc != null) {
                // Show error as toast message
                Toast.makeText(getApplicationContext(), exc.toString(), Toast.LENGTH_LONG).show();
            } else {
                sendPushyTokenToServer();
            }
        }
    }

    /**
     * Lets fragments switch the bottom bar by index, 0 to 3 in the order the items were added in
     * onCreate.
     */
    public void setCurrentTab(int position) {
        bottomNavigation.setCurrentItem(position);
    }

    /**
     * isIgnoringBatteryOptimizations and the request action exist only from API 23, hence the
     * early return. When the app is not exempt, it asks for this package directly; if no activity
     * handles that, it opens the general battery optimization list with a toast about doing it by
     * hand, and if that also fails nothing more happens.
     */
    private void requestIgnoreBatteryOptimization() {
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }

        Intent intent = new Intent();
        String packageName = getPackageName();
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + packageName));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                try {
                    // Fall back to the general battery optimization settings
                    startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                    Toast.makeText(this, R.string.msg_request_doze_failed_manual, Toast.LENGTH_LONG).show();
                } catch (ActivityNotFoundException ignored) {
                }
            }
        }
    }

    /**
     * Runs signed in or out; a newer server version leads to the update dialog, and an error
     * response toasts its message and code.
     */
    private void checkAppVersion() {
        versionApi.getAppVersion().enqueue(new Callback<AppVersion>() {

            @Override
            public void onResponse(Call<AppVersion> call, Response<AppVersion> response) {

                if (response.isSuccessful()) {
                    Log.d("onResponse", "getAppVersion:" + response.body().toString());
                    AppVersion version = response.body();
                    compareVersionAndPrompt(version);
                } else {
                    APIError error = ApiErrorParser.parseErrorResponse(MainActivity.this, response);
                    Log.d("apiError", error.toString());
                    Toast.makeText(MainActivity.this, error.errors.message + ", " + error.code, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<AppVersion> call, Throwable t) {

            }
        });
    }

    /**
     * Compares the server's version_tag with the version string fixed in this method through
     * AppVersionCode; the dialog appears only when the fixed one is older, so an equal or newer
     * build sees nothing.
     */
    private void compareVersionAndPrompt(AppVersion serverVersion) {
        final String currentVersion = "0.10.16";
        AppVersionCode server = new AppVersionCode(serverVersion.version_tag);
        AppVersionCode current = new AppVersionCode(currentVersion);

        if(current.isOlderThan(server)){
            showUpdateDialog(serverVersion);
        }
    }

    /**
     * A null change_log becomes an empty message. The dialog cannot be cancelled by back or an
     * outside touch: the positive button opens a browser at a fixed base address followed by
     * version.url, the negative one just dismisses.
     */
    private void showUpdateDialog(final AppVersion version) {
        String changeLog = "";
        if(version.change_log != null){
            changeLog = version.change_log;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_update_without_change_log_msg)
                .setMessage(changeLog)
                .setCancelable(false)
                .setPositiveButton(R.string.go_to_update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://exchange.example" + version.url));
                    startActivity(intent);
            }
        }).setNegativeButton(R.string.update_next_time, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void setCurrencyPosition(int position){
        this.currencyPosition =  position;
    }

    public void setFiatPosition(int position){
        this.fiatPosition = position;
    }

    public void setBuyOffer(boolean buyOffer){
        this.buyOffer = buyOffer;
    }

    public int getCurrencyPosition(){
        return this.currencyPosition;
    }

    public int getFiatPosition(){
        return this.fiatPosition;
    }

    public boolean isBuyOffer(){
       return this.buyOffer;
    }
}
