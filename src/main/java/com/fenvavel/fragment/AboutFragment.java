/*
 * Shows the app name and the installed version name, with bottom navigation hidden and an up arrow
 * shown. The BaseFragment settings are made in onCreate, before the view exists. The version is
 * read from the package manager each time the view is built.
 */
package com.fenvavel.fragment;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.fenvavel.R;

public class AboutFragment extends BaseFragment {
    public static final String TAG = AboutFragment.class.getSimpleName();

    private AQuery query;

    public AboutFragment() {
        // Required empty public constructor
    }

    /**
     * The bundle is empty but is still set, so getArguments returns non-null.
     */
    public static AboutFragment newInstance() {
        AboutFragment fragment = new AboutFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowBottomNavigation(false);
        setHomeAsUp(true);
        setTitle(getString(R.string.about));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        query = new AQuery(view);
        query.id(R.id.text_app_name).text(R.string.app_name);
        // Looks up the app's own package. If the lookup throws, the version text is left unset and
        // the exception is only printed.
        try {
            String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            query.id(R.id.text_version).text(getString(R.string.about_version, version));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return view;
    }
}
