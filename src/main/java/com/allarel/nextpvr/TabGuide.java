/*
 * Hosts the EPGViewGroup programme guide and decides when key presses go to it. The first D-pad
 * down moves focus into the guide, and later key-ups are forwarded to it. When the tab is shown,
 * cached guide data is discarded and reloaded if more than 120 minutes have passed since the last
 * reload; the layout is recalculated every time.
 */
package com.allarel.nextpvr;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Date;

public class TabGuide extends Fragment {

    private EPGViewGroup mViewGroup;
    private boolean mGuideFocused;
    /**
     * Time of the last full reload; it starts at fragment creation, since onCreateView refreshes
     * the guide.
     */
    private Date mLastReloadTimestamp = new Date();

    public TabGuide(){
        mGuideFocused = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guide, container, false);

        mViewGroup = view.findViewById(R.id.epg);
        mViewGroup.refresh();

        mViewGroup.redraw();
        // Gives the view group a reference to this fragment.
        mViewGroup.setTabGuide(this);
        return view;
    }


    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        if(mViewGroup == null){
            return false;
        }
        // Until the guide is focused, only D-pad down is consumed, to focus it; every other key
        // returns false.
        if(!mGuideFocused && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN)){
            setGuideFocused(true);
            return true;
        }else if(mGuideFocused){
            return mViewGroup.onKeyUp(keyCode, keyEvent);
        }
        return false;
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);

        //if visible false -> visible true
        if (visible){
            Date now = new Date();
            // Integer division truncates: 120 min 59 s gives 120, which is not above 120, so no
            // reload; 121 minutes gives 121 and reloads.
            long minutesDiff = (now.getTime() - mLastReloadTimestamp.getTime())/1000/60;
            if(minutesDiff > 120){
                EPGData.getInstance().ClearCachedData();
                mViewGroup.refresh();
                mViewGroup.redraw();
                mLastReloadTimestamp = new Date();
            }
            mViewGroup.recalculateAndRedraw(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    public boolean isGuideFocused() {
        return mGuideFocused;
    }

    public void setGuideFocused(boolean guideFocused) {
        // The flag is always stored, but the highlight change waits for the view group, which
        // exists only after onCreateView.
        mGuideFocused = guideFocused;
        if( mViewGroup != null) {
            mViewGroup.showSelected(guideFocused);
        }
    }
}
