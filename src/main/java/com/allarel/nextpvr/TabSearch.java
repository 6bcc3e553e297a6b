/*
 * Searches the programme listings for typed text and shows the matches in a one-column list,
 * marking events that already have a pending recording. The search button hides the keyboard and
 * starts two independent jobs: one reloads the pending recordings into a map keyed by EPG event
 * OID, and one fetches the search results. The list adapter calls back here to watch a channel,
 * record an event or series, or cancel a recording or series. Each of these runs in the
 * background, shows a toast, posts RELOAD_SCHEDULE or RELOAD_RECORDINGS on the EventBus as needed,
 * and refreshes the pending map. Watching hands the channel to the player activity through
 * IntentHelper.
 */
package com.allarel.nextpvr;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TabSearch extends Fragment implements SearchRecyclerViewAdapter.OnSearchInteractionListener {

    /**
     * Argument keys shared by newInstance and onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private Button searchButton;
    private EditText searchEditText;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * Replaced by each search from the background thread, then read by showResults and by the
     * match-count toast.
     */
    public List<EPGEvent> mSearchResults = new ArrayList<EPGEvent>();
    private SearchRecyclerViewAdapter mAdapter;

    /**
     * Maps an EPG event OID to its pending recording. setPendingRecordings rebuilds it, and it
     * reaches the adapter either in showResults or through setPendingRecordings.
     */
    public Map<Integer, ScheduledRecording> pendingRecordingLookup = new HashMap<Integer, ScheduledRecording>();

    /**
     * Set in onAttach only when the host implements the interface, and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;

    public TabSearch() {
        // Required empty public constructor
    }


    /**
     * The values go into the fragment's arguments Bundle, which the framework keeps when it
     * re-creates the fragment.
     */
    public static TabSearch newInstance(String param1, String param2) {
        TabSearch fragment = new TabSearch();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment made with the no-arg constructor has no arguments, so both params stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.fragment_search, container, false);


       searchEditText = v.findViewById(R.id.editTextSearch);

        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.d("focus","focus");
            }
        });

        searchEditText.requestFocus();
        searchButton = v.findViewById(R.id.buttonSearch);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Hides the keyboard for whichever view has focus; when no view has focus there is
                // nothing to hide.
                View focusedView = getActivity().getCurrentFocus();
                if (focusedView != null) {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                }

                // The two jobs may finish in either order without losing markers. If the pending
                // load finishes first, showResults later builds the adapter with the new map. If
                // the search finishes first, setPendingRecordings later pushes the new map into
                // that adapter.
                new LoadPendingRecordingJob(TabSearch.this).execute();

                // The text is read at click time; an empty string is sent as it is.
                new SearchListingsJob(TabSearch.this, searchEditText.getText().toString()).execute();
            }
        });

        mRecyclerView = v.findViewById(R.id.recyclerView);
        mLayoutManager = new GridLayoutManager(getContext(), 1);

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(true);

        mRecyclerView.setLayoutManager(mLayoutManager);



        // The view is inflated anew on each onCreateView, so the new RecyclerView gets exactly one
        // spacing decoration.
        ItemOffsetDecoration itemDecoration = new ItemOffsetDecoration(getContext(), R.dimen.recording_spacing);
        mRecyclerView.addItemDecoration(itemDecoration);
        // Loads the pending map early, so the first results can already be marked.
        new LoadPendingRecordingJob(this).execute();

        searchEditText.requestFocus();

        return v;


    }

    /**
     * Passes the uri on to the host only while a listener is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Builds a new adapter on each search from the current results and pending map.
     */
    public void showResults(){
        mAdapter = new SearchRecyclerViewAdapter(mSearchResults, this, pendingRecordingLookup);
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * The channel goes to ExoPlayerActivity under the IntentHelper key "WATCH_OBJECT", not in the
     * intent.
     */
    @Override
    public void onWatchChannel(Channel channel) {
        IntentHelper.clear();
        IntentHelper.addObjectForKey(channel, "WATCH_OBJECT");
        Intent intent = new Intent(getActivity(), ExoPlayerActivity.class);
        startActivity(intent);
    }

    /**
     * Schedules one event in the background. A false result is reported as no tuner being
     * available. On success the schedule is reloaded elsewhere and the pending markers here are
     * refreshed. A fragment detached meanwhile shows and reloads nothing.
     */
    @Override
    public void onRecordEvent(final EPGEvent localEpgEvent) {

        AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return ScheduledRecording.scheduleEPGEvent(localEpgEvent);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (getContext() == null) {
                    return;
                }
                if (result) {
                    Toast.makeText(getContext(), "Scheduled: " + localEpgEvent.getTitle(), Toast.LENGTH_LONG).show();
                    EventBus.getInstance().notify("RELOAD_SCHEDULE", null);
                    new LoadPendingRecordingJob(TabSearch.this).execute();
                } else {
                    Toast.makeText(getContext(), "Unable to schedule recording. No tuner available.", Toast.LENGTH_LONG).show();
                }
            }
        };
        asyncTask.execute();
    }

    /**
     * Works like onRecordEvent but schedules a recurring rule for the event, and also clears
     * IntentHelper on success.
     */
    @Override
    public void onRecordSeries(final EPGEvent localEpgEvent) {
        AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return ScheduledRecording.scheduleRecurring(localEpgEvent);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (getContext() == null) {
                    return;
                }
                if (result) {
                    Toast.makeText(getContext(), "Scheduled Series: " + localEpgEvent.getTitle(), Toast.LENGTH_LONG).show();
                    EventBus.getInstance().notify("RELOAD_SCHEDULE", null);
                    IntentHelper.clear();
                    new LoadPendingRecordingJob(TabSearch.this).execute();
                } else {
                    Toast.makeText(getContext(), "Unable to schedule recording. No tuner available.", Toast.LENGTH_LONG).show();
                }
            }
        };
        asyncTask.execute();
    }

    /**
     * The toast wording and the refresh both use the status stored on the local object, not a
     * fresh server value.
     */
    @Override
    public void onCancelRecording(final ScheduledRecording localRecording) {
        AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return ScheduledRecording.cancel(localRecording);

            }

            @Override
            protected void onPostExecute(Boolean result) {
                // A failed cancel or a detached fragment gets no toast and no broadcasts.
                if (result && getContext() != null) {
                    // Example: a "ready" or "failed" recording shows "Deleted: name", and a
                    // "pending" one shows "Canceled: name".
                    if (localRecording.getStatus().equals("ready") || localRecording.getStatus().equals("failed")) {
                        Toast.makeText(getContext(), "Deleted: " + localRecording.getName(), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getContext(), "Canceled: " + localRecording.getName(), Toast.LENGTH_LONG).show();
                    }
                    // Only "pending" or "recording" statuses reload the pending map; deleting a
                    // ready or failed recording leaves it as it is.
                    if(localRecording.getStatus().equals("pending") || localRecording.getStatus().equals("recording")) {
                        new LoadPendingRecordingJob(TabSearch.this).execute();
                    }
                    EventBus.getInstance().notify("RELOAD_RECORDINGS", null);
                    IntentHelper.clear();
                }
            }
        };
        asyncTask.execute();
    }

    /**
     * Cancels the whole series for the recording. On success it posts both reloads, because a
     * series touches both the recordings list and the schedule.
     */
    @Override
    public void onCancelRecurring(final ScheduledRecording localRecording) {
        AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return ScheduledRecording.cancelRecurring(localRecording);

            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result && getContext() != null) {
                    Toast.makeText(getContext(), "Canceled Series: " + localRecording.getName(), Toast.LENGTH_LONG).show();
                    EventBus.getInstance().notify("RELOAD_RECORDINGS", null);
                    EventBus.getInstance().notify("RELOAD_SCHEDULE", null);
                    new LoadPendingRecordingJob(TabSearch.this).execute();
                    IntentHelper.clear();
                }
            }
        };
        asyncTask.execute();
    }


    /**
     * Writes the results into the enclosing fragment's mSearchResults from the background thread;
     * the fragment field is used for the activity check after the run.
     */
    private class SearchListingsJob extends AsyncTask <String, Void, Boolean> {
        private String searchText;
        private TabSearch fragment;
        public SearchListingsJob(TabSearch fragment, String searchText){
            this.fragment = fragment;
            this.searchText = searchText;

        }

        @Override
        protected Boolean doInBackground(String[] params) {
            // A null context means the fragment is detached. Returning false skips the toast and
            // the results update, as does a detach while the search runs.
            if(getContext() == null){
                return false;
            }
            mSearchResults = Channel.searchListings(searchText);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result && fragment.getActivity() != null) {
                // An empty result still shows a toast, as "Got 0 matches", and an empty list.
                Toast.makeText(fragment.getActivity(), "Got "+ mSearchResults.size() +" matches", Toast.LENGTH_LONG ).show();
                showResults();
            }
        }
    }



    /**
     * Fetches the pending recordings in the background and hands them to setPendingRecordings on
     * the UI thread.
     */
    private class LoadPendingRecordingJob extends AsyncTask<String,Void,Boolean> {
        private TabSearch parent;
        private List<ScheduledRecording> recordings;
        public LoadPendingRecordingJob(TabSearch parent) {
            this.parent = parent;
        }

        @Override
        protected Boolean doInBackground(String[] params) {
            recordings = ScheduledRecording.loadAll("pending");
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                parent.setPendingRecordings(recordings);
            }
        }
    }

    /**
     * Builds a new map on each call and leaves out entries whose EPG event OID is 0. Example: OIDs
     * [5, 0, 5] give the single key 5, mapped to the later recording.
     */
    public void setPendingRecordings(List<ScheduledRecording> recordings){
        pendingRecordingLookup = new HashMap<Integer, ScheduledRecording>();
        for (ScheduledRecording scheduledRecording : recordings) {
            if (scheduledRecording.getEpgEventOID() != 0) {
                pendingRecordingLookup.put(scheduledRecording.getEpgEventOID(), scheduledRecording);
            }
        }
        // Before the first search there is no adapter; the map then reaches the adapter in
        // showResults.
        if(mAdapter != null){
            mAdapter.setPendingRecordings(pendingRecordingLookup);
        }
    }
}
