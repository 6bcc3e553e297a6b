/*
 * Fills one recycler_recording row per ScheduledRecording. The view holder looks up its three
 * views once, when a row is inflated, and onBindViewHolder fills them and sets the click handler
 * each time a row is reused.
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

import java.util.List;

/**
 * Shows one row per ScheduledRecording: name, period and channel, and the reason of a failed one.
 * The list is kept by reference, so the owner must call a notify method after changing it.
 */
public class ScheduledRecordingAdapter extends RecyclerView.Adapter<ScheduledRecordingAdapter.ViewHolder> {
    private List<ScheduledRecording> recordings;
    /**
     * Gets onRecordingClick for each tapped row.
     */
    private OnRecordingClickListner recordingClickListner;

    public interface OnRecordingClickListner {
        void onRecordingClick(ScheduledRecording recording);
        void onRecurringClick(RecurringRecording recurring);
    }

    public ScheduledRecordingAdapter(List<ScheduledRecording> recordings, OnRecordingClickListner recordingClickListner) {
        this.recordings = recordings;
        this.recordingClickListner = recordingClickListner;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public View layout;
        public TextView txtHeader;
        public TextView txtFooter;
        public ImageView artworkImageView;

        public ViewHolder(View v) {
            super(v);
            layout = v;
            // Views are found once per inflated row and kept for every later bind.
            txtHeader = v.findViewById(R.id.firstLine);
            txtFooter = v.findViewById(R.id.secondLine);
            artworkImageView = v.findViewById(R.id.icon);
        }
    }

    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_recording, parent, false);
        return new ViewHolder(v);
    }

    public void onBindViewHolder(ViewHolder holder, int position) {
        // Final so the click listener below can capture it.
        final ScheduledRecording recording = recordings.get(position);
        holder.txtHeader.setText(recording.getName());
        holder.txtHeader.setTextColor(Color.WHITE);

        String description = recording.getPeriod() + " (" + recording.getChannelName() + ")";
        // Constant-first equals tolerates a null status; the reason goes on a second line only for
        // a failed recording with a non-null reason, for example "... (channel)\nNo tuner was
        // available".
        if ("failed".equals(recording.getStatus()) && recording.getReason() != null) {
            description += "\n" + recording.getReason();
        }
        holder.txtFooter.setText(description);

        // The poster is loaded by recording name into the reused image view.
        Glide.with(holder.artworkImageView.getContext()).load(recording.getPosterArtworkURL()).into(holder.artworkImageView);

        // A new listener on each bind replaces the one of the row's earlier recording, so a tap
        // always reports what the row now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordingClickListner.onRecordingClick(recording);
            }
        });
    }

    public int getItemCount() {
        return recordings.size();
    }
}
