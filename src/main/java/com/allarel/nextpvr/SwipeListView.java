package com.allarel.nextpvr;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Makes the callback's ListView report a sideways swipe over a row and a tap on a row. A swipe
 * moves more than SWIPE_DISTANCE px sideways and less than half of that up or down; a tap moves
 * less than the touch slop. The events still reach the ListView, so it scrolls as usual.
 */
public class SwipeListView {

    private static final int SWIPE_DISTANCE = 100;

    public interface SwipeListViewCallback {
        ListView getListView();
        void onSwipeItem(boolean dismissLeft, int position);
        void onItemClickListener(ListAdapter adapter, int position);
    }

    private Activity activity;
    private SwipeListViewCallback callback;

    public SwipeListView(Activity activity, SwipeListViewCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void exec() {
        final ListView listView = callback.getListView();
        final int touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();

        listView.setOnTouchListener(new View.OnTouchListener() {
            private float downX;
            private float downY;
            private int downPosition = AdapterView.INVALID_POSITION;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        downY = event.getY();
                        downPosition = listView.pointToPosition((int) downX, (int) downY);
                        break;
                    case MotionEvent.ACTION_UP:
                        float dx = event.getX() - downX;
                        float dy = event.getY() - downY;
                        int position = downPosition;
                        downPosition = AdapterView.INVALID_POSITION;
                        if (position == AdapterView.INVALID_POSITION) {
                            break;
                        }
                        if (Math.abs(dx) > SWIPE_DISTANCE && Math.abs(dy) < Math.abs(dx) / 2) {
                            callback.onSwipeItem(dx < 0, position);
                        } else if (Math.abs(dx) < touchSlop && Math.abs(dy) < touchSlop) {
                            callback.onItemClickListener(listView.getAdapter(), position);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        downPosition = AdapterView.INVALID_POSITION;
                        break;
                }
                return false;
            }
        });
    }
}
