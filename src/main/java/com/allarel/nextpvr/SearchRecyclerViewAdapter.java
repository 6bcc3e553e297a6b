/*
 * Lists EPG search results with title, description, channel and time range, plus per-row buttons
 * to record, cancel or watch. Scheduled state comes from a map of pending recordings keyed by
 * event id, which the constructor receives and setPendingRecordings replaces before rebinding
 * every row. Binding copies a match onto the event itself, and the cancel handlers later read and
 * clear that copy. Channel names and the watch target come from a lookup built once from the
 * EPGData singleton. On Android TV devices the whole row gets a click handler; elsewhere touches
 * are tracked for swipe direction.
 */
package com.allarel.nextpvr;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.allarel.nextpvr.Utility.DeviceType;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SearchRecyclerViewAdapter extends RecyclerView.Adapter<SearchRecyclerViewAdapter.ViewHolder> {
    private final List<EPGEvent> mEvents;
    private final OnSearchInteractionListener mListener;
    /**
     * Keyed by EPG event id; the empty initial map is always replaced by the constructor's
     * argument.
     */
    private Map<Integer, ScheduledRecording> mPendingRecordingLookup = new HashMap<>();
    /**
     * Set in onCreateViewHolder from the device check and never reset, so it decides how every
     * later bind wires row input.
     */
    private boolean androidTV = false;
    /**
     * Touch-down and touch-up x positions held on the adapter, so every row's touch listener
     * writes the same pair.
     */
    private float x1,x2;
    /**
     * Channel id to channel, filled once in the constructor; channels added to EPGData afterwards
     * are not found here, so such rows get no channel prefix and no working Watch button.
     */
    private Map<Integer,Channel> channelLookup = new HashMap<>();

    public SearchRecyclerViewAdapter(List<EPGEvent> items, OnSearchInteractionListener listener, Map<Integer, ScheduledRecording> pendingRecordingLookup) {
        mEvents = items;
        mListener = listener;
        mPendingRecordingLookup = pendingRecordingLookup;

        for (Channel channel : EPGData.getInstance().getChannels())
        {
            channelLookup.put(channel.getId(), channel);
        }
    }

    /**
     * Swapping the map alone would leave already-bound rows with old colours and buttons;
     * notifyDataSetChanged rebinds all of them against the new map.
     */
    public void setPendingRecordings(Map<Integer, ScheduledRecording> pendingRecordingLookup) {
        this.mPendingRecordingLookup = pendingRecordingLookup;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_episode, parent, false);
        // Checked for every new holder, but once a check returns true the flag stays set.
        if (DeviceType.isAndroidBox(parent.getContext())) {
            androidTV = true;
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final EPGEvent epgEvent = mEvents.get(position);
        // A null entry gets no text or buttons but still gets the click or touch wiring below.
        if(epgEvent != null) {
            holder.mEvent = mEvents.get(position);
            holder.mIdView.setText(epgEvent.getTitle());
            holder.mContentView.setText(epgEvent.getDescription(), TextView.BufferType.SPANNABLE);

            // colourise ones that are scheduled to record
            if (mPendingRecordingLookup.containsKey(epgEvent.getId())) {
                holder.itemView.setBackgroundColor(Color.parseColor("#930300"));
                // Stores the matching recording on the event so the cancel handlers can pass it to
                // the listener; the else branch clears it so a recording removed from the map
                // stops being offered.
                epgEvent.setScheduledRecording(mPendingRecordingLookup.get(epgEvent.getId()));
            }
            else
            {
                holder.itemView.setBackgroundColor(Color.parseColor("#212121"));
                epgEvent.setScheduledRecording(null);
            }

            DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
            DateFormat df2 = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());

            // A known channel adds a "Name: " prefix; an unknown id shows only the date and times.
            String description = channelLookup.containsKey(epgEvent.getChannelId()) ? channelLookup.get(epgEvent.getChannelId()).getName() + ": " : "";
            description += df.format(epgEvent.getStartTime()) +
                    " " + df2.format(epgEvent.getStartTime()) +
                    " - " + df2.format(epgEvent.getEndTime());

            holder.mSubtitleView.setText(description, TextView.BufferType.SPANNABLE);

            // Set the buttons
            if (epgEvent.getScheduledRecordingID() != 0) {
                holder.mButton1.setVisibility(View.VISIBLE);
                holder.mButton2.setVisibility(View.INVISIBLE);
                holder.mButton3.setVisibility(View.INVISIBLE);

                // cancel recurring or recording
                if (epgEvent.getScheduledRecording().getRecurringOID() == 0) {
                    // single recording
                    holder.mButton1.setText("Cancel");
                    holder.mButton1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Both checks must pass; with no listener the tap does nothing and the
                            // event keeps its recording.
                            if (null != mListener && epgEvent.getScheduledRecording() != null) {
                                mListener.onCancelRecording(epgEvent.getScheduledRecording());
                                // Clears the event's own recording state after the callback. The
                                // row is not rebound here, so a second tap finds none to cancel.
                                epgEvent.setScheduledRecording(null);
                                epgEvent.setScheduledRecordingID(0);
                            }
                        }
                    });
                }
                else
                {
                    // recurring
                    holder.mButton1.setText("Cancel Series");
                    // A non-zero recurring OID marks a recording that belongs to a series, so this
                    // button cancels the whole series through onCancelRecurring, with the same
                    // clearing as the single case.
                    holder.mButton1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (null != mListener && epgEvent.getScheduledRecording() != null) {
                                mListener.onCancelRecurring(epgEvent.getScheduledRecording());
                                epgEvent.setScheduledRecording(null);
                                epgEvent.setScheduledRecordingID(0);
                            }
                        }
                    });
                }
            }
            else
            {
                // Unscheduled events offer Record Series and Record Once; the third button stays
                // hidden unless the event is on now.
                holder.mButton1.setVisibility(View.VISIBLE);
                holder.mButton2.setVisibility(View.VISIBLE);
                holder.mButton3.setVisibility(View.INVISIBLE);

                holder.mButton1.setText("Record Series");
                holder.mButton1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != mListener) {
                            // The listener gets the event, not a recording, since none exists yet;
                            // the row changes only after new pending recordings are supplied.
                            mListener.onRecordSeries(epgEvent);
                        }
                    }
                });
                holder.mButton2.setText("Record Once");
                holder.mButton2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != mListener) {
                            mListener.onRecordEvent(epgEvent);
                        }
                    }
                });

                Date now = new Date();
                // if on now, the 3rd button is watch
                if (epgEvent.getEndTime().getTime() > now.getTime() && epgEvent.getStartTime().getTime() <= now.getTime() ) {
                    // Start is inclusive and end exclusive: for an event from 20:00 to 21:00,
                    // Watch shows at 20:00 and 20:59 but not at 21:00, judged once per bind.
                    holder.mButton3.setText("Watch");
                    holder.mButton3.setVisibility(View.VISIBLE);
                    holder.mButton3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Watch needs the channel in the lookup; for an unknown channel id the
                            // tap does nothing.
                            if (null != mListener && channelLookup.containsKey(epgEvent.getChannelId())) {
                                mListener.onWatchChannel(channelLookup.get(epgEvent.getChannelId()));
                            }
                        }
                    });
                }
            }

        }

        if (androidTV == true)
        {
            // The tag lets the click handler get back the holder bound to the clicked view.
            holder.itemView.setTag(holder);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("episode","click");
                    ViewHolder holder1 = (ViewHolder) v.getTag();
                    if (holder1.mEvent != null && mListener != null)
                    {
                    }

                }
            });
        }
        else {
            // Swipe detection, only logged
            holder.mView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            x1 = event.getX();
                            break;
                        case MotionEvent.ACTION_UP:
                            x2 = event.getX();
                            // A negative delta means the finger moved left, e.g. down at 300 and
                            // up at 120 gives -180; a delta of zero logs nothing.
                            float deltaX = x2 - x1;
                            if (deltaX < 0) {
                                Log.d("swipe", "Right to Left swipe");

                            }
                            else if (deltaX > 0)
                            {
                                Log.d("swipe", "Left to Right swipe");
                            }
                            break;
                    }
                    // Returning false leaves the event unconsumed, so the view's own handling,
                    // such as clicks, still runs.
                    return false;
                }
            });

        }
    }

    @Override
    public int getItemCount() {
        return (null != mEvents ? mEvents.size() : 0);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Event bound to this holder, set on each bind and reachable from the Android TV click
         * handler through the view tag.
         */
        public EPGEvent mEvent;
        public final View mView;
        public final TextView mIdView;
        public final TextView mContentView;
        public final TextView mSubtitleView;
        public final Button mButton1;
        public final Button mButton2;
        public final Button mButton3;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mIdView = view.findViewById(R.id.id);
            mContentView = view.findViewById(R.id.content);
            mSubtitleView = view.findViewById(R.id.subtitle);
            mButton1 = view.findViewById(R.id.button1);
            mButton2 = view.findViewById(R.id.button2);
            mButton3 = view.findViewById(R.id.button3);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }

    /**
     * Callbacks for the row actions; record callbacks get the event, cancel callbacks get the
     * recording stored on it during binding.
     */
    public interface OnSearchInteractionListener {
        void onWatchChannel(Channel channel);
        void onRecordSeries(EPGEvent epgEvent);
        void onRecordEvent(EPGEvent epgEvent);
        void onCancelRecording(ScheduledRecording recording);
        void onCancelRecurring(ScheduledRecording recording);
    }
}
