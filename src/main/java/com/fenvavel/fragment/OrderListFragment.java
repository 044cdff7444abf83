/*
 * Shows a paged list of the signed-in user's orders, filtered by the role and states passed in the
 * arguments. onViewCreated needs a token. It sets up the adapter, the "more" footer,
 * pull-to-refresh and the adapter's get-more callback, then calls loadFirstPage. The fields page,
 * hasMore, isLoadingMore and orders are shared. loadFirstPage and refresh reset page to 1 and
 * replace orders, while the get-more callback increments page and loadNextPage appends.
 * loadNextPage and refresh reuse the orderService built in loadFirstPage, so loadFirstPage must
 * run first.
 */
package com.fenvavel.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.fenvavel.Fenvavel;
import com.fenvavel.R;
import com.fenvavel.activity.MainActivity;
import com.fenvavel.adapter.OrderAdapter;
import com.fenvavel.api.client.ApiErrorParser;
import com.fenvavel.api.client.ApiServiceFactory;
import com.fenvavel.api.client.PrivateApiService;
import com.fenvavel.api.model.APIError;
import com.fenvavel.api.model.Order;
import com.fenvavel.util.OnGetMoreCallback;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class OrderListFragment extends BaseListFragment {

    public static final String TAG = OrderListFragment.class.getSimpleName();
    /**
     * Role and states come from the arguments and go unchanged into every listOrders call.
     */
    private String role;
    private PullToRefreshListView listView;
    private String[] states;
    private PrivateApiService orderService;
    /**
     * First-page and refresh responses replace this list, and next-page responses append to it;
     * the adapter is handed the same list each time.
     */
    private List<Order> orders;
    private Fenvavel app;
    private OrderAdapter orderAdapter;
    private View footerView;
    /**
     * showOrders sets it from the first page's size, and it is cleared when a later page returns
     * fewer than pageSize items.
     */
    private boolean hasMore;
    /**
     * One-based page number; it is incremented before loadNextPage and decremented when that
     * request fails.
     */
    private int page = 1;
    /**
     * Set for the whole life of a next-page request so repeated get-more callbacks cannot start a
     * second one.
     */
    private AtomicBoolean isLoadingMore = new AtomicBoolean(false);
    private AQuery query;

    /**
     * Used both as the request size and as the threshold that marks the last page.
     */
    private int pageSize = 10;


    /**
     * The bundle must carry "role" and a non-empty "states" array, since onCreate reads both and
     * logs states[0].
     */
    public static OrderListFragment newInstance(Bundle arguments) {
        OrderListFragment fragment = new OrderListFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (Fenvavel) getActivity().getApplication();
        role = getArguments().getString("role");
        states = getArguments().getStringArray("states");
        Log.d(TAG, "onCreate states:" + states[0]);

        setHomeAsUp(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.list_fragment_order, container, false);
        listView = (PullToRefreshListView) rootView.findViewById(R.id.pull_to_refresh_listView);
        query = new AQuery(rootView);
        // Tapping the empty view retries the first page.
        query.id(R.id.empty).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadFirstPage();
            }
        });
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "orders:" + orders);
        // Without a token only sign-in is shown, and no adapter, listeners or load are set up.
        if (app.getToken() == null) {
            ((MainActivity) getActivity()).showSignIn();
        } else {
            orderAdapter = new OrderAdapter(getActivity());

            // The footer is added before setAdapter, which older ListView versions require for
            // footers to appear.
            footerView = LayoutInflater.from(getActivity()).inflate(R.layout.more, null);
            listView.getRefreshableView().addFooterView(footerView);

            listView.getRefreshableView().setAdapter(orderAdapter);
            listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    loadFirstPage();
                }
            });

            // When more pages exist and none is loading, the callback advances page and fetches
            // it. Otherwise it removes the footer once, guarded by the footer count.
            orderAdapter.setOnGetMoreCallback(new OnGetMoreCallback() {
                @Override
                public void onGetMore() {
                    if (hasMore) {
                        if (!isLoadingMore.get()) {
                            page++;
                            loadNextPage();
                        }
                    }else {
                        if (listView.getRefreshableView().getFooterViewsCount() > 0) {
                            listView.getRefreshableView().removeFooterView(footerView);
                        }
                    }
                }
            });
            loadFirstPage();
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).fetchUnreadMessages();
        // The keyboard is hidden each time the list returns to the foreground.
        hideKeyboard();
    }

    private void hideKeyboard() {
        // Any view attached to the window supplies a usable window token for
        // hideSoftInputFromWindow.
        View focusView = query.id(R.id.empty).getView();
        if (focusView != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }

    }

    /**
     * With pageSize 10, a first page of 7 removes the footer and sets hasMore false; a page of 10
     * sets hasMore true. The empty view appears only for zero orders.
     */
    private void showOrders() {
        orderAdapter.setOrders(orders);
        if (orders.size() < pageSize && listView.getRefreshableView().getFooterViewsCount() > 0) {
            listView.getRefreshableView().removeFooterView(footerView);
            hasMore = false;
        }else {
            hasMore = true;
        }

        query.id(R.id.pull_to_refresh_listView).visible();
        if (orders.size() == 0) {
            query.id(R.id.empty).visible();
        } else {
            query.id(R.id.empty).gone();
        }
    }


    /**
     * Shows progress and hides both the list and the empty view until the response arrives. It
     * resets page and rebuilds orderService with the current token.
     */
    public void loadFirstPage() {
        query.id(R.id.progressContainer).visible();
        query.id(R.id.pull_to_refresh_listView).gone();
        query.id(R.id.empty).gone();

        page = 1;
        orderService = ApiServiceFactory.createPrivateService(getContext(), app.getToken());
        Log.d(TAG, "states:" + states.length + states[0] + " role:" + role);
        orderService.listOrders(pageSize, page, states, role).enqueue(new Callback<List<Order>>() {
            @Override
            public void onResponse(Call<List<Order>> call, Response<List<Order>> response) {
                // When the fragment is detached it returns at once without touching the views.
                if (getActivity() == null) {
                    return;
                }
                if (response.isSuccessful()) {
                    Log.d("onResponse", response.body().toString());
                    orders = response.body();
                    showOrders();
                } else {
                    APIError apiError = ApiErrorParser.fromResponse(response);
                    Log.d("apiError", apiError.toString());
                    // Error code 7001 opens the token-expired dialog; other errors toast the
                    // server message and show the empty view as a retry target.
                    if (apiError.code == 7001) {
                        ((MainActivity) getActivity()).showTokenExpiredDialog();
                    } else {
                        Toast.makeText(getActivity(), apiError.errors.message, Toast.LENGTH_SHORT).show();
                        query.id(R.id.empty).visible();
                    }
                }

                // Progress is hidden and the pull-to-refresh indicator finished on every response
                // path that reaches here.
                query.id(R.id.progressContainer).gone();
                listView.onRefreshComplete();
            }

            @Override
            public void onFailure(Call<List<Order>> call, Throwable t) {
                query.id(R.id.progressContainer).gone();
                listView.onRefreshComplete();
                query.id(R.id.empty).visible();
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.networ_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void loadNextPage() {
        // Set before the request is queued so get-more callbacks that fire meanwhile are ignored.
        isLoadingMore.set(true);
        orderService.listOrders(pageSize, page, states, role).enqueue(new Callback<List<Order>>() {
            @Override
            public void onResponse(Call<List<Order>> call, Response<List<Order>> response) {
                if (response.isSuccessful()) {
                    Log.d("onResponse", response.body().toString());
                } else {
                    APIError apiError = ApiErrorParser.fromResponse(response);
                    Log.d("apiError", apiError.toString());
                    // Rolling page back makes the next get-more callback request the same page
                    // again.
                    page--;
                    isLoadingMore.set(false);
                    return;
                }

                if (response.isSuccessful()) {
                    Log.d("onResponse", response.body().toString());
                    // Appends the new page and reloads the adapter. With 10, 10 and then 4 items,
                    // the third response sets hasMore false, and the next get-more removes the
                    // footer.
                    orders.addAll(response.body());
                    orderAdapter.setOrders(orders);
                    if (response.body().size() < pageSize) {
                        hasMore = false;
                    }
                } else {
                    APIError apiError = ApiErrorParser.fromResponse(response);
                    Log.d("apiError", apiError.toString());

                    if (apiError.code == 7001) {
                        ((MainActivity) getActivity()).showTokenExpiredDialog();
                    }
                }

                // The flag is cleared only after the appended data reaches the adapter.
                isLoadingMore.set(false);

            }

            @Override
            public void onFailure(Call<List<Order>> call, Throwable t) {
                // A network failure rolls back the page as an error response does, so the page can
                // be fetched again.
                page--;
                isLoadingMore.set(false);
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.networ_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Pushes the current orders list to the adapter again without any request.
     */
    public void updateAdapter() {
        orderAdapter.setOrders(orders);
    }


    /**
     * Re-fetches page 1 without showing progress and replaces the list through showOrders. It
     * reuses the service from loadFirstPage, so it needs that call to have run.
     */
    public void refresh() {
        Log.d(TAG, "refresh");
        page = 1;

        Log.d(TAG, "states:" + states);
        orderService.listOrders(pageSize, page, states, role).enqueue(new Callback<List<Order>>() {
            @Override
            public void onResponse(Call<List<Order>> call, Response<List<Order>> response) {
                if (response.isSuccessful()) {
                    Log.d("onResponse", response.body().toString());
                    orders = response.body();
                    showOrders();
                } else if (getActivity() != null) {
                    APIError apiError = ApiErrorParser.fromResponse(response);
                    Log.d("apiError", apiError.toString());
                    if (apiError.code == 7001) {
                        ((MainActivity) getActivity()).showTokenExpiredDialog();
                    } else {
                        Toast.makeText(getActivity(), apiError.errors.message, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<List<Order>> call, Throwable t) {
                // On failure only the progress and the pull-to-refresh indicator are reset; the
                // current list stays.
                query.id(R.id.progressContainer).gone();
                listView.onRefreshComplete();
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Shift past the list's leading row
        if (position != 0) {
            position--;
        }
        // Positions 0 and 1 both resolve to the first order; clicking position 3 opens order index
        // 2, whose token goes to the order detail screen.
        String token = orderAdapter.getOrder(position).token;
        ((MainActivity) getActivity()).showOrderDetail(token);
    }
}
