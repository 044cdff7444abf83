/*
 * Settings screen with two notification switches stored as booleans in the "user" preferences
 * file. onCreate turns on the action bar with the setting title. onCreateView sets each switch
 * from its stored value, which defaults to true when absent, and then attaches a listener that
 * writes each change back under the same key with apply, so the stored value tracks the switch
 * without blocking the UI thread.
 */
package com.fenvavel.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.androidquery.AQuery;
import com.fenvavel.Fenvavel;
import com.fenvavel.R;
import com.fenvavel.api.client.PrivateApiClient;
import com.fenvavel.api.model.User;

public class SettingFragment extends BaseFragment {
    public final static String TAG = SettingFragment.class.getSimpleName();
    private AQuery aq;

    private User mUser;
    private Fenvavel fenvavel;
    private PrivateApiClient mPrivateClient;

    /**
     * Shared preferences holding the keys notification_order and notification_message.
     */
    SharedPreferences preferences;

    public SettingFragment() {
        // Required empty public constructor
    }

    public static SettingFragment newInstance() {
        SettingFragment fragment = new SettingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowActionBar(true);
        setTitle(getString(R.string.setting));

        fenvavel = (Fenvavel) getActivity().getApplication();
        preferences = getActivity().getSharedPreferences("user", Context.MODE_PRIVATE);

        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        aq = new AQuery(view);

        // The checked state is set before the listener is attached, so this initial value is not
        // written back.
        aq.id(R.id.switch_notification_order).checked(preferences.getBoolean("notification_order",true));

        //switch notification order
        Switch sw_nor = (Switch) aq.id(R.id.switch_notification_order).getView();
        sw_nor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // apply saves the change in the background, and later reads in this process
                // already see the new value.
                preferences.edit().putBoolean("notification_order",isChecked).apply();
            }
        });
        // Same order as the order switch: the stored value is read first, then the listener is
        // attached.
        aq.id(R.id.switch_notification_message).checked(preferences.getBoolean("notification_message",true));

        Switch sw_nom = (Switch) aq.id(R.id.switch_notification_message).getView();
        sw_nom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean("notification_message",isChecked).apply();
            }

        });

        return view;
    }
}
