/*
 * Shows one trade order, identified by the order token passed in its arguments, together with that
 * order's chat, and lets the current user act on it. onResume fetches the order and the first page
 * of messages and subscribes to a Pusher channel named after the token, and onPause unsubscribes
 * and stops the auto-cancel countdown. Each successful order fetch or state-changing call replaces
 * the order field and calls setUI, which rebuilds the screen from order.state and from whether the
 * current user's email matches the payer's. Images from the camera or gallery are rotated by EXIF,
 * JPEG-encoded into a base64 data URI and sent as chat attachments.
 */
package com.fenvavel.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.kbeanie.multipicker.api.CameraImagePicker;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.Picker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.fenvavel.Fenvavel;
import com.fenvavel.R;
import com.fenvavel.activity.MainActivity;
import com.fenvavel.adapter.MessageListAdapter;
import com.fenvavel.api.client.ApiServiceFactory;
import com.fenvavel.api.client.ErrorUtils;
import com.fenvavel.api.client.PrivateApiService;
import com.fenvavel.api.model.APIError;
import com.fenvavel.api.model.Message;
import com.fenvavel.api.model.NewMessage;
import com.fenvavel.api.model.Order;
import com.fenvavel.api.model.OrderStateChange;
import com.fenvavel.api.model.PaymentSettingScreenshot;
import com.fenvavel.api.model.Review;
import com.fenvavel.api.model.User;
import com.fenvavel.util.UnitUtil;
import com.pusher.client.Pusher;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.SubscriptionEventListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Many handlers are wired with AQuery's clicked(this, "name"), which finds the method by name
 * through reflection when the view is tapped. sendMessage, showImagePickerDialog, orderPaid,
 * orderReminder, openAccount and the show...Dialog methods must therefore stay public, take no
 * arguments and keep their names. A rename compiles cleanly but fails only when the view is
 * tapped.
 */
public class OrderDetailFragment extends BaseFragment {
    private static final String TAG = OrderDetailFragment.class.getSimpleName();

    private View mLayout;
    private AQuery aq;
    /**
     * Stays null until the first getOrder response succeeds. setUI and every dialog that reads
     * order fields dereference it without a check, so they may only run after that response.
     */
    private Order order;
    /**
     * Order token read from the arguments. It is used for the order fetch, the message list,
     * mark-as-read and the Pusher channel name, and a state_change event can overwrite it.
     */
    private String token;
    private PullToRefreshListView pullToRefreshView;
    private MessageListAdapter mMessageListAdapter;
    /**
     * Holds the last list returned by the server, and new messages are inserted at its head. It
     * stays null until the first list response, and messages that arrive before then are not
     * stored.
     */
    private List<Message> messages;
    private Pusher pusher;
    private Channel channel;
    private Fenvavel fenvavel;
    /**
     * limit and page are not changed anywhere in this class, so every load, including
     * pull-to-refresh, requests page 1 with a limit of 10.
     */
    private int limit = 10;
    private int page = 1;
    /**
     * Whether the extra-detail block is expanded. It survives setUI rebuilds because setUI hides
     * the block and then calls setMoreInformation, which reapplies this flag.
     */
    private boolean isShowDetail;
    private ImagePicker imagePicker;
    private CameraImagePicker cameraPicker;
    /**
     * Value returned by cameraPicker.pickImage(). It is written to the instance state under
     * "picker_path" and read back from it in onActivityCreated.
     */
    private String outputPath;
    /**
     * Each enqueued Retrofit call is added here and removed in its callback, so onDetach can
     * cancel only the calls still in flight.
     */
    private List<Call> callList = new LinkedList<>();
    private PrivateApiService mPrivateClient;
    public static final int PERMISSION_REQUEST_STORAGE = 1;
    /**
     * Used both as the countdown tick delay and as the milliseconds-per-second divisor in
     * setCancelTimer.
     */
    public static final int DELAY_MILLIS_1_SECONDS = 1000;
    /**
     * The no-argument Handler is bound to the looper of the thread that constructs the fragment.
     * It runs the once-a-second countdown runnable.
     */
    Handler handler_cancel = new Handler();
    /**
     * Set by showPaymentSettingDialog and read later from that dialog's screenshot click listener.
     */
    PaymentSettingScreenshot paymentData;

