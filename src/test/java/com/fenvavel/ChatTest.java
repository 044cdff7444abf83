package com.fenvavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.fenvavel.activity.LauncherActivity;
import com.fenvavel.activity.MainActivity;
import com.fenvavel.adapter.MessageListAdapter;
import com.fenvavel.api.client.ApiServiceFactory;
import com.fenvavel.api.client.PrivateApiService;
import com.fenvavel.api.model.Order;
import com.fenvavel.fragment.BaseFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

/**
 * Chat screen tests against the shared backend from AppTest. Each test opens one seeded order as
 * the second user, through the launcher and the Orders tab.
 */
public class ChatTest extends AppTest {
    /**
     * A payload that decodes as an image, for the picked and captured photos that must upload. The
     * three-byte stream below is the one that must fail.
     */
    private static final byte[] JPEG = Base64.decode("/9j/4AAQSkZJRgABAQEASABIAAD/2wBDAP//////////////////////////////////////////////"
            + "////////////////////////////////////////wgALCAABAAEBAREA/8QAFBABAAAAAAAAAAAAAAAAAAAAAP/aAAgBAQABPxA=", 0);
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private MainActivity main;
    private String order;

    /** Alice wrote these to Bob, who launches the app and opens his order in that state from the Orders tab. */
    private MessageListAdapter openOrder(String state, String... fromAlice) {
        // If several orders share the state, the last one wins. If none match, order stays null
        // and the seeded messages carry no order.
        for (JsonElement o : backend.state().getAsJsonArray("orders")) {
            if (o.getAsJsonObject().get("state").getAsString().equals(state)) {
                order = o.getAsJsonObject().get("token").getAsString();
            }
        }
        // Ids follow the argument order and created_at rises by 1000 each, so an oldest-first list
        // keeps the order given. read_by starts empty so a later read by the viewer can be seen.
        for (int i = 0; i < fromAlice.length; i++) {
            JsonObject m = new JsonObject();
            m.addProperty("id", i);
            m.addProperty("order", order);
            m.addProperty("user", 1);
            m.addProperty("type", "Messages::User");
            m.addProperty("context", fromAlice[i]);
            m.addProperty("created_at", 1000 * i);
            m.add("read_by", new JsonArray());
            backend.state().getAsJsonArray("messages").add(m);
        }
        signIn("bob@example.com");
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The launcher starts MainActivity on its own. Its started intent is reused so main gets
        // the same extras.
        waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        ((AHBottomNavigation) main.findViewById(R.id.navigation)).setCurrentItem(1);
        idle();
        ListView orders = list(R.id.pager);
        // Positions 0 and count-1 are not orders, so more than 2 rows means at least one order.
        // The loop below skips both ends.
        waitFor(() -> orders.getCount() > 2);
        for (int i = 1; i < orders.getCount() - 1; i++) {
            if (((Order) orders.getItemAtPosition(i)).token.equals(order)) {
                orders.performItemClick(null, i, 0);
            }
        }
        idle();
        ListView messages = list(R.id.root);
        // The two extra rows sit around the messages. Waiting for the channel subscription too
        // means live events sent later are not missed.
        waitFor(() -> backend.isSubscribed("orders-" + order + "-channel") && messages.getCount() == fromAlice.length + 2);
        // Drops intents queued while navigating, so later started-activity checks see only what
        // the chat starts.
        shadowOf(main).clearNextStartedActivities();
        // The message list has header views, so its adapter is a wrapper and the chat adapter is
        // inside it.
        return (MessageListAdapter) ((HeaderViewListAdapter) messages.getAdapter()).getWrappedAdapter();
    }

    private ListView list(int in) {
        // First the fragment container with the given id, then the pull-to-refresh list inside it.
        return ((PullToRefreshListView) shown(main).getView().findViewById(in).findViewById(R.id.pull_to_refresh_listView)).getRefreshableView();
    }

    private String row(int i, int view) {
        // Child i + 1 skips the header row. Returns null when the row has no such view; rows for
        // the viewer's own messages have no name view.
        TextView text = (TextView) list(R.id.root).getChildAt(i + 1).findViewById(view);
        return text == null ? null : text.getText().toString();
    }

    private void send(String text) {
        ((EditText) main.findViewById(R.id.edit_message)).setText(text);
        main.findViewById(R.id.btn_message_send).performClick();
    }

