package de.galtafen.parserindexer.activities;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.widget.Toast;

import de.galtafen.parserindexer.ParserIndexer;
import de.galtafen.parserindexer.PreferencesHelper;
import de.galtafen.parserindexer.R;
import de.galtafen.parserindexer.service.StartServiceReceiver;
import de.galtafen.parserindexer.service.TextProcessingService;
import de.galtafen.parserindexer.service.detection.FileManager;

import java.util.List;

import timber.log.Timber;

/**
 * This class represents the activity for preferences and creates also the fragments for the categories etc.
 */
public class PreferencesActivity extends PreferenceActivity {

    /**
     * A preference value change listener that updates the preference's summary
     * value to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        // Returning false rejects the change so it is not persisted. Returning true lets the
        // preference store the new value.
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {

            if (preference instanceof EditTextPreference) {
                // the general listening method
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(preference.getContext());

                // Read before the new value is saved, so this holds the previous value, or "" if
                // none was stored.
                String oldStringValue = preferences.getString(preference.getKey(), "");
                String newStringValue = value.toString();

                // set summary
                preference.setSummary(newStringValue);

                if (oldStringValue.equals(newStringValue)) {
                    // no changes
                    return false;
                }

                // preference specific handling
                if (preference.getKey().equals(ParserIndexer.getAppContext().getString(R.string.pref_max_file_time_key))) {
                    Integer oldValue = Integer.valueOf(oldStringValue);
                    Integer newValue = Integer.valueOf(newStringValue);

                    // Only a larger timeout resets the file timeouts; a smaller one leaves them as
                    // they are.
                    if (newValue > oldValue) {
                        // reset timeout to increased value
                        FileManager.resetTimeouts();
                    }
                }

            } else if (preference instanceof SwitchPreference) {
                // check if switch preference was true/false
                Boolean oldValue = ((SwitchPreference) preference).isChecked();
                // The switch still reports its old state here, because the listener runs before
                // the new value is stored.
                Boolean newValue = (Boolean) value;

                // check for schedule
                if (preference.getKey().equals(ParserIndexer.getAppContext().getString(R.string.pref_enable_schedule_key))) {

                    // The switch stays on, but the alarm may have been dropped while the app was
                    // closed. It is registered again if no matching PendingIntent exists.
                    if (oldValue == newValue && true == oldValue) {
                        // scheduled and should stay scheduled
                        // but scheduling might have been retracted while app closed, restart scheduling
                        if (!isAlreadyScheduled())
                            scheudleService();

                        // no value changes, return false
                        return false;
                    }

                    // not scheduled and should be scheduled
                    // or scheduled and should be unscheduled
                    if (newValue) {
                        // enable scheduling
                        scheudleService();
                    } else {
                        // disable schedulling
                        unscheduleService();
                    }

                }
            }

            return true;
        }
    };

    /**
     * This helper method binds the value of the given preference to the set listener.
     *
     * @param preference to bind its listener
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Switch preferences are not replayed here: the listener casts their value to Boolean, and
        // the stored value read here is a String.
        if (preference instanceof EditTextPreference) {
            // Trigger the listener immediately with the preference's value.
            sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
        }
    }

    /**
     * This method schedules the {@link TextProcessingService} for processing. It starts it in the desired inteval.
     */
    public static void scheudleService() {
        Context context = ParserIndexer.getAppContext();
        // get desired interval and registe for allarm
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        // The stored interval is in seconds and is converted to milliseconds below, e.g. 300
        // becomes 300000. An empty or non-numeric value throws NumberFormatException, and values
        // above 2147483 overflow int.
        String intervalString = sharedPref.getString(context.getString(R.string.pref_schedule_time_key), "");

        // convert to milliseconds
        Integer interval = Integer.valueOf(intervalString) * 1000;

        // scheudle
        Intent intent = new Intent(context, StartServiceReceiver.class);
        // Request code 0 and the same target must match in unscheduleService and
        // isAlreadyScheduled. FLAG_UPDATE_CURRENT reuses an existing PendingIntent, so a new alarm
        // replaces the previous one instead of adding a second.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device, and the first run comes one full interval
        // after scheduling.
        alarm.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval,
                interval, pi);

