/*
 * Second step of signing in: the email and password from the previous screen arrive as arguments,
 * the user enters a one-time code, and all three go to the public sign-in endpoint. A successful
 * sign-in stores the auth, tells MainActivity, fetches the profile with the new token, and then
 * pops two screens off the back stack. The progress dialog pd, inherited from the base fragment,
 * stays up across both requests.
 */
package com.fenvavel.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.fenvavel.Fenvavel;
import com.fenvavel.R;
import com.fenvavel.activity.MainActivity;
import com.fenvavel.api.client.ApiErrorParser;
import com.fenvavel.api.client.ApiServiceFactory;
import com.fenvavel.api.client.PrivateApiService;
import com.fenvavel.api.client.PublicApiService;
import com.fenvavel.api.model.APIError;
import com.fenvavel.api.model.Auth;
import com.fenvavel.api.model.User;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OtpFragment extends BaseFragment {

    public static final String TAG = OtpFragment.class.getSimpleName();

    private AQuery query;

    /**
     * Both values come from the arguments and are held only so they can be re-sent together with
     * the code.
     */
    private String email;
    private String password;

    private PublicApiService authService;

    private Fenvavel app;

    private PrivateApiService userService;

    public OtpFragment() {
        // Required empty public constructor
    }

    /**
     * The keys "email" and "pwd" must match the ones onCreate reads back.
     */
    public static OtpFragment newInstance(String email, String pwd) {
        OtpFragment fragment = new OtpFragment();
        Bundle args = new Bundle();
        args.putString("email", email);
        args.putString("pwd", pwd);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the bottom navigation and shows an up arrow while the code is being entered.
        setShowBottomNavigation(false);
        setHomeAsUp(true);
        setTitle(getString(R.string.otp_title));

        if (getArguments() != null) {
            email = getArguments().getString("email");
            password = getArguments().getString("pwd");
        }

        // Uses the public service because no token exists until this sign-in succeeds.
        authService = ApiServiceFactory.createPublicService(getContext());
        app = (Fenvavel) getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sign_in_otp, container, false);
        query = new AQuery(view);


        query.id(R.id.btn_forget).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openForgetHelp();
            }
        });

        query.id(R.id.btn_error).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openErrorHelp();
            }
        });

        query.id(R.id.btn_send).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });



        return  view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the view exists because showKeyboard looks up edit_otp through query.
        showKeyboard();
    }
    public void openForgetHelp(){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Both help links open in an external browser rather than the in-app web view.
        intent.setData(Uri.parse("https://support.example/hc/zh-tw/articles/115002774652-%E5%85%A9%E6%AD%A5%E9%A9%97%E8%AD%89%E4%B8%9F%E5%A4%B1%E6%80%8E%E9%BA%BC%E8%BE%A6-"));
        startActivity(intent);
    }

    public void openErrorHelp(){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://support.example/hc/zh-tw/articles/115002778991-%E5%85%A9%E6%AD%A5%E9%A9%97%E8%AD%89%E9%8C%AF%E8%AA%A4%E6%80%8E%E9%BA%BC%E8%BE%A6-"));
        startActivity(intent);
    }

    /**
     * Only emptiness is checked; length and characters of the code are left to the server.
     */
    private boolean validateInput() {
        boolean isValid = true;
        if(query.id(R.id.edit_otp).getText().toString().isEmpty()) {
            Toast.makeText(getActivity(), R.string.error_otp_input_invalidate, Toast.LENGTH_SHORT).show();
            isValid = false;
        }

        return isValid;

    }
    public void submit() {
        if(validateInput()) {
            pd.show();

            Log.d(TAG, "signIn");
            String otp = query.id(R.id.edit_otp).getText().toString();
            Log.d(TAG, email);
            // The three trailing arguments are passed as empty strings.
            authService.signIn(email, password, otp, "", "", "").enqueue(new Callback<Auth>() {

                @Override
                public void onResponse(Call<Auth> call, Response<Auth> response) {
                    // Dismissed before the detach check so the dialog is never left showing.
                    pd.dismiss();
                    if (getActivity() == null) {
                        return;
                    }
                    if(response.isSuccessful()) {
                        Log.d("onResponse", response.body().toString());
                        Auth auth = response.body();
                        Log.d(TAG, "user_id:" + auth.user_id);

                        // Saves the auth before notifying MainActivity; loadUser then receives the
                        // token directly rather than reading it back from the application.
                        app.saveAuth(auth);
                        ((MainActivity)getActivity()).onLogin();
                        loadUser(auth.token);
                        Toast.makeText(getActivity(), R.string.success_sign_in, Toast.LENGTH_SHORT).show();

                    } else {
                        APIError apiError = ApiErrorParser.fromResponse(response);
                        Log.d("apiError", apiError.toString());
                        Toast.makeText(getActivity(), apiError.errors.message, Toast.LENGTH_SHORT).show();
                        // After the toast, error code 5010 returns to the previous screen; other
                        // codes keep the user here to retry.
                        if (apiError.code == 5010){
                            getActivity().onBackPressed();
                        }

                    }
                }

                @Override
                public void onFailure(Call<Auth> call, Throwable t) {
                    pd.dismiss();
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.networ_error, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

    }
    /**
     * Builds a private service from the new token and shows pd again. On success it caches the
     * user and presses back twice, leaving this screen and the one that opened it; pd is dismissed
     * on every path.
     */
    private void loadUser(final String token) {
        pd.show();
        userService = ApiServiceFactory.createPrivateService(getContext(), token);
        userService.getUser().enqueue(new Callback<User>() {

            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if(response.isSuccessful()) {
                    app.setUser(response.body());
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                        getActivity().onBackPressed();
                    }
                } else if (getActivity() != null) {
                    APIError apiError = ApiErrorParser.fromResponse(response);
                    Log.d("apiError", apiError.toString());

                    // Only code 7001 gets visible feedback; other error responses are just logged.
                    if(apiError.code == 7001) {
                        ((MainActivity) getActivity()).showTokenExpiredDialog();
                    }
                }
                pd.dismiss();
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                pd.dismiss();
            }
        });
    }

    /**
     * showSoftInput alone may not raise the keyboard for an unfocused field, so a synthetic tap
     * follows 200 ms later.
     */
    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(query.id(R.id.edit_otp).getEditText(), InputMethodManager.SHOW_IMPLICIT);

        // Simulate a tap on the field so it takes focus
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The down and up events form one tap at coordinates 0,0, relative to the field
                // itself.
                query.id(R.id.edit_otp).getEditText().dispatchTouchEvent(MotionEvent.obtain(
                        SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_DOWN, 0, 0, 0));
                query.id(R.id.edit_otp).getEditText().dispatchTouchEvent(MotionEvent.obtain(
                        SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_UP, 0, 0, 0));
            }
        }, 200);
    }

}
