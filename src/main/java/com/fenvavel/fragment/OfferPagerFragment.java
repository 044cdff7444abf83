/*
 * Hosts the offers screen: one tab and one pager page per crypto currency, a fiat/crypto label, a
 * dialog to choose either currency, and radio buttons that switch between buy and sell offers.
 * Both currency lists are read as JSON from the "categorry" shared preferences in initTabs, which
 * must run before initPager, since initPager indexes them. initPager builds a fresh pager adapter
 * from the current currency, fiat currency and buy flag, and wires the tabs and pages to follow
 * each other. The selected page, fiat index and buy flag are stored in MainActivity on pause and
 * read back when the pager is first built.
 */
package com.fenvavel.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.fenvavel.R;
import com.fenvavel.activity.MainActivity;
import com.fenvavel.adapter.CurrencyListAdapter;
import com.fenvavel.adapter.CurrencyPagerAdapter;
import com.fenvavel.api.model.Currency;

import java.lang.reflect.Type;
import java.util.List;

public class OfferPagerFragment extends BaseFragment {
    public static final String TAG = OfferPagerFragment.class.getSimpleName();
    private CurrencyPagerAdapter pagerAdapter;
    private CurrencyListAdapter currencyAdapter;
    private CurrencyListAdapter fiatCurrencyAdapter;
    List<Currency> currencies;
    List<Currency> fiatCurrencies;
    private String currency;
    private String fiatCurrency;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private Dialog currencyDialog;
    private AQuery query;
    private boolean isBuyOffer;
    /**
     * Index of the crypto page to show. It is restored from MainActivity on first build and
     * otherwise kept from the live pager.
     */
    int currentPosition;
    private int tabIndex = 0;
    /**
     * Index into fiatCurrencies of the chosen fiat currency, which onPause saves in MainActivity.
     */
    private int fiatPosition = 0;

