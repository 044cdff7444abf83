/*
 * Builds the account tab, which shows either a signed-out layout that invites sign-in or the
 * current user's profile and stats. Menu taps go to MainActivity screens, in-app web pages or the
 * Intercom messenger. Each onResume re-checks the application's token. With a token it renders the
 * cached user at once, builds an authenticated client, then refreshes the user from the server and
 * renders again. It also registers the visitor with Intercom, either anonymously or by id and
 * email. Signing out needs a confirmation dialog and then a server call, and only a successful
 * call clears the session and restores the signed-out layout.
 */
package com.fenvavel.fragment;

import android.content.DialogInterface;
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
import com.fenvavel.api.client.ApiServiceFactory;
import com.fenvavel.api.client.ErrorUtils;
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

public class UserFragment extends BaseFragment{

    public static final String TAG = UserFragment.class.getSimpleName();

    /**
     * Application object holding the token, current user and session; it is cast in onCreate, so
     * the host activity's application must be a Fenvavel.
     */
    private Fenvavel fenvavel;
    /**
     * Authenticated client, built in onResume only when a token exists; getUser and signOut both
     * rely on it having been set there.
     */
    private PrivateApiService mPrivateClient;
    /**
     * Bound to the inflated root view in onCreateView; the UI setters use it, so they only work
     * once the view exists.
     */
    private AQuery aq;
    /**
     * User rendered by setSignInUI: first the locally cached copy, then the server copy once
     * getUser succeeds.
     */
    private User mUser;


    public UserFragment() {
    }

    /**
     * The arguments bundle is left empty and onCreate reads nothing from it.
     */
    public static UserFragment newInstance() {
        UserFragment fragment = new UserFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowActionBar(false);

        fenvavel = (Fenvavel) getActivity().getApplication();

        if (getArguments() != null) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user, container, false);

        aq = new AQuery(view);

