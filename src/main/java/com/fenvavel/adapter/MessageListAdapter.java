/*
 * Renders a chat thread with three row kinds: system messages, messages from the current user and
 * messages from others. It reverses the server order for display. The row kind comes from
 * comparing the sender's name with the stored current user. An attachment shows as a thumbnail
 * that opens the full image in MainActivity when tapped.
 */
package com.fenvavel.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.fenvavel.Fenvavel;
import com.fenvavel.R;
import com.fenvavel.activity.MainActivity;
import com.fenvavel.api.model.Message;
import com.fenvavel.util.UnitUtil;

import java.util.List;

public class MessageListAdapter extends BaseAdapter {

    private static final String TAG = MessageListAdapter.class.getSimpleName();
    private static final int TYPE_SYSTEM = 0;
    private static final int TYPE_SELF = 1;
    private static final int TYPE_OTHER = 2;

    private Context mContext;
    private Fenvavel fenvavel;
    private List<Message> data;

    public MessageListAdapter(Context c) {
        mContext = c;
        // The application object must be Fenvavel, or this cast throws ClassCastException.
        fenvavel = (Fenvavel) mContext.getApplicationContext();
    }

    @Override
    public int getCount() {
        return data != null ? data.size() : 0;
    }

    // the server sends the newest message first; the list shows the oldest at the top
    @Override
    public Message getItem(int position) {
        // Reverses the index. With 5 messages, position 0 reads index 4 and position 4 reads index
        // 0.
        return data.get(getCount() - 1 - position);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the three TYPE_ constants, so the list recycles a view only for a row with
        // the same layout.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        Message message = getItem(position);
        // Any type other than "Messages::User" is shown as system text. type must be non-null.
        if (!message.type.equals("Messages::User")) {
            return TYPE_SYSTEM;
        }
        // Matches the sender by display name. With no stored user the current name is null, so
        // every user message is shown as from others.
        return message.user.name.equals(fenvavel.getCurrentUser().name) ? TYPE_SELF : TYPE_OTHER;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        int type = getItemViewType(position);
        // Choosing the layout only on inflation works because the list only passes back a recycled
        // view of the same type.
        if (view == null) {
            if (type == TYPE_SYSTEM) {
                view = View.inflate(mContext, R.layout.item_message_system, null);
            } else if (type == TYPE_SELF) {
                view = View.inflate(mContext, R.layout.item_message_self, null);
            } else {
                view = View.inflate(mContext, R.layout.item_message_other, null);
            }
        }

        final Message message = getItem(position);
        AQuery aq = new AQuery(view);
        // Set for all three kinds, before the early return for system rows.
        aq.id(R.id.text_time).text(UnitUtil.getDate(message.created_at));

        if (type == TYPE_SYSTEM) {
            aq.id(R.id.text_message).text(message.context);
            return view;
        }

        if (type == TYPE_OTHER) {
            // A null or empty image path falls back to the default icon. Otherwise the relative
            // path is prefixed with the server base.
            if (message.user.image_url == null || message.user.image_url.isEmpty()) {
                aq.id(R.id.img_user).image(R.drawable.icon_account);
            } else {
                aq.id(R.id.img_user).image("https://exchange.example" + message.user.image_url);
            }
            aq.id(R.id.text_name).text(message.user.name);
        }

        // Uses the small version when it has a url, else the full one. Both branches toggle both
        // views, because a recycled row may have been the other kind.
        if (message.attachment != null && message.attachment.url != null) {
            String thumbUrl = message.attachment.small != null && message.attachment.small.url != null
                    ? message.attachment.small.url : message.attachment.url;
            aq.id(R.id.text_message).gone();
            aq.id(R.id.img_message).visible().image("https://exchange.example" + thumbUrl)
                    .clicked(new View.OnClickListener() {
                        // The adapter's context must be a MainActivity for this cast to succeed. A
                        // tap opens the full-size attachment, not the thumbnail.
                        @Override
                        public void onClick(View v) {
                            ((MainActivity) mContext).showPhotoView("https://exchange.example" + message.attachment.url);
                        }
                    });
        } else {
            aq.id(R.id.img_message).gone();
            aq.id(R.id.text_message).visible().text(message.context);
        }

        return view;
    }

    public void setData(List<Message> result) {
        data = result;
        notifyDataSetChanged();
    }
}
