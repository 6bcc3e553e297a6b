/*
 * Shows the details of one guide event, one recurring recording, or a list of scheduled
 * recordings, and lets the user watch, record or cancel them. Inputs arrive through IntentHelper's
 * shared key store, not Intent extras. onCreate reads them and fills the toolbar title, the
 * subtitle and two Glide-loaded artwork images, checking the event first, then the recordings list
 * (preferring the recurring recording within it). The watch methods hand a target to
 * ExoPlayerActivity through IntentHelper. The cancel and schedule methods run the server call on
 * an AsyncTask; on success they show a toast, refresh the guide and post EventBus reload events,
 * then close this screen.
 */
package com.allarel.nextpvr;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class ShowDetailsActivity extends AppCompatActivity implements EpisodeFragment.OnListFragmentInteractionListener {
    public EPGEvent epgEvent;
    public Channel channel;
    public List<ScheduledRecording> recordings;
    public RecurringRecording recurring;
    public EPGViewGroup epgViewGroup;

    public ImageView posterArtworkImageView;
    public ImageView landscapeArtworkImageView;
    public TextView subtitleTextView;
    public TextView titleTextView;

    /**
     * Every value set here is overwritten in onCreate by whatever IntentHelper holds under the
     * matching key.
     */
    public ShowDetailsActivity() {
        recordings = new ArrayList<ScheduledRecording>();
        recurring = null;
        epgEvent = null;
        channel = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Get the EPG event, channel, recordings and recurring recording from IntentHelper
        epgEvent = (EPGEvent)IntentHelper.getObjectForKey("DETAILS_EPGEVENT");
        channel = (Channel)IntentHelper.getObjectForKey("DETAILS_CHANNEL");
        epgViewGroup = (EPGViewGroup)IntentHelper.getObjectForKey("EPG_VIEW_GROUP");
        // Unchecked cast: the object stored under this key must be a List of ScheduledRecording.
        // The null checks below decide which of the display modes runs.
        recordings = (List<ScheduledRecording>)IntentHelper.getObjectForKey("DETAILS_RECORDING");
        recurring = (RecurringRecording)IntentHelper.getObjectForKey("DETAILS_RECURRING");

        // The layout must be inflated before any findViewById call below, or those lookups have no
        // views to find.
        setContentView(R.layout.activity_show_details);

        posterArtworkImageView = findViewById(R.id.artworkPosterView);
        landscapeArtworkImageView = findViewById(R.id.artworkLandscapeView);

        // An event takes priority: when one is present, the recordings and recurring recording are
        // not shown even if they were also stored.
        if (epgEvent != null) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            getSupportActionBar().setTitle(epgEvent.getTitle());
            String subtitle = epgEvent.getSubtitle();
                subtitleTextView = findViewById(R.id.textView);
               subtitleTextView.setText(subtitle);

            Glide.with(posterArtworkImageView.getContext())
                    .load(epgEvent.getPosterArtworkURL())
                    .into(posterArtworkImageView);
            Glide.with(landscapeArtworkImageView.getContext())
                    .load(epgEvent.getLandscapeArtworkURL())
                    .into(landscapeArtworkImageView);
        } else if (recordings != null) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            // Within the recordings mode, a recurring recording supplies the title, period and
            // artwork instead of the first list entry.
            if( recurring != null){
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null){
                    actionBar.setTitle(recurring.getName());
                }
                subtitleTextView = findViewById(R.id.textView);
                subtitleTextView.setText(recurring.getPeriod());
                Glide.with(posterArtworkImageView.getContext())
                        .load(recurring.getPosterArtworkURL())
                        .into(posterArtworkImageView);
                Glide.with(landscapeArtworkImageView.getContext())
                        .load(recurring.getLandscapeArtworkURL())
                        .into(landscapeArtworkImageView);
            } else {

                // The first recording stands for the whole list, so the list must hold at least
                // one entry on this path.
                ScheduledRecording scheduledRecording = recordings.get(0);

                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null){
                    actionBar.setTitle(scheduledRecording.getName());
                }

                subtitleTextView = findViewById(R.id.textView);
                //Pending recurring recordings show a recurring summary, others just the recording count
                if( (scheduledRecording.getRecurringOID() != 0) && scheduledRecording.getStatus().equals("pending")) {
                    String recurringDesc = "";
                    if (recordings.size() == 1) {
                        recurringDesc = ": 1 recording pending";
                    } else if (recordings.size() > 1) {
                        recurringDesc = ": " + recordings.size() + " recordings pending";
                    }
                    subtitleTextView.setText("Recurring Recording" + recurringDesc);
                }else {
                    // Example: two non-recurring recordings give ": 2 recordings"; the text starts
                    // with the colon, with no leading label.
                    String episodesDesc = "";
                    if (recordings.size() == 1) {
                        episodesDesc = ": 1 recording";
                    } else if (recordings.size() > 1) {
                        episodesDesc = ": " + recordings.size() + " recordings";
                    }

                    subtitleTextView.setText(episodesDesc);
                }
                Glide.with(posterArtworkImageView.getContext())
                        .load(scheduledRecording.getPosterArtworkURL())
                        .into(posterArtworkImageView);
                Glide.with(landscapeArtworkImageView.getContext())
                        .load(scheduledRecording.getLandscapeArtworkURL())
                        .into(landscapeArtworkImageView);
            }
        }
    }

    /**
     * Return the values read in onCreate; recordings can be null, as the else-if there allows.
     */
    public List<ScheduledRecording> getRecordings() {
        return recordings;
    }

    public EPGEvent getEpgEvent() {
        return epgEvent;
    }
    /**
     * Clears the shared IntentHelper state, then passes the recording and its start position (boxed
     * under WATCH_FROM) to the player. This screen closes, so Back skips it.
     */
    public void onWatchRecording(ScheduledRecording scheduledRecording, int seekPosition) {
        IntentHelper.clear();
        IntentHelper.addObjectForKey(scheduledRecording,"WATCH_OBJECT");
        IntentHelper.addObjectForKey(seekPosition, "WATCH_FROM");
        startActivity(new Intent(this, ExoPlayerActivity.class));
        finish();
    }


    /**
     * The argument is not used: the player is given the channel read in onCreate, with no
     * WATCH_FROM entry.
     */
    public void onWatchEvent(EPGEvent epgEvent) {
        IntentHelper.clear();
        IntentHelper.addObjectForKey(channel,"WATCH_OBJECT");
        startActivity(new Intent(this, ExoPlayerActivity.class));
        finish();
    }

    public void onCancelRecording(final ScheduledRecording localRecording) {
        // The cancel call runs on a background thread; onPostExecute then runs on the UI thread,
        // where toasts and view refreshes are allowed.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                return ScheduledRecording.cancel(localRecording);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // On a false result nothing is shown and the screen stays open.
                if (result) {
                    // The toast wording follows the recording's status: "ready" or "failed" reads
                    // as Deleted, any other status as Canceled.
                    if (localRecording.getStatus().equals("ready") || localRecording.getStatus().equals("failed")) {
                        Toast.makeText(ShowDetailsActivity.this, "Deleted: " + localRecording.getName(), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(ShowDetailsActivity.this, "Canceled: " + localRecording.getName(), Toast.LENGTH_LONG).show();
                    }

                    //Reload the EPG
                    if(epgViewGroup != null) {
                        epgViewGroup.refresh();
                    }
                    //Reload schedule
                    if( localRecording.getStatus().equals("pending") || localRecording.getStatus().equals("recording")) {
                        EventBus.getInstance().notify("RELOAD_SCHEDULE", null);
                    }
                    EventBus.getInstance().notify("RELOAD_RECORDINGS", null);

                    // Clearing IntentHelper drops the objects this screen was given before it
                    // closes.
                    IntentHelper.clear();
                    finish();
              }
            }
        }.execute();

    }

    /**
     * Cancels the whole series, so both the recordings and the schedule lists are reloaded, and
     * the guide too when one was passed in.
     */
    public void onCancelRecurring(final ScheduledRecording localRecording) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                return ScheduledRecording.cancelRecurring(localRecording);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    Toast.makeText(ShowDetailsActivity.this, "Canceled Series: " + localRecording.getName(), Toast.LENGTH_LONG).show();
                    //Reload the EPG
                    if(epgViewGroup != null) {
                        epgViewGroup.refresh();
                    }
                    //Reload recorded/schedule
                    EventBus.getInstance().notify("RELOAD_RECORDINGS", null);
                    EventBus.getInstance().notify("RELOAD_SCHEDULE", null);

                    IntentHelper.clear();
                    finish();
                }
            }
        }.execute();

    }

    /**
     * A false result is reported as having no free tuner, and the screen stays open so the user
     * can try something else.
     */
    public void onRecordEvent(final EPGEvent localEpgEvent) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                return ScheduledRecording.scheduleEPGEvent(localEpgEvent);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    Toast.makeText(ShowDetailsActivity.this, "Scheduled: "+localEpgEvent.getTitle(), Toast.LENGTH_LONG).show();
                    epgViewGroup.refresh();
                    finish();
                }
                else {
                    Toast.makeText(ShowDetailsActivity.this, "Unable to schedule recording. No tuner available.", Toast.LENGTH_LONG).show();


                }
            }
        }.execute();
    }

    /**
     * Same flow as onRecordEvent but schedules the series; on success it also clears IntentHelper
     * before closing.
     */
    public void onRecordSeries(final EPGEvent localEpgEvent) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                return ScheduledRecording.scheduleRecurring(localEpgEvent);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    Toast.makeText(ShowDetailsActivity.this, "Scheduled Series: "+localEpgEvent.getTitle(), Toast.LENGTH_LONG).show();
                    epgViewGroup.refresh();
                    IntentHelper.clear();
                    finish();
                }
                else {
                    Toast.makeText(ShowDetailsActivity.this, "Unable to schedule recording. No tuner available.", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }
}
