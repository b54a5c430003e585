package de.galtafen.parserindexer;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

public class PreferencesHelper {
    /**
     * Read once when the class is loaded and kept for the life of the process.
     * ParserIndexer.getAppContext() must already return a context the first time any member here
     * is touched.
     */
    static final Context context = ParserIndexer.getAppContext();

    /**
     * This method calculates the maximum file size to be processed. It
     * uses the memory class divided by twice the number of threads.
     *
     * @return the maximum file size in mb to be processed as default
     */
    public static int maxFileSizeDefault() {
        // TODO change -> saved values
        int numberOfThreads = 2;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // More than two processors still count as two threads; only a single-core device lowers
        // the divisor.
        if (Runtime.getRuntime().availableProcessors() < 2)
            numberOfThreads = Runtime.getRuntime().availableProcessors();

        Log.d("PREF", "Number of prcocessors: " + Runtime.getRuntime().availableProcessors());
        Log.d("PREF", "Memory class: " + am.getMemoryClass());
        // Integer division per pair of threads. Memory class 192 with two or more processors gives
        // 192 / (2 * 2) = 48. With a single processor it gives 192 / (1 * 2) = 96.
        return am.getMemoryClass() / (numberOfThreads * 2);
    }

    /**
     * This method returns the maximum file size allowed for processing
     *
     * @return max file size in mb for processing
     */
    public static int getMaxFileSize() {
        // get Preferences
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        String maxFileSizeString = sharedPref.getString(context.getString(R.string.pref_max_file_size_key), "10");

        // Edit-text preferences store numbers as strings. A stored value that is empty or not a
        // number makes valueOf throw NumberFormatException.
        return Integer.valueOf(maxFileSizeString);
    }

    /**
     * This method returns the maximum processing time stored in the
     * shared preference
     *
     * @return timeout value
     */
    public static long getMaxTime() {
        // get Preferences
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        String maxFileTimeString = sharedPref.getString(context.getString(R.string.pref_max_file_time_key), "60");

        return Long.valueOf(maxFileTimeString);
    }