        Timber.d("Scheduled service with interval of " + interval);
    }

    /**
     * This method unschedules the scheduled {@link TextProcessingService}.
     * Does nothing if service is not scheduled.
     */
    private static void unscheduleService() {
        Context context = ParserIndexer.getAppContext();
        // unschedulae all services
        Intent intent = new Intent(context, StartServiceReceiver.class);
        // Built the same way as in scheudleService so that cancel matches the registered alarm.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        alarm.cancel(pi);

        Timber.d("Unscheduled service");
    }

    /**
     * This method returns true, if the service is scheduled or false if not.
     *
     * @return status
     */
    private static boolean isAlreadyScheduled() {
        Context context = ParserIndexer.getAppContext();

        Intent intent = new Intent(context, StartServiceReceiver.class);
        // FLAG_NO_CREATE returns null instead of creating one. This reports whether a matching
        // PendingIntent exists, not whether the alarm will fire.
        PendingIntent pi = PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_NO_CREATE
        );

        return (pi != null);
    }

    /**
     * This method stop the running {@link TextProcessingService} service
     * immediately. Does nothing if service is not running.
     */
    private static void stopService() {
        Context context = ParserIndexer.getAppContext();

        Intent intent = new Intent(context, TextProcessingService.class);
        context.stopService(intent);
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        super.onBuildHeaders(target);
        // currently used headers
        loadHeadersFromResource(R.xml.preferences_headers, target);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Accepts every fragment name.
        return true;
    }

    /**
     * This method shows a dialog to verify the deletion of the index. If confirmed, it deletes the index.
     *
     */
    public void deleteIndex() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.index_delete_title))
                .setMessage(getString(R.string.index_delete_message))

                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Continue with delete operation
                        Context context = ParserIndexer.getAppContext();

                        // The index is not deleted while the service runs; only the information
                        // dialog is shown.
                        if (TextProcessingService.isRunning()) {
                            // currently running
                            showActiveDialog();
                        } else {
                            // keep track of scheduling
                            boolean wasEnabled = PreferencesHelper.isScheudlingEnabled();
                            // unschedule
                            PreferencesHelper.setScheduledService(false);
                            // Scheduling is switched off and the alarm cancelled before the
                            // database is deleted, so no scheduled run starts during deletion. It
                            // is restored afterwards only if it was on before.
                            unscheduleService();

                            // maintenance
                            context.deleteDatabase("documents");
                            // delete model
                            FileManager.clearDatabase();
                            // reset flag and scheudle service
                            if (wasEnabled) {
                                // The alarm is registered first and the flag written after, so
                                // both end up as they were before the deletion.
                                scheudleService();
                                PreferencesHelper.setScheduledService(true);
                            }
                            // display Toast
                            Toast.makeText(PreferencesActivity.this, getString(R.string.index_deleted), Toast.LENGTH_SHORT).show();
                        }

                    }
                })

                // Do nothing
                .setNegativeButton(android.R.string.no, null).show();

    }

    /**
     * This method shows a dialog indication that the service is running and cannot be stoped currently.
     */
    private void showActiveDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.index_delete_failed_title)
                .setMessage(getString(R.string.index_delete_failed_message))

                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * This class represents the fragment for setting indexing properties.
     */
    public static class IndexingPreferencesFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences_indexing);

            // bind preferences
            bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_max_index_size_key)));

            // reset word model
            Preference button = findPreference(getString(R.string.pref_delete_index_key));

            button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Timber.d("Deleting index.");
                    // show dialog for confirmation
                    ((PreferencesActivity) getActivity()).deleteIndex();
                    // Returning true marks the click as handled.
                    return true;
                }
            });
        }
    }

    /**
     * This class represents the fragment for setting parsing based properties.
     */
    public static class ParsingPreferencesFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences_parsing);

            // bind preferences
            bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_pdf_max_pages_key)));
        }
    }


    /**
     * This class represents the fragment for setting energy based properties.
     */
    public static class EnergyPreferencesFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences_energy);

            // bind preferences
            bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_battery_min_key)));
        }
    }

    /**
     * This class represents the fragment for setting goenral preferences.
     */
    public static class GeneralPreferencesFragment extends PreferenceFragment {


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences_general);

            // bind preferences
            // schedueling
            bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_schedule_time_key)));
            // Binding the schedule switch is what routes its changes to scheudleService and
            // unscheduleService.
            bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_enable_schedule_key)));

            // file stuff
            bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_max_file_size_key)));
            bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_max_file_time_key)));

            // stop service
            Preference button = findPreference(getString(R.string.pref_stop_service_key));

            button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Only stops the running service; the repeating alarm is not cancelled here.
                    stopService();
                    return true;
                }
            });

        }
    }
}
