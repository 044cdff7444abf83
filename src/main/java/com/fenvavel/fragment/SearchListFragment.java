/*
 * A currency-code search screen: onCreate loads a stored currency list and a recent-query history
 * from shared preferences, and the view shows the history list while the query field is empty and
 * a filtered result list otherwise. Each text change runs the TextWatcher, which swaps the two
 * lists and refills results through getQueryCurrencies. Picking a result saves the field's text to
 * history, passes the picked code to the host activity through OnQueryCallback, and pops the back
 * stack. History is kept newest-first, capped at MAX_HISTORY_SIZE, and rewritten as JSON under
 * "history" after each change.
 */
package com.fenvavel.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fenvavel.Fenvavel;
import com.fenvavel.R;
import com.fenvavel.adapter.SearchHistoryListAdapter;
import com.fenvavel.adapter.SearchResultAdapter;
import com.fenvavel.api.model.Currency;
import com.fenvavel.api.model.SearchHistory;
import com.fenvavel.util.OnDelHistoryCallback;

import java.util.ArrayList;
import java.util.List;

public class SearchListFragment extends BaseFragment {

    public final static String TAG = SearchListFragment.class.getSimpleName();
    /**
     * Cap on stored history entries; saveHistory inserts at the front and then removes index 5 if
     * the list has grown past this.
     */
    private static int MAX_HISTORY_SIZE = 5;
    private Gson gson;

