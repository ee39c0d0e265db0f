/*
 * Reads the context's current resource configuration to report whether the screen counts as large
 * or extra-large and whether it is in landscape.
 */
package dorberix.verbtex.common.utility;

import android.content.Context;
import android.content.res.Configuration;

public class DeviceUtility {
    public static boolean isTablet(Context context) {
        // Masking isolates the size bits, so small, normal and undefined sizes return false.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE ||
                (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
    
    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
