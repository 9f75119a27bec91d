/*
 * Shows a swipe-to-delete list built from a copy of the stored messages, sorted by date. A tap
 * goes to openMessage, which updates the read state and then navigates. A removal is committed by
 * the removed-item listener in three steps. It deletes the message from preferences, sends a local
 * ACTION_MESSAGES_UPDATED broadcast, then queues a server delete whose failure is only logged. A
 * message marked read sends the same broadcast, so other receivers can refresh.
 */
package co.pritavio.androidcore.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.pritavio.androidcore.AuthCallback;
import co.pritavio.androidcore.ColorHelper;
import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.MyFirebaseMessagingService;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.Utils;
import co.pritavio.androidcore.model.ErrorBody;
import co.pritavio.androidcore.model.Message;
import co.pritavio.androidcore.model.Page;
import co.pritavio.androidcore.view.custom.recyclerview.OnItemClickListener;
import co.pritavio.androidcore.view.custom.recyclerview.SwipeToDeleteAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

/**
 * Lists the stored inbox messages, newest first. A tap marks a message read and opens its deep
 * link page or web link; a swipe deletes it once the undo window has passed.
 */
public class MessagesFragment extends BaseFragment {

    /**
     * Log tag for failed page lookups and failed server calls.
     */
    private static final String TAG = MessagesFragment.class.getName();

    /**
     * Kept in a field so openMessage can rebind the tapped row.
     */
    private MessagesAdapter mAdapter;

    public MessagesFragment() {
    }

    public static MessagesFragment newInstance() {
        return new MessagesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The removal runs after the undo window, possibly after this fragment is gone, so it
        // holds on to the application context only.
        final Context appContext = requireContext().getApplicationContext();

        // A copy, so the adapter's removals don't touch the stored list before they are committed.
        List<Message> messages = new ArrayList<>(mPrefs.getMessages());
        // Arguments are reversed to sort newest first: a message dated 200 sorts before one dated
        // 100. Long.compare avoids the overflow a subtraction could hit.
        Collections.sort(messages, new Comparator<Message>() {
            @Override
            public int compare(Message m1, Message m2) {
                return Long.compare(m2.date, m1.date);
            }
        });

        mAdapter = new MessagesAdapter(messages);
        mAdapter.setOnItemClickListener(new OnItemClickListener<Message>() {
            @Override
            public void onItemClick(Message message, int position) {
                openMessage(message, position);
            }
        });
        mAdapter.setOnItemRemovedListener(new SwipeToDeleteAdapter.OnItemRemovedListener<Message>() {
            @Override
            public void onItemRemoved(Message message) {
                // Preferences change only here, when the base adapter reports the removal, so an
                // undone swipe never touches storage.
                mPrefs.removeMessage(message);
                broadcastMessagesUpdated(appContext);
                // The token is read when the removal happens. The request is queued and the local
                // removal stands whatever the server answers.
                send(appContext, Utils.getUserService(appContext)
                        .deleteMessage(mPrefs.getApiToken().getTokenForAuthorization(), message.id),
                        "message not deleted on server: ");
            }
        });
        return inflateList(inflater, container, mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        showTitle(R.string.menu_messages);
    }

    /**
     * Marks the message read (locally, and on the server unless this is the base app), then opens
     * its deep link page or its web link. An alert has neither, so nothing more happens.
     */
    private void openMessage(final Message message, int position) {
        // Only the first open changes state. Reopening a read message goes straight to navigation,
        // with no broadcast or server call.
        if (!message.read) {
            mPrefs.setMessageRead(message.id);
            // The object in the adapter is updated as well, so the rebind below draws a normal
            // title and hides the dot.
            message.read = true;
            mAdapter.notifyItemChanged(position);
            // Outside the base app the host activity must be a HomeActivity, or this cast fails.
            if (!mPrefs.isBaseApp()) {
                ((HomeActivity) getActivity()).setMessageReadServer(message.id);
            }
            broadcastMessagesUpdated(getActivity());
        }

        // A deep link wins when both links are set.
        if (!TextUtils.isEmpty(message.deep_link)) {
            // The page is looked up asynchronously. On success the listener receives it with the
            // message as origin; a failure is only logged.
            mPrefs.getPageByIdAsync(message.deep_link, new OnPageRetrievedCallback() {
                @Override
                public void onPageRetrieved(Page page) {
                    mPageListener.onPageSelected(page, message);
                }

                @Override
                public void onPageRetrieveFailed() {
                    Log.e(TAG, "unable to fetch remote page: " + message.deep_link);
                }
            });
        } else if (!TextUtils.isEmpty(message.web_link)) {
            handleLink(message.web_link);
        }
    }

    /**
     * Fire-and-forget: success is ignored and failure logs the prefix plus the throwable's
     * message. Being static, the callback holds only the context passed in, not the fragment.
     */
    private static void send(Context context, Call<ResponseBody> call, final String failure) {
        call.enqueue(new AuthCallback(context) {
            @Override
            public void onSuccess(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFail(Call<ResponseBody> call, ErrorBody error, Throwable t) {
                Log.e(TAG, failure + t.getMessage());
            }
        });
    }

    /**
     * Static and context-based, so it can still run from the removal listener after the fragment
     * is gone.
     */
    private static void broadcastMessagesUpdated(Context context) {
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent(MyFirebaseMessagingService.ACTION_MESSAGES_UPDATED));
    }

    private class MessagesAdapter extends SwipeToDeleteAdapter<Message, MessagesAdapter.MessageViewHolder> {

        MessagesAdapter(List<Message> messages) {
            super(messages, R.string.message_deleted);
        }

        @Override
        public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MessageViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_message, parent, false));
        }

        @Override
        public void onBindViewHolder(MessageViewHolder holder, int position) {
            Message message = mDataset.get(position);
            holder.mTitleView.setText(message.title);
            // Unread titles are bold; read ones are normal.
            holder.mTitleView.setTypeface(null, message.read ? Typeface.NORMAL : Typeface.BOLD);
            holder.mBodyView.setText(message.message);
            // The date is treated as epoch milliseconds and shown relative to now.
            holder.mDateView.setText(DateUtils.getRelativeTimeSpanString(message.date));
            // INVISIBLE rather than GONE keeps the dot's space, so the text doesn't shift when a
            // message is read.
            holder.mUnreadDot.setVisibility(message.read ? View.INVISIBLE : View.VISIBLE);
        }

        class MessageViewHolder extends SwipeToDeleteAdapter<Message, MessageViewHolder>.ViewHolder {
            final TextView mTitleView;
            final TextView mBodyView;
            final TextView mDateView;
            final View mUnreadDot;

            MessageViewHolder(View itemView) {
                super(itemView);
                mTitleView = itemView.findViewById(R.id.message_title);
                mBodyView = itemView.findViewById(R.id.message_body);
                mDateView = itemView.findViewById(R.id.message_date);
                mUnreadDot = itemView.findViewById(R.id.unread_dot);

                // The dot is an oval in the primary colour, built once per holder rather than on
                // every bind.
                GradientDrawable dot = new GradientDrawable();
                dot.setShape(GradientDrawable.OVAL);
                dot.setColor(ColorHelper.getPrimaryColor(itemView.getContext()));
                mUnreadDot.setBackground(dot);
            }
        }
    }
}