    /**
     * Set in onAttach only when the context is an Activity; the result-list click handler calls
     * it.
     */
    OnQueryCallback mCallback;
    private SearchHistoryListAdapter mSearchHistoryListAdapter;
    private SearchResultAdapter mSearchResultListAdapter;
    private AQuery aq;
    private List<Currency> currencies;
    private SharedPreferences pref_search;
    /**
     * Loaded in onCreate and may be null; saveHistory creates a fresh list in that case.
     */
    private List<SearchHistory> histories;
    private Fenvavel fenvavel;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A non-Activity context leaves mCallback unset, while an Activity that lacks the
        // interface fails here with a message naming it.
        if (context instanceof Activity){
            Activity activity = (Activity) context;
            try {
                mCallback = (OnQueryCallback) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement OnQueryCallback");
            }
        }
    }

    public static SearchListFragment newInstance() {
        SearchListFragment fragment = new SearchListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public SearchListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowActionBar(false);
        setShowBottomNavigation(false);
        fenvavel = (Fenvavel) getActivity().getApplication();

        gson = new Gson();

        // pref_search and gson must be set before getCurrencies and getHistory run, because both
        // read through them.
        pref_search = getActivity().getSharedPreferences("search",Context.MODE_PRIVATE);
        currencies = getCurrencies();
        histories = getHistory();

        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_search_currency, container, false);

        // AQuery is bound to the inflated view, so every aq.id lookup searches this fragment's
        // layout.
        aq = new AQuery(view);
        aq.id(R.id.list_history).visible();
        aq.id(R.id.list_result).invisible();

        // AQuery calls back() and clear() on this object by method name through reflection, so
        // renaming those public methods breaks the buttons.
        aq.id(R.id.btn_back).clicked(this,"back");
        aq.id(R.id.btn_clear).clicked(this,"clear");

        //initial history list
        mSearchHistoryListAdapter = new SearchHistoryListAdapter(getActivity());
        aq.id(R.id.list_history).getListView().setAdapter(mSearchHistoryListAdapter);
        // The adapter is handed the histories list that saveHistory and delHistory change.
        mSearchHistoryListAdapter.setData(histories);
        mSearchHistoryListAdapter.setOnDelHistoryCallback(new OnDelHistoryCallback() {
            @Override
            public void OnDelCallback(int position) {
                delHistory(position);
            }
        });
        // Tapping a history entry only fills the query field; the TextWatcher then shows and
        // filters the result list.
        aq.id(R.id.list_history).getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String query = mSearchHistoryListAdapter.getItem(position).query;
                aq.id(R.id.edit_query).text(query);

            }
        });

        //initial result list
        mSearchResultListAdapter = new SearchResultAdapter(getActivity());
        aq.id(R.id.list_result).getListView().setAdapter(mSearchResultListAdapter);
        aq.id(R.id.list_result).getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Result rows wrap the matched code, already uppercased by getQueryCurrencies.
                String query = mSearchResultListAdapter.getHistory(position).query;
                Log.d(TAG,"onItemClick query:"+query);
                // The stored history entry is the trimmed typed text, for example "us", while the
                // callback receives the picked code such as "USD".
                saveHistory(aq.id(R.id.edit_query).getText().toString().trim());
                mCallback.onQueryCallback(query);
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        aq.id(R.id.edit_query).getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String query = s.toString().trim();
                Log.d(TAG,"query:"+query);

                if(query.isEmpty()) {
                    aq.id(R.id.list_history).visible();
                    aq.id(R.id.list_result).invisible();
                } else {
                    aq.id(R.id.list_history).invisible();
                    aq.id(R.id.list_result).visible();
                    mSearchResultListAdapter.setItems(getQueryCurrencies(query));
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showKeyboard();

        // Applies the same choice as the TextWatcher to whatever text the field holds when the
        // view is first created.
        String query = aq.id(R.id.edit_query).getText().toString().trim();

        if(query.isEmpty()) {
            aq.id(R.id.list_history).visible();
            aq.id(R.id.list_result).invisible();
        } else {
            aq.id(R.id.list_history).invisible();
            aq.id(R.id.list_result).visible();
            mSearchResultListAdapter.setItems(getQueryCurrencies(query));
        }
    }

    /**
     * Contract the host activity must implement to receive the selected currency code.
     */
    public interface OnQueryCallback {
        public void  onQueryCallback(String query);
    }

    public void back() {
        getActivity().onBackPressed();
    }

    public void clear() {
        aq.id(R.id.edit_query).text("");
    }

    /**
     * Parses the JSON array stored under "Currency" in the "categorry" preferences file;
     * getQueryCurrencies iterates the result.
     */
    private List<Currency> getCurrencies() {
        SharedPreferences pref_currency = getActivity().getSharedPreferences("categorry",Context.MODE_PRIVATE);
        String currencystring =pref_currency.getString("Currency","");
        return gson.fromJson(currencystring, new TypeToken<List<Currency>>(){}.getType());
    }

    /**
     * Case-insensitive substring match in list order: with codes USD and AUD, the query "ud"
     * becomes "UD" and matches only "AUD".
     */
    private List<SearchHistory> getQueryCurrencies(String query){
        List<SearchHistory> queryCurrencies= new ArrayList<>();
        for(int i=0; i<currencies.size();i++){
            String  c = currencies.get(i).code.toUpperCase();
            if (c.contains(query.toUpperCase())) {
                queryCurrencies.add(new SearchHistory().setQuery(c));
            }
        }
        Log.d(TAG,"queryCurrencies:"+queryCurrencies);
        return queryCurrencies;
    }

    /**
     * Reads the JSON array under "history" in the "search" preferences file.
     */
    private List<SearchHistory> getHistory() {
        return  gson.fromJson(pref_search.getString("history",""), new TypeToken<List<SearchHistory>>(){}.getType());
    }

    /**
     * Moves the query to the front, removing an equal entry first so none repeats: [A,B,C,D,E]
     * saving C gives [C,A,B,D,E], while saving F gives [F,A,B,C,D,E] and then E is dropped.
     */
    private void saveHistory(String query) {
        if(histories!=null) {
            for(int i=0;i<histories.size();i++) {
                if(histories.get(i).query.equals(query)) {
                    histories.remove(i);
                    break;
                }
            }
        } else {
            histories = new ArrayList<>();//initialize histories list
        }

        histories.add(0,new SearchHistory().setQuery(query));
        // A single removal is enough because each call adds exactly one entry.
        if(histories.size()>MAX_HISTORY_SIZE){
            histories.remove(MAX_HISTORY_SIZE);
        }
        Gson gson = new Gson();
        pref_search.edit().putString("history",gson.toJson(histories).toString()).apply();
    }

    /**
     * The position comes from the history adapter's delete callback and indexes histories
     * directly; the list is persisted and then pushed back to the adapter.
     */
    private void delHistory(int position) {
        histories.remove(position);
        pref_search.edit().putString("history",gson.toJson(histories).toString()).apply();
        mSearchHistoryListAdapter.setData(histories);

    }

    /**
     * Asks the input method for the keyboard, then 200 ms later posts a synthetic ACTION_DOWN and
     * ACTION_UP pair at the field's origin through a Handler on the calling thread.
     */
    private void showKeyboard(){
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(aq.id(R.id.edit_query).getEditText(), InputMethodManager.SHOW_IMPLICIT);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                //模拟一次点击
                aq.id(R.id.edit_query).getEditText().dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN,0, 0,0));
                aq.id(R.id.edit_query).getEditText().dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0,0));
            }
        }, 200);
    }

}