    /**
     * This method returns the sharedPref value if the processing is
     * only allowed in standby/screen off
     *
     * @return sleep mode setting
     */
    public static boolean isSleepModeEnabled() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean(context.getString(R.string.pref_standby_mode_key), false); // default no
    }

    /**
     * This method returns the sharedPref value if the processing is
     * only allowed if using power
     *
     * @return power mode setting
     */
    public static boolean isPowerModeEnabled() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean(context.getString(R.string.pref_power_mode_key), false); // default no
    }

    /**
     * This method returns the minimum battery level for being able to
     * process
     *
     * @return minimum battery level (int percent)
     */
    public static int getMinBatteryLevel() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        String used = preferences.getString(context.getString(R.string.pref_battery_min_key), "15");

        return Integer.valueOf(used);
    }

    /**
     * This method returns the set value of the max number of pages for
     * Pdfs to be processed
     *
     * @return number of maximum pages for Pdfs
     */
    public static int getMaxPages() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        String used = preferences.getString(context.getString(R.string.pref_pdf_max_pages_key), "0");

        return Integer.valueOf(used);
    }

    /**
     * This method returns the set value of the max number of word entries to be
     * stored in the index. If zero or less, all words will be stored/indexed.
     *
     * @return number of maximum word entries in index
     */
    public static int getMaxIndexSize() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        String used = preferences.getString(context.getString(R.string.pref_max_index_size_key), "1000");

        int maxIndexSize = Integer.valueOf(used);

        // Zero or a negative value means no limit. It is mapped to Integer.MAX_VALUE so callers
        // can compare without a special case.
        if (maxIndexSize <= 0) {
            maxIndexSize = Integer.MAX_VALUE;
        }

        return maxIndexSize;
    }

    /**
     * This method returns if the stop words should be removed while
     * parsing or not
     *
     * @return flag
     */
    public static boolean isRemoveStopwordsEnabled() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        return preferences.getBoolean(context.getString(R.string.pref_remove_stoppwords_key), true);
    }

    /**
     * This method returns a list containing the selected and existing
     * folders for processing.
     *
     * @return list of selected folders
     */
    public static List<File> getSearchFolders() {
        // create set for default
        Set<String> defauls = new HashSet<>();
        defauls.add(context.getString(R.string.path_downloads));
        defauls.add(context.getString(R.string.path_documents));

        // get from preferences
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The defaults apply only when the key has never been stored; a stored empty set yields an
        // empty list.
        Set<String> selection = preferences.getStringSet(context.getString(R.string.pref_search_paths_key), defauls);

        ArrayList<File> selectedPaths = new ArrayList<>();

        // Only the documents and downloads entries are recognised. Other strings are ignored, and
        // a folder that does not exist is skipped. The list follows the set's iteration order.
        for (String folder : selection) {
            if (context.getString(R.string.path_documents).equals(folder)) {
                if (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).exists()) {
                    selectedPaths.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS));
                }

                continue;
            }

            if (context.getString(R.string.path_downloads).equals(folder)) {
                if (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).exists()) {
                    selectedPaths.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
                }
            }
        }

        return selectedPaths;
    }

    /**
     * This method returns if the energy settings collected are meeting
     * the given preferences settings.
     *
     * @return flag
     */
    public static boolean fullfillsEnergySettings() {
        Timber.v("Checking energy settings.");
        boolean eligable = true;

        /*
         * 1. Check screen state
         */
        Context context = ParserIndexer.getAppContext();

        // The three checks run in order and stop at the first failure. With sleep mode and power
        // mode both off, only the battery level decides.
        boolean isSleepModeEnabled = isSleepModeEnabled();

        if (isSleepModeEnabled) {
            // if sleep mode is enabled, the screen has to be off
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            //If API is lower than 21, use isScreenOn
            if (Build.VERSION.SDK_INT < 21) {
                if (!powerManager.isScreenOn()) {
                    // screen is off
                    eligable = true;
                } else {
                    // screen is on
                    eligable = false;
                }
            } else {
                //From API 21 on, we will use isInteractive
                if (!powerManager.isInteractive()) {
                    // screen is not intereactive -> off
                    eligable = true;
                } else {
                    // screeen is interactive -> on
                    eligable = false;
                }
            }
        }

        if (!eligable) {
            Timber.v("Energy settings not met: Sleep mode");
            eligable = false;
        } else {
            /*
             * 2. Check power state
             */
            boolean isPowerModeEnabled = isPowerModeEnabled();

            if (isPowerModeEnabled) {
                // Passing a null receiver returns the last sticky battery broadcast without
                // registering anything.
                Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

                // Only AC and USB count as charging. Any other source, or -1 when the extra is
                // missing, fails this check.
                if (plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB) {
                    eligable = true; // is charging
                } else
                    eligable = false; // is not charging

            }

            if (!eligable) {
                Timber.v("Energy settings not met: Power mode");
                eligable = false;
            } else {
                /*
                 * 3. Check battery level
                 */
                int minBatteryLevel = getMinBatteryLevel();
                // get current battery level
                IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                Intent batteryStatus = context.registerReceiver(null, ifilter);
                int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                // Scaled to percent with truncation, e.g. level 45 of scale 50 gives 90.
                int currentBatteryLevel = (int) (((double) level / (double) scale) * 100.0);

                // The comparison is strict: at exactly the minimum level, processing is not
                // allowed.
                if (minBatteryLevel < currentBatteryLevel)
                    eligable = true; // enough battery

                else
                    eligable = false; // not enough battery

                if (!eligable) {
                    Timber.v("Energy settings not met: Battery");
                }
            }
        }

        return eligable;
    }

    /**
     * This method sets the preferences attribute, which indicates wheter
     * the scheduling is enabled or not.
     *
     * @param status to be set
     */
    public static void setScheduledService(boolean status) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(context.getString(R.string.pref_enable_schedule_key), status);
        // commit() writes synchronously, so a read right after this call sees the new value.
        editor.commit();
    }

    /**
     * This method returns true, if the  service scheduling is enabled
     * or false if not.
     *
     * @return status
     */
    public static boolean isScheudlingEnabled() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPref.getBoolean(context.getString(R.string.pref_enable_schedule_key), false); // default off
    }
}