    @Test
    @Config(qualifiers = "h1200dp")
    public void chatListsOldestFirstMarksReadAndSendsText() {
        openOrder("order_placed", "Hi Bob", "Pay please");
        JsonArray readBy = backend.state().getAsJsonArray("messages").get(0).getAsJsonObject().getAsJsonArray("read_by");
        ListView rows = list(R.id.root);
        // 4 children are the header, the two messages and the footer. read_by gaining one entry
        // shows that opening the chat marked the first message read by the viewer.
        waitFor(() -> rows.getChildCount() == 4 && readBy.size() == 1);
        assertEquals("Hi Bob", row(0, R.id.text_message));
        assertEquals("Alice", row(0, R.id.text_name));
        assertEquals("Pay please", row(1, R.id.text_message));
        assertEquals(2, readBy.get(0).getAsInt());

        // Blank text must send nothing: only one row is added below and no toast appears.
        send("   ");
        send("Paid now");
        waitFor(() -> rows.getChildCount() == 5);
        assertEquals("Paid now", row(2, R.id.text_message));
        assertNull(row(2, R.id.text_name));
        assertEquals("", ((EditText) main.findViewById(R.id.edit_message)).getText().toString());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void imageFromGalleryAfterPermissionAndFromCamera() throws Exception {
        MessageListAdapter adapter = openOrder("order_placed", "Hi Bob");
        main.findViewById(R.id.btn_image).performClick();
        // Item 1 of the picker is the gallery and item 0 is the camera, as the intent checks show.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(1, shadowOf(main).getLastRequestedPermission().requestCode);
        // A denied result must not open the gallery.
        main.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        // The grant is also recorded on the application, so a permission check made before
        // launching the gallery passes.
        shadowOf(main.getApplication()).grantPermissions(STORAGE);
        main.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent gallery = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // Invalid bytes now fail to decode. The first pick must end with the progress dialog
        // closed and no message added.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Uri notAnImage = Uri.parse("content://com.example.gallery/images/8");
        shadowOf(main.getContentResolver()).registerInputStream(notAnImage, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(notAnImage));
        waitFor(() -> !((BaseFragment) shown(main)).pd.isShowing());
        main.findViewById(R.id.btn_image).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        gallery = shadowOf(main).getNextStartedActivityForResult().intent;
        Uri picked = Uri.parse("content://com.example.gallery/images/7");
        shadowOf(main.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(JPEG));
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        // 2 is the seeded message plus the uploaded image; the failed pick added nothing.
        waitFor(() -> adapter.getCount() == 2);
        assertNotNull(adapter.getItem(1).attachment.url);

        main.findViewById(R.id.btn_image).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The photo file is written in the cache dir under the last segment of EXTRA_OUTPUT, so
        // that is where the app must read it. The camera result carries no data.
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(new File(main.getCacheDir(), photo.getLastPathSegment()))) {
            out.write(JPEG);
        }
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        waitFor(() -> adapter.getCount() == 3);
        assertNotNull(adapter.getItem(2).attachment.url);
    }

    @Test
    public void messagesAndStateChangesArriveLive() throws Exception {
        MessageListAdapter adapter = openOrder("notify_paid", "Hi Bob");
        send("Money sent");
        // The viewer's own message is counted first, so the next count is unambiguous.
        waitFor(() -> adapter.getCount() == 2);
        // The other party acts through the real API client, so its message reaches this screen
        // only over the subscribed channel.
        PrivateApiService alice = ApiServiceFactory.createPrivateService(app(), backend.signIn("alice@example.com"));
        alice.sendMessage(order, "Got it", null, "alice-device").execute();
        JsonArray messages = backend.state().getAsJsonArray("messages");
        JsonArray readBy = messages.get(messages.size() - 1).getAsJsonObject().getAsJsonArray("read_by");
        // An open chat must mark live messages as read too, not only those loaded on opening.
        waitFor(() -> adapter.getCount() == 3 && readBy.size() == 1);
        assertEquals("Got it", adapter.getItem(2).context);

        alice.releaseOrder(order).execute();
        // Releasing the order must switch the open chat to done: the close bar shows and a system
        // message is appended as the fourth item.
        waitFor(() -> main.findViewById(R.id.text_message_close).getVisibility() == View.VISIBLE && adapter.getCount() == 4);
        assertEquals(main.getString(R.string.state_done), ((TextView) main.findViewById(R.id.text_state)).getText().toString());
        assertEquals("Messages::System", adapter.getItem(3).type);
    }
}
