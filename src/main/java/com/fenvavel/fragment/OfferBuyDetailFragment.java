/*
 * Loads one offer by its token from the public API and lets the user enter an amount in either
 * fiat or crypto, converting the other field at the offer's price. Two text watchers keep
 * fiat_currency_price and currency_amount in step with their fields. Whichever field has focus
 * sets calculation_based_on and rewrites the other field. The action button checks the crypto
 * amount against the offer's limits and sends a signed-out user to sign-in. Otherwise it asks for
 * confirmation in a dialog, then creates the order through the private API and opens the order's
 * detail screen.
 */
package com.fenvavel.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.fenvavel.Fenvavel;
import com.fenvavel.R;
import com.fenvavel.activity.MainActivity;
import com.fenvavel.api.client.ApiServiceFactory;
import com.fenvavel.api.client.ErrorUtils;
import com.fenvavel.api.client.PrivateApiService;
import com.fenvavel.api.client.PublicApiService;
import com.fenvavel.api.model.APIError;
import com.fenvavel.api.model.Offer;
import com.fenvavel.api.model.Order;
import com.fenvavel.api.model.PaymentType;
import com.fenvavel.api.model.User;
import com.fenvavel.util.UnitUtil;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Offer details
 */
public class OfferBuyDetailFragment extends BaseFragment {

    public static final String TAG = OfferBuyDetailFragment.class.getSimpleName();

    /**
     * Crypto amount parsed from edit_currency; 0 while that field is empty or holds only ".".
     */
    private double currency_amount;
    /**
     * Fiat amount parsed from edit_fiat_currency; sent to createOrder together with
     * currency_amount.
     */
    private double fiat_currency_price;

    /**
     * Offer token passed in through newInstance arguments and used by getOffer.
     */
    private String token;

    /**
     * Null until getOffer succeeds; setUI, isDataOk, the conversions and getPaymentType all read
     * it.
     */
    private Offer offer;
    private PublicApiService mClient;
    private Fenvavel fenvavel;
    private PrivateApiService mPrivateClient;
    private AQuery aq;
    /**
     * Set to "fiat_currency" or "crypto_currency" by the field typed in last; null until the user
     * types in either field with focus.
     */
    private String calculation_based_on; //fiat_currency/crypto_currency

    public static OfferBuyDetailFragment newInstance(String tk) {
        OfferBuyDetailFragment fragment = new OfferBuyDetailFragment();
        Bundle args = new Bundle();
        args.putString("token", tk);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("");
        setShowBottomNavigation(false);
        fenvavel = (Fenvavel) getActivity().getApplication();
        // The public client is built once; the private client is built at order time so it uses
        // the current token.
        mClient = ApiServiceFactory.createPublicService(getContext());

        if (getArguments() != null) {
            token = getArguments().getString("token");
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_offer_buy_detail, container, false);
        aq = new AQuery(view);
        // AQuery finds the click handler by its method name, so showOrderSellConfirmDialog must
        // stay public and keep that name.
        aq.id(R.id.btn_action).clicked(this, "showOrderSellConfirmDialog");
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs each time the view is created, so a recreated view fetches the offer again.
        getOffer();
    }

    private boolean isDataOk(){

        // Only the crypto amount is checked, and both limits are inclusive; with minimum_amount
        // 0.01 and affordable_amount "0.5", 0.2 passes while 0.6 and 0 fail.
        if (offer.minimum_amount > currency_amount || currency_amount > Double.parseDouble(offer.affordable_amount)) {
            return false;
        }
        return true;

    }


