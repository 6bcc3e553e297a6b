/*
 * Gives every RecyclerView item the same pixel margin, read once from a dimension resource.
 */
package com.allarel.nextpvr;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spaces every item by the given dimension on all four sides.
 */
public class ItemOffsetDecoration extends RecyclerView.ItemDecoration {

    private int itemOffset;

    public ItemOffsetDecoration(Context context, int dimenResId) {
        itemOffset = context.getResources().getDimensionPixelSize(dimenResId);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Both neighbours add their own offset, so two adjacent items end up twice the offset
        // apart.
        outRect.set(itemOffset, itemOffset, itemOffset, itemOffset);
    }
}
