/*
 * Builds the settings screen and saves each change right away into the private "settings"
 * preferences. A seek bar picks one of twelve stream profiles, in order from lowest to highest
 * quality, and passes the choice to BackendHelper as a URL query fragment. A spinner picks the
 * channel group. It is filled later by LoadChannelGroupsJob through setGroups, and each pick is
 * announced on the EventBus as "RELOAD_CHANNELS". The fragment joins the EventBus in onCreateView
 * and leaves it in onDestroyView; while joined, a "CONNECTED" event refreshes the server label.
 */
package com.allarel.nextpvr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.allarel.nextpvr.Utility.DeviceType;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class TabSettings extends Fragment implements EventBus.EventBusNotification {
    private ArrayList<String> profiles;
    private View rootView;
    private TextView selectProfileTextView;
    private TextView buildTextView;
    private SeekBar profileSeekbar;
    private TextView nextPVRServerTextView;
    private CheckBox checkBoxDirectPlay;
    private Spinner channelGroupSpinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /* Inflate the layout for this fragment */
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        // Registered here and removed in onDestroyView, so notify can reach this view only while
        // it exists.
        EventBus.getInstance().addInterestedParty(this);

        // Index order matters: the seek bar position is used directly as an index into this list.
        profiles = new ArrayList<>();

        profiles.add("360p - 200Kbps");
        profiles.add("360p - 500Kbps");
        profiles.add("480p - 700Kbps");
        profiles.add("480p - 1.0Mbps");
        profiles.add("720p - 1.0Mbps");
        profiles.add("720p - 1.5Mbps");
        profiles.add("720p - 2.0Mbps");
        profiles.add("720p - 3.0Mbps");
        profiles.add("1080p - 4.0Mbps");
        profiles.add("1080p - 5.0Mbps");
        profiles.add("1080p - 8.0Mbps");
        profiles.add("1080p - 10.0Mbps");

        this.selectProfileTextView = rootView.findViewById(R.id.textViewSelectedProfile);
        this.nextPVRServerTextView = rootView.findViewById(R.id.textViewNextPVRServer);
        if (!BackendHelper.getInstance().isConnected())
        {
            nextPVRServerTextView.setText("Not Connected");
        }
        else {
            nextPVRServerTextView.setText(BackendHelper.getInstance().getBaseUrl());
        }
        // Tapping the server label closes the hosting activity and clears every EventBus listener,
        // not just this fragment's.
        nextPVRServerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
                EventBus.getInstance().RemoveAllListeners();
            }
        });

        this.profileSeekbar = rootView.findViewById(R.id.seekBarProfile);
        // With twelve entries the max is 11, so every position from 0 to 11 maps to one profile.
        profileSeekbar.setMax(profiles.size() - 1);
        profileSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // For example, position 5 shows and stores "720p - 1.5Mbps".
                selectProfileTextView.setText(profiles.get(seekBar.getProgress()));
                SharedPreferences sharedPref = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor sharedEditor = sharedPref.edit();

                sharedEditor.putString("profile", profiles.get(seekBar.getProgress()));
                sharedEditor.commit();
                try
                {
                    // The value just committed is read back, so the default applies only if the
                    // write did not land. Spaces become '+', so "720p - 1.5Mbps" is sent as
                    // "&profile=720p+-+1.5Mbps".
                    String encodedProfile = URLEncoder.encode(sharedPref.getString("profile", "720p - 1.5Mbps"), "UTF-8");
                    BackendHelper.getInstance().setProfile("&profile=" + encodedProfile);
                }
                catch (Exception ex)
                {
                    // ignore
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Restores the saved profile by matching its exact label. Moving the seek bar runs the
        // listener above, which stores the profile again and sends it to the backend. If no label
        // matches, the bar keeps its starting position.
        SharedPreferences sharedPref = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
        String profileValue = sharedPref.getString("profile", "720p - 1.5Mbps");
        for (int loop = 0; loop < profiles.size(); loop++)
        {
            if (profiles.get(loop).equals(profileValue))
            {
                profileSeekbar.setProgress(loop);
                break;
            }
        }

        this.channelGroupSpinner = rootView.findViewById(R.id.spinner_channel_group);
        channelGroupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The group name is taken from the spinner's selected item, so it is the label as
                // loaded from the backend.
                String value = channelGroupSpinner.getSelectedItem().toString();
                SharedPreferences sharedPref = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor sharedEditor = sharedPref.edit();
                sharedEditor.putString("group", value);
                sharedEditor.commit();
                // Other listeners get the new group name as the event data.
                EventBus.getInstance().notify("RELOAD_CHANNELS", value);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {                
            }
        });

        // Focus colouring is added only on boxes, where the focused control would otherwise not
        // stand out.
        if (DeviceType.isAndroidBox(getContext()))
        {
            channelGroupSpinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus)
                    {
                        channelGroupSpinner.setBackgroundColor(Color.rgb(70,70,102));
                    }
                    else
                    {
                        channelGroupSpinner.setBackgroundColor(Color.BLACK);                        
                    }
                }
            });
        }

        checkBoxDirectPlay = rootView.findViewById(R.id.checkBoxDirectPlay);
        // Direct play is off when nothing has been saved yet.
        checkBoxDirectPlay.setChecked(sharedPref.getBoolean("directplay", false));
        checkBoxDirectPlay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences sharedPref = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
                SharedPreferences.Editor sharedEditor = sharedPref.edit();
                // The choice is saved before the warning is shown; the dialog appears only when
                // the box is checked, and unchecking saves silently.
                sharedEditor.putBoolean("directplay", isChecked);
                sharedEditor.commit();

                if (isChecked)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("Warning");
                    builder.setMessage("You have enabled Direct Play. NextPVR will send the full original stream your device. For Direct Play to work correctly, your device needs to be capable of playing this type of stream. If it isn't capable, then you could be missing audio or video, or both, and you'll need to disable this setting.");
                    builder.setPositiveButton("OK", null);
                    builder.setCancelable(true);
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });

        buildTextView = rootView.findViewById(R.id.textViewBuild);
        try
        {
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            // Shown as name then code, for example versionName "2.1" and versionCode 21 give "2.1
            // (21)".
            String buildText =  pInfo.versionName + " (" + pInfo.versionCode + ")";
            buildTextView.setText(buildText);
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            ex.printStackTrace();
        }

        // get channel groups on a background thread
        new LoadChannelGroupsJob(this).execute();

        return rootView;
    }

    /**
     * Called from LoadChannelGroupsJob once loading finishes. It returns at once if the fragment
     * has lost its context or activity by then, since the adapter and preferences need both.
     */
    public void setGroups(List<String> groups) {
        if (getContext() == null || getActivity() == null)
            return;

        String group = "All Channels";
        if (getContext() != null)
        {
            SharedPreferences sharedPref = getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
            // The default matches the group assumed when nothing has been chosen.
            group = sharedPref.getString("group", "All Channels");
        }

        Spinner sp = this.rootView.findViewById(R.id.spinner_channel_group);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item, groups);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        sp.setAdapter(adapter);

        // tint the spinner background
        Drawable drawable = sp.getBackground();
        // Tinting runs each time the groups are set, because the adapter is also replaced each
        // time.
        drawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorItemButton), PorterDuff.Mode.SRC_ATOP);

        // Selects the saved group by exact name. If none matches, the spinner keeps its default
        // first item.
        for (int groupLoop = 0; groupLoop < groups.size(); groupLoop++)
        {
            String testGroup = groups.get(groupLoop);
            if (testGroup.equals(group))
            {
                sp.setSelection(groupLoop);
                break;
            }
        }
    }

    /**
     * Loads group names off the UI thread and hands them to the fragment on the UI thread.
     * doInBackground returns true unconditionally, so onPostExecute passes on whatever list it
     * got.
     */
    private class LoadChannelGroupsJob extends AsyncTask<String, Void, Boolean>
    {
        private TabSettings fragment;

        public LoadChannelGroupsJob(TabSettings fragment)
        {
            this.fragment = fragment;
        }

        private List<String> groups;

        @Override
        protected Boolean doInBackground(String... params) {
            // The result is kept in a field because onPostExecute receives only the Boolean.
            groups = Channel.loadGroupNames();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            if (result)
            {
                fragment.setGroups(groups);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView, so events stop reaching a fragment whose
        // views are gone.
        EventBus.getInstance().removeInterestedParty(this);
    }

    @Override
    public void notify(String eventName, Object data) {
        // Every other event name is ignored.
        if (eventName.equals("CONNECTED"))
        {
            nextPVRServerTextView.setText(BackendHelper.getInstance().getBaseUrl());

        }
    }
}
