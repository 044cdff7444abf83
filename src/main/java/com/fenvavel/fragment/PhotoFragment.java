/*
 * Full-screen image viewer. The url given to newInstance is stored in the arguments, read in
 * onCreate and loaded by AQuery when the view is built. Bottom navigation is hidden and an up
 * arrow is shown.
 */
package com.fenvavel.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.fenvavel.R;

public class PhotoFragment extends BaseFragment {
    public static final String TAG = PhotoFragment.class.getSimpleName();

    private AQuery query;
    private String url;

    public PhotoFragment() {
        // Required empty public constructor
    }

    public static PhotoFragment newInstance(String url) {
        PhotoFragment fragment = new PhotoFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowBottomNavigation(false);
        setHomeAsUp(true);
        // Without arguments, url stays null and the image view receives a null url.
        if (getArguments() != null) {
            url = getArguments().getString("url");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo, container, false);
        query = new AQuery(view);
        Log.d(TAG, "url:" + url);
        query.id(R.id.img_photo).image(url);
        return view;
    }
}
