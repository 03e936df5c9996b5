/*
 * Adds edge spacing to RecyclerView items in one of two modes. With a positive horizontal spacing
 * it pads only the outer side of the first and last items, mirrored for RTL. Otherwise it treats
 * the list as a grid and adds top spacing to the first row and bottom spacing to the last row. The
 * column count is either a fixed number or looked up per view type in a SparseIntArray.
 */
package ir.torravel.prestashop.Classes;

import android.graphics.Rect;
import android.util.SparseIntArray;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import ir.torravel.prestashop.G;

public class MyItemDecoration extends RecyclerView.ItemDecoration {
    private final int spacingTop;
    private final int columns;
    private final SparseIntArray columnsByViewType;
    /**
     * This field is not final so that increaseSpacingBottom and decreaseSpacingBottom can change
     * it. A new value applies the next time offsets are computed.
     */
    private int spacingBottom;
    private int horizontalSpacing;
    MyItemDecoration(SparseIntArray columnsByViewType, int spacingTop, int spacingBottom) {
        this.columnsByViewType = columnsByViewType;
        this.columns = 0;
        this.spacingTop = spacingTop;
        this.spacingBottom = spacingBottom;
    }

    public MyItemDecoration(int columns, int spacingTop, int spacingBottom) {
        this.columnsByViewType = null;
        this.columns = columns;
        this.spacingTop = spacingTop;
        this.spacingBottom = spacingBottom;
    }

    public MyItemDecoration(int spacing) {
        this.horizontalSpacing = spacing;
        this.columnsByViewType = null;
        this.columns = 0;
        this.spacingTop = 0;
        this.spacingBottom = 0;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.Adapter adapter = parent.getAdapter();
        if (adapter == null) return;

        int position = parent.getChildAdapterPosition(view);

        if (horizontalSpacing > 0) {
            int nextRtl = 0, backRtl = 0;
            // A single item is both first and last, but only this branch runs for it, so it gets
            // spacing on one side only.
            if (position == 0) { //first
                nextRtl = G.isRtl() ? 0 : horizontalSpacing;
                backRtl = G.isRtl() ? horizontalSpacing : 0;
            } else if (position == adapter.getItemCount() - 1) { //last
                nextRtl = G.isRtl() ? horizontalSpacing : 0;
                backRtl = G.isRtl() ? 0 : horizontalSpacing;
            }
            outRect.left = nextRtl;
            outRect.right = backRtl;
        } else {
            Integer columnCount = columnsByViewType == null ? columns : columnsByViewType.get(adapter.getItemViewType(position));
            // Positions below the column count form the first row. Because of the else, an item in
            // a one-row grid gets top spacing only.
            if (position < columnCount) outRect.top = spacingTop;
            else if (isInLastRow(adapter, columnCount, position)) outRect.bottom = spacingBottom;
        }
    }

    void increaseSpacingBottom(int add) {
        spacingBottom = spacingBottom + add;
    }

    void decreaseSpacingBottom(int less) {
        spacingBottom = spacingBottom - less;
    }

    /**
     * Rows are counted with ceiling division. With 7 items in 3 columns there are 3 rows: position
     * 6 (item 7) falls in row 3 and is in the last row, while position 4 (item 5) falls in row 2.
     */
    private boolean isInLastRow(RecyclerView.Adapter adapter, Integer columnCount, int position) {
        int itemNumber = position + 1;
        int itemCount = adapter.getItemCount();
        int maxRows = itemCount / columnCount;
        if (itemCount % columnCount > 0) maxRows++;
        int row = itemNumber / columnCount;
        if (itemNumber % columnCount > 0) row++;
        return row == maxRows;
    }
}
