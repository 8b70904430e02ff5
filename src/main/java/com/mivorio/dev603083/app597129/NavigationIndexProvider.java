package com.mivorio.dev603083.app597129;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Places and names of the top-level screens listed in R.array.activity_000_classes.
 */
final class NavigationIndexProvider {
    /**
     * Only static helpers; no instance is made.
     */
    private NavigationIndexProvider() {
    }

    /**
     * The activity's position in the list, or -1 when it is not a top-level screen.
     */
    static int getNavigationIndex(Activity activity) {
        String[] names = activity.getResources().getStringArray(R.array.activity_000_classes);
        String className = activity.getClass().getName();
        for (int i = 0; i < names.length; i++) {
            // The array entries are class names relative to the app's package name, so an activity
            // declared in any other package never matches.
            if (className.equals(activity.getPackageName() + "." + names[i])) {
                return i;
            }
        }
        return -1;
    }

    static int getAppNameId(Context context) {
        return R.string.app_name;
    }

    static String getAppName(Context context, int appNameId) {
        return context.getString(appNameId);
    }

    /**
     * The label the manifest gives the screen at index; "" for an index outside the list.
     */
    static String getParentTitle(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= names.length) {
            return "";
        }
        PackageManager pm = context.getPackageManager();
        try {
            // The label is read from the activity's manifest entry; when no such activity is
            // declared, the raw array entry is shown instead.
            return pm.getActivityInfo(new ComponentName(context.getPackageName(), context.getPackageName() + "." + names[index]), 0).loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return names[index];
        }
    }
}
