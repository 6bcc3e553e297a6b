/*
 * Shows the channel list in a grid, with one column on phones and three when DeviceType reports an
 * Android box. The list comes from EPGData's shared cache when its group matches the saved "group"
 * setting; otherwise LoadChannelsJob loads it in the background and stores it in that cache. A
 * repeating timer task, and the same sweep run whenever the tab becomes visible, clears each
 * channel's current event once it has ended and redraws that row. An EventBus RELOAD_CHANNELS
 * notice rebuilds the list the same way, and a tap hands the channel to ExoPlayerActivity through
 * IntentHelper.
 */
package com.allarel.nextpvr;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.allarel.nextpvr.Utility.DeviceType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TabChannels extends Fragment implements ChannelAdapter.OnChannelClickListner, EventBus.EventBusNotification {

    private RecyclerView mRecyclerView;
    /**
     * Replaced both on the UI thread and from LoadChannelsJob's background thread; the adapter is
     * rebuilt around each new list.
     */
    private List<Channel> mChannels;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    private Timer listingUpdateTimer;
    private TimerTask listingUpdateTask;

    public TabChannels() {
        mChannels = new ArrayList<Channel>();
        // Each fragment instance gets its own timer. Each view schedules its task on it in
        // onCreateView and cancels it in onDestroyView; onDestroy cancels the timer.
        listingUpdateTimer = new Timer(); //Repeating channel listing updater
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_channels, container, false);

        // Registered on every view creation but removed only in onDestroy.
        EventBus.getInstance().addInterestedParty(this);

        int layoutCols = 1;
        if( DeviceType.isAndroidBox(getContext())){
            layoutCols = 3;
        }
        mRecyclerView = view.findViewById(R.id.recyclerView);
        mLayoutManager = new GridLayoutManager(getContext(), layoutCols);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(true);

        mRecyclerView.setLayoutManager(mLayoutManager);
        ItemOffsetDecoration itemDecoration = new ItemOffsetDecoration(getContext(), R.dimen.recording_spacing);
        mRecyclerView.addItemDecoration(itemDecoration);

        //Read the selected channel group
        SharedPreferences prefs = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        // "All Channels" is used when no group has been saved.
        String channelGroup = prefs.getString("group", "All Channels");

        // A cache hit reuses EPGData's list at once, with no background load.
        if( channelGroup.equals(EPGData.getInstance().getGroup())){
            mChannels = EPGData.getInstance().getChannels();
            mAdapter = new ChannelAdapter(mChannels, this);
            mRecyclerView.setAdapter(mAdapter);

        }else {
            new LoadChannelsJob(this).execute();
        }

        // Every 30 s (30,000 ms, with the first run after 30 s), channels whose current event has
        // ended drop it and their row is redrawn, on the UI thread. index must stay in step with
        // the position in mChannels so the right row is refreshed.
        listingUpdateTimer.scheduleAtFixedRate(listingUpdateTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread; posting to the RecyclerView moves the
                // sweep onto the UI thread, where the list and adapter may be touched.
                mRecyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        int index = 0;
                        Date currentDate = new Date();

                        for (Channel channel : mChannels) {
                            if (channel.getCurrentEvent() != null) {
                                // Example: an event ending at 10:00 is still shown at 9:59:50 and
                                // cleared by the first sweep after 10:00, at most 30 s late; rows
                                // whose event is still running are left as they are.
                                if (channel.getCurrentEvent().getEnd() < currentDate.getTime()) {
                                    channel.setCurrentEvent(null);
                                    mRecyclerView.getAdapter().notifyItemChanged(index);
                                }
                            }
                            index++;
                        }
                    }
                });
            }
        }, 1000*30, 1000*30);
        return view;
    }

    @Override
    public void notify(String eventName, Object data) {
        // Only RELOAD_CHANNELS is handled; other notices are ignored, and so is this one when the
        // fragment has no context.
        if( eventName == "RELOAD_CHANNELS"){
            if (getContext() != null){

                //get Channels for group
                SharedPreferences prefs = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
                String channelGroup = prefs.getString("group", "All Channels");
                if(channelGroup.equals(EPGData.getInstance().getGroup())){
                    mChannels = EPGData.getInstance().getChannels();
                    mAdapter = new ChannelAdapter(mChannels, this);

                    mRecyclerView.setAdapter(mAdapter);
                }else {
                    new LoadChannelsJob(this).execute();
                }
            }


        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops only this view's task; the timer stays alive so the next onCreateView can schedule
        // a new one.
        listingUpdateTask.cancel();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        EventBus.getInstance().removeInterestedParty(this);
        // A cancelled Timer cannot accept new tasks, so this must come after the last view is
        // gone.
        listingUpdateTimer.cancel();

    }

    @Override
    public void onResume() {
        super.onResume();

    }


    @Override
    public void setUserVisibleHint(boolean visible)
    {
        super.setUserVisibleHint(visible);

        //if visible false -> visible true
        if (visible && mChannels != null)
        {
            int updateIndex = 0;
            Date currentDate = new Date();
            for( Channel channel: mChannels ) {
                if (channel.getCurrentEvent() != null) {
                    if (channel.getCurrentEvent().getEnd() < currentDate.getTime()) {
                        channel.setCurrentEvent(null);
                        mRecyclerView.getAdapter().notifyItemChanged(updateIndex);
                    }
                }
                updateIndex++;
            }
        }
    }

    @Override
    public void onChannelClick(Channel channel) {
        // The player reads the channel from IntentHelper's WATCH_OBJECT key.
        IntentHelper.addObjectForKey(channel,"WATCH_OBJECT");
        startActivity(new Intent(getActivity(), ExoPlayerActivity.class));
    }


    /**
     * Holds the fragment so the background step can read its context and store the loaded list on
     * it.
     */
    private class LoadChannelsJob extends AsyncTask<String, Void, Boolean> {

        private TabChannels fragment;
        public LoadChannelsJob(TabChannels f){
            fragment = f;
        }
        @Override
        protected Boolean doInBackground(String... strings) {
            // A detached fragment has no context to read settings from, so the job returns false;
            // onPostExecute then shows the failure toast only if an activity is still attached.
            if( fragment.getContext() == null){
                return false;
            }

            //Read the selected channel group
            SharedPreferences prefs = fragment.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
            String channelGroup = prefs.getString("group", "All Channels");
            fragment.mChannels = Channel.loadForGroup(channelGroup);

            // The list is cached together with its group, so later views and RELOAD_CHANNELS
            // notices for the same group reuse it.
            EPGData.getInstance().setChannels(fragment.mChannels, channelGroup);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // The adapter is built and attached here on the UI thread, after the background
                // load has finished.
                fragment.mAdapter = new ChannelAdapter(fragment.mChannels, fragment);
                fragment.mRecyclerView.setAdapter(TabChannels.this.mAdapter);
            } else if (fragment.getActivity() != null) {
                Toast.makeText(fragment.getActivity(), "Failed to get channels", Toast.LENGTH_LONG).show();
        }

        }

    }
}