    public void showOrderSellConfirmDialog(){
        if (isDataOk()){
            // A user with no token goes to sign-in, and no dialog is shown.
            if(fenvavel.getToken() == null){
                ((MainActivity) getActivity()).showSignIn();
            } else {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View v = inflater.inflate(R.layout.dialog_order_sell_confirm, null);
                dialogBuilder.setView(v);
                AQuery aqd = new AQuery(v);
                // Copies the price text already shown by setUI, so it matches the offer screen.
                aqd.id(R.id.text_sell_price).text(aq.id(R.id.text_price).getText());
                aqd.id(R.id.text_crypto_currency_amount_price).text(UnitUtil.doubleDecimalToString(fiat_currency_price) + " "+offer.fiat_currency.toUpperCase());
                aqd.id(R.id.text_crypto_currency_amount).text(UnitUtil.doubleCurrencyDecimalToString(currency_amount) + " " + offer.currency.toUpperCase());
                aqd.id(R.id.text_sell_confirm_msg).text(R.string.sell_confirm_msg, offer.currency.toUpperCase());
                dialogBuilder.setTitle(R.string.dialog_order_confirm_title)
                        .setPositiveButton(R.string.dialog_order_confirm_sell, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The order is created only from the positive button; cancelling
                                // just closes the dialog.
                                sellOrder();
                            }
                        }).setNegativeButton(R.string.dialog_order_confirm_sell_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alertDialog = dialogBuilder.create();
                alertDialog.show();
                Log.d(TAG, "calculation_based_on:" + calculation_based_on);
            }

        }
    }

    private String getPaymentType(){
        // The spinner's position indexes offer.payment_types directly, which relies on setUI
        // filling the adapter in the same order.
        int index = aq.id(R.id.spinner_payment_types).getSpinner().getSelectedItemPosition();
        return offer.payment_types.get(index).code;
    }

    private void sellOrder(){
        pd.show();
        mPrivateClient = ApiServiceFactory.createPrivateService(getContext(), fenvavel.getToken());
        String payment_type = getPaymentType();
        // Both amounts are sent, along with which field was typed in last.
        Call<Order> call = mPrivateClient.createOrder(offer.token, fiat_currency_price, currency_amount, payment_type, calculation_based_on);
        call.enqueue(new Callback<Order>() {
            @Override
            public void onResponse(Call<Order> call, Response<Order> response) {
                if (getActivity() == null) {
                    // The progress dialog is closed on every path, including when the activity is
                    // gone.
                    pd.dismiss();
                    return;
                }
                if (response.isSuccessful()) {
                    Log.d("onResponse", response.body().toString());
                    ((MainActivity) getActivity()).showOrderDetail(response.body().token);
                    Toast.makeText(getActivity(), R.string.success_create_sell_order, Toast.LENGTH_SHORT).show();
                }else {
                    APIError apiError = ErrorUtils.parseError(response);
                    Log.d("apiError", apiError.toString());
                    if (apiError.code == 7001) {
                        ((MainActivity) getActivity()).showTokenExpiredDialog();
                    } else {
                        Toast.makeText(getActivity(), apiError.errors.message, Toast.LENGTH_SHORT).show();
                    }
                }
                pd.dismiss();
            }

            @Override
            public void onFailure(Call<Order> call, Throwable t) {
                pd.dismiss();
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.networ_error, Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Needs offer to be loaded and the view to exist; getOffer calls it only while the fragment is
     * visible.
     */
    private void setUI() {
        aq.id(R.id.text_name).text(offer.user.name);
        aq.id(R.id.img_upay).gone();
        aq.id(R.id.img_wechat).gone();
        aq.id(R.id.img_alipay).gone();
        aq.id(R.id.img_paypal).gone();
        // Each of the four icons is hidden first and then shown again only if its code appears as
        // a substring of the payment types' string form.
        String paymentTypes = offer.payment_types.toString();
        if (paymentTypes.contains("alipay")) {
            aq.id(R.id.img_alipay).visible();
        }
        if (paymentTypes.contains("wechat")) {
            aq.id(R.id.img_wechat).visible();
        }
        if (paymentTypes.contains("bank_transfer")){
            aq.id(R.id.img_upay).visible();
        }
        if (paymentTypes.contains("paypal")) {
            aq.id(R.id.img_paypal).visible();
        }
        // A non-empty image_url is treated as a path on a fixed host; otherwise the default
        // account icon is used.
        if(offer.user.image_url != null && !offer.user.image_url.isEmpty()) {
            aq.id(R.id.img_user).image("https://tradehub.example" + offer.user.image_url);
        }else{
            aq.id(R.id.img_user).image(R.drawable.icon_account);
        }


        //offer details view
        aq.id(R.id.text_price).text(UnitUtil.doubleDecimalToString(offer.price) + " " + offer.fiat_currency.toUpperCase());

        User mUser = offer.user;
        if (mUser.alive) {
            aq.id(R.id.img_alive).image(R.drawable.shape_online);
        } else {
            aq.id(R.id.img_alive).image(R.drawable.shape_offline);
        }
        aq.id(R.id.text_successful_trading_orders_count).text(String.valueOf(mUser.successful_trading_orders_count));
        aq.id(R.id.text_trusted_count).text(String.valueOf(mUser.trusted_count));
        aq.id(R.id.text_avg_recieved_reviews_rating).text(UnitUtil.getAvgRating(mUser.avg_recieved_reviews_rating) + "%");
        aq.id(R.id.text_price_min_max).text(R.string.offer_price_min_max, UnitUtil.doubleDecimalToString(offer.minimum_amount), UnitUtil.doubleDecimalToString(Double.parseDouble(offer.affordable_amount)), offer.currency.toUpperCase());
        aq.id(R.id.text_price_min_max_detail).text(R.string.offer_price_min_max_detail, UnitUtil.doubleDecimalToString(offer.minimum_amount), UnitUtil.doubleDecimalToString(Double.parseDouble(offer.affordable_amount)), offer.currency.toUpperCase());

        // When the minimum is above the affordable amount, no amount can pass isDataOk, so the
        // error text is shown and the button is disabled.
        if (offer.minimum_amount>Double.parseDouble(offer.affordable_amount)){
            aq.id(R.id.text_price_min_max_error).visible();
            aq.id(R.id.btn_action).enabled(false);
        } else {
            aq.id(R.id.text_price_min_max_error).gone();
            aq.id(R.id.btn_action).enabled(true);
        }

        // Offer terms come as HTML and are rendered as styled text.
        aq.id(R.id.text_offer_terms).text(Html.fromHtml(offer.offer_terms));

        //offer order view
        aq.id(R.id.text_fiat_currency).text(offer.fiat_currency.toUpperCase());
        aq.id(R.id.text_currency).text(offer.currency.toUpperCase());
        aq.id(R.id.edit_fiat_currency).getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text and a lone "." are mapped to 0, because parseDouble would throw on
                // them.
                if (s.toString().isEmpty() || s.toString().equals(".")) {
                    fiat_currency_price = 0;
                } else {
                    fiat_currency_price = Double.parseDouble(s.toString());
                }

                // Setting the other field in code also fires that field's watcher, but that field
                // has no focus, so it only updates its own value and does not write back, which
                // prevents a loop.
                if (aq.id(R.id.edit_fiat_currency).getView().hasFocus()) {
                    if(s.toString().isEmpty() || s.toString().equals(".")){
                        aq.id(R.id.edit_currency).text("");
                    } else {
                        // Dividing by the offer price: 1000 fiat at a price of 50000 gives 0.02
                        // crypto.
                        aq.id(R.id.edit_currency).text(convertToCurrency(s));
                    }
                    calculation_based_on = "fiat_currency";
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
                //change color
                if (isDataOk()){
                    aq.id(R.id.text_price_min_max_detail).textColor(getResources().getColor(R.color.green_dark));

                } else {
                    aq.id(R.id.text_price_min_max_detail).textColor(getResources().getColor(R.color.text_red));
                }


            }
        });

        aq.id(R.id.edit_currency).getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().isEmpty() || s.toString().equals(".")) {
                    currency_amount = 0;
                } else {
                    currency_amount = Double.parseDouble(s.toString());
                }

                if (aq.id(R.id.edit_currency).getView().hasFocus()) {

                    if(s.toString().isEmpty() || s.toString().equals(".")){
                        aq.id(R.id.edit_fiat_currency).text("");
                    } else {
                        // Multiplying by the offer price: 0.02 crypto at a price of 50000 gives
                        // 1000 fiat.
                        aq.id(R.id.edit_fiat_currency).text(convertToFiatCurrency(s));
                    }
                    calculation_based_on = "crypto_currency";
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        setTitle(getString(R.string.buy_offer_title, offer.currency.toUpperCase()));
        // The title is set from the offer's currency before applyTitle is called, so the header
        // shows the loaded offer.
        applyTitle();

        // payment_types
        List<PaymentType> payment_types = offer.payment_types;
        ArrayList<String> payment_types_array = new ArrayList<String>();
        // Names are added in the same order as offer.payment_types, so a spinner position maps
        // back to the matching code in getPaymentType.
        for (int i =0; i < payment_types.size() ; i++) {
            payment_types_array.add(payment_types.get(i).name);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, payment_types_array);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        aq.id(R.id.spinner_payment_types).getSpinner().setAdapter(adapter);
    }

    public String convertToFiatCurrency(CharSequence s) {

        // The callers pass only text that is neither empty nor ".", so Double.valueOf gets a
        // number.
        return UnitUtil.doubleDecimalToString(Double.valueOf(s.toString()) * offer.price);
    }

    public String convertToCurrency(CharSequence s) {

        return UnitUtil.doubleCurrencyDecimalToString(Double.valueOf(s.toString()) / offer.price);
    }


    private void getOffer() {
        pd.show();
        // Content stays hidden until an offer loads and stays hidden after an error response or a
        // failed request.
        aq.id(R.id.holder_content).invisible();
        Call<Offer> call = mClient.getOffer(token);
        call.enqueue(new Callback<Offer>() {
            @Override
            public void onResponse(Call<Offer> call, Response<Offer> response) {
                if (response.isSuccessful()) {
                    Log.d("onResponse", response.body().toString());
                    offer = response.body();
                    // setUI runs only while the fragment is visible; the offer is stored either
                    // way.
                    if (isVisible()) {
                        setUI();
                    }
                    aq.id(R.id.holder_content).visible();
                } else {
                    APIError apiError = ErrorUtils.parseError(response);
                    Log.d("apiError", apiError.toString());
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), apiError.errors.message, Toast.LENGTH_SHORT).show();
                    }
                }
                pd.dismiss();
            }

            @Override
            public void onFailure(Call<Offer> call, Throwable t) {
                pd.dismiss();
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.networ_error, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }
}
