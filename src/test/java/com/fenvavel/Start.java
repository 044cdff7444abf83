package com.fenvavel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.fenvavel.activity.MainActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** The start: both replacements on localhost, the app from its launcher to the offer list, a picture of it. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        final MainActivity main = startMain();
        waitFor(() -> {
            ListView list = ((PullToRefreshListView) main.findViewById(R.id.pull_to_refresh_listView)).getRefreshableView();
            // Waits until the list holds at least one row besides its header and footer views,
            // meaning an offer has arrived.
            return list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount();
        });
        View root = main.getWindow().getDecorView();
        // The decor view has its laid-out size here. NATIVE graphics mode makes the drawing
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Offer list shown; picture in target/start.png");
    }
}
