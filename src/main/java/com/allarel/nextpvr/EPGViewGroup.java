package com.allarel.nextpvr;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The guide grid, drawn on the canvas: channels (number and name) down the side, a time bar across
 * the top and every show as a cell across its time span. Content coordinates start at the top-left
 * corner of the whole grid; the channel column, the time bar and the reset box in the corner are
 * drawn fixed at the scroll position. Touch scrolls both ways; on a TV box TabGuide hands it the
 * D-pad keys, which move a selection.
 */
public class EPGViewGroup extends ViewGroup implements EPGClickListener, ListingsAvailableCallback, EventBus.EventBusNotification {

    // Channel.loadListings fills the days from today's midnight for 8 days
    private static final int DAYS_IN_GUIDE = 8;
    private static final long MILLIS_IN_VIEWPORT = 2 * 60 * 60 * 1000;
    private static final long HALF_HOUR = 30 * 60 * 1000;

    private static final int BAR_COLOR = Color.rgb(40, 40, 40);
    private static final int EVENT_COLOR = Color.rgb(65, 65, 65);
    private static final int SCHEDULED_COLOR = Color.rgb(150, 35, 35);
    private static final int SELECTED_COLOR = Color.rgb(74, 144, 217);
    private static final int RESET_COLOR = Color.rgb(74, 144, 217);
    private static final int NOW_COLOR = Color.rgb(255, 160, 0);

    private final int mChannelWidth;
    private final int mChannelHeight;
    private final int mTimeBarHeight;
    private final int mMargin;
    private final int mPadding;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Scroller mScroller;
    private final GestureDetector mGestureDetector;

    private long mTimeLowerBoundary;
    private long mMillisPerPixel = 0;
    private boolean mChannelsLoaded = false;
    private Map<Integer, ScheduledRecording> mPendingRecordings = new HashMap<Integer, ScheduledRecording>();
    private TabGuide mTabGuide;

    private int mSelectedChannel = 0;
    private long mSelectedTime = System.currentTimeMillis();
    private EPGEvent mSelectedEvent = null;
    private boolean mShowSelected = false;

    public EPGViewGroup(Context context) {
        this(context, null);
    }

