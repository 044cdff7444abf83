package com.fenvavel.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.geetest.sdk.Bind.GT3GeetestBindListener;
import com.geetest.sdk.Bind.GT3GeetestUtilsBind;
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

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Email and password sign-in behind a verification dialog. On success it stores the auth, loads
 * the user and steps back to the previous screen; code 5011 sends the user on to the one-time
 * password screen.
 */
public class SignInFragment extends BaseFragment {

    public static final String TAG = SignInFragment.class.getSimpleName();

    private AQuery query;
    private PublicApiService authService;
    private PrivateApiService userService;

    private Fenvavel app;

    private GT3GeetestUtilsBind geetestUtils;

    public SignInFragment() {
        // Required empty public constructor
    }

    public static SignInFragment newInstance() {
        SignInFragment fragment = new SignInFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        geetestUtils = new GT3GeetestUtilsBind(getActivity());

        setShowBottomNavigation(false);
        authService = ApiServiceFactory.createPublicService(getContext());

        app = (Fenvavel) getActivity().getApplication();

        setHomeAsUp(true);
        setTitle(getString(R.string.sign_in));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sign_in, container, false);
        query = new AQuery(view);

        // Prefills the last email saved on this device.
        if (app.getEmail() != null) {
            query.id(R.id.edit_email).text(app.getEmail());
        }

        query.id(R.id.btn_sign_in).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked before the dialog opens, so empty fields get a toast without any
                // verification round.
                if (validateInput()) {
                    startGeetest();
                }
            }
        });

        query.id(R.id.text_sign_up).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).showSignUp();
            }
        });

        return view;
    }

    /**
     * Checks only that the trimmed fields are non-empty and reports just the first empty one,
     * email before password. signIn trims the same way, so a password's outer spaces are never
     * sent.
     */
    private boolean validateInput() {
        String email = query.id(R.id.edit_email).getText().toString().trim();
        String pwd = query.id(R.id.edit_pwd).getText().toString().trim();
        boolean isValid = true;

        if (email.isEmpty()) {
            Toast.makeText(getActivity(), R.string.error_email_input_empty, Toast.LENGTH_SHORT).show();
            isValid = false;
        } else if (pwd.isEmpty()) {
            Toast.makeText(getActivity(), R.string.error_pwd_input_empty, Toast.LENGTH_SHORT).show();
            isValid = false;
        }
        return isValid;
    }

    private void startGeetest() {
        geetestUtils.getGeetest(getActivity(), "https://exchange.example/api/v0/public/gee_test/register", null, null, new GT3GeetestBindListener() {
            @Override
            public void gt3CloseDialog(int num) {

            }

            @Override
            public boolean gt3SetIsCustom() {
                return true;
            }

            @Override
            public void gt3GetDialogResult(boolean status, String result) {
                // Only a passed verification goes on; its JSON result carries the three values the
                // sign-in request needs. If the result does not parse, the trace is printed and no
                // request is sent.
                if (status) {
                    try {
                        JSONObject res_json = new JSONObject(result);

                        Log.d(TAG, "geetest_challenge:" + res_json.optString("geetest_challenge"));
                        Log.d(TAG, "geetest_validate:" + res_json.optString("geetest_validate"));
                        Log.d(TAG, "geetest_seccode:" + res_json.optString("geetest_seccode"));

                        signIn(res_json);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void gt3DialogReady() {

            }

            @Override
            public void gt3GeetestStatisticsJson(JSONObject jsonObject) {

            }

            @Override
            public void gt3DialogOnError(String s) {
                Log.d(TAG, "gt3DialogOnError:" + s);
            }
        });

        geetestUtils.setDialogTouch(true);
    }

    public void signIn(JSONObject res_json) {
        // Checked and read again here because the fields may have changed while the dialog was
        // open. The email is saved before the request, so the next visit is prefilled even if
        // sign-in fails.
        if (validateInput()) {
            Log.d(TAG, "signIn");
            pd.show();
            final String email = query.id(R.id.edit_email).getText().toString().trim();
            final String pwd = query.id(R.id.edit_pwd).getText().toString().trim();
            app.saveEmail(email);
            // optString does not throw when a verification field is missing.
            authService.signIn(email, pwd, "", res_json.optString("geetest_challenge"), res_json.optString("geetest_validate"), res_json.optString("geetest_seccode")).enqueue(new Callback<Auth>() {

                @Override
                public void onResponse(Call<Auth> call, Response<Auth> response) {
                    // Closed before the activity check, so the progress dialog goes away even when
                    // the fragment has left its activity.
                    pd.dismiss();
                    if (getActivity() == null) {
                        return;
                    }
                    if (response.isSuccessful()) {
                        // The verification dialog is finished on success and on the one-time
                        // password answer, and closed on every other error and on network failure.
                        geetestUtils.gt3TestFinish();
                        Log.d("onResponse", response.body().toString());
                        Auth auth = response.body();
                        Log.d(TAG, "user_id:" + auth.user_id);

                        // The auth is stored before the activity hears of the login and before the
                        // user request, so the new token is already saved for both.
                        app.saveAuth(auth);
                        ((MainActivity) getActivity()).onLogin();
                        loadUser(auth.token);
                        Toast.makeText(getActivity(), R.string.success_sign_in, Toast.LENGTH_SHORT).show();
                    } else {
                        APIError apiError = ApiErrorParser.fromResponse(response);
                        Log.d("apiError", apiError.toString());
                        // 5011: this user has a one-time password, ask for it
                        if (apiError.code == 5011) {
                            // Email and password go on to the next screen, which needs them again
                            // together with the one-time password.
                            geetestUtils.gt3TestFinish();
                            ((MainActivity) getActivity()).showSignInOtp(email, pwd);
                        } else {
                            geetestUtils.gt3TestClose();
                            Toast.makeText(getActivity(), apiError.errors.message, Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void onFailure(Call<Auth> call, Throwable t) {
                    geetestUtils.gt3TestClose();
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.networ_error, Toast.LENGTH_SHORT).show();
                    }
                    pd.dismiss();
                }
            });
        }
    }

    /**
     * Fetches the user with the new token, stores it, then leaves the sign-in screen through a
     * back press. A network failure only closes the progress dialog.
     */
    private void loadUser(final String token) {
        pd.show();
        userService = ApiServiceFactory.createPrivateService(getContext(), token);
        userService.getUser().enqueue(new Callback<User>() {

            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if (response.isSuccessful()) {
                    // Stored even when the fragment has left its activity; only navigation and
                    // messages need the activity.
                    app.setUser(response.body());
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                } else if (getActivity() != null) {
                    APIError apiError = ApiErrorParser.fromResponse(response);
                    Log.d("apiError", apiError.toString());
                    if (apiError.code == 7001) {
                        ((MainActivity) getActivity()).showTokenExpiredDialog();
                    } else {
                        Toast.makeText(getActivity(), apiError.errors.message, Toast.LENGTH_SHORT).show();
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
}
