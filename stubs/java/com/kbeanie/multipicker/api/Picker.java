// Stand-in for kbeanie multipicker (com.kbeanie:multipicker): the request codes and the shared image resolving of the pickers.
package com.kbeanie.multipicker.api;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.webkit.MimeTypeMap;

import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public abstract class Picker {
    public static final int PICK_IMAGE_DEVICE = 3111;
    public static final int PICK_IMAGE_CAMERA = 4222;

    protected final Fragment fragment;
    protected ImagePickerCallback callback;

    protected Picker(Fragment fragment) {
        this.fragment = fragment;
    }

    public void shouldGenerateThumbnails(boolean generateThumbnails) {
    }

    public void setImagePickerCallback(ImagePickerCallback callback) {
        this.callback = callback;
    }

    protected ChosenImage resolve(Uri uri) throws IOException {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new ChosenImage(uri.getPath());
        }
        Context context = fragment.getContext();
        ContentResolver resolver = context.getContentResolver();
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri));
        File file = File.createTempFile("picked_", "." + (extension == null ? "jpg" : extension), context.getCacheDir());
        InputStream in = resolver.openInputStream(uri);
        if (in == null) {
            throw new IOException("cannot open " + uri);
        }
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
        return new ChosenImage(file.getAbsolutePath());
    }

    protected void deliver(List<ChosenImage> images) {
        if (callback != null) {
            callback.onImagesChosen(images);
        }
    }

    protected void fail(String message) {
        if (callback != null) {
            callback.onError(message);
        }
    }
}
