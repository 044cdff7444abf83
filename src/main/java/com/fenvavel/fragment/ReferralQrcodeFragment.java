/*
 * Shows a referral link as a QR code. The Referral goes into the arguments as a Serializable and
 * is read back in onCreate. ZXing then encodes its referral_link into a square bitmap whose side
 * is a dimension resource in pixels. An encoding failure is only logged and leaves the image view
 * unset.
 */
package com.fenvavel.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.fenvavel.R;
import com.fenvavel.api.model.Referral;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class ReferralQrcodeFragment extends BaseFragment {
    public static final String TAG = ReferralQrcodeFragment.class.getSimpleName();

    private AQuery query;
    private Referral referral;

    public ReferralQrcodeFragment() {
        // Required empty public constructor
    }

    public static ReferralQrcodeFragment newInstance(Referral referral) {
        ReferralQrcodeFragment fragment = new ReferralQrcodeFragment();
        Bundle args = new Bundle();
        // Referral must be Serializable to go into the bundle and to be restored when the fragment
        // is recreated.
        args.putSerializable("referral", referral);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowBottomNavigation(false);
        setHomeAsUp(true);
        setTitle(getString(R.string.referral_qrcode_title));
        if (getArguments() != null) {
            referral = (Referral) getArguments().getSerializable("referral");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_referral_qrcode, container, false);
        query = new AQuery(view);
        int size = getResources().getDimensionPixelSize(R.dimen.referral_qrcode_size);
        try {
            // Only WriterException is caught here.
            query.id(R.id.img_qrcode).image(createQrcode(referral.referral_link, size));
        } catch (WriterException e) {
            Log.d(TAG, "createQrcode:" + e);
        }
        return view;
    }

    private Bitmap createQrcode(String text, int size) throws WriterException {
        // The writer scales the code to fill size by size. get takes x first, then y.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        // Row-major buffer, so pixel (x, y) sits at y*size + x. With size 300, x=5 and y=2 is
        // index 605.
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        // This overload reads the array as rows exactly size pixels wide.
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
    }
}
