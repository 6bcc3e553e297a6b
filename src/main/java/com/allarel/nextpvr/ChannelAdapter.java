package com.allarel.nextpvr;

import android.os.AsyncTask;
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

public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ViewHolder> {

	private List<Channel> channels;
	private ChannelAdapter.OnChannelClickListner channelClickListner;

	public interface OnChannelClickListner {
		void onChannelClick(Channel channel);
	}

	// provide a reference to the views for each data item
	public class ViewHolder extends RecyclerView.ViewHolder {

		public View layout;
		public TextView txtHeader;
		public TextView txtFooter;
		public ImageView channelIcon;

		public Channel channel;

		public ViewHolder(View v) {
			super(v);
			layout = v;
			txtHeader = v.findViewById(R.id.firstLine);
			txtFooter = v.findViewById(R.id.secondLine);
			channelIcon = v.findViewById(R.id.icon);
		}
	}

	public ChannelAdapter(List<Channel> channels, OnChannelClickListner channelClickListner) {
		this.channels = channels;
		this.channelClickListner = channelClickListner;
	}

	private class LoadCurrentListingJob extends AsyncTask<String, Void, Boolean> {

		private Channel channel;
		private ViewHolder holder;

		public LoadCurrentListingJob(Channel channel, ViewHolder holder) {
			this.channel = channel;
			this.holder = holder;
		}


		@Override
		protected Boolean doInBackground(String[] params) {
			channel.setCurrentEvent(Channel.loadCurrentListing(channel));
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			if (result && channel.getId() == holder.channel.getId()) {
				if (channel.getCurrentEvent() != null && channel.getCurrentEvent().getTitle() != null) {
					DateFormat displayTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
					String currentProgramTimeDescription = displayTimeFormat.format(channel.getCurrentEvent().getStartTime()) + " - " + displayTimeFormat.format(channel.getCurrentEvent().getEndTime());
					holder.txtFooter.setText(channel.getCurrentEvent().getTitle() + " (" + currentProgramTimeDescription + ")");
				}
			}
		}
	}


	// Create new views (invoked by the layout manager)
	@Override
	public ChannelAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// create a new view
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_channel, parent, false);
		return new ViewHolder(v);
	}

	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {

		final Channel channel = channels.get(position);

		holder.channel = channel;
		// - get element from your dataset at this position
		// - replace the contents of the view with that element
		holder.txtHeader.setText(channel.getNumber() + " - " + channel.getName());
		holder.txtFooter.setText("");

		holder.channelIcon.setImageBitmap(null);
		if (channel.getIconURL() != null)
			Glide.with(holder.channelIcon.getContext()).load(channel.getIconURL()).into(holder.channelIcon);

		// Clear program data if cached and is past end time showing
		// note this will only clear what's viewed, recommended to call
		// this before fetching the EPG data.
		if (channel.getCurrentEvent() != null && channel.getCurrentEvent().getEndTime() != null) {
			java.util.Date rightNow = new java.util.Date();

			if (channel.getCurrentEvent().getEnd() < rightNow.getTime()) {
				channel.setCurrentEvent(null);
			}
		}


		if (channel.getCurrentEvent() == null) {
			// Asyncronously load listing data if not available
            LoadCurrentListingJob loadJob = new LoadCurrentListingJob(channel, holder);
            loadJob.execute();
        }
		else {
			if (channel.getCurrentEvent().getTitle() != null)
			{
				DateFormat displayTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
				String currentProgramTimeDescription = displayTimeFormat.format(channel.getCurrentEvent().getStartTime()) + " - " + displayTimeFormat.format(channel.getCurrentEvent().getEndTime());
				holder.txtFooter.setText(channel.getCurrentEvent().getTitle() + " (" + currentProgramTimeDescription + ")");
			}
		}

		// Set event Listener on View		
		holder.itemView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				channelClickListner.onChannelClick(channel);
			}
		});
	}

	@Override
	public int getItemCount() {
		return channels.size();
	}
}
