/*
 * Robolectric tests for the background indexing service and its helpers. They cover a manual
 * refresh from the search screen, the hourly alarm-driven run, the energy checks that gate
 * unforced runs, the early exits of the per-file pipeline, and the selection of new files. Each
 * test writes sample files into the public Documents and Downloads folders, then drives the
 * activity, preference screen, alarm or service. It checks the outcome through FTSQuery hits,
 * toasts, notifications and wake locks. found and big are shared helpers for reading back search
 * hits and building large text bodies.
 */
package de.galtafen.parserindexer.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.ProgressBar;

import de.galtafen.TestFiles;
import de.galtafen.indexing.SearchResult;
import de.galtafen.indexing.sqlite.FTSIndexer;
import de.galtafen.indexing.sqlite.FTSQuery;
import de.galtafen.parserindexer.AppHost;
import de.galtafen.parserindexer.PreferencesHelper;
import de.galtafen.parserindexer.R;
import de.galtafen.parserindexer.activities.PreferencesActivity;
import de.galtafen.parserindexer.activities.SearchActivity;
import de.galtafen.parserindexer.service.detection.FileManager;
import de.galtafen.parserindexer.service.detection.SelectionSettings;
import de.galtafen.parsing.ParsingResult;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TextProcessingServiceTest {

    /**
     * Application from setUp; tests use it for system services, strings and shadows.
     */
    private Application app;
    /**
     * Public storage folders the tests write their input files into, looked up in setUp after the
     * application is prepared.
     */
    private File documents;
    private File downloads;

    @Before
    public void setUp() throws Exception {
        app = AppHost.newProcess();
        AppHost.notFirstRun();
        documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * Queries the full-text index and renders each hit as "name author - title". The hits are
     * sorted so assertions do not depend on result order; a missing author or title shows as
     * "null", as in "bibliothek.txt null - null".
     */
    private static List<String> found(String term) {
        List<SearchResult> results = new FTSQuery().query(term);
        String[] files = new String[results.size()];
        for (int i = 0; i < files.length; i++) {
            SearchResult result = results.get(i);
            files[i] = result.getFile().getName() + " " + result.getMetadata().getAuthor() + " - "
                    + result.getMetadata().getTitle();
        }
        Arrays.sort(files);
        return Arrays.asList(files);
    }

    /**
     * Appends word, the current length and a space until the text reaches bytes characters, so
     * every token is unique. Since length is read after the word is appended, big("a", 5) gives
     * "a0 a4 ". The result can overshoot, so callers that need an exact size cut it with
     * substring.
     */
    private static String big(String word, int bytes) {
        StringBuilder text = new StringBuilder();
        while (text.length() < bytes) {
            text.append(word).append(text.length()).append(' ');
        }
        return text.toString();
    }

    @Test
    public void refreshRunIndexesNewSupportedFilesRecordsThemAndReportsTheCount() throws Exception {
        // With a 1 MB limit, gross.txt (about 1100 KiB) is too large and bild.png is not a
        // supported type. Only three of the five files reach the index.
        AppHost.setting(R.string.pref_max_file_size_key, "1");
        TestFiles.text(new File(documents, "bibliothek.txt"), "Die Bibliothek hat Landkarten und Romane");
        TestFiles.html(new File(documents, "harz.html"), "Erika Muster", "Harz", "Der Weg führt zum Brocken");
        TestFiles.pdf(new File(downloads, "obst.pdf"), "Max Muster", "Obst", "Apfel", "Birne");
        TestFiles.text(new File(downloads, "bild.png"), "Kein Bild");
        TestFiles.text(new File(documents, "gross.txt"), big("Riesenwort", 1100 * 1024));
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.progressBar);
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);

        // The refresh item starts the service, and the progress bar is polled while the run lasts.
        activity.onOptionsItemSelected(menu.findItem(R.id.action_refresh));
        ServiceController<TextProcessingService> service = AppHost.whileRunning(running ->
                AppHost.waitFor(progressBar::isIndeterminate));

        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(progressBar.isIndeterminate());
        // The toast counts 3 new files while the notification reports 4, so the two counts are not
        // the same number.
        assertEquals("Indexing finished, 3 new files", ShadowToast.getTextOfLatestToast());
        assertFalse(TextProcessingService.isRunning());
        assertEquals(Collections.singletonList("bibliothek.txt null - null"), found("Landkarten"));
        assertEquals(Collections.singletonList("harz.html Erika Muster - Harz"), found("Brocken"));
        assertEquals(Collections.singletonList("obst.pdf Max Muster - Obst"), found("Birne"));
        // Riesenwort0 is the first token of gross.txt, so no hit shows that the oversized file was
        // left out.
        assertTrue(found("Riesenwort0").isEmpty());
        assertTrue("stop words are removed by default", found("und").isEmpty());
        List<Notification> notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, notifications.size());
        assertEquals("IR Service finished", notifications.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(notifications.get(0).extras.getString(Notification.EXTRA_TEXT).endsWith(" - Finished 4 files."));

        // A second refresh with nothing changed reports no new files and does not add a second
        // entry for obst.pdf.
        activity.onOptionsItemSelected(menu.findItem(R.id.action_refresh));
        AppHost.runStartedService();
        assertEquals("Indexing finished, no new files", ShadowToast.getTextOfLatestToast());
        assertEquals(1, found("Birne").size());
    }

    @Test
    public void scheduledRunStartsWakefullyAndRunsOnlyWhenTheEnergySettingsHold() throws Exception {
        TestFiles.text(new File(documents, "bibliothek.txt"), "Die Bibliothek hat Landkarten");
        // Standby mode with the screen on makes the energy check fail until the screen is turned
        // off below.
        AppHost.setting(R.string.pref_standby_mode_key, true);
        PowerManager powerManager = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        shadowOf(powerManager).setIsInteractive(true);
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        PreferenceFragment general = AppHost.openSettings(PreferencesActivity.GeneralPreferencesFragment.class);
        SwitchPreference schedule = (SwitchPreference) general.findPreference(app.getString(R.string.pref_enable_schedule_key));

        schedule.performClick(general.getPreferenceScreen());

        assertTrue(PreferencesHelper.isScheudlingEnabled());
        ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        // The alarm uses elapsed-time scheduling and repeats every 3600 * 1000 ms, one hour.
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        assertEquals(3600 * 1000L, alarm.getIntervalMs());

        // The first alarm fires while the screen is on. Its start intent has no force-start extra,
        // so the energy check applies and the service stops itself without indexing.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        PowerManager.WakeLock blockedWakeLock = ShadowPowerManager.getLatestWakeLock();
        assertFalse(shadowOf(app).peekNextStartedService().hasExtra(app.getString(R.string.force_start_extra)));
        ServiceController<TextProcessingService> blocked = AppHost.startService();
        assertFalse("screen is on", TextProcessingService.isRunning());
        assertTrue(found("Landkarten").isEmpty());
        assertTrue("nothing to run", shadowOf(blocked.get()).isStoppedBySelf());
        blocked.destroy(); // as Android does with a service that stopped itself
        // Destroying the stopped service releases the wake lock taken when the alarm fired.
        assertFalse(blockedWakeLock.isHeld());

        // With the screen off the check passes, and the receiver's wake lock stays held for the
        // run.
        shadowOf(powerManager).setIsInteractive(false);
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        PowerManager.WakeLock receiverWakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(receiverWakeLock.isHeld());
        AppHost.whileRunning(running -> {
            // A third alarm arrives while the run is still going and is delivered as start id 2.
            // Its wake lock is released at once, while the first one is kept until the run ends.
            alarm.operation.send();
            shadowOf(Looper.getMainLooper()).idle();
            PowerManager.WakeLock duringRunWakeLock = ShadowPowerManager.getLatestWakeLock();
            running.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
            assertFalse("a start during a run is let go at once", duringRunWakeLock.isHeld());
            assertTrue(receiverWakeLock.isHeld());
        });
        assertEquals(1, found("Landkarten").size());
        assertFalse(receiverWakeLock.isHeld());

        // Switching the schedule off removes the alarm.
        schedule.performClick(general.getPreferenceScreen());
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
    }

    @Test
    public void energySettingsDecideEachRunThatIsNotForced() throws Exception {
        PowerManager powerManager = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        File file = TestFiles.text(new File(documents, "notiz.txt"), "Eine kurze Notiz");

        // Level 16 passes and 15 fails, so the level must be above the minimum, not equal to it.
        AppHost.battery(16, 0);
        assertTrue(PreferencesHelper.fullfillsEnergySettings());
        AppHost.battery(15, 0);
        assertFalse("at the minimum level", PreferencesHelper.fullfillsEnergySettings());
        // When the check fails, the per-file pipeline returns ENERGY_OPTIONS as its result type.
        assertEquals(ProcessingResult.ENERGY_OPTIONS, new ProcessingPipelineRunnable(file).call().getType());
        AppHost.battery(80, 0);

        AppHost.setting(R.string.pref_standby_mode_key, true);
        shadowOf(powerManager).setIsInteractive(true);
        assertFalse("screen on", PreferencesHelper.fullfillsEnergySettings());
        shadowOf(powerManager).setIsInteractive(false);
        assertTrue(PreferencesHelper.fullfillsEnergySettings());

        // Power mode needs USB or AC charging; wireless fails. Charging does not lift the battery
        // minimum, as the level 10 case shows.
        AppHost.setting(R.string.pref_power_mode_key, true);
        assertFalse("not charging", PreferencesHelper.fullfillsEnergySettings());
        AppHost.battery(80, BatteryManager.BATTERY_PLUGGED_WIRELESS);
        assertFalse("wireless does not count", PreferencesHelper.fullfillsEnergySettings());
        AppHost.battery(80, BatteryManager.BATTERY_PLUGGED_USB);
        assertTrue(PreferencesHelper.fullfillsEnergySettings());
        AppHost.battery(80, BatteryManager.BATTERY_PLUGGED_AC);
        assertTrue(PreferencesHelper.fullfillsEnergySettings());
        AppHost.battery(10, BatteryManager.BATTERY_PLUGGED_AC);
        assertFalse("battery low while charging", PreferencesHelper.fullfillsEnergySettings());
    }

    @Test
    public void pipelineStopsAtAFullIndexAndAtAnUnsupportedType() throws Exception {
        File text = TestFiles.text(new File(documents, "notiz.txt"), "Eine kurze Notiz");
        File image = TestFiles.text(new File(documents, "bild.png"), "Kein Bild");

        assertEquals(ProcessingResult.UNSUPPORTED_FILE_TYPE, new ProcessingPipelineRunnable(image).call().getType());

        // A 1 MB index limit is exceeded by the 3 MiB of text indexed next, so the pipeline stops
        // with INDEX_OVERSIZE. With the limit at 0, the same file succeeds over the same index.
        AppHost.setting(R.string.pref_max_index_size_key, "1");
        new FTSIndexer().index(new ParsingResult(big("Wort", 3 * 1024 * 1024), 1, 0, null, "/docs/gross.txt"));
        assertEquals(ProcessingResult.INDEX_OVERSIZE, new ProcessingPipelineRunnable(text).call().getType());
        AppHost.setting(R.string.pref_max_index_size_key, "0");
        assertEquals(ProcessingResult.SUCCESS, new ProcessingPipelineRunnable(text).call().getType());
    }

    @Test
    public void newFilesAreSupportedWithinTheSizeLimitAndNotYetRecorded() throws Exception {
        // genau.txt is exactly 1024 * 1024 ASCII characters and mehr.txt one more. Only the first
        // passes, so the size limit is inclusive.
        File atLimit = TestFiles.text(new File(documents, "genau.txt"), big("a", 1024 * 1024).substring(0, 1024 * 1024));
        File above = TestFiles.text(new File(documents, "mehr.txt"), big("a", 1024 * 1024 + 1).substring(0, 1024 * 1024 + 1));
        File recorded = TestFiles.text(new File(documents, "alt.txt"), "schon gesehen");
        TestFiles.text(new File(documents, "daten.unbekannt"), "kein Typ");
        // alt.txt is recorded as processed, so it is no longer new. daten.unbekannt drops out for
        // its unknown extension.
        FileManager.addFile(recorded, ProcessingResult.SUCCESS);

        List<File> files = FileManager.findNewFiles(SelectionSettings.build()
                .addSearchPaths(Collections.singletonList(documents)).setMaxFileSizeInMB(1));

        assertEquals(Collections.singletonList(atLimit), files);
    }
}