        // AQuery calls the named public method on this fragment when the view is clicked, so
        // renaming a handler or adding parameters silently unbinds its click.
        aq.id(R.id.text_help_center).clicked(this, "openHelpCenter");
        aq.id(R.id.text_about_us).clicked(this, "openAbouts");
        aq.id(R.id.text_web).clicked(this, "openWebsite");
        aq.id(R.id.contact).clicked(this, "openContact");
        aq.id(R.id.text_setting).clicked(this, "openSetting");
        aq.id(R.id.holder_about).clicked(this, "openAbout");
        aq.id(R.id.text_about).text(getString(R.string.about));
        aq.id(R.id.text_version).text("  V 0.10.10");

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the Intercom floating launcher here and again in onPause, so this screen reaches
        // the messenger only through the contact row.
        Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE);

        // No token means signed out: the profile UI is reset and the visitor is registered with
        // Intercom as unidentified.
        if(fenvavel.getToken() == null){
            setSignOutUI();

            Intercom.client().registerUnidentifiedUser();

        } else {
            // The cached user is rendered first so the screen is filled before the network refresh
            // in getUser completes.
            mUser = fenvavel.getCurrentUser();

            setSignInUI();

            // The client is rebuilt on every resume with the current token, so a token obtained on
            // another screen is picked up here.
            mPrivateClient = ApiServiceFactory.createPrivateService(getContext(), fenvavel.getToken());

            getUser();

            // Intercom identity uses the numeric user id turned into a string plus the cached
            // email, followed by an attribute update carrying the same email.
            Registration registration = Registration.create().withUserId(String.valueOf(fenvavel.getCurrentUserId())).withEmail(fenvavel.getCurrentUser().email);
            Intercom.client().registerIdentifiedUser(registration);

            UserAttributes userAttributes = new UserAttributes.Builder()
                    .withEmail(fenvavel.getCurrentUser().email)
                    .build();
            Intercom.client().updateUser(userAttributes);
        }

        ((MainActivity)getActivity()).fetchUnreadMessages();
    }

    /**
     * Fills the signed-in layout from mUser, so mUser must be set before the call; it also rebinds
     * the logout row to the confirmation dialog.
     */
    private void setSignInUI(){

        aq.id(R.id.text_logout).clicked(this, "showSignOutDialog");
        aq.id(R.id.text_sign_in_up_hint).gone();

        // A non-empty image_url is a path appended to the site's base URL; a null or empty one
        // falls back to the default account icon.
        if(mUser.image_url != null && !mUser.image_url.isEmpty())
            aq.id(R.id.img_user).image("https://app.example" + mUser.image_url);
        else
            aq.id(R.id.img_user).image(R.drawable.icon_account);

        aq.id(R.id.text_name).text(mUser.name);
        // Each count is formatted through its string resource; the rating first goes through
        // UnitUtil.getAvgRating.
        aq.id(R.id.text_successful_trading_orders_count).text(R.string.successful_trading_orders_count, mUser.successful_trading_orders_count);
        aq.id(R.id.text_trusted_count).text(R.string.trusted_count, mUser.trusted_count);
        aq.id(R.id.text_avg_recieved_reviews_rating).text(R.string.avg_recieved_reviews_rating, UnitUtil.getAvgRating(mUser.avg_recieved_reviews_rating));
    }

    /**
     * Restores the signed-out look; after this, tapping the user header opens sign-in through
     * login.
     */
    private void setSignOutUI(){
        aq.id(R.id.img_user).image(R.drawable.icon_account);
        aq.id(R.id.holder_user).clicked(this, "login");
        aq.id(R.id.text_logout).gone();
        aq.id(R.id.text_name).text(R.string.sign_in);
        aq.id(R.id.text_sign_in_up_hint).visible();
        aq.id(R.id.holder_user_info).gone();
    }

    /**
     * Refreshes the profile asynchronously; on success the server copy replaces mUser, is stored
     * back on the application and is rendered again.
     */
    private void getUser(){
        Call<User> call = mPrivateClient.getUser();

        call.enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if (response.isSuccessful()){
                    Log.d("onResponse", response.body().toString());

                    mUser = response.body();
                    fenvavel.setUser(mUser);

                    setSignInUI();

                } else {
                    APIError apiError = ErrorUtils.parseError(response);
                    Log.d("apiError", apiError.toString());

                    // Error code 7001 hands off to MainActivity's token-expired dialog; any other
                    // error shows the server's message as a toast.
                    if(apiError.code == 7001){
                        ((MainActivity)getActivity()).showTokenExpiredDialog();
                    } else {
                        Toast.makeText(getActivity(), apiError.errors.message, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            // Transport failures are ignored here, which leaves the cached profile on screen.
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
     * Only the OK button goes on to signOut; cancel just dismisses the dialog.
     */
    public void showSignOutDialog(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_sign_out_title)
                .setMessage(R.string.dialog_sign_out_msg)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                signOut();
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        });
        dialog.show();
    }

    /**
     * Delegates to MainActivity; it is bound to the user header only while the signed-out layout
     * is shown.
     */
    public void login(){
        ((MainActivity)getActivity()).showSignIn();
    }

    /**
     * The help center, about-us page and website all open in MainActivity's in-app web view under
     * a localized title.
     */
    public void openHelpCenter(){
        ((MainActivity)getActivity()).showWebView("https://helpdesk.example/hc/zh-cn/categories/115000223312-%E5%B8%AE%E5%8A%A9%E4%B8%AD%E5%BF%83", getString(R.string.help_center));
    }

    public void openAbouts(){
        ((MainActivity)getActivity()).showWebView("https://app.example/company", getString(R.string.about_us));
    }

    public void openWebsite(){
        ((MainActivity)getActivity()).showWebView("https://app.example", getString(R.string.web));
    }

    public void openSetting(){
        ((MainActivity)getActivity()).showSetting();
    }

    public void openAbout(){
        ((MainActivity)getActivity()).showAbout();
    }

    /**
     * Asks the server to end the session; local state is cleared only after a successful response,
     * so a failed call leaves the user signed in here.
     */
    public void signOut(){
        Call<Void> call = mPrivateClient.signOut();

        call.enqueue(new Callback<Void>() {

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()){
                    // Order on success: MainActivity is notified first, then the application
                    // session is cleared, then the layout switches and a toast confirms.
                    Log.d("onResponse", "sign out successful");


                    ((MainActivity)getActivity()).onLogout();

                    fenvavel.clearSession();

                    setSignOutUI();

                    Toast.makeText(getActivity(), R.string.success_sign_out, Toast.LENGTH_SHORT).show();

                } else {
                    APIError apiError = ErrorUtils.parseError(response);
                    Log.d("apiError", apiError.toString());

                    if(apiError.code == 7001){
                        ((MainActivity)getActivity()).showTokenExpiredDialog();
                    } else {
                        Toast.makeText(getActivity(), apiError.errors.message, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                // Unlike getUser, a transport failure here is reported to the user with a toast.
                Toast.makeText(getActivity(), R.string.networ_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Opens the Intercom messenger for whichever visitor onResume registered.
     */
    public void openContact(){
        Intercom.client().displayMessenger();
    }
}