    public static OfferPagerFragment newInstance() {
        OfferPagerFragment fragment = new OfferPagerFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHomeAsUp(false);
        if (getArguments() != null) {

        }
        // Defaults to ETH priced in CNY and sell offers. The buy flag is replaced from
        // MainActivity in onCreateView.
        currency = "eth";
        fiatCurrency = "cny";
        isBuyOffer = false;
        currentPosition = 0;
        Log.d(TAG, "onCreate current_position:" + currentPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_offer_pager, container, false);
        query = new AQuery(v);
        query.id(R.id.text_choose_currency).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCurrencyDialog();
            }
        });
        query.id(R.id.btn_search).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSearchClick();
            }
        });
        // A checked sell button means buy offers. The listener is cleared first so setChecked runs
        // no handler, and the real handlers are attached in onViewCreated.
        isBuyOffer = ((MainActivity) getActivity()).isBuyOffer();
        ((RadioButton) query.id(R.id.rbtn_sell).getView()).setOnCheckedChangeListener(null);
        ((RadioButton) query.id(R.id.rbtn_sell).getView()).setChecked(isBuyOffer);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabLayout = ((TabLayout) query.id(R.id.tabs).getView());
        Log.d(TAG, "onViewCreated intiTab");
        initTabs();
        initPager();
        ((RadioButton) query.id(R.id.rbtn_buy).getView()).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The buy button shows sell offers, and the sell button below shows buy offers.
                if(isChecked) {showSellOffers();
                }
            }
        });
        ((RadioButton) query.id(R.id.rbtn_sell).getView()).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {showBuyOffers();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).fetchUnreadMessages();
    }
    /**
     * Saves the state that initPager reads back from MainActivity the next time the pager is built
     * from scratch.
     */
    @Override
    public void onPause(){
        super.onPause();
        ((MainActivity) getActivity()).setCurrencyPosition(viewPager.getCurrentItem());
        ((MainActivity) getActivity()).setFiatPosition(fiatPosition);
        ((MainActivity) getActivity()).setBuyOffer(isBuyOffer);

    }

    public void onSearchClick() {
        ((MainActivity) getActivity()).showSearch();
    }

    private void updateCurrencyText() {

        // Shows the pair fiat first in upper case. For example, "cny" and "eth" become "CNY/ETH".
        query.id(R.id.text_choose_currency).text((fiatCurrency + "/" + currency).toUpperCase());
    }

    private void initTabs() {
        Bundle pagerArgs = new Bundle();
        pagerArgs.putString("currency", currency);
        pagerArgs.putString("fiat_currency", fiatCurrency);
        pagerArgs.putBoolean("isBuyOffer", isBuyOffer);
        tabLayout.setTabTextColors(ContextCompat.getColor(getActivity(), R.color.text_black),
                ContextCompat.getColor(getActivity(), R.color.green));
        Type type=new TypeToken<List<Currency>>(){}.getType();
        Gson gson=new Gson();
        // Sets both currencies and fiatCurrencies, which initPager and the dialog index by
        // position.
        currencies = gson.fromJson(getActivity().getSharedPreferences("categorry",Context.MODE_PRIVATE).getString("Currency", ""),type);
        fiatCurrencies =gson.fromJson(getActivity().getSharedPreferences("categorry",Context.MODE_PRIVATE).getString("FiatCurrency",""),type);
        // Adds one tab per crypto currency in list order, so tab i and pager page i refer to the
        // same currency.
        for (int i = 0; i < currencies.size(); i++) {
            tabLayout.addTab(tabLayout.newTab().setText(currencies.get(i).code.toUpperCase()));
        }
    }
    private void initPager(){
        // A live pager means a rebuild after a buy/sell or fiat change, so its current page is
        // kept. Otherwise the saved page and fiat index are read from MainActivity, and the fiat
        // code is taken from the saved index.
        if (viewPager != null) {
            currentPosition = viewPager.getCurrentItem();
        } else{
            currentPosition = ((MainActivity) getActivity()).getCurrencyPosition();
            fiatPosition = ((MainActivity) getActivity()).getFiatPosition();
            fiatCurrency = fiatCurrencies.get(fiatPosition).code;
        }
        Bundle pagerArgs = new Bundle();
        pagerArgs.putString("currency", currency);
        pagerArgs.putString("fiat_currency", fiatCurrency);
        pagerArgs.putBoolean("isBuyOffer", isBuyOffer);
        viewPager = (ViewPager) query.id(R.id.pager).getView();
        // A new adapter gets the current pair and buy flag in its arguments, so every page is
        // recreated with the new settings.
        pagerAdapter = new CurrencyPagerAdapter(getChildFragmentManager(), pagerArgs, currencies);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(1);
        pagerAdapter.notifyDataSetChanged();
        final int position=currentPosition;
        // initPager runs on every buy/sell or fiat change. Clearing the listeners first keeps each
        // rebuild to one pair of tab and page listeners.
        viewPager.clearOnPageChangeListeners();
        tabLayout.clearOnTabSelectedListeners();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (null != tabLayout.getTabAt(position)) {
                    tabLayout.getTabAt(position).select();
                }
                // Keeps the currency field in step with the visible page, so the next rebuild and
                // the label use it.
                currency = currencies.get(position).code;
                updateCurrencyText();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Moves to the page without animation. If no tab exists at that index, the tabs are added
        // again before selecting it.
        viewPager.setCurrentItem(currentPosition, false);
        if (null != tabLayout.getTabAt(currentPosition)) {
            tabLayout.getTabAt(currentPosition).select();
        }else{
            initTabs();
            tabLayout.getTabAt(currentPosition).select();
        }
        updateCurrencyText();
        Log.d(TAG, "current_position:" + currentPosition + " pager:" + viewPager.getCurrentItem());
    }

    public void showBuyOffers() {
        isBuyOffer = true;
        Log.d(TAG, "showBuyOffers intiTab");
        initPager();
    }

    public void showSellOffers() {
        Log.d(TAG, "showSellOffers intiTab");
        isBuyOffer = false;
        initPager();
    }

    /**
     * Builds a new dialog on each call, with a crypto list and a fiat list backed by the same
     * currency lists as the tabs.
     */
    public void showCurrencyDialog() {
        currencyDialog = new Dialog(getActivity(), R.style.CustomDialog);
        currencyDialog.setContentView(R.layout.dialog_offer_currency);

        int width = getResources().getDimensionPixelSize(R.dimen.dialog_width_medium);
        int height = getResources().getDimensionPixelSize(R.dimen.dialog_height_medium);

        currencyDialog.getWindow().setLayout(width, height);

        ListView currencyList = (ListView) currencyDialog.findViewById(R.id.list_currency);
        currencyAdapter = new CurrencyListAdapter(getActivity());
        currencyList.setAdapter(currencyAdapter);
        currencyAdapter.setCurrencies(currencies);

        currencyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                currentPosition = position;
                currency = currencies.get(position).code;
                // Choosing a crypto currency only moves the pager and tab. The page's listener
                // then refreshes the label.
                viewPager.setCurrentItem(currentPosition, false);
                tabLayout.getTabAt(position).select();
                currencyDialog.dismiss();
            }
        });

        ListView fiatCurrencyList = (ListView) currencyDialog.findViewById(R.id.list_fiat_currency);
        fiatCurrencyAdapter = new CurrencyListAdapter(getActivity());
        fiatCurrencyList.setAdapter(fiatCurrencyAdapter);
        fiatCurrencyAdapter.setCurrencies(fiatCurrencies);

        fiatCurrencyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Choosing a fiat currency rebuilds the pager so every page reloads for the new
                // fiat currency. The live pager keeps the current page.
                fiatPosition = position;
                fiatCurrency = fiatCurrencies.get(fiatPosition).code;
                initPager();
                currencyDialog.dismiss();
            }
        });

        currencyDialog.show();
    }

    /**
     * Looks up the index now and switches the page 100 ms later, using a Handler on the calling
     * thread's Looper.
     */
    public void selectCurrency(String currency_code) {
        final int position = indexOfCurrency(currency_code);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                currentPosition = position;
                viewPager.setCurrentItem(currentPosition, false);
            }
        }, 100);
    }

    /**
     * The stored code is upper-cased but the argument is not, so "ETH" matches a currency with
     * code "eth" and "eth" does not. An unmatched code returns 0, the first currency.
     */
    private int indexOfCurrency(String currency_code){
        for (int i = 0; i < currencies.size(); ++i) {
            if(currencies.get(i).code.toUpperCase().equals(currency_code)){
                return i;
            }
        }
        return 0;
    }
}
