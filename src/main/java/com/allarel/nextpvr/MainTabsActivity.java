package com.allarel.nextpvr;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.ViewGroup;

/**
 * The five main tabs. All fragments are kept alive so each tab's setUserVisibleHint finds its
 * view. While the guide shows, key-ups go to TabGuide first.
 */
public class MainTabsActivity extends AppCompatActivity {

    private static final int GUIDE_TAB = 1;
    private static final String[] TITLES = {"Channels", "Guide", "Recordings", "Search", "Settings"};

    private ViewPager viewPager;
    private TabGuide tabGuide;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_tabs);

        viewPager = findViewById(R.id.viewpager);
        viewPager.setOffscreenPageLimit(TITLES.length - 1);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0: return new TabChannels();
                    case 1: return new TabGuide();
                    case 2: return new TabRecordings();
                    case 3: return new TabSearch();
                    default: return new TabSettings();
                }
            }

            // Also picks up a guide the fragment manager restored after a recreation.
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                Object fragment = super.instantiateItem(container, position);
                if (position == GUIDE_TAB) {
                    tabGuide = (TabGuide) fragment;
                }
                return fragment;
            }

            @Override
            public int getCount() {
                return TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return TITLES[position];
            }
        });

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
    }

    // While the guide has focus, its D-pad keys are its own: key-downs are consumed, so the pager
    // and tab strip neither turn pages nor take focus, and key-ups go to TabGuide.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (viewPager.getCurrentItem() == GUIDE_TAB && tabGuide != null && tabGuide.isGuideFocused()
                && (keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
            return event.getAction() != KeyEvent.ACTION_UP || tabGuide.onKeyUp(keyCode, event);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (viewPager.getCurrentItem() == GUIDE_TAB && tabGuide != null && tabGuide.onKeyUp(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
