/*
 * Tests the settings screens under Robolectric. Each test starts as a new app process with the
 * first-run dialog skipped and opens a header's fragment the way a tap on that header does.
 * Preferences are driven by clicks and by typing into their dialogs. Besides the values shown and
 * stored, the tests check how settings reach the rest of the app: FileManager's record of
 * processed files, the service stop request, the FTS index and the scheduled alarm. Deleting the
 * index asks for confirmation first and is refused while a service run is going.
 */
package de.galtafen.parserindexer.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import de.galtafen.TestFiles;
import de.galtafen.indexing.sqlite.FTSIndexer;
import de.galtafen.indexing.sqlite.FTSQuery;
import de.galtafen.parserindexer.AppHost;
import de.galtafen.parserindexer.PreferencesHelper;
import de.galtafen.parserindexer.R;
import de.galtafen.parserindexer.service.ProcessingResult;
import de.galtafen.parserindexer.service.TextProcessingService;
import de.galtafen.parserindexer.service.detection.FileManager;
import de.galtafen.parserindexer.service.detection.SelectionSettings;
import de.galtafen.parsing.ParsingResult;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {

    private Application app;
    private File documents;

    /**
     * newProcess points PreferencesHelper at this test's Application and sends a sticky battery
     * state of 80 percent, not plugged in. The first-run flag is then set to false so that its
     * dialog does not open over the settings.
     */
    @Before
    public void setUp() throws Exception {
        app = AppHost.newProcess();
        AppHost.notFirstRun();
        // The folder that newFiles searches; the files the tests create are written into it.
        documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
    }

    private Preference preference(PreferenceFragment fragment, int key) {
        return fragment.findPreference(app.getString(key));
    }

    private void click(PreferenceFragment fragment, int key) {
        // The preference is clicked as part of its screen, the same call a tap on the row leads
        // to.
        preference(fragment, key).performClick(fragment.getPreferenceScreen());
    }

    /** Types the value into the setting's dialog and presses OK. */
    private void edit(PreferenceFragment fragment, int key, String value) {
        // Clicking an EditTextPreference opens its dialog. The typed text takes effect only when
        // OK is pressed, and idling the main looper runs what that press posted before the test
        // reads the result.
        EditTextPreference preference = (EditTextPreference) preference(fragment, key);
        click(fragment, key);
        preference.getEditText().setText(value);
        ((AlertDialog) preference.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void answer(int button) {
        // Presses a button of the most recently shown dialog, then runs what the press posted to
        // the main looper.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<File> newFiles() {
        // Asks FileManager which files under Documents it reports as new; files recorded as
        // processed are not among them unless a setting or deletion changes that.
        return FileManager.findNewFiles(SelectionSettings.build().addSearchPaths(Collections.singletonList(documents)));
    }

    @Test
    public void settingsShowTheFourHeadersAndEachScreenWithItsValues() {
        // Without a fragment extra, the activity lists its headers. The four headers are expected
        // to open the general, indexing, parsing and energy fragments checked below.
        PreferencesActivity headers = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        assertEquals(4, headers.getListAdapter().getCount());

        PreferenceFragment general = AppHost.openSettings(PreferencesActivity.GeneralPreferencesFragment.class);
        // Each summary shows the stored value; these are the values shown before any setting is
        // changed.
        assertEquals("3600", preference(general, R.string.pref_schedule_time_key).getSummary());
        assertEquals("10", preference(general, R.string.pref_max_file_size_key).getSummary());
        assertEquals("60", preference(general, R.string.pref_max_file_time_key).getSummary());
        assertEquals("1000", preference(AppHost.openSettings(PreferencesActivity.IndexingPreferencesFragment.class),
                R.string.pref_max_index_size_key).getSummary());
        assertEquals("0", preference(AppHost.openSettings(PreferencesActivity.ParsingPreferencesFragment.class),
                R.string.pref_pdf_max_pages_key).getSummary());
        assertEquals("15", preference(AppHost.openSettings(PreferencesActivity.EnergyPreferencesFragment.class),
                R.string.pref_battery_min_key).getSummary());

        // After the edit, both the summary and PreferencesHelper report 25, so the value was saved
        // and not only displayed.
        edit(general, R.string.pref_max_file_size_key, "25");
        assertEquals("25", preference(general, R.string.pref_max_file_size_key).getSummary());
        assertEquals(25, PreferencesHelper.getMaxFileSize());
    }

    @Test
    public void onlyARaisedMaxFileTimeMakesTimedOutFilesNewAgain() throws Exception {
        // A file recorded as having timed out; whether it is tried again depends only on the
        // maximum processing time.
        File timedOut = TestFiles.text(new File(documents, "langsam.txt"), "dauert lange");
        FileManager.addFile(timedOut, ProcessingResult.TIME_OUT);
        PreferenceFragment general = AppHost.openSettings(PreferencesActivity.GeneralPreferencesFragment.class);

        // Lowering the limit from the shown 60 to 30 leaves the timed-out file recorded, so it is
        // not new.
        edit(general, R.string.pref_max_file_time_key, "30");
        assertTrue(newFiles().isEmpty());

        // Raising the limit to 120, above the 60 it had, makes the timed-out file new again, and
        // PreferencesHelper returns the same number.
        edit(general, R.string.pref_max_file_time_key, "120");
        assertEquals(Collections.singletonList(timedOut), newFiles());
        assertEquals(120, PreferencesHelper.getMaxTime());
    }

    @Test
    public void stopServiceStopsTheService() {
        // Clicking the stop setting asks Android to stop TextProcessingService; Robolectric
        // records that request, which the assertion reads.
        click(AppHost.openSettings(PreferencesActivity.GeneralPreferencesFragment.class), R.string.pref_stop_service_key);

        assertEquals(TextProcessingService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void deleteIndexAsksThenDeletesIndexAndRecordButKeepsTheSchedule() throws Exception {
        // The file is both indexed and recorded as processed, so a deletion has to undo both for
        // the checks at the end to pass.
        File file = TestFiles.text(new File(documents, "notiz.txt"), "Eine kurze Notiz");
        new FTSIndexer().index(new ParsingResult("Eine kurze Notiz", 1, 0, null, file.getAbsolutePath()));
        FileManager.addFile(file, ProcessingResult.SUCCESS);
        PreferenceFragment general = AppHost.openSettings(PreferencesActivity.GeneralPreferencesFragment.class);
        // Enabling the schedule here sets the single alarm that the last line expects to remain
        // after the deletion.
        click(general, R.string.pref_enable_schedule_key);
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        PreferenceFragment indexing = AppHost.openSettings(PreferencesActivity.IndexingPreferencesFragment.class);

        // The delete setting first shows a question; answering no leaves the note findable.
        click(indexing, R.string.pref_delete_index_key);
        assertEquals(app.getString(R.string.index_delete_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, new FTSQuery().query("Notiz").size());

        // An unseen file gives the forced run something to process, so whileRunning can hold the
        // run where it records its first result while the delete is tried.
        TestFiles.text(new File(documents, "neu.txt"), "noch nicht gesehen");
        app.startService(new Intent(app, TextProcessingService.class)
                .putExtra(app.getString(R.string.force_start_extra), true));
        // While the run is held, confirming the deletion is refused with a failure message instead
        // of deleting.
        AppHost.whileRunning(running -> {
            click(indexing, R.string.pref_delete_index_key);
            answer(AlertDialog.BUTTON_POSITIVE);
            assertEquals(app.getString(R.string.index_delete_failed_message),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        });
        // The run has ended and the note is still indexed, so the refused deletion changed
        // nothing.
        assertEquals(1, new FTSQuery().query("Notiz").size());

        // With no run going, confirming deletes. A toast reports it, the note is gone from the
        // index and its file counts as new again. The schedule setting and its single alarm stay
        // as they were.
        click(indexing, R.string.pref_delete_index_key);
        answer(AlertDialog.BUTTON_POSITIVE);

        assertEquals(app.getString(R.string.index_deleted), ShadowToast.getTextOfLatestToast());
        assertTrue(new FTSQuery().query("Notiz").isEmpty());
        assertTrue(newFiles().contains(file));
        assertTrue(PreferencesHelper.isScheudlingEnabled());
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
    }
}