    public EPGViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EPGViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        mChannelWidth = (int) (100 * density);
        mChannelHeight = (int) (60 * density);
        mTimeBarHeight = (int) (30 * density);
        mMargin = (int) (2 * density);
        mPadding = (int) (6 * density);
        mPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);

        mScroller = new Scroller(context);
        mGestureDetector = new GestureDetector(context, new GestureListener());
        setWillNotDraw(false);
        setBackgroundColor(Color.BLACK);
        EPGData.getInstance().setCallback(this);
        recalculateAndRedraw(false);
    }

    public void setTabGuide(TabGuide tabGuide) {
        mTabGuide = tabGuide;
    }

    /**
     * Loads the channels (the first time) and the pending recordings in the background, marks the
     * loaded shows that are scheduled, then redraws.
     */
    public void refresh() {
        new RefreshJob().execute();
    }

    public void redraw() {
        invalidate();
    }

    /**
     * Recomputes the time span from today's midnight and scrolls so the half hour holding now is at
     * the left edge. The selection goes back to the show on now on its channel.
     */
    public void recalculateAndRedraw(boolean withAnimation) {
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        mTimeLowerBoundary = midnight.getTimeInMillis();
        long now = System.currentTimeMillis();
        select(mSelectedChannel, now);

        if (getWidth() > mChannelWidth + mMargin) {
            mMillisPerPixel = MILLIS_IN_VIEWPORT / (getWidth() - mChannelWidth - mMargin);
            int x = getXFrom(now - (now - mTimeLowerBoundary) % HALF_HOUR) - mChannelWidth - mMargin;
            mScroller.forceFinished(true);
            if (withAnimation) {
                mScroller.startScroll(getScrollX(), getScrollY(), x - getScrollX(), 0);
            } else {
                scrollTo(x, getScrollY());
            }
        }
        invalidate();
    }

    public void showSelected(boolean show) {
        mShowSelected = show;
        if (show && mSelectedEvent == null) {
            select(mSelectedChannel, mSelectedTime);
        }
        invalidate();
    }

    /**
     * Left and right go to the previous or next show on the channel, up and down to the show at the
     * same time on the channel above or below; up from the first channel hands the focus back.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        EPGData data = EPGData.getInstance();
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (mSelectedEvent != null) {
                    moveInChannel(mSelectedEvent.getStartTime().getTime() - 1);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (mSelectedEvent != null) {
                    moveInChannel(mSelectedEvent.getEnd());
                }
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (mSelectedChannel == 0) {
                    if (mTabGuide != null) {
                        mTabGuide.setGuideFocused(false);
                    }
                    return true;
                }
                select(mSelectedChannel - 1, mSelectedTime);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (mChannelsLoaded && mSelectedChannel < data.getChannelCount() - 1) {
                    select(mSelectedChannel + 1, mSelectedTime);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (mSelectedEvent != null) {
                    onEventClicked(data.getEvents(mSelectedChannel).indexOf(mSelectedEvent), mSelectedChannel, mSelectedEvent);
                }
                return true;
            default:
                return false;
        }
        scrollToSelection();
        invalidate();
        return true;
    }

    @Override
    public void onEventClicked(int timebarPosition, int channelIndex, EPGEvent currentEvent) {
        IntentHelper.clear();
        IntentHelper.addObjectForKey(currentEvent, "DETAILS_EPGEVENT");
        IntentHelper.addObjectForKey(EPGData.getInstance().getChannel(channelIndex), "DETAILS_CHANNEL");
        IntentHelper.addObjectForKey(this, "EPG_VIEW_GROUP");
        getContext().startActivity(new Intent(getContext(), ShowDetailsActivity.class));
    }

    @Override
    public void onChannelClicked(int timebarPosition, Channel currentChannel) {
        IntentHelper.clear();
        IntentHelper.addObjectForKey(currentChannel, "WATCH_OBJECT");
        getContext().startActivity(new Intent(getContext(), ExoPlayerActivity.class));
    }

    @Override
    public void onResetButtonClicked() {
        recalculateAndRedraw(true);
    }

    @Override
    public void listingsAvailable(Channel channel) {
        markScheduled(channel.getListings());
        if (channel == EPGData.getInstance().getChannel(mSelectedChannel)) {
            select(mSelectedChannel, mSelectedTime);
        }
        invalidate();
    }

    @Override
    public void notify(String notificationName, Object notifiedObject) {
        if ("RELOAD_SCHEDULE".equals(notificationName)) {
            refresh();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EPGData.getInstance().setCallback(this);
        EventBus.getInstance().addInterestedParty(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.getInstance().removeInterestedParty(this);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        recalculateAndRedraw(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(Math.max(0, Math.min(x, getMaxScrollX())), Math.max(0, Math.min(y, getMaxScrollY())));
    }

    // Lets a ViewPager around the guide swipe only once the guide cannot scroll further
    @Override
    protected int computeHorizontalScrollRange() {
        return mMillisPerPixel == 0 ? getWidth() : getXFrom(getTimeUpperBoundary());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mMillisPerPixel == 0) {
            return;
        }
        EPGData data = EPGData.getInstance();
        int scrollX = getScrollX();
        int scrollY = getScrollY();
        int eventsLeft = scrollX + mChannelWidth + mMargin;
        long visibleStart = getTimeFrom(eventsLeft);
        long visibleEnd = getTimeFrom(scrollX + getWidth());
        int channelCount = mChannelsLoaded ? data.getChannelCount() : 0;
        int firstChannel = scrollY / (mChannelHeight + mMargin);
        int lastChannel = Math.min(channelCount - 1, (scrollY + getHeight()) / (mChannelHeight + mMargin));

        // Shows; getEvents starts the load of a channel's listings
        canvas.save();
        canvas.clipRect(eventsLeft, scrollY + mTimeBarHeight, scrollX + getWidth(), scrollY + getHeight());
        for (int i = firstChannel; i <= lastChannel; i++) {
            List<EPGEvent> events = data.getEvents(i);
            int top = getTopFrom(i);
            // Drawn last to first: where listings overlap, the earlier entry ends up on top, as it
            // is the one getEventAtTime (taps and keys) finds.
            for (int e = events.size() - 1; e >= 0; e--) {
                EPGEvent event = events.get(e);
                if (event.getEnd() > visibleStart && event.getStartTime().getTime() < visibleEnd) {
                    int left = getXFrom(event.getStartTime().getTime()) + mMargin;
                    int right = getXFrom(event.getEnd());
                    if (mShowSelected && i == mSelectedChannel && event == mSelectedEvent) {
                        mPaint.setColor(SELECTED_COLOR);
                    } else if (event.getScheduledRecordingID() != 0) {
                        mPaint.setColor(SCHEDULED_COLOR);
                    } else {
                        mPaint.setColor(EVENT_COLOR);
                    }
                    canvas.drawRect(left, top, right, top + mChannelHeight, mPaint);
                    canvas.save();
                    canvas.clipRect(left, top, right - mPadding / 2, top + mChannelHeight);
                    mPaint.setColor(Color.WHITE);
                    canvas.drawText(event.getTitle(), Math.max(left, eventsLeft) + mPadding, getBaseline(top, top + mChannelHeight), mPaint);
                    canvas.restore();
                }
            }
        }
        long now = System.currentTimeMillis();
        if (now >= visibleStart && now < visibleEnd) {
            mPaint.setColor(NOW_COLOR);
            canvas.drawRect(getXFrom(now), scrollY + mTimeBarHeight, getXFrom(now) + mMargin, scrollY + getHeight(), mPaint);
        }
        canvas.restore();

        // Channel column
        mPaint.setColor(BAR_COLOR);
        canvas.drawRect(scrollX, scrollY, scrollX + mChannelWidth, scrollY + getHeight(), mPaint);
        for (int i = firstChannel; i <= lastChannel; i++) {
            Channel channel = data.getChannel(i);
            int top = getTopFrom(i);
            canvas.save();
            canvas.clipRect(scrollX, top, scrollX + mChannelWidth - mPadding / 2, top + mChannelHeight);
            mPaint.setColor(EVENT_COLOR);
            canvas.drawRect(scrollX, top, scrollX + mChannelWidth, top + mChannelHeight, mPaint);
            mPaint.setColor(Color.WHITE);
            canvas.drawText(channel.getNumber(), scrollX + mPadding, getBaseline(top, top + mChannelHeight / 2), mPaint);
            canvas.drawText(channel.getName(), scrollX + mPadding, getBaseline(top + mChannelHeight / 2, top + mChannelHeight), mPaint);
            canvas.restore();
        }

        // Time bar with a label every half hour
        mPaint.setColor(BAR_COLOR);
        canvas.drawRect(scrollX, scrollY, scrollX + getWidth(), scrollY + mTimeBarHeight, mPaint);
        mPaint.setColor(Color.WHITE);
        for (long t = visibleStart - (visibleStart - mTimeLowerBoundary) % HALF_HOUR; t < visibleEnd; t += HALF_HOUR) {
            int x = getXFrom(t);
            if (x >= eventsLeft) {
                canvas.drawRect(x, scrollY + mTimeBarHeight - mPadding, x + mMargin / 2 + 1, scrollY + mTimeBarHeight, mPaint);
                canvas.drawText(EPGUtil.getShortTime(t), x + mPadding, getBaseline(scrollY, scrollY + mTimeBarHeight), mPaint);
            }
        }

        // Reset box in the corner, with the day shown
        mPaint.setColor(RESET_COLOR);
        canvas.drawRect(scrollX, scrollY, scrollX + mChannelWidth, scrollY + mTimeBarHeight, mPaint);
        mPaint.setColor(Color.WHITE);
        canvas.drawText(EPGUtil.getWeekdayName(visibleStart), scrollX + mPadding, getBaseline(scrollY, scrollY + mTimeBarHeight), mPaint);
    }

    /**
     * Content x of a time (subtract getScrollX() for the view's own x).
     */
    int getXFrom(long time) {
        return mChannelWidth + mMargin + (int) ((time - mTimeLowerBoundary) / mMillisPerPixel);
    }

    /**
     * Content y of the top of a channel's row (subtract getScrollY() for the view's own y); the row
     * is 60dp high.
     */
    int getTopFrom(int channelIndex) {
        return mTimeBarHeight + mMargin + channelIndex * (mChannelHeight + mMargin);
    }

    private long getTimeFrom(int x) {
        return mTimeLowerBoundary + (x - mChannelWidth - mMargin) * mMillisPerPixel;
    }

    private long getTimeUpperBoundary() {
        return mTimeLowerBoundary + DAYS_IN_GUIDE * 24 * 60 * 60 * 1000L;
    }

    private int getMaxScrollX() {
        return mMillisPerPixel == 0 ? 0 : Math.max(0, getXFrom(getTimeUpperBoundary()) - getWidth());
    }

    private int getMaxScrollY() {
        int channelCount = mChannelsLoaded ? EPGData.getInstance().getChannelCount() : 0;
        return Math.max(0, getTopFrom(channelCount) - getHeight());
    }

    private float getBaseline(int top, int bottom) {
        return (top + bottom) / 2 - (mPaint.descent() + mPaint.ascent()) / 2;
    }

    /**
     * A tap (view coordinates): the corner box resets, the channel column plays the channel, a show
     * opens its details.
     */
    private void onTap(int x, int y) {
        if (y < mTimeBarHeight) {
            if (x < mChannelWidth) {
                onResetButtonClicked();
            }
            return;
        }
        EPGData data = EPGData.getInstance();
        int channelIndex = (y + getScrollY() - mTimeBarHeight - mMargin) / (mChannelHeight + mMargin);
        if (!mChannelsLoaded || channelIndex >= data.getChannelCount()) {
            return;
        }
        if (x < mChannelWidth) {
            onChannelClicked(channelIndex, data.getChannel(channelIndex));
            return;
        }
        List<EPGEvent> events = data.getEvents(channelIndex);
        EPGEvent event = data.getEventAtTime(channelIndex, new Date(getTimeFrom(x + getScrollX())));
        if (event != null) {
            onEventClicked(events.indexOf(event), channelIndex, event);
        }
    }

    /**
     * Selects the show on at the given time on a channel. The time is kept, so up and down stay at
     * the same time.
     */
    private void select(int channelIndex, long time) {
        EPGData data = EPGData.getInstance();
        mSelectedChannel = channelIndex;
        mSelectedTime = time;
        mSelectedEvent = null;
        if (mChannelsLoaded && channelIndex < data.getChannelCount()) {
            // getEvents starts the load; getEventAtTime needs the listings it sets
            data.getEvents(channelIndex);
            mSelectedEvent = data.getEventAtTime(channelIndex, new Date(time));
        }
    }

    private void moveInChannel(long time) {
        EPGData data = EPGData.getInstance();
        EPGEvent event = data.getEventAtTime(mSelectedChannel, new Date(time));
        if (event == null) {
            return;
        }
        mSelectedEvent = event;
        scrollToSelection();
        // Up and down go on from the show's start, or from the left edge (the end of its first
        // pixel) if it started before; the time looked up stays if an overlapping listing is
        // found there instead
        long start = Math.max(event.getStartTime().getTime(), getTimeFrom(getScrollX() + mChannelWidth + mMargin + 1));
        mSelectedTime = data.getEventAtTime(mSelectedChannel, new Date(start)) == event ? start : time;
    }

    /**
     * Scrolls the selected row into view, and a show starting past the right edge in until its end
     * shows (its start kept in view). A show reaching into view from the left needs no scroll: its
     * title is drawn from the left edge.
     */
    private void scrollToSelection() {
        int x = getScrollX();
        int y = getScrollY();
        int top = getTopFrom(mSelectedChannel);
        if (top - mMargin < y + mTimeBarHeight) {
            y = top - mMargin - mTimeBarHeight;
        } else if (top + mChannelHeight + mMargin > y + getHeight()) {
            y = top + mChannelHeight + mMargin - getHeight();
        }
        if (mSelectedEvent != null && mMillisPerPixel != 0) {
            int left = getXFrom(mSelectedEvent.getStartTime().getTime());
            int right = getXFrom(mSelectedEvent.getEnd());
            int visibleLeft = x + mChannelWidth + mMargin;
            int visibleRight = x + getWidth();
            if (right > visibleRight && left > visibleLeft) {
                x += Math.min(right - visibleRight, left - visibleLeft);
            } else if (right <= visibleLeft) {
                x -= Math.min(visibleLeft - left, visibleRight - right);
            }
        }
        scrollTo(x, y);
    }

    private void markScheduled(List<EPGEvent> events) {
        if (events == null) {
            return;
        }
        for (EPGEvent event : events) {
            event.setScheduledRecording(mPendingRecordings.get(event.getId()));
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            mScroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            scrollBy((int) distanceX, (int) distanceY);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            mScroller.fling(getScrollX(), getScrollY(), -(int) velocityX, -(int) velocityY, 0, getMaxScrollX(), 0, getMaxScrollY());
            invalidate();
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            onTap((int) e.getX(), (int) e.getY());
            return true;
        }
    }

    /**
     * Loads the channels if needed and the pending recordings off the UI thread, then marks the
     * shows already loaded.
     */
    private class RefreshJob extends AsyncTask<Void, Void, List<ScheduledRecording>> {
        @Override
        protected List<ScheduledRecording> doInBackground(Void... voids) {
            EPGData.getInstance().getChannelCount();
            return ScheduledRecording.loadAll("pending");
        }

        @Override
        protected void onPostExecute(List<ScheduledRecording> recordings) {
            mChannelsLoaded = true;
            mPendingRecordings = new HashMap<Integer, ScheduledRecording>();
            for (ScheduledRecording recording : recordings) {
                mPendingRecordings.put(recording.getEpgEventOID(), recording);
            }
            EPGData data = EPGData.getInstance();
            for (int i = 0; i < data.getChannelCount(); i++) {
                if (getTopFrom(i) < getScrollY() + getHeight()) {
                    // start the listings of the rows in view before the first draw
                    data.getEvents(i);
                }
                markScheduled(data.getChannel(i).getListings());
            }
            if (mSelectedEvent == null) {
                select(mSelectedChannel, mSelectedTime);
            }
            invalidate();
        }
    }
}
