package de.galtafen.parserindexer;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import de.galtafen.parserindexer.activities.PreferencesActivity;

import de.galtafen.parserindexer.service.TextProcessingService;
import de.galtafen.parserindexer.service.detection.FileManager;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import sun.misc.Unsafe;

/**
 * Plays Android's part for the app's tests: a new process for each test, the battery, and the
 * creation of a service the app asked to start.
 */
public class AppHost {

    /**
     * Robolectric creates a new Application for every test but keeps the app's classes loaded,
     * where Android would start a new process. PreferencesHelper keeps the context it read when
     * it was loaded, so it is pointed at this test's Application.
     */
    public static Application newProcess() throws Exception {
        Field field = PreferencesHelper.class.getDeclaredField("context");
        Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Unsafe unsafe = (Unsafe) theUnsafe.get(null);
        unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), ParserIndexer.getAppContext());
        battery(80, 0);
        return (Application) ParserIndexer.getAppContext();
    }

    /** A test that is not about the first start skips its dialog. */
    public static void notFirstRun() {
        setting(R.string.pref_first_run, false);
    }

    public static void setting(int key, String value) {
        Context context = ParserIndexer.getAppContext();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(key), value).commit();
    }

    public static void setting(int key, boolean value) {
        Context context = ParserIndexer.getAppContext();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(key), value).commit();
    }

    /** The sticky battery broadcast Android keeps: level in percent, plugged as BatteryManager gives it. */
    public static void battery(int level, int plugged) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
        intent.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
    }

    /** Creates and starts the service the app last asked to start, with the app's intent. */
    public static ServiceController<TextProcessingService> startService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(TextProcessingService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Waits for the service's run to end and delivers its broadcasts; a service that stopped
     * itself is destroyed, as Android would.
     */
    public static void finishRun(ServiceController<TextProcessingService> service) throws Exception {
        waitFor(() -> !TextProcessingService.isRunning());
        shadowOf(Looper.getMainLooper()).idle();
        if (shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
        }
    }

    public static ServiceController<TextProcessingService> runStartedService() throws Exception {
        ServiceController<TextProcessingService> service = startService();
        finishRun(service);
        return service;
    }

    /** Steps taken while a run is going, given the running service. */
    public interface RunSteps {
        void run(ServiceController<TextProcessingService> service) throws Exception;
    }

    /**
     * Runs the given steps while a run of the service the app last asked to start is going: with
     * a file to process, the run is held where it records its first result.
     */
    public static ServiceController<TextProcessingService> whileRunning(RunSteps steps) throws Exception {
        ServiceController<TextProcessingService> service;
        synchronized (FileManager.class) {
            service = startService();
            steps.run(service);
        }
        finishRun(service);
        return service;
    }

    /** Opens the settings with one header's fragment, as tapping that header does. */
    public static PreferenceFragment openSettings(Class<? extends PreferenceFragment> fragment) {
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PreferencesActivity.class)
                        .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName())).setup().get();
        return (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
    }

    /** Idles the main looper until the condition holds, for at most 30 seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertFalse("timed out", System.currentTimeMillis() > end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
