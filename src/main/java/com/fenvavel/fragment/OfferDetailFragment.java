/*
 * Shows one offer loaded by its token, takes an amount in fiat or crypto and places an order
 * against it. The token goes from newInstance into the arguments, onCreate reads it, and
 * onViewCreated starts loadOffer. That call stores the offer and runs bindOffer, which fills the
 * views, attaches the two amount watchers and fills the payment spinner. The watchers keep
 * fiatAmount, cryptoAmount and calculationBasis current. The action button then runs
 * showSellConfirmDialog, isValidOrder and submitOrder, and all of these read those fields and
 * offer. So offer must already be set by loadOffer's success callback.
 */
package com.fenvavel.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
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
import com.fenvavel.api.client.ApiErrorParser;
import com.fenvavel.api.client.ApiServiceFactory;
import com.fenvavel.api.client.PrivateApiService;
import com.fenvavel.api.client.PublicApiService;
import com.fenvavel.api.model.APIError;
import com.fenvavel.api.model.Offer;
import com.fenvavel.api.model.Order;
import com.fenvavel.api.model.PaymentType;
import com.fenvavel.api.model.User;
import com.fenvavel.util.UnitUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import android.support.v7.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

public class OfferDetailFragment extends BaseFragment {

    public static final String TAG = OfferDetailFragment.class.getSimpleName();


    private PublicApiService offerApi;
    private AQuery query;
    private Offer offer;
    /**
     * Read from the "token" argument in onCreate and passed as is to getOffer.
     */
    private String offerToken;
    private Fenvavel app;
    /**
     * Parsed from the fiat field on every text change; it is 0 when the field is empty or holds
     * only ".". It is checked by isInLimit and sent in createOrder.
     */
    private double fiatAmount;
    /**
     * Parsed the same way from the crypto field and sent with the order alongside fiatAmount.
     */
    private double cryptoAmount;
    // Which amount field the user typed into last
    private String calculationBasis;
    /**
     * Rebuilt on every submit so the request carries the token the application holds at that
     * moment.
     */
    private PrivateApiService orderApi;


