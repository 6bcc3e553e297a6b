/*
 * Shows a list of scheduled recordings, or a single programme-guide event, taken from the hosting
 * ShowDetailsActivity, laid out as one column or a grid. onAttach captures the host as the
 * interaction listener, and onCreate reads the column count from the arguments. onCreateView then
 * builds the adapter from the activity's recordings and event and passes that listener on to it.
 * On devices not detected as Android boxes, swiping a row cancels its recording through the
 * activity; on boxes the list takes focus for remote-control navigation instead.
 */
package com.allarel.nextpvr;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.allarel.nextpvr.Utility.DeviceType;

import java.util.List;

/**
 * Show 1 or more recordings.
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class EpisodeFragment extends Fragment {

    /**
     * Argument key under which newInstance stores the column count that onCreate reads back.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    private static final String ARG_RECORDINGS = "recording-list";
    /**
     * Defaults to 1, which gives a linear list when no arguments were supplied.
     */
    private int mColumnCount = 1;
    /**
     * Set in onAttach and cleared in onDetach; handed to the adapter so row buttons reach the host
     * activity.
     */
    private OnListFragmentInteractionListener mListener;
    /**
     * The recording list as received from the activity; the swipe handler removes entries from it
     * by adapter position, so its order must match the adapter's rows.
     */
    private List<ScheduledRecording> recordingList;
    private RecyclerView recyclerView;
    private EpisodeRecyclerViewAdapter adapter;
    private EPGEvent epgEvent;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public EpisodeFragment() {
    }

    /**
     * Creates the fragment with the column count placed in its arguments, so the value survives
     * re-creation by the fragment manager.
     */
    @SuppressWarnings("unused")
    public static EpisodeFragment newInstance(int columnCount) {
        EpisodeFragment fragment = new EpisodeFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, such as when the empty constructor is used directly, the default
        // single column is kept.
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_episode_list, container, false);

        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            recyclerView = (RecyclerView) view;
            // A count of 1 or less, including 0 or a negative value, uses a vertical list; for
            // example, 3 gives a three-column grid.
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }
            // The cast requires the host to be a ShowDetailsActivity; any other host throws
            // ClassCastException here, separately from the listener check in onAttach.
            ShowDetailsActivity activity = (ShowDetailsActivity)getActivity();
            recordingList = activity.getRecordings();
            epgEvent = activity.getEpgEvent();
            // mListener is already set at this point because onAttach runs before onCreateView.
            adapter = new EpisodeRecyclerViewAdapter(recordingList, epgEvent, mListener);
            recyclerView.setAdapter(adapter);
            ItemOffsetDecoration itemDecoration = new ItemOffsetDecoration(getContext(), R.dimen.recording_spacing);
            recyclerView.addItemDecoration(itemDecoration);
            // Box devices get remote-control focus on the list instead of swipe gestures.
            if (DeviceType.isAndroidBox(this.getContext())) {
                recyclerView.requestFocus();
            } else {
                // Swipe-to-cancel is attached only on Lollipop or later and only when the activity
                // has at least one recording; a null or empty list gets no swipe handling.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && activity.getRecordings() != null && activity.getRecordings().size() > 0) {
                    SwipeToDeleteCallback swipeToDeleteCallback = new SwipeToDeleteCallback(activity) {
                        @Override
                        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

                            ShowDetailsActivity activity = (ShowDetailsActivity) getActivity();

                            // The adapter position indexes the activity's recordings, which
                            // assumes both lists are in the same order.
                            int position = viewHolder.getAdapterPosition();
                            ScheduledRecording recording = activity.getRecordings().get(position);

                            // A pending recording that belongs to a recurring series cancels the
                            // whole series, but its row stays and is only redrawn, so the swiped
                            // view returns to its place.
                            if (recording.getStatus().equals("pending") && recording.getRecurringOID() != 0) {
                                activity.onCancelRecurring(recording);
                                adapter.notifyItemChanged(position);
                            } else {
                                // Any other recording is removed from the list before the activity
                                // is told to cancel it, and the whole data set is refreshed.
                                recordingList.remove(position);
                                adapter.notifyDataSetChanged();

                                activity.onCancelRecording(recording);
                                // Once the last row is gone, the details screen closes itself.
                                if (adapter.getItemCount() == 0) {
                                    activity.finish();
                                }
                            }
                        }
                    };

                    ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeToDeleteCallback);
                    itemTouchHelper.attachToRecyclerView(recyclerView);
                }
            }
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails immediately with a RuntimeException
        // rather than later on a button press.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the fragment's reference to the host; the adapter keeps the listener it was
        // given at construction.
        mListener = null;
    }

    /**
     * Callbacks the host implements; the adapter calls them from row buttons and TV key presses,
     * with seekPosition 0 for Watch or the stored playback position for Resume.
     */
    public interface OnListFragmentInteractionListener {
        void onWatchRecording(ScheduledRecording recording, int seekPosition);
        void onWatchEvent(EPGEvent event);
        void onCancelRecording(ScheduledRecording recording);
        void onCancelRecurring(ScheduledRecording recording);
        void onRecordEvent(EPGEvent event);
        void onRecordSeries(EPGEvent event);
    }
}
