/*
 * Shows recurring recording rules in a RecyclerView, one row each with the rule's name, its period
 * text and poster art loaded by Glide. The list and listener are kept by reference from the
 * constructor. Each bind reads its item from that list and sends taps on the row to the listener's
 * recurring callback, reusing the listener type of ScheduledRecordingAdapter.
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

public class ScheduledRecordingRecurringAdapter extends RecyclerView.Adapter<ScheduledRecordingRecurringAdapter.ViewHolder> {
    private List<RecurringRecording> recurrings;
    private ScheduledRecordingAdapter.OnRecordingClickListner recordingClickListner;

    public ScheduledRecordingRecurringAdapter(List<RecurringRecording> recurrings, ScheduledRecordingAdapter.OnRecordingClickListner recordingClickListner) {
        this.recurrings = recurrings;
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
                .inflate(R.layout.recycler_recording, parent, false);
        return new ViewHolder(v);
    }

    public void onBindViewHolder(ViewHolder holder, int position) {
        final RecurringRecording recurring = recurrings.get(position);
        holder.txtHeader.setText(recurring.getName());
        holder.txtHeader.setTextColor(Color.WHITE);
        // A layout without the second line view skips the period text but still binds the name and
        // artwork.
        if (holder.txtFooter != null)
        {
            String description = recurring.getPeriod();
            holder.txtFooter.setText(description);
        }

        Glide.with(holder.artworkImageView.getContext()).load(recurring.getPosterArtworkURL()).into(holder.artworkImageView);

        // Each bind installs a new handler capturing this row's rule, so a recycled row reports
        // the item it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordingClickListner.onRecurringClick(recurring);
            }
        });
    }

    // Return the size of your dataset (invoked by the layout manager)
    public int getItemCount() {
        return recurrings.size();
    }
}