    /**
     * Puts the token in the arguments under "token", the key onCreate reads back. Arguments are
     * restored by the framework when the fragment is recreated.
     */
    public static OfferDetailFragment newInstance(String token) {
        OfferDetailFragment fragment = new OfferDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString("token", token);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("");
        setShowBottomNavigation(false);
        // The application object supplies the sign-in token and current user that isValidOrder and
        // submitOrder check.
        app = (Fenvavel) getActivity().getApplication();
        offerApi = ApiServiceFactory.createPublicService(getContext());
        // Without arguments offerToken stays null and is passed to getOffer that way.
        if (getArguments() != null) {
            offerToken = getArguments().getString("token");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_offer_sell_detail, container, false);
        query = new AQuery(rootView);
        // Clicks go through the validity checks before any dialog; bindOffer enables or disables
        // this button from the offer's limits.
        query.id(R.id.btn_action).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSellConfirmDialog();
            }
        });
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading starts here rather than in onCreate because the callback writes into views that
        // only exist once onCreateView has built query.
        loadOffer();
    }

    /**
     * True when minimum_amount <= fiatAmount <= affordable_amount, with affordable_amount parsed
     * from a string. With minimum 100 and affordable "500": 50 gives false, 100 and 500 give true,
     * and 501 gives false. Only the fiat value is checked; typing in the crypto field still
     * updates it, because that watcher writes the fiat field.
     */
    private boolean isInLimit() {
        return !(offer.minimum_amount > fiatAmount || fiatAmount > Double.parseDouble(offer.affordable_amount));
    }

    /**
     * Checks run in a fixed order and the first failure stops the rest. Out-of-limit fails with no
     * message, a missing token opens sign-in, and an unconfirmed identity on an offer that needs
     * one shows a toast.
     */
    private boolean isValidOrder() {
        boolean isValid = true;
        if (!isInLimit()) {
            isValid = false;
        } else if (app.getToken() == null) {
            ((MainActivity) getActivity()).showSignIn();
            isValid = false;
        } else if (offer.need_taker_identified && !app.getCurrentUser().identify_confirmed) {
            Toast.makeText(getActivity(), R.string.need_taker_identified, Toast.LENGTH_SHORT).show();
            isValid = false;
        }
        return isValid;
    }


    /**
     * Builds the confirmation from the current amounts only when isValidOrder passes; the positive
     * button is the only path to submitOrder.
     */
    public void showSellConfirmDialog() {
        if (isValidOrder()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            View confirmView = getActivity().getLayoutInflater().inflate(R.layout.dialog_order_buy_confirm, null);
            builder.setView(confirmView);
            AQuery dialogQuery = new AQuery(confirmView);
            // Copies the price text already shown on the detail screen, so both screens show the
            // same formatted string.
            dialogQuery.id(R.id.text_buy_price).text(query.id(R.id.text_price).getText());
            dialogQuery.id(R.id.text_crypto_currency_amount_price).text(UnitUtil.doubleDecimalToString(fiatAmount) + " " + offer.fiat_currency.toUpperCase());
            dialogQuery.id(R.id.text_crypto_currency_amount).text(UnitUtil.doubleCurrencyDecimalToString(cryptoAmount) + " " + offer.currency.toUpperCase());
            dialogQuery.id(R.id.text_buy_confirm_msg).text(R.string.buy_confirm_msg, offer.currency.toUpperCase());

            builder.setTitle(R.string.dialog_order_confirm_title)
                    .setPositiveButton(R.string.dialog_order_confirm_buy, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            submitOrder();
                        }
                    })
                    .setNegativeButton(R.string.dialog_order_confirm_buy_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog dialog = builder.create();

            dialog.show();
        }
    }

    /**
     * The spinner position indexes payment_types directly. This works because bindOffer builds the
     * spinner items from that list in the same order.
     */
    private String selectedPaymentCode() {
        int position = query.id(R.id.spinner_payment_types).getSpinner().getSelectedItemPosition();
        return offer.payment_types.get(position).code;
    }

    private void submitOrder() {
        // Each callback below ends with pd.dismiss, pairing this show.
        pd.show();

        orderApi = ApiServiceFactory.createPrivateService(getContext(), app.getToken());

        String paymentCode = selectedPaymentCode();
        // calculationBasis says which field the user typed into last. It stays null if neither
        // watcher has run with focus.
        orderApi.createOrder(offer.token, fiatAmount, cryptoAmount, paymentCode, calculationBasis).enqueue(new Callback<Order>() {
            @Override
            public void onResponse(Call<Order> call, Response<Order> response) {
                // Once the fragment is detached there is no activity for navigation or toasts, so
                // only the dismiss runs.
                if (getActivity() == null) {
                    pd.dismiss();
                    return;
                }
                if (response.isSuccessful()) {
                    Log.d("onResponse", response.body().toString());
                    ((MainActivity) getActivity()).showOrderDetail(response.body().token);
                    Toast.makeText(getActivity(), R.string.success_create_buy_order, Toast.LENGTH_SHORT).show();
                } else {
                    APIError apiError = ApiErrorParser.fromResponse(response);
                    Log.d("apiError", apiError.toString());
                    // Error code 7001 opens the token-expired dialog through MainActivity; any
                    // other error shows the server's message.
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
     * Fills every view from offer and attaches the input handlers, so it must run only after offer
     * is set. Badges are hidden first and then revealed one by one, so a rebind leaves no stale
     * icons.
     */
    private void bindOffer() {
        query.id(R.id.text_name).text(offer.user.name);
        query.id(R.id.text_certified_merchant).gone();
        query.id(R.id.img_upay).gone();
        query.id(R.id.img_wechat).gone();
        query.id(R.id.img_alipay).gone();
        query.id(R.id.img_paypal).gone();

        if (offer.user.is_certified_merchant)
            query.id(R.id.text_certified_merchant).visible();

        // Matching is by substring on the list's toString, so each badge appears when any entry's
        // text contains that code.
        String paymentTypes = offer.payment_types.toString();
        if (paymentTypes.contains("alipay"))
            query.id(R.id.img_alipay).visible();
        if (paymentTypes.contains("wechat"))
            query.id(R.id.img_wechat).visible();
        if (paymentTypes.contains("bank_transfer"))
            query.id(R.id.img_upay).visible();
        if (paymentTypes.contains("paypal"))
            query.id(R.id.img_paypal).visible();


        // A null or empty image path shows the default account icon; otherwise the relative path
        // is appended to the exchange host.
        if (offer.user.image_url == null || offer.user.image_url.isEmpty()) {
            query.id(R.id.img_user).image(R.drawable.icon_account);
        } else {
            query.id(R.id.img_user).image("https://exchange.example" + offer.user.image_url);
        }
        query.id(R.id.text_price).text(UnitUtil.doubleDecimalToString(offer.price) + " " + offer.fiat_currency.toUpperCase());

        User user = offer.user;
        if (user.alive) {
            query.id(R.id.img_alive).image(R.drawable.shape_online);
        } else {
            query.id(R.id.img_alive).image(R.drawable.shape_offline);
        }

        query.id(R.id.text_successful_trading_orders_count).text(String.valueOf(user.successful_trading_orders_count));
        query.id(R.id.text_trusted_count).text(String.valueOf(user.trusted_count));
        query.id(R.id.text_avg_recieved_reviews_rating).text(UnitUtil.getAvgRating(user.avg_recieved_reviews_rating) + "%");

        query.id(R.id.text_price_min_max).text(R.string.offer_price_min_max, UnitUtil.doubleDecimalToString(offer.minimum_amount), UnitUtil.doubleDecimalToString(Double.parseDouble(offer.affordable_amount)), offer.fiat_currency.toUpperCase());
        query.id(R.id.text_price_min_max_detail).text(R.string.offer_price_min_max_detail, UnitUtil.doubleDecimalToString(offer.minimum_amount), UnitUtil.doubleDecimalToString(Double.parseDouble(offer.affordable_amount)), offer.fiat_currency.toUpperCase());

        // The owner's order limit is checked before the amount range, so its message wins when
        // both apply. For example, minimum 100 with affordable "80" shows the range error and
        // disables the button.
        if (offer.owner_reach_order_limit) {
            query.id(R.id.text_price_min_max_error).text(R.string.owner_reach_order_limit).visible();
            query.id(R.id.btn_action).enabled(false);
        } else if (offer.minimum_amount > Double.parseDouble(offer.affordable_amount)) {
            query.id(R.id.text_price_min_max_error).text(R.string.offer_price_min_max_error).visible();
            query.id(R.id.btn_action).enabled(false);
        } else {
            query.id(R.id.text_price_min_max_error).gone();
            query.id(R.id.btn_action).enabled(true);
        }
        // The offer terms are rendered as HTML markup, not plain text.
        query.id(R.id.text_offer_terms).text(Html.fromHtml(offer.offer_terms));

        query.id(R.id.text_fiat_currency).text(offer.fiat_currency.toUpperCase());
        query.id(R.id.text_currency).text(offer.currency.toUpperCase());
        // Each watcher always stores its own field's amount but mirrors into the other field only
        // while it has focus. Without the focus check, the write into the other field would fire
        // that field's watcher and write back. With price 50000, typing "100" puts
        // convertToCrypto's 0.002 into the crypto field; the crypto watcher then only updates
        // cryptoAmount.
        query.id(R.id.edit_fiat_currency).getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A lone "." is excluded because Double.parseDouble(".") throws
                // NumberFormatException.
                if (!s.toString().isEmpty() && !s.toString().equals(".")) {
                    fiatAmount = Double.parseDouble(s.toString());
                } else {
                    fiatAmount = 0;
                }

                // Only mirror into the other field when the user is typing here
                if (query.id(R.id.edit_fiat_currency).getView().hasFocus()) {
                    String value;
                    if (!s.toString().isEmpty() && !s.toString().equals(".")) {
                        value = convertToCrypto(s);
                    } else {
                        value = "";
                    }
                    query.id(R.id.edit_currency).text(value);
                    calculationBasis = "fiat_currency_amount";
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Recolors the min/max line on every fiat change. Crypto edits reach it too, since
                // the crypto watcher rewrites the fiat field.
                if (isInLimit()) {
                    query.id(R.id.text_price_min_max_detail).textColor(getResources().getColor(R.color.green_dark));
                } else {
                    query.id(R.id.text_price_min_max_detail).textColor(getResources().getColor(R.color.text_red));
                }
            }
        });

        query.id(R.id.edit_currency).getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!s.toString().isEmpty() && !s.toString().equals(".")) {
                    cryptoAmount = Double.parseDouble(s.toString());
                } else {
                    cryptoAmount = 0;
                }

                // Mirror direction for crypto input: the fiat field gets the converted value, and
                // the basis records that crypto was typed.
                if (query.id(R.id.edit_currency).getView().hasFocus()) {
                    String value;
                    if (!s.toString().isEmpty() && !s.toString().equals(".")) {
                        value = convertToFiat(s);
                    } else {
                        value = "";
                    }
                    query.id(R.id.edit_fiat_currency).text(value);
                    calculationBasis = "crypto_currency_amount";
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Replaces the empty title from onCreate now that the currency is known.
        setTitle(getString(R.string.sell_offer_title, offer.currency.toUpperCase()));
        applyTitle();

        // Item order matches payment_types, which selectedPaymentCode relies on when it maps a
        // position back to a code.
        List<PaymentType> types = offer.payment_types;
        List<String> paymentTypeItems = new ArrayList<>();
        for (int i = 0; i < types.size(); i++) {
            paymentTypeItems.add(types.get(i).name);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, paymentTypeItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        query.id(R.id.spinner_payment_types).getSpinner().setAdapter(adapter);
    }

    /**
     * Crypto times the offer price, then formatted to fiat precision: 0.5 at 40000 gives 20000.
     */
    public String convertToFiat(CharSequence cryptoCurrency) {
        double price = Double.valueOf(cryptoCurrency.toString());
        price = price * offer.price;
        return UnitUtil.doubleDecimalToString(price);
    }

    public String convertToCrypto(CharSequence fiatCurrency) {
        double price = Double.valueOf(fiatCurrency.toString());
        double crypto = price / offer.price;
        return UnitUtil.doubleCurrencyDecimalToString(crypto);
    }

    /**
     * Content stays invisible from the request until a successful response, so a failed load
     * leaves the screen empty with only a toast.
     */
    private void loadOffer() {
        pd.show();
        query.id(R.id.holder_content).invisible();
        offerApi.getOffer(offerToken).enqueue(new Callback<Offer>() {
            @Override
            public void onResponse(Call<Offer> call, Response<Offer> response) {
                if (response.isSuccessful()) {
                    Log.d("onResponse", response.body().toString());
                    offer = response.body();
                    // The offer is stored even when the fragment is not visible, but the views are
                    // filled only while it is.
                    if (isVisible()) {
                        bindOffer();
                    }

                    query.id(R.id.holder_content).visible();
                } else {
                    APIError apiError = ApiErrorParser.fromResponse(response);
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
