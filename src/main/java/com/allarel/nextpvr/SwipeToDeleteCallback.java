/*
 * Lets rows be swiped left or right, refuses moves, and paints red over the area a row uncovers as
 * it slides; subclasses decide what a finished swipe does.
 */
package com.allarel.nextpvr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

/**
 * Swipes rows left or right, never moves them, and shows red behind a swiped row. Users implement
 * onSwiped.
 */
public abstract class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {

    /**
     * One drawable, its bounds reset on every frame.
     */
    private final ColorDrawable background = new ColorDrawable(Color.RED);

    public SwipeToDeleteCallback(Context context) {
        // 0 drag directions turns dragging off.
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View itemView = viewHolder.itemView;
        // Right swipe: red from the left edge, e.g. dX 120 covers left to left+120; otherwise red
        // from right+dX to right, which is empty at dX 0.
        if (dX > 0) {
            background.setBounds(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + (int) dX, itemView.getBottom());
        } else {
            background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
        }
        background.draw(c);
        // Called after the red is drawn so the row is painted on top of it.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
