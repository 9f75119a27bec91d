package co.pritavio.androidcore.view.custom;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws dividers between the cells of a grid: a vertical one at the right edge of every cell that
 * isn't in the last column, a horizontal one at the bottom edge of every cell that isn't in the
 * last row. The dividers are drawn over the cells, so all cells keep the same size.
 */
public class GridDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable mHorizontalDivider;
    private final Drawable mVerticalDivider;
    private final int mColumns;

    public GridDividerItemDecoration(Drawable horizontalDivider, Drawable verticalDivider, int columns) {
        mHorizontalDivider = horizontalDivider;
        mVerticalDivider = verticalDivider;
        mColumns = columns;
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int lastRow = (state.getItemCount() - 1) / mColumns;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }
            if (position % mColumns < mColumns - 1) {
                mVerticalDivider.setBounds(child.getRight() - mVerticalDivider.getIntrinsicWidth(),
                        child.getTop(), child.getRight(), child.getBottom());
                mVerticalDivider.draw(canvas);
            }
            if (position / mColumns < lastRow) {
                mHorizontalDivider.setBounds(child.getLeft(),
                        child.getBottom() - mHorizontalDivider.getIntrinsicHeight(),
                        child.getRight(), child.getBottom());
                mHorizontalDivider.draw(canvas);
            }
        }
    }
}
