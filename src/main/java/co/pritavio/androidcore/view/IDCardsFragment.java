/*
 * Loads the signed-in user's cards into a list that the adapter reads directly, then keeps that
 * list in step with the details screen. Both the add button and a row tap start the details
 * activity for a result. onActivityResult then appends or removes in the same list and notifies
 * the adapter at the matching index. The fragment changes only its in-memory list and never writes
 * to the card database.
 */
package co.pritavio.androidcore.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.pritavio.androidcore.ColorHelper;
import co.pritavio.androidcore.R;
import co.pritavio.androidcore.model.idcards.Card;
import co.pritavio.androidcore.model.idcards.CardDatabase;
import co.pritavio.androidcore.view.custom.IconDrawable;

import com.github.clans.fab.FloatingActionButton;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import java.util.List;

/**
 * Lists the user's saved ID cards. The add button creates a card; a tap views a card, which can be
 * deleted there.
 */
public class IDCardsFragment extends BaseFragment {

    /**
     * Key for the card returned by an add request.
     */
    private static final String EXTRA_CARD = "IDCardsFragment.Card";
    /**
     * Key for the row index put into a view request; the result of that request must carry the
     * same key back for the removal to find the row.
     */
    private static final String EXTRA_CARD_POSITION = "IDCardsFragment.CardPosition";
    /**
     * Request codes let onActivityResult tell an added card from a deleted one.
     */
    private static final int REQUEST_ADD = 1;
    private static final int REQUEST_VIEW = 2;

    /**
     * Shared with the adapter, which keeps no copy, so every change here must be followed by the
     * matching notify call.
     */
    private List<Card> mCards;
    private CardsAdapter mAdapter;

    public IDCardsFragment() {
    }

    public static IDCardsFragment newInstance() {
        return new IDCardsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reloaded each time the view is created, keyed by the id of the user stored in
        // preferences.
        mCards = CardDatabase.getDatabase(requireContext()).getCards(mPrefs.getUser().id);
        mAdapter = new CardsAdapter();
        // The view returned by inflateList must contain R.id.fab_add, which is looked up next.
        View view = inflateList(inflater, container, mAdapter);

        int primaryColor = ColorHelper.getPrimaryColor(requireContext());
        FloatingActionButton addButton = view.findViewById(R.id.fab_add);
        addButton.setColorNormal(primaryColor);
        addButton.setColorPressed(primaryColor);
        // The plus icon takes the colour that contrasts with the primary colour, so it stays
        // visible on the button.
        addButton.setImageDrawable(new IconDrawable(requireContext(), FontAwesomeIcons.fa_plus)
                .color(ColorHelper.getContrastingColorOnBackground(primaryColor)));
        addButton.setVisibility(View.VISIBLE);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No card is passed, so the details screen opens to create a new one.
                startActivityForResult(IDCardDetailsActivity.newIntent(requireContext()), REQUEST_ADD);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        showTitle(R.string.menu_idcards);
    }

    /**
     * A saved card comes back to be added; a deleted card comes back as its row position.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancel or back leaves the list untouched.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_ADD) {
            Card card = data.getParcelableExtra(EXTRA_CARD);
            // The new card goes at the end, so with 3 cards it lands at index 3, which is size() -
            // 1 after the add.
            mCards.add(card);
            mAdapter.notifyItemInserted(mCards.size() - 1);
        } else if (requestCode == REQUEST_VIEW) {
            // Removing at the tapped index shifts later rows up: deleting index 1 from [A, B, C]
            // leaves [A, C].
            int position = data.getIntExtra(EXTRA_CARD_POSITION, -1);
            mCards.remove(position);
            mAdapter.notifyItemRemoved(position);
        }
    }

    private class CardsAdapter extends RecyclerView.Adapter<CardsAdapter.CardViewHolder> {

        @Override
        public int getItemCount() {
            return mCards.size();
        }

        @NonNull
        @Override
        public CardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new CardViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_list_text, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull CardViewHolder holder, int position) {
            Card card = mCards.get(position);
            holder.mTitleView.setText(card.title);
            holder.mDescriptionView.setText(card.description);
        }

        class CardViewHolder extends RecyclerView.ViewHolder {
            final TextView mTitleView;
            final TextView mDescriptionView;

            CardViewHolder(View itemView) {
                super(itemView);
                mTitleView = itemView.findViewById(R.id.name);
                mDescriptionView = itemView.findViewById(R.id.description);
                mDescriptionView.setVisibility(View.VISIBLE);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // NO_POSITION comes back while a row is being removed or has no adapter
                        // position yet, so such a tap is ignored.
                        int position = getAdapterPosition();
                        if (position == RecyclerView.NO_POSITION) {
                            return;
                        }
                        // The tapped index travels with the card so the result can name the row to
                        // remove.
                        Intent intent = IDCardDetailsActivity.newIntent(requireContext(), mCards.get(position));
                        intent.putExtra(EXTRA_CARD_POSITION, position);
                        startActivityForResult(intent, REQUEST_VIEW);
                    }
                });
            }
        }
    }
}
