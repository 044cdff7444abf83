/*
 * Shows the signed-in user's accounts in a pull-to-refresh list, loaded from the private API with
 * the session token held by the Fenvavel application. A "hide zero" switch is saved in the "user"
 * shared preferences and sent as a flag on every fetch. Pulling the list, tapping the empty tip or
 * toggling the switch all call getAccounts. The last fetched list is kept in a field, so a
 * recreated view reuses it instead of fetching again. A failed response either opens the
 * activity's token-expired dialog or shows the server's message.
 */
package com.fenvavel.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.fenvavel.Fenvavel;
import com.fenvavel.R;
import com.fenvavel.activity.MainActivity;
import com.fenvavel.adapter.AccountListAdapter;
import com.fenvavel.api.client.ApiServiceFactory;
import com.fenvavel.api.client.ErrorUtils;
import com.fenvavel.api.client.PrivateApiService;
import com.fenvavel.api.model.APIError;
import com.fenvavel.api.model.Account;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AccountListFragment extends BaseListFragment {
    public static final String TAG = AccountListFragment.class.getSimpleName();

    private Fenvavel fenvavel;
    private PrivateApiService mPrivateClient;
    /**
     * Last successful fetch result; null means nothing has loaded yet, which makes onViewCreated
     * start a fetch.
     */
    private List<Account> accounts;
    public PullToRefreshListView pullToRefreshView;
    private AccountListAdapter mAccountListAdapter;
    private AQuery aq;
    SharedPreferences preferences;


    public static AccountListFragment newInstance() {
        AccountListFragment fragment = new AccountListFragment();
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
        // Holds the "account_hide_zero" flag, which defaults to true when it has never been saved.
        preferences = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_fragment_account, container, false);
        pullToRefreshView = (PullToRefreshListView) view.findViewById(R.id.pull_to_refresh_listView);
        aq = new AQuery(view);
        aq.id(R.id.emptyTipText).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pullToRefreshView.setRefreshing();
                getAccounts();
            }
        });
        // The saved state is applied before the listener is attached, so restoring it neither
        // writes the preference back nor starts a second fetch.
        aq.id(R.id.switch_hide_zero).checked(preferences.getBoolean("account_hide_zero", true));
        ((Switch) aq.id(R.id.switch_hide_zero).getView()).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply() saves in the background; getAccounts reads the switch view rather than
                // this preference, so the new value is used at once.
                preferences.edit().putBoolean("account_hide_zero", isChecked).apply();
                pullToRefreshView.setRefreshing();
                getAccounts();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView, so pullToRefreshView and aq are already set when the adapter
        // and listener are attached.
        mAccountListAdapter = new AccountListAdapter(getActivity());
        pullToRefreshView.getRefreshableView().setAdapter(mAccountListAdapter);
        pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                getAccounts();
            }
        });
        if (accounts == null) {
            pullToRefreshView.setRefreshing();
            getAccounts();
        } else {
            mAccountListAdapter.setData(accounts);
        }
    }

    public void getAccounts() {
        aq.id(R.id.empty).gone();
        // A new private service is built on each fetch so that it carries whatever token the
        // application holds now.
        mPrivateClient = ApiServiceFactory.createPrivateService(getContext(), fenvavel.getToken());
        boolean hide_zero = ((Switch) aq.id(R.id.switch_hide_zero).getView()).isChecked();
        Call<List<Account>> call = mPrivateClient.listAccounts(hide_zero);
        call.enqueue(new Callback<List<Account>>() {
            @Override
            public void onResponse(Call<List<Account>> call, Response<List<Account>> response) {
                // The response can arrive after the fragment has left its activity; stopping here
                // avoids using a null activity below.
                if (getActivity() == null) {
                    return;
                }
                if (response.isSuccessful()) {
                    Log.d("onResponse", response.body().toString());
                    // The result is stored even when the fragment is not visible, so a later
                    // onViewCreated can show it without fetching again.
                    accounts = response.body();
                    if (isVisible()) {
                        mAccountListAdapter.setData(accounts);
                    }
                } else {
                    APIError apiError = ErrorUtils.parseError(response);
                    Log.d("apiError", apiError.toString());
                    // An error code of 7001 goes to the activity's token-expired dialog instead of
                    // a toast.
                    if (apiError.code == 7001) {
                        ((MainActivity) getActivity()).showTokenExpiredDialog();
                    } else {
                        Toast.makeText(getActivity(), apiError.errors.message, Toast.LENGTH_SHORT).show();
                    }
                }
                pullToRefreshView.onRefreshComplete();
                // The empty view, hidden at the start of each fetch, comes back when nothing has
                // loaded, including after an error response with no earlier data.
                if (accounts == null || accounts.size() == 0) {
                    aq.id(R.id.empty).visible();
                }
            }

            @Override
            public void onFailure(Call<List<Account>> call, Throwable t) {
                // On a network failure only the spinner stops; the empty view stays hidden.
                pullToRefreshView.onRefreshComplete();
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.networ_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        if (position == 0) {
        } else {
            int offset = position - 1;

        }
    }
}
