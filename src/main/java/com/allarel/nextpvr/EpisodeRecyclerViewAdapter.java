/*
 * Binds the rows of an episode list in one of two modes. When a programme-guide event is supplied,
 * it shows exactly one row for that event with record, cancel or watch buttons. Otherwise it shows
 * one row per scheduled recording with a coloured status line and watch or resume buttons. Button
 * presses are forwarded to the listener implemented by the host. Each ViewHolder tracks up to
 * three buttons by number; on Android box devices the left and right D-pad keys move the selected
 * number, updateButtonState highlights it, and a row click runs the action whose button text
 * matches the selection.
 */
package com.allarel.nextpvr;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.allarel.nextpvr.Utility.DeviceType;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * {@link RecyclerView.Adapter} that can display a {@link ScheduledRecording} and makes a call to the
 * specified {@link EpisodeFragment.OnListFragmentInteractionListener}.
 */
public class EpisodeRecyclerViewAdapter extends RecyclerView.Adapter<EpisodeRecyclerViewAdapter.ViewHolder> {

    /**
     * When non-null, this switches the adapter into single-event mode and the recording list is
     * ignored.
     */
    private EPGEvent mEPGEvent = null;
    /**
     * Shared with the fragment, which removes entries from it on swipe; binding reads it by
     * position.
     */
    private final List<ScheduledRecording> mRecordings;
    private final EpisodeFragment.OnListFragmentInteractionListener mListener;
    /**
     * Set when a view holder is created on a box device and never reset; it decides whether
     * binding installs focus and key handlers or a touch listener.
     */
    private boolean androidTV = false;
    /**
     * Touch-down and touch-up x coordinates; because they live on the adapter, all rows share
     * them.
     */
    private float x1, x2;

    /**
     * Background applied to the selected button while its row has focus.
     */
    private int selectedButtonColor = Color.BLACK;

    public EpisodeRecyclerViewAdapter(List<ScheduledRecording> items, EPGEvent event, EpisodeFragment.OnListFragmentInteractionListener listener) {
        mEPGEvent = event;
        mRecordings = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_episode, parent, false);
        if (DeviceType.isAndroidBox(parent.getContext())) {
            androidTV = true;
        }

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // Event mode: position is ignored because getItemCount reports a single row.
        if (mEPGEvent != null) {
            holder.mEPGEvent = mEPGEvent;
            holder.mIdView.setText(mEPGEvent.getSubtitle());

            holder.mContentView.setText(mEPGEvent.getDescription(), TextView.BufferType.SPANNABLE);

            // Short, locale-dependent formats joined as "date start - end" from the event's start
            // and end times.
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
            DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());

            String periodString = dateFormat.format(mEPGEvent.getStartTime()) + " " + timeFormat.format(mEPGEvent.getStartTime()) + " - " + timeFormat.format(mEPGEvent.getEndTime());
            holder.mIdView.setText(periodString, TextView.BufferType.SPANNABLE);

