/*
 * Shows a list of scheduled recordings in a RecyclerView, one row per recording with its name, its
 * start date and time range, and poster art fetched by Glide. The adapter keeps the list and
 * listener passed to its constructor by reference, so a caller that changes the list must notify
 * the adapter itself. Each bind reads the row's recording from that list and wires a tap on the
 * row to the listener's recording callback.
 */
package com.allarel.nextpvr;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.text.DateFormat;
import java.util.List;
import java.util.Locale;

public class ScheduledRecordingGroupedAdapter extends RecyclerView.Adapter<ScheduledRecordingGroupedAdapter.ViewHolder> {
    private List<ScheduledRecording> recordings;
    /**
     * Listener type shared with ScheduledRecordingAdapter; only its recording callback is used
     * here.
     */
    private ScheduledRecordingAdapter.OnRecordingClickListner recordingClickListner;

    public ScheduledRecordingGroupedAdapter(List<ScheduledRecording> recordings, ScheduledRecordingAdapter.OnRecordingClickListner recordingClickListner) {
        this.recordings = recordings;
        this.recordingClickListner = recordingClickListner;
    }

    public ScheduledRecordingAdapter.OnRecordingClickListner getOnClickListner() {
        return recordingClickListner;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public View layout;
        public TextView txtHeader;
        public TextView txtFooter;
        public ImageView artworkImageView;

        public ViewHolder(View v) {
            super(v);
            layout = v;
            txtHeader = v.findViewById(R.id.firstLine);
            txtFooter = v.findViewById(R.id.secondLine);
            artworkImageView = v.findViewById(R.id.icon);
        }
    }

    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_recording_image, parent, false);
        return new ViewHolder(v);
    }

    public void onBindViewHolder(ViewHolder holder, int position) {
        final ScheduledRecording recording = recordings.get(position);
        holder.txtHeader.setText(recording.getName());
        holder.txtHeader.setTextColor(Color.WHITE);
        // The footer is optional: when the inflated layout has no second line view, only the name
        // and artwork are bound.
        if (holder.txtFooter != null)
        {
            DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
            DateFormat df2 = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
            // Joins the date, start time and end time in the default locale's short styles; for a
            // recording from 20:00 to 21:30 in a 24-hour locale it reads as the short date, a
            // space, then "20:00 - 21:30".
            String description = df.format(recording.getStartTime()) + " " +
                    df2.format(recording.getStartTime()) +
                    " - " + df2.format(recording.getEndTime());
            holder.txtFooter.setText(description);
        }

        // Glide loads the poster URL asynchronously into the recycled image view, replacing the
        // request of any earlier binding of that view.
        Glide.with(holder.artworkImageView.getContext()).load(recording.getPosterArtworkURL()).into(holder.artworkImageView);

        // A new handler is installed on each bind and captures this position's recording, so a
        // recycled row reports the item it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordingClickListner.onRecordingClick(recording);
            }
        });
    }

    // Return the size of your dataset (invoked by the layout manager)
    public int getItemCount() {
        return recordings.size();
    }
}
