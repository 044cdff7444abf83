/*
 * Shows one page of buy or sell offers for a single crypto and fiat currency pair, fetched from
 * the public offers API and shown in a pull-to-refresh list. Bundle arguments fix the pair and the
 * offer type in onCreate. loadOffers fetches page 1 and replaces the list, and loadMoreOffers
 * appends the next page when the adapter asks for more. Both share currentCall, page, hasMore and
 * the loading flag, and only one call is tracked at a time. The view must be built before either
 * load runs, because both use query and listView.
 */
package com.fenvavel.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.fenvavel.Fenvavel;
import com.fenvavel.R;
import com.fenvavel.activity.MainActivity;
import com.fenvavel.adapter.OfferListAdapter;
import com.fenvavel.api.client.ApiErrorParser;
import com.fenvavel.api.client.ApiServiceFactory;
import com.fenvavel.api.client.PublicApiService;
import com.fenvavel.api.model.APIError;
import com.fenvavel.api.model.Offer;
import com.fenvavel.util.OnGetMoreCallback;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Each instance serves one pair and one offer type taken from its arguments.
 */
public class OfferListFragment extends BaseListFragment {
    public static final String TAG = OfferListFragment.class.getSimpleName();
    private OfferListAdapter offerAdapter;
    private PublicApiService offerService;
    private String currency;
    private String fiatCurrency;
    private String offerType;
    private boolean buyOffer;
    private Call<List<Offer>> currentCall;
    private Fenvavel app;
    /**
     * Holds the whole result list: loadOffers replaces it and loadMoreOffers appends to it.
     */
    private List<Offer> offers;
    private PullToRefreshListView listView;
    /**
     * One-based page number sent to the API, together with pageSize.
     */
    private int page = 1;
    private boolean hasMore;
    /**
     * True only while a loadMoreOffers call is in flight, so a scroll to the end cannot start a
     * second one.
     */
    private AtomicBoolean loading = new AtomicBoolean(false);
    private int pageSize = 10;
    private AQuery query;

