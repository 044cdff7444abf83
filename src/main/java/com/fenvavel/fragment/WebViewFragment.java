/*
 * Shows a web page inside the app with JavaScript enabled, using the url and title passed to
 * newInstance. canGoBack and goBack expose the page history so a caller can step back through it.
 */
package com.fenvavel.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.androidquery.AQuery;
import com.fenvavel.R;

public class WebViewFragment extends BaseFragment {
    public static final String TAG = WebViewFragment.class.getSimpleName();

    private AQuery query;
    private WebView webView;
    private String url;

    public WebViewFragment() {
        // Required empty public constructor
    }

    public static WebViewFragment newInstance(String url, String title) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowBottomNavigation(false);
        setHomeAsUp(true);
        // Without arguments, url stays null and no title is set.
        if (getArguments() != null) {
            url = getArguments().getString("url");
            setTitle(getArguments().getString("title"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webview, container, false);
        query = new AQuery(view);

        webView = (WebView) query.id(R.id.webview).getView();
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        Log.d(TAG, "url:" + url);
        webView.loadUrl(url);

        return view;
    }

    public boolean canGoBack() {
        // Returns false before onCreateView has created the WebView.
        return webView != null && webView.canGoBack();
    }

    public void goBack() {
        // onCreateView must have run first. Call this only after canGoBack returns true.
        webView.goBack();
    }
}