    /**
     * Stores the token under "token", which is the key onCreate reads back.
     */
    public static OrderDetailFragment newInstance(String token) {
        OrderDetailFragment fragment = new OrderDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString("token", token);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fenvavel = (Fenvavel) getActivity().getApplication();
        // The private API client is built once per fragment with the application's current token.
        // A token changed later is not picked up by this instance.
        mPrivateClient = ApiServiceFactory.createPrivateService(getContext(), fenvavel.getToken());
        setShowActionBar(true);
        setShowBottomNavigation(false);
        setTitle("");
        // Without arguments the token stays null, and every request and the channel name then use
        // null.
        if (getArguments() != null) {
            token = getArguments().getString("token");
        }
        // Thumbnail generation is turned off for both pickers because only the original file path
        // is read, in getAttachment.
        imagePicker = new ImagePicker(this);
        imagePicker.shouldGenerateThumbnails(false);
        imagePicker.setImagePickerCallback(imagePickerCallback);
        cameraPicker = new CameraImagePicker(this);
        cameraPicker.shouldGenerateThumbnails(false);
        cameraPicker.setImagePickerCallback(cameraPickerCallback);
        // The detail block starts collapsed each time the fragment is created.
        isShowDetail = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_detail, container, false);
        mLayout = view;
        pullToRefreshView = (PullToRefreshListView) view.findViewById(R.id.pull_to_refresh_listView);
        aq = new AQuery(view);
        // The whole content is hidden until setUI makes R.id.root visible at its end, so no
        // half-filled layout is shown on the first load.
        if (order == null) {
            aq.id(R.id.root).invisible();
        }
        // Stays hidden until setUI checks order.chat_ended.
        aq.id(R.id.text_message_close).gone();
        aq.id(R.id.btn_message_send).clicked(this, "sendMessage");
        aq.id(R.id.btn_image).clicked(this, "showImagePickerDialog");
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter is created here rather than in onCreateView. Callbacks that call
        // mMessageListAdapter therefore depend on onViewCreated having run.
        mMessageListAdapter = new MessageListAdapter(getActivity());
        pullToRefreshView.getRefreshableView().setAdapter(mMessageListAdapter);
        // Pull-to-refresh reloads the same first page, because page never changes.
        pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                getMessageIndex();
            }
        });
        // Whenever the adapter reports a change, the list jumps to the last row, so newly loaded
        // or pushed messages come into view.
        mMessageListAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                scrollMessageListViewToBottom();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // These three requests run independently and asynchronously, so the message list or a
        // pushed event may arrive before the order itself has loaded.
        getOrder();
        getMessageIndex();
        subscribeChannel();
    }

    @Override
    public void onPause() {
        // Unsubscribing here and subscribing in onResume keeps exactly one subscription per
        // visible period. Removing the runnable stops the countdown from touching views while the
        // fragment is paused.
        unSubscribeChannel();
        handler_cancel.removeCallbacks(setCancelTimerRunnable);
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Retrofit reports a cancelled enqueued call through onFailure with isCanceled() true.
        // Each callback checks that, so cancelled calls skip their UI work.
        for(Call call : callList){
            call.cancel();
        }
    }

    /**
     * Handles gallery results. onImagesChosen is reached through imagePicker.submit in
     * onActivityResult, which has already called pd.show().
     */
    ImagePickerCallback imagePickerCallback = new ImagePickerCallback() {
        @Override
        public void onImagesChosen(List<ChosenImage> images) {
            // getAttachment returns null when the image cannot be decoded. createMessage then sees
            // null content and a null attachment and only calls pd.dismiss().
            createMessage(null, getAttachment(images));
        }

        @Override
        public void onError(String message) {
            // Balances the pd.show() that onActivityResult called before submitting the picker
            // data.
            pd.dismiss();
        }
    };
    /**
     * Camera counterpart of imagePickerCallback, with the same flow.
     */
    ImagePickerCallback cameraPickerCallback = new ImagePickerCallback() {
        @Override
        public void onImagesChosen(List<ChosenImage> images) {
            createMessage(null, getAttachment(images));
        }

        @Override
        public void onError(String message) {
            pd.dismiss();
        }
    };

    /**
     * Uses only the first chosen image, even though the gallery picker allows several. For
     * example, ".../a.png" that decodes gives "data:image/png;base64," followed by the encoded
     * bytes. The MIME part comes from the original file extension, while the bytes are re-encoded
     * as JPEG by encodeImageBase64.
     */
    private String getAttachment(List<ChosenImage> images) {
        Log.d(TAG, "images:" + images.toString());
        ChosenImage image = images.get(0);
        String mimeType = getMimeType(image.getOriginalPath());
        Log.d(TAG, "getMimeType:" + getMimeType(image.getOriginalPath()));
        String encodedImage = encodeImageBase64(image.getOriginalPath());
        return encodedImage == null ? null : MessageFormat.format("data:{0};base64,{1}", mimeType, encodedImage);
    }

    /**
     * Takes everything from the last dot onward and lets MimeTypeMap resolve it. For example,
     * "/x/photo.jpg" gives ".jpg", getFileExtensionFromUrl returns "jpg", and the result is
     * "image/jpeg". An extension MimeTypeMap does not know returns null.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = url.substring(url.lastIndexOf("."));
        if (extension != null) {
            String extensionName = MimeTypeMap.getFileExtensionFromUrl(extension);
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extensionName);
        }
        return type;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);
        // Cancelled pickers are ignored. On success, pd is shown here and dismissed later by the
        // picker callback or by createMessage.
        if (resultCode == Activity.RESULT_OK) {
            pd.show();
            if (requestCode == Picker.PICK_IMAGE_DEVICE) {
                Log.d(TAG, "PICK_IMAGE_DEVICE");
                // The picker can be null here, so it is rebuilt with the same callback before
                // submit hands the result data to the picker library, which then calls
                // onImagesChosen or onError.
                if (imagePicker == null) {
                    imagePicker = new ImagePicker(this);
                    imagePicker.setImagePickerCallback(imagePickerCallback);
                }
                // Multiple selection is allowed, but getAttachment sends only the first image.
                imagePicker.allowMultiple();
                imagePicker.submit(data);

            } else if (requestCode == Picker.PICK_IMAGE_CAMERA) {
                Log.d(TAG, "PICK_IMAGE_CAMERA");
                if (cameraPicker == null) {
                    cameraPicker = new CameraImagePicker(this);
                    cameraPicker.setImagePickerCallback(cameraPickerCallback);
                }
                cameraPicker.submit(data);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keeps the camera output path across instance-state saves, for example when the activity
        // is recreated during capture.
        outState.putString("picker_path", outputPath);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The saved path is restored before super.onActivityCreated.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("picker_path")) {
                outputPath = savedInstanceState.getString("picker_path");
            }
        }
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Decodes the file at full size, rotates it upright using its EXIF orientation, compresses it
     * as JPEG and returns it base64-encoded, or returns null if it cannot be decoded.
     */
    private String encodeImageBase64(String path) {

        // If EXIF cannot be read, exif stays null, the orientation is null and getDegree returns
        // 0, so the image is sent unrotated.
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        String exifOrientation = exif == null ? null : exif.getAttribute(ExifInterface.TAG_ORIENTATION);
        float degree = getDegree(exifOrientation);
        Log.d(TAG, "encodeImageBase64 degree:" + degree);
        Matrix mtx = new Matrix();
        // postRotate on an identity matrix. With a degree of 0 it leaves the pixels as they are.
        mtx.postRotate(degree);

        File imagefile = new File(path);
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(imagefile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // A missing file or an undecodable stream leaves bm null, which makes the method return
        // null below.
        Bitmap bm = BitmapFactory.decodeStream(fis);
        try {
            if (fis != null) {
                fis.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (bm == null) {
            return null;
        }
        // Builds a rotated copy of the full bitmap, with filtering on. For a 90 or 270 degree
        // rotation the width and height swap, for example 4000x3000 becomes 3000x4000.
        Bitmap rotatedBMP = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), mtx, true);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG quality 80. Base64.DEFAULT inserts line breaks into the output, and that text goes
        // straight into the data URI.
        rotatedBMP.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        String encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        return encodedImage;
    }

    /**
     * Maps the standard EXIF orientation codes to clockwise rotation: "6" gives 90, "3" gives 180
     * and "8" gives 270. Any other value, including "1", gives 0.
     */
    private float getDegree(String exifOrientation) {
        float degree = 0;
        if (exifOrientation == null) {
            return 0;
        } else if (exifOrientation.equals("6")) {
            degree = 90;
        } else if (exifOrientation.equals("3")) {
            degree = 180;
        } else if (exifOrientation.equals("8")) {
            degree = 270;
        }
        return degree;
    }

    /**
     * Used only for the gallery. The camera branch of showImagePickerDialog calls cameraPicker
     * directly, without this check.
     */
    public void checkPermission() {
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            imagePicker.pickImage();
        } else {
            requestWriteStoragePermission();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_STORAGE) {
            // Exactly one permission is requested, so only a single granted result opens the
            // gallery. Anything else shows the denial snackbar.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                imagePicker.pickImage();
            } else {
                Snackbar.make(mLayout, getString(R.string.permission_pick_photo_denied),
                        Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Both branches make the same request under PERMISSION_REQUEST_STORAGE, and
     * onRequestPermissionsResult matches on that code.
     */
    private void requestWriteStoragePermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSION_REQUEST_STORAGE);
        } else {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSION_REQUEST_STORAGE);
        }
    }

    /**
     * Item index 0 is the camera and index 1 is the gallery, in the order of mode_items, and the
     * click handler relies on that order.
     */
    public void showImagePickerDialog() {
        final String[] mode_items = new String[]{
                getString(R.string.select_camera),
                getString(R.string.select_gallery)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.send_image_title)
                .setItems(mode_items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int mode) {
                        Log.d(TAG, "mode = " + mode);
                        if (mode == 0) { // Camera
                            // pickImage returns the path the camera will write to, and it is kept
                            // in outputPath.
                            outputPath = cameraPicker.pickImage();
                        } else { // Gallery
                            checkPermission();
                        }
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void copyToClipBoard(String content){
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is used as both the clip label and the clip text.
        ClipData clip = ClipData.newPlainText(content, content);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(getActivity(), getString(R.string.success_copy, content), Toast.LENGTH_SHORT).show();
    }

    /**
     * Rebuilds the whole order view from the order field. It requires order, aq and
     * fenvavel.getCurrentUser() to be non-null. It is called again after every fetch or state
     * change, so it first resets the action views before enabling the ones that apply.
     */
    private void setUI() {
        aq.id(R.id.text_order_no).text(R.string.order_no, order.no).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyToClipBoard(aq.id(R.id.text_order_no).getText().toString());
            }
        });
        // The price is parsed from the fiat_currency_amount string, and a non-numeric value throws
        // NumberFormatException here.
        aq.id(R.id.text_price).text(UnitUtil.doubleDecimalToString(Double.parseDouble(order.fiat_currency_amount)) + order.fiat_currency.toUpperCase()).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyToClipBoard(aq.id(R.id.text_price).getText().toString());
            }
        });

        // Everything optional is hidden first, so a rebuild after a state change does not leave
        // buttons from the previous state visible.
        aq.id(R.id.holder_payee_action).gone();
        aq.id(R.id.order_action_cancel).clicked(this, "showOrderCancelConfirmDialog");
        aq.id(R.id.order_action_paid).clicked(this, "orderPaid");
        aq.id(R.id.order_action_reminder_payer).clicked(this, "orderReminder");
        aq.id(R.id.order_action_done).gone().text(R.string.order_action_done, order.currency.toUpperCase());
        aq.id(R.id.order_has_done).gone();
        aq.id(R.id.order_has_cancel).gone();
        aq.id(R.id.order_action_hint).gone();

        // Only these four states change the state text. Any other state leaves text_state as it
        // was and shows no actions.
        switch (order.state) {
            case "order_placed":
                // The user is treated as the payer when their email equals order.payer.email, and
                // as the payee otherwise. The same test is repeated in each state that depends on
                // role.
                if (order.payer.email.equals(fenvavel.getCurrentUser().email)) {
                    aq.id(R.id.text_state).text(R.string.state_order_placed_payer).textColor(getResources().getColor(R.color.yellow));
                    aq.id(R.id.order_action_hint).text(R.string.order_action_hint_order_placed_payer, order.offer.currency.toUpperCase()).visible();
                    aq.id(R.id.order_action_done).background(R.color.silver).visible();
                } else {
                    aq.id(R.id.text_state).text(R.string.state_order_placed_payee).textColor(getResources().getColor(R.color.yellow));
                    aq.id(R.id.holder_payee_action).visible();
                    aq.id(R.id.order_action_paid).visible();
                    aq.id(R.id.order_action_reminder_payer).gone();
                    // Starts the once-a-second countdown to order.auto_cancelled_at, which
                    // overwrites the action hint. It applies only to the payee of a placed order.
                    setCancelTimer();
                }
                break;
            case "notify_paid":
                if (order.payer.email.equals(fenvavel.getCurrentUser().email)) {
                    aq.id(R.id.text_state).text(R.string.state_notify_paid_release).textColor(getResources().getColor(R.color.green_dark));
                    // The payer can release the order only in notify_paid. This button then opens
                    // the done confirmation.
                    aq.id(R.id.order_action_done).background(R.drawable.selector_green).clicked(this, "showOrderDoneConfirmDialog").visible();
                    aq.id(R.id.order_action_hint).text(R.string.order_action_hint_notify_paid_payer, order.offer.currency.toUpperCase()).visible();
                } else {
                    aq.id(R.id.text_state).text(R.string.state_notify_paid).textColor(getResources().getColor(R.color.green_dark));
                    aq.id(R.id.holder_payee_action).visible();
                    aq.id(R.id.order_action_reminder_payer).visible();
                    aq.id(R.id.order_action_paid).gone();
                    aq.id(R.id.order_action_hint).text(R.string.order_action_hint_notify_paid_payee, order.offer.currency.toUpperCase()).visible();
                }
                break;
            case "cancelled":
                aq.id(R.id.text_state).text(R.string.state_cancelled).textColor(getResources().getColor(R.color.grey));
                aq.id(R.id.order_has_cancel).visible();
                aq.id(R.id.order_action_hint).text(R.string.order_action_hint_cancelled).visible();
                break;
            case "done":
                aq.id(R.id.text_state).text(R.string.state_done).textColor(getResources().getColor(R.color.green_dark));
                // Once the current user has left a review, the done button opens the account tab
                // instead of the review dialog.
                if (isReviewed()) {
                    aq.id(R.id.order_action_hint).text(R.string.order_action_hint_done_reviewed).visible();
                    aq.id(R.id.order_has_done).visible().text(R.string.check_account).clicked(this, "openAccount");
                } else {
                    if (order.payer.email.equals(fenvavel.getCurrentUser().email)) {
                        aq.id(R.id.order_action_hint).text(R.string.order_action_hint_done_review_payer).visible();
                    } else {
                        aq.id(R.id.order_action_hint).text(R.string.order_action_hint_done_review_payee, order.offer.currency.toUpperCase()).visible();
                    }
                    aq.id(R.id.order_has_done).visible().text(R.string.order_review).clicked(this, "showReviewDialog");
                }
                break;
        }
        aq.id(R.id.text_amount).text(UnitUtil.doubleCurrencyDecimalToString(Double.parseDouble(order.crypto_currency_amount)) + order.currency.toUpperCase());
        aq.id(R.id.text_crypto_currency_price).text(UnitUtil.doubleDecimalToString(Double.parseDouble(order.crypto_currency_price)) + order.fiat_currency.toUpperCase());

        // Shows the other party: if the current user is the payee, the payer's avatar and name are
        // shown, otherwise the payee's. The tap handler is chosen the same way.
        String email = fenvavel.getCurrentUser().email;
        if (order.payee.email.equals(email)) {
            if (order.payer.image_url != null && !order.payer.image_url.isEmpty()) {
                // image_url is joined directly onto the site host, so it is expected to start with
                // "/".
                aq.id(R.id.img_user).image("https://exchange-site.example" + order.payer.image_url);
            } else {
                aq.id(R.id.img_user).image(R.drawable.icon_account);
            }
            aq.id(R.id.text_name).text(order.payer.name).clicked(this, "showPayerDialog");
        } else {
            if (order.payee.image_url != null && !order.payee.image_url.isEmpty()) {
                aq.id(R.id.img_user).image("https://exchange-site.example" + order.payee.image_url);
            } else {
                aq.id(R.id.img_user).image(R.drawable.icon_account);
            }
            aq.id(R.id.text_name).text(order.payee.name).clicked(this, "showPayeeDialog");
        }
        // A null instruction leaves the layout's existing text in place, but the title below still
        // opens the dialog, which then shows "*".
        if(order.offer.trading_instruction != null) {
            aq.id(R.id.text_trading_instruction).text(Html.fromHtml(order.offer.trading_instruction)).clicked(this, "showTradingInstructionDialog");
        }
        aq.id(R.id.text_trading_instruction_title).clicked(this, "showTradingInstructionDialog");
        if(order.offer.offer_terms != null) {
            aq.id(R.id.text_offer_terms).text(Html.fromHtml(order.offer.offer_terms)).clicked(this, "showOfferTermDialog");
        }
        aq.id(R.id.text_detail_info).clicked(this, "switchMoreInformation");
        aq.id(R.id.holder_order_more_detail).gone();

        // Stays true only if none of alipay, wechat or bank_transfer is listed with
        // display_in_order set, and in that case the empty-settings text is shown.
        boolean isPaymentSettingEmpty = true;

        if (hasPaymentSetting("alipay")) {
            isPaymentSettingEmpty = false;
            aq.id(R.id.img_alipay).visible().clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPaymentSettingDialog("alipay");
                }
            });
        } else {
            aq.id(R.id.img_alipay).gone();
        }

        if (hasPaymentSetting("wechat")) {
            isPaymentSettingEmpty = false;
            aq.id(R.id.img_wechat).visible().clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPaymentSettingDialog("wechat");
                }
            });
        } else {
            aq.id(R.id.img_wechat).gone();
        }

        if (hasPaymentSetting("bank_transfer")) {
            isPaymentSettingEmpty = false;
            aq.id(R.id.img_bank).visible().clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPaymentSettingDialog("bank_transfer");
                }
            });
        } else {
            aq.id(R.id.img_bank).gone();
        }

        if (isPaymentSettingEmpty) {
            aq.id(R.id.text_payment_setting_empty).visible();
        } else {
            aq.id(R.id.text_payment_setting_empty).gone();
        }

        // The title reuses the counterpart name set on text_name above, so that assignment must
        // stay before this read.
        String titleName = aq.id(R.id.text_name).getText().toString();
        // Any offer type other than "BuyOffer" gets the sell title.
        if (order.offer.type.equals("BuyOffer")) {
            setTitle(getString(R.string.buy_order_title, titleName));
        } else {
            setTitle(getString(R.string.sell_order_title, titleName));
        }

        // When the chat has ended, the input row becomes invisible and the closed notice is shown.
        if (order.chat_ended) {
            aq.id(R.id.text_message_close).visible();
            aq.id(R.id.holder_message_input).invisible();
        } else {
            aq.id(R.id.text_message_close).gone();
            aq.id(R.id.holder_message_input).visible();
        }
        // The detail block was hidden above. setMoreInformation reopens it if the user had
        // expanded it, and the root is shown last.
        applyTitle();
        setMoreInformation();
        aq.id(R.id.root).visible();
    }

    /**
     * Shows the order's payment setting for code in a dialog. It finds the matching screenshot
     * entry, loads its image with Glide and lets a tap open the full photo view.
     */
    private void showPaymentSettingDialog(final String code) {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_payment_setting_screenshot, null);
        dialogBuilder.setView(dialogView);

        // The loop does not stop at a match, so the last entry with this code wins. If nothing
        // matches, paymentData keeps whatever value it had before.
        for(int i=0 ; i<order.payment_setting_screenshots.size() ; i++){
            if(order.payment_setting_screenshots.get(i).code.equals(code)){
                paymentData = order.payment_setting_screenshots.get(i);
            }
        }
        final AQuery aqd = new AQuery(dialogView);
        aqd.id(R.id.text_description).text(paymentData.description);

        String title = "";
        switch (code) {
            case "alipay":
                title = getString(R.string.alipay);
                break;
            case "wechat":
                title = getString(R.string.wechat);
                break;
            case "bank_transfer":
                title = getString(R.string.bank_transfer);
                break;
        }
        // Codes other than the three known ones get an empty title.
        dialogBuilder.setTitle(title).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        // The dialog is shown before Glide is started. The target writes into the dialog's image
        // view once the bitmap is ready.
        final Dialog dialog = dialogBuilder.show();

        if(paymentData.image_url != null){
            Glide.with(getActivity())
                    .asBitmap()
                    .load("https://exchange-site.example" + paymentData.image_url)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            aqd.id(R.id.img_screenshot).getImageView().setImageBitmap(resource);
                        }
                    });
            // Opening the full photo view closes this dialog. It needs the host activity to be
            // MainActivity.
            aqd.id(R.id.img_screenshot).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).showPhotoView("https://exchange-site.example" + paymentData.image_url);
                    dialog.dismiss();
                }
            });
        } else {
            // Without an image, the screenshot view gets no tap handler.
            aqd.id(R.id.img_screenshot).clicked(null);
        }
    }

    /**
     * Returns the display_in_order flag of the first entry whose code equals type, or false when
     * no entry has it.
     */
    private boolean hasPaymentSetting(String type) {
        for(int i=0 ; i<order.payment_setting_screenshots.size() ; i++){
            if(order.payment_setting_screenshots.get(i).code.equals(type)){
                return order.payment_setting_screenshots.get(i).display_in_order;
            }
        }
        return false;
    }

    /**
     * Cancelling requires ticking the checkbox. The OK button starts disabled and follows the
     * checkbox state, and onClick checks the box again before calling orderCancel.
     */
    public void showOrderCancelConfirmDialog() {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_order_cancel, null);
        dialogBuilder.setView(dialogView);

        final AQuery aqd = new AQuery(dialogView);

        dialogBuilder.setTitle(R.string.dialog_order_cancel_title).setPositiveButton(R.string.dialog_order_cancel_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (aqd.id(R.id.chk_msg).isChecked()) {
                    orderCancel();
                }
            }
        }).setNegativeButton(R.string.dialog_order_cancel_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        // getButton returns a button only after the dialog has been shown, which is why the
        // disabling comes after show().
        final android.support.v7.app.AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();

        // 第一次要將按鈕Disable
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);


        // Keeps the OK button's enabled state in step with the checkbox on every toggle.
        aqd.id(R.id.chk_msg).getCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Enable and Disable
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isChecked);
            }
        });
    }

    /**
     * Sends the cancel request and, on success, replaces order with the returned order and
     * rebuilds the view and the messages. API errors with code 7001 open the token-expired dialog,
     * and other errors show the server message.
     */
    private void orderCancel() {
        pd.show();
        Call<Order> call = mPrivateClient.cancelOrder(order.token);
        callList.add(call);
        call.enqueue(new Callback<Order>() {
            @Override
            public void onResponse(Call<Order> call, Response<Order> response) {
                callList.remove(call);
                if (response.isSuccessful()) {
                    Log.d("onResponse", response.body().toString());
                    order = response.body();
                    // Unlike orderPaid and orderDone, this path rebuilds the view only while the
                    // fragment is visible.
                    if (isVisible()) {
                        setUI();
                        getMessageIndex();
                    }
                } else {
                    APIError apiError = ErrorUtils.parseError(response);
                    Log.d("apiError", apiError.toString());
                    // Code 7001 sends the user to MainActivity's token-expired dialog, and every
                    // other error shows its message in a toast. The same handling is repeated in
                    // the other callbacks.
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
                callList.remove(call);
                // A cancelled call comes from onDetach, so pd is left alone.
                if (!call.isCanceled()) {
                    pd.dismiss();
                }
            }
        });
    }

    /**
     * Marks the order as paid. Success takes it out of order_placed, so the countdown runnable is
     * removed before setUI rebuilds the view.
     */
    public void orderPaid() {
        pd.show();
        Call<Order> call = mPrivateClient.markOrderPaid(order.token);
        callList.add(call);
        call.enqueue(new Callback<Order>() {
            @Override
            public void onResponse(Call<Order> call, Response<Order> response) {
                callList.remove(call);
                if (response.isSuccessful()) {
                    handler_cancel.removeCallbacks(setCancelTimerRunnable);
                    Log.d("onResponse", response.body().toString());
                    order = response.body();
                    setUI();
                    getMessageIndex();
                } else {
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
                callList.remove(call);
                if (!call.isCanceled()) {
                    pd.dismiss();
                }
            }
        });
    }

    /**
     * Reminding the payer is just a chat message with fixed text, sent through createMessage.
     */
    public void orderReminder() {
        createMessage(getString(R.string.order_reminder_done_message), null);
    }

    /**
     * Confirms releasing the order. It uses the same checkbox gate as the cancel dialog, and the
     * message is built from the displayed counterpart name and price.
     */
    public void showOrderDoneConfirmDialog() {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_order_done, null);
        dialogBuilder.setView(dialogView);

        final AQuery aqd = new AQuery(dialogView);
        // Reads text_name and text_price from the screen, so setUI must already have filled them.
        aqd.id(R.id.text_message).text(R.string.order_done_confirm_msg, aq.id(R.id.text_name).getText().toString(), aq.id(R.id.text_price).getText().toString(), order.currency.toUpperCase());

        dialogBuilder.setTitle(getString(R.string.dialog_order_done_title, order.currency.toUpperCase())).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (aqd.id(R.id.chk_msg).isChecked()) {
                    orderDone();
                }
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        final android.support.v7.app.AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();

        // 第一次要將按鈕Disable
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

        aqd.id(R.id.chk_msg).getCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Enable and Disable
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isChecked);
            }
        });
    }

    /**
     * Returns true when any review on the order was written by a user whose email equals the
     * current user's email. An empty review list gives false.
     */
    private boolean isReviewed() {
        for (int i = 0; i < order.reviews.size(); i++) {
            Review review = order.reviews.get(i);
            Log.d(TAG, "isReviewed reviews:" + review);
            if (review.user.email.equals(fenvavel.getCurrentUser().email)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects a rating and an optional comment. The positive listener is attached after show() so
     * that it can return without closing the dialog.
     */
    public void showReviewDialog() {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_review, null);
        dialogBuilder.setView(dialogView);

        final AQuery aqd = new AQuery(dialogView);

        // Passing null here and setting a View listener after show() replaces AlertDialog's
        // default dismiss-on-click. That lets validation keep the dialog open.
        dialogBuilder.setPositiveButton(R.string.submit, null).setNegativeButton(R.string.dialog_action_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        final android.support.v7.app.AlertDialog dialog = dialogBuilder.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = aqd.id(R.id.edit_content).getText().toString().trim();
                String rating = "";
                // The checks run in order and a later checked button overwrites rating. If none is
                // checked, rating stays "" and is sent as is.
                if (((RadioButton) aqd.id(R.id.rbtn_good).getView()).isChecked()) {
                    rating = "good";
                }
                if (((RadioButton) aqd.id(R.id.rbtn_general).getView()).isChecked()) {
                    rating = "general";
                }
                if (((RadioButton) aqd.id(R.id.rbtn_bad).getView()).isChecked()) {
                    rating = "bad";
                    // A "bad" rating needs a non-empty trimmed comment. Otherwise a toast is shown
                    // and the dialog stays open.
                    if (content.isEmpty()) {
                        Toast.makeText(getActivity(), R.string.rating_bad_need_content, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                Log.d(TAG, "rating:" + rating + " content:" + content);
                orderReview(rating, content);
                dialog.dismiss();
            }
        });
    }

    /**
     * Posts the review. On success it updates only the hint and the done button locally and does
     * not re-fetch the order, so isReviewed works from stale data until the next getOrder.
     */
    private void orderReview(String rating, String content) {
        pd.show();
        Call<Review> call = mPrivateClient.createReview(order.token, rating, content);
        callList.add(call);
        call.enqueue(new Callback<Review>() {
            @Override
            public void onResponse(Call<Review> call, Response<Review> response) {
                callList.remove(call);
                if (response.isSuccessful()) {
                    Log.d("onResponse", response.body().toString());
                    aq.id(R.id.order_action_hint).text(R.string.order_action_hint_done_reviewed).visible();
                    aq.id(R.id.order_has_done).visible().text(R.string.check_account).clicked(OrderDetailFragment.this, "openAccount");
                } else {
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
            public void onFailure(Call<Review> call, Throwable t) {
                callList.remove(call);
                if (!call.isCanceled()) {
                    pd.dismiss();
                }
            }
        });
    }

    /**
     * Releases the order. On success it stores the returned order and rebuilds both the view and
     * the message list.
     */
    private void orderDone() {
        pd.show();
        Call<Order> call = mPrivateClient.releaseOrder(order.token);
        callList.add(call);
        call.enqueue(new Callback<Order>() {
            @Override
            public void onResponse(Call<Order> call, Response<Order> response) {
                callList.remove(call);
                if (response.isSuccessful()) {
                    Log.d("onResponse", response.body().toString());
                    order = response.body();
                    setUI();
                    getMessageIndex();
                } else {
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
                callList.remove(call);
                if (!call.isCanceled()) {
                    pd.dismiss();
                }
            }
        });
    }

    /**
     * Blank or whitespace-only input is ignored. The text is trimmed before it is sent.
     */
    public void sendMessage() {
        String context = aq.id(R.id.edit_message).getText().toString().trim();
        if (!context.isEmpty()) {
            createMessage(context, null);
        }
    }

    /**
     * Adds a message from createMessage or from a Pusher event. It posts to the UI thread because
     * Pusher listeners may run on another thread, and does nothing once the fragment is detached.
     */
    private void addMessageToList(final Message message) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (messages != null) {
                        // Inserts at position 0 of the list given to the adapter, and only when a
                        // list has already been loaded.
                        messages.add(0, message);
                    }
                    // Each added message also marks the chat read, but only while the fragment is
                    // visible.
                    if (isVisible()) {
                        mMessageListAdapter.setData(messages);
                        messageRead();
                    }
                }
            });
        }
    }

    /**
     * Re-fetches the order on the UI thread after a Pusher state_change, and skips the fetch when
     * the fragment is detached or not visible.
     */
    private void getOrderMainThread() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (isVisible()) {
                        getOrder();
                    }
                }
            });
        }
    }

    /**
     * Sends either text or an attachment. If both are given the attachment wins and the text is
     * dropped. On success the returned message goes into the list.
     */
    private void createMessage(final String content, String attachment) {
        // Reached with both null when an image failed to encode. The pd.show() from
        // onActivityResult is balanced here.
        if (content == null && attachment == null) {
            pd.dismiss();
            return;
        }
        Call<Message> call;
        Log.d(TAG, "attachment:" + attachment);
        // Only the attachment path calls pd.show() here. Text messages are sent without it,
        // although pd.dismiss() runs on response for both.
        if (attachment != null) {
            pd.show();
            call = mPrivateClient.sendMessage(order.token, null, attachment, fenvavel.getToken());
        } else {
            call = mPrivateClient.sendMessage(order.token, content, null, fenvavel.getToken());
        }
        callList.add(call);
        call.enqueue(new Callback<Message>() {
            @Override
            public void onResponse(Call<Message> call, Response<Message> response) {
                callList.remove(call);
                if (response.isSuccessful()) {
                    Log.d("onResponse", response.body().toString());
                    // The input box is cleared only for text sends, so a picked image does not
                    // wipe a half-typed message.
                    if (content != null) aq.id(R.id.edit_message).text("");
                    addMessageToList(response.body());
                } else {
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
            public void onFailure(Call<Message> call, Throwable t) {
                callList.remove(call);
                if (!call.isCanceled()) {
                    pd.dismiss();
                }
            }
        });
    }

    /**
     * Posted to the view so the selection runs after the ListView has processed the adapter's new
     * data.
     */
    private void scrollMessageListViewToBottom() {
        pullToRefreshView.post(new Runnable() {
            @Override
            public void run() {
                // Selects the last row. With an empty adapter the index is -1.
                pullToRefreshView.getRefreshableView().setSelection(mMessageListAdapter.getCount() - 1);
            }
        });
    }

    /**
     * Shows the payer's profile in the user info dialog.
     */
    public void showPayerDialog() {
        Log.d(TAG, "showPayerDialog:" + order.payer.name);
        showUserInfoDialog(order.payer);
    }

    public void showPayeeDialog() {
        Log.d(TAG, "showPayeeDialog:" + order.payee.name);
        showUserInfoDialog(order.payee);
    }

    /**
     * Fills a custom dialog with the user's name, trade stats and confirmation flags. Each boolean
     * picks between its confirmed and not-confirmed string.
     */
    private void showUserInfoDialog(User user) {
        final Dialog dialog = new Dialog(getActivity(), R.style.CustomDialog);
        dialog.setContentView(R.layout.dialog_order_user_info);

        ((TextView) dialog.findViewById(R.id.text_name)).setText(user.name);
        ((TextView) dialog.findViewById(R.id.text_successful_trading_orders_count))
                .setText(getString(R.string.dialog_successful_trading_orders_count, user.successful_trading_orders_count));
        ((TextView) dialog.findViewById(R.id.text_avg_recieved_reviews_rating))
                .setText(getString(R.string.dialog_avg_recieved_reviews_rating, UnitUtil.getAvgRating(user.avg_recieved_reviews_rating)));
        ((TextView) dialog.findViewById(R.id.text_trusted_count))
                .setText(getString(R.string.dialog_trusted_count, user.trusted_count));
        if (user.email_confirmed) {
            ((TextView) dialog.findViewById(R.id.text_email_confirm)).setText(R.string.dialog_email_confirmed);
        } else {
            ((TextView) dialog.findViewById(R.id.text_email_confirm)).setText(R.string.dialog_email_confirmed_no);
        }
        if (user.identify_confirmed) {
            ((TextView) dialog.findViewById(R.id.text_identify_confirm)).setText(R.string.dialog_identify_confirmed);
        } else {
            ((TextView) dialog.findViewById(R.id.text_identify_confirm)).setText(R.string.dialog_identify_confirmed_no);
        }
        if (user.advanced_identity_confirmed) {
            ((TextView) dialog.findViewById(R.id.text_advanced_identity_confirm)).setText(R.string.dialog_advanced_identity_confirmed);
        } else {
            ((TextView) dialog.findViewById(R.id.text_advanced_identity_confirm)).setText(R.string.dialog_advanced_identity_confirmed_no);
        }
        if (user.image_url != null && !user.image_url.isEmpty()) {
            // The fragment's AQuery is pointed at a view inside the dialog to load the avatar.
            // Afterwards aq's current view is that image view, and later calls re-select their
            // view with aq.id.
            aq.id(dialog.findViewById(R.id.img_user)).image("https://exchange-site.example" + user.image_url);
        } else {
            aq.id(dialog.findViewById(R.id.img_user)).image(R.drawable.icon_account);
        }
        dialog.findViewById(R.id.text_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shows the instruction as plain text, or "*" when it is null. Elsewhere the same text is
     * rendered through Html.fromHtml.
     */
    public void showTradingInstructionDialog() {
        String msg = order.offer.trading_instruction == null ? "*" : order.offer.trading_instruction;
        Log.d(TAG, "showTradingInstructionDialog:" + order.offer.trading_instruction);
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setTitle(R.string.offer_trading_instruction_title)
                .setMessage(msg)
                .setPositiveButton(getActivity().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
        // Makes the message text selectable for copying. Any failure, such as a null view, is
        // swallowed because this step is optional.
        try {
            ((TextView) dialog.findViewById(android.R.id.message)).setTextIsSelectable(true);
        } catch (Exception ex) {

        }
    }

    /**
     * Same dialog as the trading instruction, but the terms are rendered through Html.fromHtml.
     */
    public void showOfferTermDialog() {
        Log.d(TAG, "showOfferTermDialog:" + order.offer.offer_terms);
        String msg = order.offer.offer_terms == null ? "*" : order.offer.offer_terms;
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setTitle(R.string.offer_term_title)
                .setMessage(Html.fromHtml(msg))
                .setPositiveButton(getActivity().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
        try {
            ((TextView) dialog.findViewById(android.R.id.message)).setTextIsSelectable(true);
        } catch (Exception ex) {

        }
    }

    /**
     * Toggles the flag and applies it at once. setUI reapplies it on later rebuilds.
     */
    public void switchMoreInformation() {
        isShowDetail = !isShowDetail;
        setMoreInformation();
    }

    /**
     * Shows or hides the detail block and switches the trailing icon between expand-more and
     * expand-less to match.
     */
    private void setMoreInformation() {
        if (!isShowDetail) {
            aq.id(R.id.holder_order_more_detail).gone();
            aq.id(R.id.text_detail_info).getTextView().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.screen_icon_expend_more, 0);
        } else {
            aq.id(R.id.holder_order_more_detail).visible();
            aq.id(R.id.text_detail_info).getTextView().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.screen_icon_expend_less, 0);
        }
    }

    /**
     * Fetches the order by token. Content is hidden until a successful response, and setUI makes
     * it visible again. On an error response the content stays hidden.
     */
    private void getOrder() {
        pd.show();
        aq.id(R.id.holder_content).invisible();
        Call<Order> call = mPrivateClient.getOrder(token);
        callList.add(call);
        call.enqueue(new Callback<Order>() {
            @Override
            public void onResponse(Call<Order> call, Response<Order> response) {
                callList.remove(call);
                if (response.isSuccessful()) {
                    Log.d("onResponse", response.body().toString());
                    order = response.body();
                    setUI();
                    aq.id(R.id.holder_content).visible();
                } else {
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
                callList.remove(call);
                if (!call.isCanceled()) {
                    pd.dismiss();
                }
            }
        });
    }

    /**
     * Loads up to limit messages of page 1 and replaces the whole list, then marks the chat read.
     * The refresh spinner is cleared in every path except cancellation.
     */
    private void getMessageIndex() {
        Log.d(TAG, "getMessageIndex");
        Call<List<Message>> call = mPrivateClient.listOrderMessages(token, limit, page);
        callList.add(call);
        call.enqueue(new Callback<List<Message>>() {
            @Override
            public void onResponse(Call<List<Message>> call, Response<List<Message>> response) {
                callList.remove(call);
                if (response.isSuccessful()) {
                    Log.d(TAG, "onResponse: " + response.body().toString());
                    messages = response.body();
                    mMessageListAdapter.setData(messages);
                    messageRead();
                } else {
                    APIError apiError = ErrorUtils.parseError(response);
                    Log.d(TAG, "apiError: " + apiError.toString());
                    if (apiError.code == 7001) {
                        ((MainActivity) getActivity()).showTokenExpiredDialog();
                    } else {
                        Toast.makeText(getActivity(), apiError.errors.message, Toast.LENGTH_SHORT).show();
                    }
                }
                // Runs for both success and API error, so a pull-to-refresh always ends when a
                // response arrives.
                pullToRefreshView.onRefreshComplete();
            }

            @Override
            public void onFailure(Call<List<Message>> call, Throwable t) {
                callList.remove(call);
                if (!call.isCanceled()) {
                    pullToRefreshView.onRefreshComplete();
                }
            }
        });
    }

    /**
     * Tells the server the order's messages are read. Failures are only logged and are not shown
     * to the user.
     */
    public void messageRead() {
        Log.d(TAG, "messageRead order_token:" + token);
        Call<Message> call = mPrivateClient.markMessagesRead(token);
        callList.add(call);
        call.enqueue(new Callback<Message>() {
            @Override
            public void onResponse(Call<Message> call, Response<Message> response) {
                callList.remove(call);
                if (response.isSuccessful()) {
                    Log.d("messageRead onResponse", response.body().toString());
                } else {
                    APIError apiError = ErrorUtils.parseError(response);
                    Log.d("apiError", apiError.toString());
                }
            }

            @Override
            public void onFailure(Call<Message> call, Throwable t) {
                callList.remove(call);
                if (!call.isCanceled()) {
                    pd.dismiss();
                }
            }
        });
    }

    /**
     * Subscribes to "orders-<token>-channel" on the application's shared Pusher instance and binds
     * handlers for new messages, read receipts and state changes.
     */
    private void subscribeChannel() {
        pusher = fenvavel.getPusher();
        channel = pusher.subscribe(MessageFormat.format("orders-{0}-channel", token));
        channel.bind("new_message", new SubscriptionEventListener() {
            public void onEvent(String channelName, String eventName, final String data) {
                Gson gson = new Gson();
                Message message = gson.fromJson(data, NewMessage.class).message;
                Log.d(TAG, "new_message data:" + data);
                // Skips user messages whose sender name equals the current user's name. Those
                // already reach the list through the createMessage response, so adding them here
                // would show them twice. System messages are always added.
                if (!message.type.equals("Messages::User") || !message.user.name.equals(fenvavel.getCurrentUser().name)) {
                    addMessageToList(message);
                }
            }
        });
        // Read receipts are only printed and do not change the UI.
        channel.bind("mark_as_read", new SubscriptionEventListener() {
            public void onEvent(String channelName, String eventName, final String data) {
                System.out.println(data);
            }
        });
        channel.bind("state_change", new SubscriptionEventListener() {
            public void onEvent(String channelName, String eventName, final String data) {
                Gson gson = new Gson();
                Log.d(TAG, "state_change data:" + data);
                OrderStateChange state_change = gson.fromJson(data, OrderStateChange.class);
                // Replaces token with the token in the event before re-fetching. onPause then
                // unsubscribes using this new value.
                token = state_change.order.token;
                Log.d(TAG, "state_change:" + token);
                getOrderMainThread();
            }
        });
    }

    /**
     * Builds the channel name from the current token, so a token replaced by state_change changes
     * which channel this call targets.
     */
    private void unSubscribeChannel() {
        pusher.unsubscribe(MessageFormat.format("orders-{0}-channel", token));
    }

    /**
     * Re-runs setCancelTimer, which reposts this runnable each second while the deadline is still
     * ahead.
     */
    Runnable setCancelTimerRunnable = new Runnable() {
        @Override
        public void run() {
            setCancelTimer();
        }
    };

    /**
     * Parses order.auto_cancelled_at and, while it is in the future, shows the remaining time as
     * HH:MM:SS in the action hint and ticks again in one second. Once the deadline has passed it
     * switches the view to the cancelled look locally, without contacting the server.
     */
    private void setCancelTimer() {
        SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");
        try {
            Date date = date_format.parse(order.auto_cancelled_at);
            long timeCancel = date.getTime();
            if (timeCancel > System.currentTimeMillis()) {
                // Example: 3,725,000 ms remaining gives totalSecs 3725, so hours is 1, minutes
                // (3725 % 3600) / 60 is 2 and seconds 3725 % 60 is 5, formatted as "01:02:05".
                int totalSecs = (int) (timeCancel - System.currentTimeMillis()) / DELAY_MILLIS_1_SECONDS;
                int hours = totalSecs / 3600;
                int minutes = (totalSecs % 3600) / 60;
                int seconds = totalSecs % 60;
                String text_time_cancel = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                aq.id(R.id.order_action_hint).text(Html.fromHtml(getString(R.string.order_action_hint_order_placed_payee, order.offer.currency.toUpperCase(), text_time_cancel))).visible();
                // Posting again keeps the countdown going. onPause and a successful orderPaid
                // remove it.
                handler_cancel.postDelayed(setCancelTimerRunnable, DELAY_MILLIS_1_SECONDS);
            } else {
                // The expired branch hides the payee actions and shows the cancelled state and
                // cancel marker. It does not repost, so the countdown stops here.
                aq.id(R.id.order_action_paid).gone();
                aq.id(R.id.holder_payee_action).gone();
                aq.id(R.id.order_has_done).gone();
                aq.id(R.id.order_action_hint).text(R.string.order_action_hint_cancelled).visible();
                aq.id(R.id.text_state).text(R.string.state_cancelled).textColor(getResources().getColor(R.color.grey));
                aq.id(R.id.order_has_cancel).visible();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves this screen by popping the back stack and then selects tab index 2 on MainActivity.
     */
    public void openAccount() {
        getActivity().getSupportFragmentManager().popBackStack();
        ((MainActivity) getActivity()).setCurrentTab(2);
    }
}