    public static OfferListFragment newInstance(Bundle args) {
        OfferListFragment fragment = new OfferListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHomeAsUp(false);
        app = (Fenvavel) getActivity().getApplicationContext();
        offerService = ApiServiceFactory.createPublicService(getContext());

        setMenuVisibility(false);
        if (getArguments() != null) {
            // With no "isBuyOffer" key this defaults to buy offers. With no arguments at all, the
            // type and currencies stay null.
            buyOffer = getArguments().getBoolean("isBuyOffer", true);
            if(buyOffer) {
                offerType = "BuyOffer";
            } else {
                offerType = "SellOffer";
            }
            currency = getArguments().getString("currency", "eth");
            fiatCurrency = getArguments().getString("fiat_currency", "cny");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.list_fragment_offer, container, false);
        listView =  (PullToRefreshListView) v.findViewById(R.id.pull_to_refresh_listView);
        query = new AQuery(v);
        // Tapping the empty-state view retries the full load.
        query.id(R.id.empty).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadOffers();

            }
        });

        query.id(R.id.progressContainer).gone();

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter reports when the list nears its end through the get-more callback set below.
        offerAdapter = new OfferListAdapter(getActivity(), buyOffer);
        listView.getRefreshableView().setAdapter(offerAdapter);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadOffers();
            }
        });
        offerAdapter.setOnGetMoreCallback(new OnGetMoreCallback() {
            @Override
            public void onGetMore() {
                // The page is advanced before the request, and loadMoreOffers moves it back if the
                // request fails.
                if (hasMore && !loading.get()) {
                    page += 1;
                    loadMoreOffers();
                }
            }
        });
        // Shows the refresh indicator for the first load, which onRefreshComplete clears when a
        // response arrives.
        listView.setRefreshing();
        loadOffers();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Cancels any request still in flight. Its onFailure sees the cancellation and touches no
     * views.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if(currentCall != null){
            currentCall.cancel();
        }
    }

    /**
     * onCreate calls this with false before any view exists. The query check keeps a visible page
     * from loading until its views are built, and a page that becomes visible later reloads from
     * page 1.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (menuVisible && query != null) {
            listView.setRefreshing();
            loadOffers();
        }
    }

    /**
     * Sets hasMore as well as the list. With a footer present, 7 offers (less than 10) means no
     * more pages, while 10 means maybe more. With no footer, hasMore is always true.
     */
    private void updateViews() {
        offerAdapter.setOffers(offers);
        if (offers.size() < pageSize && listView.getRefreshableView().getFooterViewsCount() > 0) {
            hasMore = false;
        } else {
            hasMore = true;
        }

        query.id(R.id.pull_to_refresh_listView).visible();
        if (offers.size() == 0) {
            query.id(R.id.empty).visible();
        } else {
            query.id(R.id.empty).gone();
        }
    }

    /**
     * Restarts from page 1. Any request in flight is cancelled and the loading flag is cleared, so
     * a cancelled load-more cannot block later paging.
     */
    public void loadOffers(){
        Log.d(TAG, "getOffers:" + currency + buyOffer);
        page = 1;
        query.id(R.id.empty).gone();
        if (currentCall != null) {
            currentCall.cancel();
        }
        loading.set(false);
        currentCall = offerService.listOffers(pageSize, page, currency, fiatCurrency, offerType);
        currentCall.enqueue(new Callback<List<Offer>>() {
            @Override
            public void onResponse(Call<List<Offer>> call, Response<List<Offer>> response) {
                if (response.isSuccessful()) {
                    Log.d("onResponse", response.body().toString());
                    offers = response.body();
                    // The data is stored even when hidden. Views are only updated while the
                    // fragment is visible.
                    if (isVisible()) {
                        updateViews();
                    }
                } else {
                    APIError apiError = ApiErrorParser.parseErrorResponse(getActivity(), response);
                    Log.d("apiError", apiError.toString());
                    Toast.makeText(getActivity(), apiError.errors.message + ", " + apiError.code,
                            Toast.LENGTH_SHORT).show();
                }
                // Runs for both success and error responses, so the refresh indicator never stays
                // on after a response.
                query.id(R.id.progressContainer).gone();
                listView.onRefreshComplete();
            }

            @Override
            public void onFailure(Call<List<Offer>> call, Throwable t) {
                // Cancelled calls come from loadOffers or onDetach replacing or dropping this
                // request, so they get no error toast.
                if (!call.isCanceled()) {
                    query.id(R.id.progressContainer).gone();
                    listView.onRefreshComplete();

                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.networ_error,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Fetches the current page and appends it to offers, reusing currentCall so that loadOffers or
     * onDetach can cancel it.
     */
    private void loadMoreOffers(){
        Log.d(TAG, "getMoreDataList page:" + page);
        loading.set(true);
        currentCall = offerService.listOffers(pageSize, page, currency, fiatCurrency, offerType);
        currentCall.enqueue(new Callback<List<Offer>>() {
            @Override
            public void onResponse(Call<List<Offer>> call, Response<List<Offer>> response) {
                if (response.isSuccessful()) {
                    Log.d("onResponse", response.body().toString());
                    offers.addAll(response.body());
                    offerAdapter.setOffers(offers);
                    // A short page ends paging. For example, 4 results with pageSize 10 sets
                    // hasMore to false.
                    if (response.body().size() < pageSize) {
                        hasMore = false;
                    }
                } else {
                    APIError apiError = ApiErrorParser.fromResponse(response);
                    Log.d("apiError", apiError.toString());
                    // Moves back to the last page that loaded, so the next get-more request asks
                    // for the same page again.
                    page -= 1;
                }
                loading.set(false);
            }

            @Override
            public void onFailure(Call<List<Offer>> call, Throwable t) {
                // A cancelled call changes nothing here. loadOffers, the path that cancels it,
                // resets page and loading itself.
                if (!call.isCanceled()) {
                    page -= 1;
                    loading.set(false);
                }
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Position 0 maps to offer 0, and each later position maps to the one before it. For
        // example, position 3 opens offer 2.
        int index = position != 0 ? position - 1 : position;
        Offer offer = offerAdapter.getOffer(index);
        Log.d(TAG, "onListItemClick offer.token:" + offer.token);
        if(!isOfferAllowed(offer)){
            return;
        }
        // A buy offer opens the sell detail screen, and any other type opens the buy detail
        // screen.
        if(offer.type.equals("BuyOffer")){
            ((MainActivity)getActivity()).showOfferSellDetail(offer.token);
        } else {
            ((MainActivity)getActivity()).showOfferBuyDetail(offer.token);
        }
    }

    /**
     * Blocks the offer only when a session exists, the offer requires an identified taker, and the
     * current user is not confirmed. In that case it shows a toast and returns false.
     */
    private boolean isOfferAllowed(Offer offer) {
        if (app.getSession() != null && offer.need_taker_identified
                && !app.getCurrentUser().identify_confirmed) {
            Toast.makeText(getActivity(), R.string.need_taker_identified,
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
}
