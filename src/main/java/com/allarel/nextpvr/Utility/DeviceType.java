/*
 * Guesses from the resource Configuration whether the device is a TV-style box. The checks run in
 * order and the first one that matches decides. No navigation, or a finger touchscreen, means no.
 * A D-pad, no touchscreen, an undefined touchscreen, hidden navigation or television UI mode means
 * yes. Anything else gives false.
 */
package com.allarel.nextpvr.Utility;

import android.content.Context;
import android.content.res.Configuration;

public class DeviceType {
    public static boolean isAndroidBox(Context context)
    {
        Configuration currentConfig = context.getResources().getConfiguration();

        if (currentConfig.navigation == Configuration.NAVIGATION_NONAV)
            return false;

        // Because this check comes before the D-pad check, a finger touchscreen device that also
        // has a D-pad returns false.
        if (currentConfig.touchscreen == Configuration.TOUCHSCREEN_FINGER)
            return false;

        if (currentConfig.navigation == Configuration.NAVIGATION_DPAD)
            return true;

        if (currentConfig.touchscreen == Configuration.TOUCHSCREEN_NOTOUCH)
            return true;

        if (currentConfig.touchscreen == Configuration.TOUCHSCREEN_UNDEFINED)
            return true;

        if (currentConfig.navigationHidden == Configuration.NAVIGATIONHIDDEN_YES)
            return true;

        // The mask keeps only the UI mode type bits, so night mode flags do not change the result.
        if ((context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION)
            return true;

        return false;
    }
}
