package com.fenvavel.fragment;

import android.os.Bundle;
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
import com.fenvavel.api.model.Referral;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Screen with the signed-in user's referral link, order rewards and invited count. It loads them
 * again each time its view is created, and the QR button works only once they have arrived.
 */
public class ReferralInfoFragment extends BaseFragment {
    public static final String TAG = ReferralInfoFragment.class.getSimpleName();

    private AQuery query;
    private PrivateApiService referralService;
    private Fenvavel app;
    private Referral referral;

    public ReferralInfoFragment() {
        // Required empty public constructor
    }

    public static ReferralInfoFragment newInstance() {
        ReferralInfoFragment fragment = new ReferralInfoFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowBottomNavigation(false);
        setHomeAsUp(true);
        setTitle(getString(R.string.invite_friend));
        app = (Fenvavel) getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_referral_info, container, false);
        query = new AQuery(view);

        query.id(R.id.btn_qrcode).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The referral stays null until the first successful answer, so taps before that
                // do nothing.
                if (referral != null) {
                    ((MainActivity) getActivity()).showReferralQrcode(referral);
                }
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadReferralInfo();
    }

    private void loadReferralInfo() {
        pd.show();
        // Built on every load with the token stored at that moment, so a later sign-in is picked
        // up.
        referralService = ApiServiceFactory.createPrivateService(getContext(), app.getToken());
        referralService.getReferralInfo().enqueue(new Callback<Referral>() {

            @Override
            public void onResponse(Call<Referral> call, Response<Referral> response) {
                // The answer can arrive after the fragment has left its activity; then only the
                // progress dialog is closed and nothing touches the activity.
                if (getActivity() == null) {
                    pd.dismiss();
                    return;
                }
                if (response.isSuccessful()) {
                    Log.d("onResponse", response.body().toString());
                    referral = response.body();
                    showReferralInfo();
                } else {
                    APIError apiError = ApiErrorParser.fromResponse(response);
                    Log.d("apiError", apiError.toString());
                    // Code 7001 hands over to the activity's token-expired dialog; any other error
                    // shows the server's message.
                    if (apiError.code == 7001) {
                        ((MainActivity) getActivity()).showTokenExpiredDialog();
                    } else {
                        Toast.makeText(getActivity(), apiError.errors.message, Toast.LENGTH_SHORT).show();
                    }
                }
                // Reached on both the success and the error branch, so the dialog never stays open
                // after an answer.
                pd.dismiss();
            }

            @Override
            public void onFailure(Call<Referral> call, Throwable t) {
                pd.dismiss();
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.networ_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void showReferralInfo() {
        query.id(R.id.text_referral_link).text(referral.referral_link);
        StringBuilder rewards = new StringBuilder();
        if (referral.order_rewards != null) {
            // Each entry becomes one line of value, a space, then the upper-cased key, e.g. "eth"
            // -> "0.0004" gives "0.0004 ETH". Lines follow the map's iteration order.
            for (Map.Entry<String, String> reward : referral.order_rewards.entrySet()) {
                rewards.append(reward.getValue()).append(" ").append(reward.getKey().toUpperCase()).append("\n");
            }
        }
        // The trim drops the newline after the last line. With no rewards map the field is
        // emptied.
        query.id(R.id.text_order_rewards).text(rewards.toString().trim());
        query.id(R.id.text_referees_count).text(getString(R.string.referral_referees_count, referral.referees_count));
    }
}
