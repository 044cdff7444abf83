// Stand-in for kbeanie multipicker's ImagePicker (com.kbeanie:multipicker): picks images from the gallery.
package com.kbeanie.multipicker.api;

import android.content.ClipData;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.kbeanie.multipicker.api.entity.ChosenImage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ImagePicker extends Picker {
    private boolean allowMultiple;

    public ImagePicker(Fragment fragment) {
        super(fragment);
    }

    public void allowMultiple() {
        allowMultiple = true;
    }

    public void pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
        fragment.startActivityForResult(intent, PICK_IMAGE_DEVICE);
    }

    public void submit(Intent data) {
        if (data == null) {
            fail("no image chosen");
            return;
        }
        List<ChosenImage> images = new ArrayList<>();
        try {
            ClipData clipData = data.getClipData();
            if (allowMultiple && clipData != null) {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    images.add(resolve(clipData.getItemAt(i).getUri()));
                }
            } else if (data.getData() != null) {
                images.add(resolve(data.getData()));
            }
        } catch (IOException e) {
            fail(e.toString());
            return;
        }
        if (images.isEmpty()) {
            fail("no image chosen");
        } else {
            deliver(images);
        }
    }
}
