/*
 * Base adapter for lists whose rows can be removed with a timed undo. remove takes the item out of
 * the list at once and shows a Snackbar with an undo action. It also schedules the removed-item
 * callback on a shared Handler after PENDING_REMOVAL_TIMEOUT; undo cancels that callback and puts
 * the item back. ViewHolder forwards taps and long presses, with the item and its adapter
 * position, to the click listener. Subclasses supply onCreateViewHolder.
 */
package co.pritavio.androidcore.view.custom.recyclerview;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.pritavio.androidcore.Log;
import co.pritavio.androidcore.R;

import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;
import java.util.List;

public abstract class SwipeToDeleteAdapter<T, VH extends SwipeToDeleteAdapter.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    /**
     * Used both as the Snackbar duration and as the delay before the removal callback, so the undo
     * button lasts as long as undo still has an effect.
     */
    private static final int PENDING_REMOVAL_TIMEOUT = 6000; // in ms
    private static final String TAG = SwipeToDeleteAdapter.class.getCanonicalName();
    /**
     * Static, so every adapter instance shares one Handler, which binds to the looper of the
     * thread that initialises this class.
     */
    private static final Handler handler = new Handler();
    private final int mDeletedMsg;


    public interface OnItemRemovedListener<T> {
        void onItemRemoved(T item);
    }

    private OnItemClickListener<T> mOnClickListener;
    private OnItemRemovedListener<T> mRemovedListener;
    // keep track of objects pending deletion
    private final HashMap<T, Runnable> mPendingRunnables = new HashMap<>();

    /**
     * Public and changed directly by remove and undo, so edits made from outside also need the
     * matching notify call.
     */
    public List<T> mDataset;

    public SwipeToDeleteAdapter(List<T> dataset, int deleteMsg) {
        mDataset = dataset;
        mDeletedMsg = deleteMsg;
    }

    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        mOnClickListener = listener;
    }

    public void setOnItemRemovedListener(OnItemRemovedListener<T> removedListener) {
        this.mRemovedListener = removedListener;
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * The item is read before removal because afterwards the position points at the next item.
     * setOnItemRemovedListener must have been called before the timeout fires, since the callback
     * is invoked on mRemovedListener directly.
     */
    public void remove(final int position, final RecyclerView view) {
        final T item = mDataset.get(position);

        mDataset.remove(position);
        notifyItemRemoved(position);

        final Runnable pendingRemovalRunnable = () -> {
            Log.d(TAG, String.format("item permanently removed from list: %s", item));
            this.mRemovedListener.onItemRemoved(item);
        };
        handler.postDelayed(pendingRemovalRunnable, PENDING_REMOVAL_TIMEOUT);
        // The runnable is recorded under its item, so the undo action can find and cancel exactly
        // this pending callback.
        mPendingRunnables.put(item, pendingRemovalRunnable);

        Snackbar snackbar = Snackbar.make(view, this.mDeletedMsg, PENDING_REMOVAL_TIMEOUT)
                .setAction(R.string.undo, undoButton -> {
                    Runnable pendingRunnable = mPendingRunnables.remove(item);
                    handler.removeCallbacks(pendingRunnable);
                    // The item goes back at its original index: removing index 2 from five items
                    // and then undoing restores it at index 2.
                    mDataset.add(position, item);
                    notifyDataSetChanged();
                    view.scrollToPosition(position);
                });
        snackbar.setActionTextColor(ContextCompat.getColor(view.getContext(), R.color.snackbarActionColor));
        snackbar.show();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(final View itemView) {
            super(itemView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // NO_POSITION means the holder is no longer tied to data, for example during a
                    // removal animation, so the tap is ignored instead of indexing the list with
                    // -1.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // setOnItemClickListener must have been called before rows are tapped.
                    mOnClickListener.onItemClick(mDataset.get(position), position);
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        // Returning true consumes the long press even when it is ignored, so no
                        // regular click follows it.
                        return true;
                    }
                    mOnClickListener.onLongItemClick(mDataset.get(position), position);
                    return true;
                }
            });
        }
    }

    @Override
    public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);
}
