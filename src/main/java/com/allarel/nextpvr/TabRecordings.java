/*
 * Shows the user's recordings in one of four modes picked from a spinner: finished recordings
 * grouped by name in a grid, or recent, pending or series entries in a one-column list. The chosen
 * mode is saved under "recordings_mode" in the "settings" preferences and restored on the next
 * onCreateView. Each mode change or reload starts a LoadRecordingsJob, which fetches and groups
 * the data in the background and then swaps the fragment's lists and adapter on the UI thread. In
 * the list modes a swipe starts a CancelRecordingsJob, which cancels on the server, posts
 * RELOAD_SCHEDULE and reloads the current mode. The fragment is registered on the EventBus between
 * onCreateView and onDestroyView, and clicks pass their data to ShowDetailsActivity through
 * IntentHelper.
 */
package com.allarel.nextpvr;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.allarel.nextpvr.Utility.DeviceType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class TabRecordings extends Fragment implements ScheduledRecordingAdapter.OnRecordingClickListner, EventBus.EventBusNotification{

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * The flat list for the current mode. In the list modes other than "recurring", swipe
     * positions index into it, and LoadRecordingsJob replaces it with a new list rather than
     * editing it.
     */
    private List<ScheduledRecording> mRecordings = new ArrayList<ScheduledRecording>();
    /**
     * One recording per name, sorted by name ignoring case, for the ready-mode grid.
     */
    private List<ScheduledRecording> mGroupedRecordings = new ArrayList<ScheduledRecording>();
    /**
     * Series rules, replaced only by a load in "recurring" mode. Swipe positions index into it in
     * that mode.
     */
    private List<RecurringRecording> mRecurrings = new ArrayList<RecurringRecording>();

    /**
     * Every loaded recording, duplicates included, keyed by name. onRecordingClick passes a whole
     * entry to the details screen.
     */
    private Map<String, List<ScheduledRecording>> mGroupedByName = new ArrayMap<String, List<ScheduledRecording>>();

    /**
     * Holds "ready", "recent", "pending" or "recurring". It is read by the swipe handler, the
     * clicks, RELOAD_RECORDINGS reloads and the reload after a cancel.
     */
    private String mode = "ready";

    private Spinner recordingListSpinner;
    // The swipe of the list modes; detached in "ready" mode, whose tiles are not mRecordings' rows
    private ItemTouchHelper itemTouchHelper;

    public TabRecordings() {
        super();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_recordings, container, false);

        IntentHelper.clear();

        mRecyclerView = v.findViewById(R.id.recordings_recycler);

        // The order of these labels fixes the positions 0 to 3 used by setSelection below and by
        // onItemSelected.
        String[] items = {"All Recordings", "Recent Recordings", "Pending Recordings", "Recurring Recordings"};

        recordingListSpinner = v.findViewById(R.id.recording_list);
        recordingListSpinner.getBackground().setColorFilter(ContextCompat.getColor(getContext(), R.color.colorItemButton), PorterDuff.Mode.SRC_ATOP);

        ArrayAdapter<String> adapterChannels = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, items);
        adapterChannels.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

        recordingListSpinner.setAdapter(adapterChannels);

        SharedPreferences mPrefs = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        String filter = mPrefs.getString("recordings_mode", "ready");
        // A stored value matching none of these branches moves no selection, yet it is still
        // copied into mode below.
        if(filter.equals("ready")) {
            recordingListSpinner.setSelection(0);
        } else if(filter.equals("recent")){
            recordingListSpinner.setSelection(1);
        }else if(filter.equals("pending")){
            recordingListSpinner.setSelection(2);
        }else if(filter.equals("recurring")){
            recordingListSpinner.setSelection(3);
        }
        // mode is set before the listener is attached, so clicks and bus reloads see the stored
        // mode before any selection callback runs.
        mode = filter;


        recordingListSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                // Drops the previous swipe helper first, so ready mode has no swipe and the list
                // modes never stack two helpers on one view.
                if (itemTouchHelper != null) {
                    itemTouchHelper.attachToRecyclerView(null);
                }
                if(pos == 0){
                    mode = "ready";
                    new LoadRecordingsJob(TabRecordings.this, "ready").execute();
                    // Three columns in portrait and five in any other orientation.
                    int span = 3;
                    if(getActivity().getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                        span = 5;
                    }
                    mLayoutManager = new GridLayoutManager(getContext(), span);
                    mRecyclerView.setHasFixedSize(true);
                    mRecyclerView.setLayoutManager(mLayoutManager);
                    // The adapter is swapped only once one exists; on the first show the load job
                    // installs it. Until the new load finishes, this adapter shows the grouped
                    // list from the last load.
                    if (mAdapter != null) {
                        mAdapter = new ScheduledRecordingGroupedAdapter(mGroupedRecordings, TabRecordings.this);
                        mRecyclerView.setAdapter(mAdapter);
                    }
                } else {

                    if(pos == 1){
                        mode = "recent";
                        new LoadRecordingsJob(TabRecordings.this, "recent").execute();
                    } else if (pos == 2){
                        mode = "pending";
                        new LoadRecordingsJob(TabRecordings.this, "pending").execute();
                    } else if(pos == 3){
                        mode = "recurring";
                        new LoadRecordingsJob(TabRecordings.this, "recurring").execute();
                    }

                    // A one-column grid serves as the list layout for the recent, pending and
                    // recurring modes.
                    mLayoutManager = new GridLayoutManager(getContext(), 1);
                    mRecyclerView.setHasFixedSize(true);
                    mRecyclerView.setLayoutManager(mLayoutManager);


                    // This adapter, built on the current mRecordings, only covers the time until
                    // the load job installs its own adapter; in "recurring" mode that adapter is
                    // the recurring one.
                    mAdapter = new ScheduledRecordingAdapter(mRecordings, TabRecordings.this);
                    mRecyclerView.setAdapter(mAdapter);


                    // The list modes' spacing is added once; their swipe is detached above.
                    ItemOffsetDecoration itemDecoration = new ItemOffsetDecoration(getContext(), R.dimen.recording_spacing);
                    if (mRecyclerView.getItemDecorationCount() == 0) {
                        mRecyclerView.addItemDecoration(itemDecoration);
                    }

                    // The swipe callback is built only on API 21 and up, so older devices get no
                    // swipe-to-cancel.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        SwipeToDeleteCallback swipeToDeleteCallback = new SwipeToDeleteCallback(getContext()) {
                            @Override
                            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                                // The adapter position indexes mRecurrings in "recurring" mode and
                                // mRecordings in the other list modes, matching the adapter the
                                // load job installs. Example: swiping the third pending row
                                // cancels and removes mRecordings.get(2).
                                int position = viewHolder.getAdapterPosition();
                                if (mode.equals("recurring")) {
                                    RecurringRecording recurring = mRecurrings.get(position);
                                    // The row is removed locally at once while the cancel runs in
                                    // the background; the job reloads the list when it finishes.
                                    new CancelRecordingsJob(TabRecordings.this, recurring).execute();
                                    mRecurrings.remove(position);
                                    mAdapter.notifyDataSetChanged();
                                } else {
                                    ScheduledRecording recording = mRecordings.get(position);
                                    new CancelRecordingsJob(TabRecordings.this, recording).execute();
                                    mRecordings.remove(position);
                                    mAdapter.notifyDataSetChanged();
                                }
                            }
                        };
                        itemTouchHelper = new ItemTouchHelper(swipeToDeleteCallback);
                        itemTouchHelper.attachToRecyclerView(mRecyclerView);
                    }

                }
                // commit() writes synchronously, so the next onCreateView reads the mode just
                // chosen.
                SharedPreferences.Editor mPrefsEditor = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
                mPrefsEditor.putString("recordings_mode", mode);
                mPrefsEditor.commit();

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // On a TV-box device, focus on the spinner is shown by its background: a fixed RGB colour
        // when focused and black otherwise.
        if(DeviceType.isAndroidBox(getContext())){
            recordingListSpinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if(b){
                        recordingListSpinner.setBackgroundColor(Color.rgb(70,70,102));
                    } else {
                        recordingListSpinner.setBackgroundColor(Color.BLACK);
                    }
                }
            });
            recordingListSpinner.clearFocus();
        }

        // The first load uses the stored filter directly.
        new LoadRecordingsJob(this, filter).execute();

        // Registration is undone in onDestroyView; while registered, notify receives the bus
        // messages.
        EventBus.getInstance().addInterestedParty(this);

        return v;
    }

    /**
     * A linear scan that returns true on the first equal name, so grouping n recordings costs up
     * to n times the number of distinct names.
     */
    boolean checkDuplicate(List<String> sets, String name){
        for(String set : sets){
            if(set.equals(name)){
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getInstance().removeInterestedParty(this);
    }

    @Override
    public void notify(String message, Object data) {
        // A reload keeps the current mode; every other message is ignored.
        if(message == "RELOAD_RECORDINGS"){
            new LoadRecordingsJob(this, mode).execute();
        }
    }

    @Override
    public void onRecurringClick(RecurringRecording recurring) {
        IntentHelper.clear();
        List<ScheduledRecording> recordings = new ArrayList<ScheduledRecording>();

        // Collects the loaded recordings whose recurring OID matches the rule's id. In "recurring"
        // mode mRecordings holds at most one pending recording per name, so this list is usually
        // short.
        for(ScheduledRecording scheduledRecording : mRecordings){
            if(scheduledRecording.getRecurringOID() == recurring.getId()){
                recordings.add(scheduledRecording);
            }
        }
        // The intent carries no extras; the details activity gets both objects through these
        // IntentHelper keys.
        IntentHelper.addObjectForKey(recurring, "DETAILS_RECURRING");
        IntentHelper.addObjectForKey(recordings, "DETAILS_RECORDING");
        Intent intent = new Intent(getContext(), ShowDetailsActivity.class);
        startActivity(intent);

    }

    @Override
    public void onRecordingClick(ScheduledRecording recording) {
        IntentHelper.clear();
        // Ready and recurring modes pass every loaded recording with the tapped name, and the
        // other modes pass only the tapped one. Example: tapping B with the map {A:[A], B:[B, B]}
        // passes both B recordings.
        if(mode.equals("ready") || mode.equals("recurring")){
            IntentHelper.addObjectForKey(mGroupedByName.get(recording.getName()), "DETAILS_RECORDING");
        } else {
            List<ScheduledRecording> recordings = new ArrayList<ScheduledRecording>();
            recordings.add(recording);
            IntentHelper.addObjectForKey(recordings, "DETAILS_RECORDING");
        }

        Intent intent = new Intent(getContext(), ShowDetailsActivity.class);
        startActivity(intent);
    }

    /**
     * Loads recordings for one filter in the background and rebuilds the grouped collections. The
     * fragment fields are replaced with new objects rather than edited in place, on the UI thread
     * together with the adapter. Example: names [B, A, B] give grouped [A, B], keeping the first
     * B, and a name map {A:[A], B:[B, B]}.
     */
    private class LoadRecordingsJob extends AsyncTask<String,Void,Boolean> {
        private String filter;
        private TabRecordings fragment;
        /**
         * Stays null outside "recurring" mode; onPostExecute copies it only in that mode.
         */
        private List<RecurringRecording> recurringRecordings = null;
        private List<ScheduledRecording> recordings;
        private List<ScheduledRecording> groupedRecordings;
        private Map<String, List<ScheduledRecording>> groupedByName;

        public LoadRecordingsJob(TabRecordings fragment, String filter){
            this.filter = filter;
            this.fragment = fragment;
        }
        @Override
        protected Boolean doInBackground(String[] params) {
            // "recurring" mode loads the rules and the pending recordings; the block below narrows
            // those pending recordings.
            if(filter.equals("recurring")){
                recurringRecordings = RecurringRecording.loadAll();
                recordings = ScheduledRecording.loadAll("pending");
            } else {
                recordings = ScheduledRecording.loadAll(filter);
            }


            groupedRecordings = new ArrayList<ScheduledRecording>();
            groupedByName = new ArrayMap<String, List<ScheduledRecording>>();

            // checked holds the names already taken, so grouped keeps the first recording of each
            // name in load order.
            List<String> checked = new ArrayList<String>();
            List<ScheduledRecording> grouped = new ArrayList<ScheduledRecording>();

            for(ScheduledRecording scheduledRecording :  recordings){
                if(!checkDuplicate(checked, scheduledRecording.getName())){
                    grouped.add(scheduledRecording);
                    checked.add(scheduledRecording.getName());
                }
                // The name map is filled from the full list before any narrowing, so in
                // "recurring" mode a click passes every pending recording with that name.
                if(!groupedByName.containsKey(scheduledRecording.getName())){
                    groupedByName.put(scheduledRecording.getName(), new ArrayList<ScheduledRecording>());
                }
                groupedByName.get(scheduledRecording.getName()).add(scheduledRecording);
            }

            // Series mode keeps only pending recordings with a nonzero recurring OID, at most one
            // per name. That reduced list replaces recordings.
            if(filter.equals("recurring")) {

                checked = new ArrayList<String>();
                grouped = new ArrayList<ScheduledRecording>();

                for(ScheduledRecording scheduledRecording : recordings){
                    // Recordings whose recurring OID is 0 are left out of the series list.
                    if(scheduledRecording.getRecurringOID() != 0) {
                        if (!checkDuplicate(checked, scheduledRecording.getName())) {
                            grouped.add(scheduledRecording);
                            checked.add(scheduledRecording.getName());
                            for(RecurringRecording recurringRecording : recurringRecordings){
                                if(scheduledRecording.getRecurringOID() == recurringRecording.getId()){
                                    Log.d("test","test");
                                }
                            }
                        }
                    }
                }
                recordings = grouped;
            }

            // In "recurring" mode grouped is the same list object as recordings, so this sort
            // also reorders recordings.
            Collections.sort(grouped, new Comparator<ScheduledRecording>() {
                @Override
                public int compare(ScheduledRecording o1, ScheduledRecording o2) {
                    return o1.getName().compareToIgnoreCase(o2.getName());
                }
            });

            // groupedRecordings gets a copy, so in "recurring" mode it and recordings hold the
            // same sorted entries in separate lists.
            groupedRecordings.addAll(grouped);

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(result){
                if(filter.equals("recurring")){
                    // Other modes keep the rules from the last recurring load.
                    fragment.mRecurrings = recurringRecordings;
                }
                fragment.mRecordings = recordings;
                fragment.mGroupedRecordings = groupedRecordings;
                fragment.mGroupedByName = groupedByName;
                // Ready mode gets the grouped grid adapter, recurring mode the adapter over the
                // rules, and recent and pending the flat list adapter.
                if(filter.equals("ready")) {
                    fragment.mAdapter = new ScheduledRecordingGroupedAdapter(
                            fragment.mGroupedRecordings, fragment);
                } else if(filter.equals("recurring")){
                    fragment.mAdapter = new ScheduledRecordingRecurringAdapter(
                            fragment.mRecurrings, fragment);
                } else {
                    fragment.mAdapter = new ScheduledRecordingAdapter(
                            fragment.mRecordings, fragment);
                }
                fragment.mRecyclerView.setAdapter(mAdapter);
            } else {
                Toast.makeText(fragment.getActivity(), "Failed to get channels", Toast.LENGTH_LONG ).show();
            }
        }
    }

    /**
     * Each constructor sets exactly one of recording or recurring. doInBackground cancels the
     * recording when it is set and the rule otherwise.
     */
    private class CancelRecordingsJob extends AsyncTask<String,Void,Boolean> {
        private ScheduledRecording recording;
        private RecurringRecording recurring;
        private TabRecordings fragment;

        public CancelRecordingsJob(TabRecordings fragment, ScheduledRecording recording){
            this.recording = recording;
            this.fragment = fragment;

        }
        public CancelRecordingsJob(TabRecordings fragment, RecurringRecording recurring){
            this.recurring = recurring;
            this.fragment = fragment;
        }
        @Override
        protected Boolean doInBackground(String[] params) {
            if(recording != null) {
                ScheduledRecording.cancel(recording);
            } else {
                RecurringRecording.cancel(recurring);
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(result){
                // A recording with recurring OID 0 shows "Cancelled 'name'". A rule, or a
                // recording that has a nonzero OID, shows "Cancelled Series" with its name.
                if(recording != null && recording.getRecurringOID() == 0){
                    Toast.makeText(fragment.getActivity(), "Cancelled '" + recording.getName() + "'", Toast.LENGTH_LONG ).show();
                } else if(recurring != null){
                    Toast.makeText(fragment.getActivity(), "Cancelled Series '" + recurring.getName() + "'", Toast.LENGTH_LONG ).show();
                } else {
                    Toast.makeText(fragment.getActivity(), "Cancelled Series '" + recording.getName() + "'", Toast.LENGTH_LONG ).show();
                }

                // Other listeners reload the schedule, then this list reloads with the mode
                // current when the cancel finishes.
                EventBus.getInstance().notify("RELOAD_SCHEDULE", null);
                new LoadRecordingsJob(TabRecordings.this, mode).execute();
            }
        }
    }
}
