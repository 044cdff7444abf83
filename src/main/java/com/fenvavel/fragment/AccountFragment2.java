/*
 * Renders the account screen in one of two states, chosen on every resume by whether the
 * application holds a token. When signed in, it first paints the cached user from the application,
 * then fetches a fresh user through the private API and repaints with it. On both paths it
 * registers the visitor with Intercom. Sign-out runs from a confirmation dialog to an API call,
 * then clears the session and repaints the signed-out state. Every navigation action casts the
 * host to MainActivity, so the fragment only works inside that activity.
 */
package com.fenvavel.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.fenvavel.Fenvavel;
import com.fenvavel.R;
import com.fenvavel.activity.MainActivity;
import com.fenvavel.api.client.ApiErrorParser;
import com.fenvavel.api.client.ApiServiceFactory;
import com.fenvavel.api.client.PrivateApiService;
import com.fenvavel.api.model.APIError;
import com.fenvavel.api.model.User;
import com.fenvavel.util.UnitUtil;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UserAttributes;
import io.intercom.android.sdk.identity.Registration;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AccountFragment2 extends BaseFragment {

    public static final String TAG = AccountFragment2.class.getSimpleName();

    private AQuery query;
    /**
     * Latest profile, first taken from the application cache and later replaced by the API
     * response; refreshUserInfo dereferences it, so it must be set before that method runs.
     */
    private User user;
    /**
     * Created only in the signed-in branch of onResume. signOut relies on it, and signOut is
     * reachable only through the logout button that refreshUserInfo binds in that same branch.
     */
    private PrivateApiService userService;

    private Fenvavel app;

    public AccountFragment2() {
        // Required empty public constructor
    }

    /**
     * Attaches an empty Bundle, so getArguments is non-null even though no keys are read.
     */
    public static AccountFragment2 newInstance() {
        AccountFragment2 fragment = new AccountFragment2();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHomeAsUp(false);
        // Caches the application object for onResume and the callbacks; the cast requires the
        // app's Application class to be Fenvavel, and the fragment must already be attached.
        app = (Fenvavel) getActivity().getApplication();
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_user, container, false);
        // Every later id() lookup searches this inflated root, so refreshUserInfo and
        // showSignedOutState can only run after onCreateView.
        query = new AQuery(view);

        query.id(R.id.text_help_center).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openHelpCenter();
            }
        });

        query.id(R.id.text_about_us).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAboutUs();
            }
        });

        query.id(R.id.text_web).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWebsite();
            }
        });

        query.id(R.id.text_identify_confirmed).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showIdentifyStatus();
            }
        });

        query.id(R.id.contact).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMessenger();
            }
        });

        query.id(R.id.text_setting).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSettings();
            }
        });

        query.id(R.id.holder_about).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAbout();
            }
        });

        query.id(R.id.text_about).text(getString(R.string.about));

        // The version label is a fixed literal rather than read from package info.
        query.id(R.id.text_version).text("  V 0.10.16");

        query.id(R.id.text_invite_friend).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inviteFriend();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The launcher is hidden on both resume and pause, so it stays hidden while this screen is
        // shown.
        Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE);

        // No token means signed out: the header becomes a login entry and Intercom gets an
        // anonymous registration.
        if (app.getToken() == null) {
            showSignedOutState();

            Intercom.client().registerUnidentifiedUser();
        } else {
            // Paints the cached profile at once so the screen is filled before loadUserInfo's
            // network result arrives and repaints it.
            user = app.getCurrentUser();
            refreshUserInfo();
            userService =  ApiServiceFactory.createPrivateService(getContext(), app.getToken());
            loadUserInfo();
            // Intercom identity is the numeric current user id converted to a String.
            Registration registration = Registration.create().withUserId(String.valueOf(app.getCurrentUserId()));
            Intercom.client().registerIdentifiedUser(registration);

            // Contact attributes are pushed only when the application has a stored email;
            // SignUpFragment saves that email before its request. The values themselves come from
            // the current user object.
            if(!app.getEmail().isEmpty()) {
                UserAttributes userAttributes = new UserAttributes.Builder()
                        .withEmail(app.getCurrentUser().email)
                        .withPhone(app.getCurrentUser().phone_number)
                        .build();
                Intercom.client().updateUser(userAttributes);
            }
        }
        ((MainActivity) getActivity()).fetchUnreadMessages();
    }

    /**
     * Switches the layout to the signed-in state. Clearing the header listener with null undoes
     * the login click that showSignedOutState installs, and the logout button is bound here
     * because it exists only in this state.
     */
    private void refreshUserInfo() {

        query.id(R.id.text_logout).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmSignOut();
            }
        });

        query.id(R.id.text_logout).visible();
        query.id(R.id.holder_user_info).visible();
        query.id(R.id.holder_user).clicked(null);
        query.id(R.id.text_sign_in_up_hint).gone();

        // A null or empty image path falls back to the bundled account icon; otherwise the path is
        // appended to the fixed host string, so it is expected to begin with a slash.
        if(user.image_url != null && !user.image_url.isEmpty()) {
            query.id(R.id.img_user).image("https://exchange.example" + user.image_url);
        } else {
            query.id(R.id.img_user).image(R.drawable.icon_account);
        }

        query.id(R.id.text_name).text(user.name);
        query.id(R.id.text_successful_trading_orders_count).text(R.string.successful_trading_orders_count, user.successful_trading_orders_count);
        query.id(R.id.text_trusted_count).text(R.string.trusted_count, user.trusted_count);
        // The raw average rating is formatted by UnitUtil.getAvgRating before being substituted
        // into the string resource.
        query.id(R.id.text_avg_recieved_reviews_rating).text(R.string.avg_recieved_reviews_rating, UnitUtil.getAvgRating(user.avg_recieved_reviews_rating));
        query.id(R.id.text_identify_confirmed).visible();
    }

    /**
     * Mirror of refreshUserInfo: hides logout, profile details and the identity row, shows the
     * sign-in hint, and makes a tap on the header open the login screen.
     */
    private void showSignedOutState() {
        query.id(R.id.img_user).image(R.drawable.icon_account);
        query.id(R.id.holder_user).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLogin();
            }
        });

        query.id(R.id.text_logout).gone();

        query.id(R.id.text_name).text(R.string.sign_in);
        query.id(R.id.text_sign_in_up_hint).visible();
        query.id(R.id.holder_user_info).gone();

        query.id(R.id.text_identify_confirmed).gone();
    }
    /**
     * Fetches the profile with the stored token. On success it replaces the field, writes it back
     * to the application cache and repaints; on an error response it parses the body into an
     * APIError.
     */
    private void loadUserInfo() {
        userService.getUser().enqueue(new Callback<User>() {

            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if(response.isSuccessful()) {
                    Log.d("onResponse", response.body().toString());
                    user = response.body();
                    app.setUser(user);
                    refreshUserInfo();
                } else {
                    APIError apiError = ApiErrorParser.fromResponse(response);
                    Log.d("apiError", apiError.toString());
                    // Once detached there is no activity for a dialog or toast, so the error is
                    // only logged.
                    if (getActivity() == null) {
                        return;
                    }
                    // Code 7001 is routed to MainActivity's token-expired dialog; any other code
                    // shows the server's message.
                    if(apiError.code == 7001) {
                        ((MainActivity) getActivity()).showTokenExpiredDialog();
                    } else {
                        Toast.makeText(getActivity(), apiError.errors.message, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Only the positive button calls signOut; cancel just dismisses, leaving the session intact.
     */
    public void confirmSignOut(){
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_sign_out_title)
                .setMessage(R.string.dialog_sign_out_msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();

                        signOut();
                    }

                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }).show();
    }
    public void openLogin() {
        ((MainActivity) getActivity()).showSignIn();
    }

    public void openHelpCenter() {
        ((MainActivity) getActivity()).showWebView("https://support.example/hc/zh-cn/categories/115000223312-%E5%B8%AE%E5%8A%A9%E4%B8%AD%E5%BF%83", getString(R.string.help_center));
    }
    public void openAboutUs() {
        ((MainActivity) getActivity()).showWebView("https://exchange.example/company", getString(R.string.about_us));
    }

    public void openWebsite() {
        // Unlike the help pages, the website opens in an external browser through an ACTION_VIEW
        // intent.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://exchange.example"));
        startActivity(browserIntent);
    }

    public void openSettings() {
        ((MainActivity) getActivity()).showSetting();
    }

    public void openAbout() {
        ((MainActivity) getActivity()).showAbout();
    }

    public void signOut() {
        // Calls the sign-out endpoint with the current token. On success the order is:
        // MainActivity.onLogout, then clearSession, then repaint, so local state is dropped only
        // after the server accepts.
        userService.signOut().enqueue(new Callback<Void>() {

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // Returns before any branch, because each branch needs the activity for casts or
                // toasts.
                if (getActivity() == null) {
                    return;
                }
                if(response.isSuccessful()) {
                    Log.d("onResponse", "sign out successful");
                    ((MainActivity) getActivity()).onLogout();
                    app.clearSession();
                    showSignedOutState();
                    Toast.makeText(getActivity(), R.string.success_sign_out, Toast.LENGTH_SHORT).show();
                } else {
                    APIError apiError = ApiErrorParser.fromResponse(response);
                    Log.d("apiError", apiError.toString());
                    // Same error routing as loadUserInfo: 7001 shows the token-expired dialog,
                    // anything else the server message.
                    if(apiError.code == 7001) {
                        ((MainActivity) getActivity()).showTokenExpiredDialog();
                    } else {
                        Toast.makeText(getActivity(), apiError.errors.message, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.networ_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void openMessenger() {
        Intercom.client().displayMessenger();
    }

    public void inviteFriend() {
        // Inviting needs a signed-in user; without a token the user is sent to login instead.
        if(app.getToken() == null) {
            openLogin();
        } else {
            ((MainActivity) getActivity()).showReferralInfo();
        }
    }

    private void showIdentifyStatus() {
        // Reads the application's current user rather than the field. Because the row is hidden in
        // the signed-out state, this only runs once a user is cached. The unconfirmed message uses
        // a long toast.
        if(app.getCurrentUser().identify_confirmed) {
            Toast.makeText(getActivity(), R.string.identify_confirmed_done, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getActivity(), R.string.dialog_identify_confirmed_msg, Toast.LENGTH_LONG).show();
        }

    }
}
