// Stand-in for kbeanie multipicker's CameraImagePicker (com.kbeanie:multipicker): takes a photo with the camera into a cache file shared through a FileProvider.
package com.kbeanie.multipicker.api;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;

import com.kbeanie.multipicker.api.entity.ChosenImage;

import java.io.File;
import java.util.Collections;

public class CameraImagePicker extends Picker {
    private String outputPath;

    public CameraImagePicker(Fragment fragment) {
        super(fragment);
    }

    public String pickImage() {
        Context context = fragment.getContext();
        File file = new File(context.getCacheDir(), "camera_" + System.currentTimeMillis() + ".jpg");
        outputPath = file.getAbsolutePath();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".multipicker.fileprovider", file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        fragment.startActivityForResult(intent, PICK_IMAGE_CAMERA);
        return outputPath;
    }

    public void submit(Intent data) {
        if (outputPath == null || !new File(outputPath).exists()) {
            fail("no photo taken");
            return;
        }
        deliver(Collections.singletonList(new ChosenImage(outputPath)));
    }
}