            // A nonzero scheduled-recording ID means the event is already booked, so only a cancel
            // action is offered.
            if (mEPGEvent.getScheduledRecordingID() != 0) {
                holder.mButton1.setVisibility(View.VISIBLE);
                holder.mButton2.setVisibility(View.INVISIBLE);
                holder.mButton3.setVisibility(View.INVISIBLE);
                holder.mRecording = mEPGEvent.getScheduledRecording();
                // A recurring OID of 0 marks a one-off recording; any other value belongs to a
                // series and gets Cancel Series instead.
                if (holder.mRecording.getRecurringOID() == 0) {
                    holder.mButton1.setText("Cancel");
                    holder.mButton1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (null != mListener) {
                                // Notify the active callbacks interface (the activity, if the
                                // fragment is attached to one) that an item has been selected.
                                mListener.onCancelRecording(mEPGEvent.getScheduledRecording());
                                // Clearing the event's recording and ID after the callback makes a
                                // later rebind treat the event as unbooked and show the record
                                // buttons.
                                mEPGEvent.setScheduledRecording(null);
                                mEPGEvent.setScheduledRecordingID(0);
                            }
                        }
                    });
                } else {
                    holder.mButton1.setText("Cancel Series");
                    holder.mButton1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (null != mListener) {
                                // Notify the active callbacks interface (the activity, if the
                                // fragment is attached to one) that an item has been selected.
                                mListener.onCancelRecurring(mEPGEvent.getScheduledRecording());
                                mEPGEvent.setScheduledRecording(null);
                                mEPGEvent.setScheduledRecordingID(0);
                            }
                        }
                    });
                }
            } else {
                // Unbooked event: both record options show, and a third Watch button appears only
                // while the event is live.
                holder.mButton1.setVisibility(View.VISIBLE);
                holder.mButton2.setVisibility(View.VISIBLE);
                holder.mButton3.setVisibility(View.INVISIBLE);
                holder.mButton1.setText("Record Series");
                holder.mButton1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != mListener) {
                            // Notify the active callbacks interface (the activity, if the
                            // fragment is attached to one) that an item has been selected.
                            mListener.onRecordSeries(mEPGEvent);
                        }
                    }
                });
                holder.mButton2.setText("Record Once");
                holder.mButton2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != mListener) {
                            // Notify the active callbacks interface (the activity, if the
                            // fragment is attached to one) that an item has been selected.
                            mListener.onRecordEvent(mEPGEvent);
                        }
                    }
                });
                Date now = new Date();
                // Live means start <= now < end; for example, an event whose end time equals now
                // no longer offers Watch.
                if (mEPGEvent.getEndTime().getTime() > now.getTime() && mEPGEvent.getStartTime().getTime() <= now.getTime()) {
                    holder.mButton3.setText("Watch");
                    holder.mButton3.setVisibility(View.VISIBLE);
                    holder.mButton3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (null != mListener) {
                                // Notify the active callbacks interface (the activity, if the
                                // fragment is attached to one) that an item has been selected.
                                mListener.onWatchEvent(mEPGEvent);
                            }
                        }
                    });

                }
            }
        } else {

            // Recording mode: all buttons start hidden so a recycled holder does not keep buttons
            // from a previous row.
            holder.mRecording = mRecordings.get(position);

            // Set default visibility for buttons.
            holder.mButton1.setVisibility(View.INVISIBLE);
            holder.mButton2.setVisibility(View.INVISIBLE);
            holder.mButton3.setVisibility(View.INVISIBLE);

            // A non-empty subtitle replaces the recording's name as the row title.
            String name = mRecordings.get(position).getName();
            if (mRecordings.get(position).getSubtitle() != null && mRecordings.get(position).getSubtitle().length() > 0 ) {
                name = mRecordings.get(position).getSubtitle();
            }
            // The channel name is appended in parentheses after the recording's period text.
            String period = mRecordings.get(position).getPeriod() + " (" + mRecordings.get(position).getChannelName() + ")";
            SpannableStringBuilder ss = new SpannableStringBuilder();

            String status = mRecordings.get(position).getStatus();
            // A null status, the literal text "null", ready and recording all count as playable;
            // ready and recording match case-insensitively.
            if (status == null || status.equals("null") || status.equalsIgnoreCase("ready") || status.equalsIgnoreCase("recording")) {
                String reason = mRecordings.get(position).getReason();
                // When present, the reason is shown in brackets in orange above the description.
                if (reason != null) {
                    String text = "[" + reason + "]" + "\n";
                    SpannableString statusSpan = new SpannableString(text);
                    statusSpan.setSpan(new ForegroundColorSpan(Color.rgb(255, 165, 0)), 0, text.length(), 0);
                    ss.append(statusSpan);
                }

                holder.mButton1.setVisibility(View.VISIBLE);
                // The red background is applied only if the row already has focus at bind time.
                if (holder.mView.isFocused()) {
                    holder.mButton1.setBackgroundColor(Color.RED);
                }
                holder.mButton1.setText("Watch");
                holder.mButton1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null != mListener) {
                            // Notify the active callbacks interface (the activity, if the
                            // fragment is attached to one) that an item has been selected.
                            mListener.onWatchRecording(holder.mRecording, 0);
                        }
                    }
                });
                // Resume appears only when the stored playback position is above 10; for example,
                // 5 offers only Watch, while 600 offers Watch and Resume from 600.
                if (mRecordings.get(position).getPlaybackPosition() > 10) {
                    holder.mButton2.setText("Resume");
                    holder.mButton2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (null != mListener) {
                                // Notify the active callbacks interface (the activity, if the
                                // fragment is attached to one) that an item has been selected.
                                mListener.onWatchRecording(holder.mRecording, holder.mRecording.getPlaybackPosition());
                            }
                        }
                    });
                    holder.mButton2.setVisibility(View.VISIBLE);
                }
            } else if (status.equalsIgnoreCase("pending")) {
                // Pending recordings get no status line and no buttons.
            } else {
                // Any status other than playable or pending is shown in red as failed with its
                // reason; a null reason is concatenated as the text "null".
                String text = "FAILED: " + mRecordings.get(position).getReason() + "\n";
                SpannableString failedSpan = new SpannableString(text);
                failedSpan.setSpan(new ForegroundColorSpan(Color.RED), 0, text.length(), 0);
                ss.append(failedSpan);
            }
            // The description follows any status line within the same spannable text.
            SpannableString description = new SpannableString(mRecordings.get(position).getDescription());
            ss.append(description);

            holder.mIdView.setText(name);
            holder.mContentView.setText(ss, TextView.BufferType.SPANNABLE);
            holder.mSubtitleView.setText(period);

            // The highest-numbered visible button becomes the initial selection: Watch and Resume
            // visible gives 2, and a pending row with no visible buttons keeps 0.
            holder.mSelectedButton = 0;
            if (holder.mButton1.getVisibility() == View.VISIBLE) {
                holder.mSelectedButton = 1;
            }
            if (holder.mButton2.getVisibility() == View.VISIBLE) {
                holder.mSelectedButton = 2;
            }
            if (holder.mButton3.getVisibility() == View.VISIBLE) {
                holder.mSelectedButton = 3;
            }
        }

        // Box mode: the holder is stored as the row's tag so the listeners below can recover it
        // from the view they receive.
        if (androidTV) {
            // Set up the tag for later use.

            holder.itemView.setTag(holder);

            // Set up click handler
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    // The action is chosen by the selected button's text, so these comparisons
                    // must match the labels set during binding; a selection of 0 yields an empty
                    // title and does nothing.
                    String buttonTitle = "";
                    if (holder.mSelectedButton == 1) {
                        buttonTitle = holder.mButton1.getText().toString();
                    }
                    else if (holder.mSelectedButton == 2) {
                        buttonTitle = holder.mButton2.getText().toString();
                    }
                    else if (holder.mSelectedButton == 3) {
                        buttonTitle = holder.mButton3.getText().toString();
                    }
                    if (buttonTitle.equals("Watch")) {
                        if (null != mListener) {
                            // Notify the active callbacks interface (the activity, if the
                            // fragment is attached to one) that an item has been selected.
                            if (holder.mRecording != null) {
                                // A holder with a recording plays it from position 0; otherwise
                                // the adapter's live event is watched.
                                mListener.onWatchRecording(holder.mRecording, 0);
                            }
                            else if (mEPGEvent != null) {
                                mListener.onWatchEvent(mEPGEvent);
                            }
                        }
                    }
                    // Resume plays the holder's recording from its stored playback position.
                    if (buttonTitle.equals("Resume")) {

                        if (null != mListener) {
                            // Notify the active callbacks interface (the activity, if the
                            // fragment is attached to one) that an item has been selected.

                            mListener.onWatchRecording(holder.mRecording, holder.mRecording.getPlaybackPosition());
                        }
                    }
                    // Record Once and Record Series use the event stored on the holder during
                    // binding.
                    if (buttonTitle.equals("Record Once")) {
                        if (null != mListener) {
                            // Notify the active callbacks interface (the activity, if the
                            // fragment is attached to one) that an item has been selected.

                            mListener.onRecordEvent(holder.mEPGEvent);
                        }
                    }
                    if (buttonTitle.equals("Record Series")) {
                        if (null != mListener) {
                            // Notify the active callbacks interface (the activity, if the
                            // fragment is attached to one) that an item has been selected.

                            mListener.onRecordSeries(holder.mEPGEvent);
                        }
                    }
                    // Cancel and Cancel Series also clear the booking from the adapter's event, as
                    // the button listeners do.
                    if (buttonTitle.equals("Cancel")) {
                        if (null != mListener) {
                            // Notify the active callbacks interface (the activity, if the
                            // fragment is attached to one) that an item has been selected.

                            mListener.onCancelRecording(holder.mRecording);
                            mEPGEvent.setScheduledRecording(null);
                            mEPGEvent.setScheduledRecordingID(0);
                        }
                    }
                    if (buttonTitle.equals("Cancel Series")) {
                        if (null != mListener) {
                            // Notify the active callbacks interface (the activity, if the
                            // fragment is attached to one) that an item has been selected.

                            mListener.onCancelRecurring(holder.mRecording);
                            mEPGEvent.setScheduledRecording(null);
                            mEPGEvent.setScheduledRecordingID(0);
                        }
                    }

                }
            });
            // On gaining focus, the selection resets to the highest visible button; on losing
            // focus, all highlights are cleared.
            holder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    if (hasFocus) {
                        holder.mSelectedButton = 0;
                        if (holder.mButton1.getVisibility() == View.VISIBLE) {
                            holder.mSelectedButton = 1;
                        }
                        if (holder.mButton2.getVisibility() == View.VISIBLE) {
                            holder.mSelectedButton = 2;
                        }
                        if (holder.mButton3.getVisibility() == View.VISIBLE) {
                            holder.mSelectedButton = 3;
                        }
                    }
                    updateButtonState(holder, hasFocus);
                }
            });

            holder.itemView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    // Left on key release moves the selection to a higher number, capped at the
                    // highest visible button; the key-up is consumed even when nothing changes.
                    if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                        Log.d("Focus", "left");
                        // Highest selectable button number.
                        int buttonCount = 1;
                        if (holder.mButton2.getVisibility() == View.VISIBLE) {
                            buttonCount = 2;
                        }
                        if (holder.mButton3.getVisibility() == View.VISIBLE) {
                            buttonCount = 3;
                        }
                        // For example, with buttons 1 and 2 visible and 1 selected, left selects
                        // 2, and a further left keeps 2.
                        if (holder.mSelectedButton < buttonCount) {
                            holder.mSelectedButton++;
                            updateButtonState(holder, true);
                        }

                        return true;
                    } else if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        Log.d("Focus", "right");
                        // Right moves the selection toward button 1 and stops there.
                        if (holder.mSelectedButton > 1) {
                            holder.mSelectedButton--;
                            updateButtonState(holder, true);
                        }
                        return true;
                    }
                    // Other keys and key-down events are left to default handling.
                    return false;
                }
            });
        } else {
            // Touch devices: the row only logs the swipe direction from the down and up x
            // positions.
            holder.mView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        // when user first touches the screen
                        // we get the x coordinate
                        case MotionEvent.ACTION_DOWN: {
                            x1 = event.getX();
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            x2 = event.getX();
                            // A change of zero, such as a tap without movement, logs nothing.
                            float deltaX = x2 - x1;
                            if (deltaX < 0) {
                                Log.d("swipe", "Right to Left swipe");
                            } else if (deltaX > 0) {
                                Log.d("swipe", "Left to Right swipe");
                            }
                        }
                    }

                    // Returning false leaves the touch unconsumed, so the row's other touch
                    // handling still receives it.
                    return false;
                }
            });
        }
    }

    /**
     * All three backgrounds are cleared first so that only one button is highlighted; a selection
     * of 0 leaves them all transparent.
     */
    public void updateButtonState(ViewHolder holder, boolean hasFocus) {
        if (hasFocus) {
            Log.d("Focus", "has focus");
            holder.mButton1.setBackgroundColor(Color.TRANSPARENT);
            holder.mButton2.setBackgroundColor(Color.TRANSPARENT);
            holder.mButton3.setBackgroundColor(Color.TRANSPARENT);
            if (holder.mSelectedButton == 1) {
                holder.mButton1.setBackgroundColor(selectedButtonColor);
            } else if (holder.mSelectedButton == 2) {
                holder.mButton2.setBackgroundColor(selectedButtonColor);
            }  else if (holder.mSelectedButton == 3) {
                holder.mButton3.setBackgroundColor(selectedButtonColor);
            }
        } else {
            Log.d("Focus", "not focus");
            holder.mButton1.setBackgroundColor(Color.TRANSPARENT);
            holder.mButton2.setBackgroundColor(Color.TRANSPARENT);
            holder.mButton3.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public int getItemCount() {
        // Event mode always shows one row, and a null recording list gives zero rows.
        if (mEPGEvent != null) {
            // If we have an EPG Event, then we don't have recording data.
            return 1;
        }
        else if (mRecordings != null)
            return mRecordings.size();
        else
            return 0;
    }

    /**
     * Holds one row's views, the recording or event it shows, and mSelectedButton, the button
     * number from 1 to 3 chosen by D-pad, or 0 for none.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mIdView;
        public final TextView mContentView;
        public final TextView mSubtitleView;
        public final Button mButton1;
        public final Button mButton2;
        public final Button mButton3;
        public ScheduledRecording mRecording;
        public EPGEvent mEPGEvent;
        public int mSelectedButton;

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
            // Appends the row's content text to the default description for debugging output.
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }


}
