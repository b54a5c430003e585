/*
 * Runs one background pass that finds new files under the configured folders, processes them in
 * parallel and records the outcomes, holding a wake lock until the service is destroyed. A start
 * that has the force extra or passes the energy check calls execute. execute submits IndexManager
 * to a one-thread executor and shuts that executor down at once, so isStillRunning turns false
 * when the pass ends. When IndexManager finishes, it broadcasts the stopped action, and the
 * service's own Receiver calls stopSelf. onDestroy then cancels remaining work, completes the
 * wakeful intent and releases the lock. The static instance lets worker tasks ask whether the run
 * was forced.
 */
package de.galtafen.parserindexer.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;

import de.galtafen.parserindexer.ParserIndexer;
import de.galtafen.parserindexer.PreferencesHelper;
import de.galtafen.parserindexer.R;
import de.galtafen.parserindexer.service.detection.FileManager;
import de.galtafen.parserindexer.service.detection.SelectionSettings;

import java.io.File;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class TextProcessingService extends Service {

    private static final String WAKE_LOCK_TAG = "SERVICE_WAKE_LOCK";
    private ExecutorService executor;
    private final IndexManager indexManager = new IndexManager();
    private Receiver receiver = new Receiver();
    private Intent startingIntent;
    private PowerManager.WakeLock wakeLock;
    /**
     * Set in onCreate and cleared in onDestroy; both static methods return false while no service
     * exists.
     */
    private static TextProcessingService instance;
    private boolean forcedToRun;

    // Static methods

    public static boolean isRunning() {

        return instance == null ? false : instance.isStillRunning();
    }

    public static boolean isForcedRun() {

        return instance == null ? false : instance.getForcedRun();
    }

    // Instance methods

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A new start that arrives while the previous pass's executor has not terminated is
        // dropped, not queued.
        if (isStillRunning()) {

            Timber.d("Not starting service. Previous run not finished yet.");
            // onDestroy completes the start intent of the running pass, so this one is let go now.
            StartServiceReceiver.completeWakefulIntent(intent);
        } else if (intent.hasExtra(getString(R.string.force_start_extra)) ||
                PreferencesHelper.fullfillsEnergySettings()) {

            // Completed in onDestroy.
            startingIntent = intent;
            // A forced run skips the energy check here and, through isForcedRun, in each
            // ProcessingPipelineRunnable.
            setForcedRun(intent.hasExtra(getString(R.string.force_start_extra)));
            execute();
        } else {

            // Nothing to run: the service stops, and onDestroy completes this start intent.
            startingIntent = intent;
            stopSelf();
        }

        return START_NOT_STICKY;
    }

    private boolean isStillRunning() {

        // The executor is shut down right after IndexManager is submitted, so it counts as
        // terminated once IndexManager.run returns.
        return (executor != null && !executor.isTerminated());
    }

    private boolean getForcedRun() {

        return forcedToRun;
    }

    private void setForcedRun(boolean forced) {

        forcedToRun = forced;
    }

    private void execute() {

        // Request wake lock to retain CPU and becoming idle
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU on while the screen may turn off. It is released only
        // in onDestroy.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
        wakeLock.acquire();
        // Storing the lock also tells onDestroy that the receiver below was registered.
        this.wakeLock = wakeLock;

        // Register receiver for signal to stop
        registerReceiver(receiver, new IntentFilter(getString(R.string.broadcast_service_stopped)));
        Timber.d("Service starts execution.");

        // Create ExecutorService
        executor = Executors.newSingleThreadExecutor();

        // Execute IndexManager
        executor.submit(indexManager);
        // shutdown lets the submitted IndexManager finish but refuses further tasks, so
        // isStillRunning tracks exactly this pass.
        executor.shutdown();
    }

    private void completedSuccessfully() {

        Timber.d("All worker threads finished up.");

        stopSelf();
    }

    @Override
    public void onDestroy() {

        Timber.d("Service going to shut down.");

        super.onDestroy();

        // shutdownNow interrupts IndexManager and the workers if the service is destroyed in the
        // middle of a pass.
        stopExecutorsNow();

        // The receiver and the wake lock exist only if a start passed the energy check and ran.
        if (wakeLock != null) {
            unregisterReceiver(receiver);
        }

        if (startingIntent != null) {
            StartServiceReceiver.completeWakefulIntent(startingIntent);
        }

        instance = null;
        Timber.d("Service destroyed.");

        if (wakeLock != null) {
            // The wake lock is released last, after the wakeful intent is completed and all work
            // is cancelled.
            wakeLock.release();
        }
    }

    private void stopExecutorsNow() {

        if (indexManager != null && indexManager.executorService != null) {
            indexManager.executorService.shutdownNow();
        }

        if (executor != null) {
            executor.shutdownNow();
        }
    }

    private class IndexManager implements Runnable {

        /**
         * Pool of workers for the current pass. It is kept in a field so stopExecutorsNow can
         * cancel it from the main thread.
         */
        public ExecutorService executorService;
        /**
         * Counts results taken, including ExecutionException and interrupted iterations, so every
         * loop iteration advances it.
         */
        private int finishedCounter;

        public IndexManager() {

        }

        @Override
        public void run() {

            // If running service, just skip execution
            if (executorService != null && !executorService.isTerminated()) {
                Timber.d("Skipping execution, previous executor not finished yet.");
                return ;
            }

            // Broadcast start
            Intent intent = new Intent(getString(R.string.broadcast_service_started));
            sendBroadcast(intent);

            finishedCounter = 0;

            // Use at most two worker threads
            int numberOfCores;
            // With 1 processor the pool gets 1 thread; with 4 or 8 it gets 2.
            if (Runtime.getRuntime().availableProcessors() < 2) {
                numberOfCores = Runtime.getRuntime().availableProcessors();
            } else {
                numberOfCores = 2;
            }

            executorService = Executors.newFixedThreadPool(numberOfCores);
            ExecutorCompletionService<ProcessingResult> completionService =
                    new ExecutorCompletionService<ProcessingResult>(executorService);

            Collection<File> files = FileManager.findNewFiles(SelectionSettings.build()
                    .addSearchPaths(PreferencesHelper.getSearchFolders())
                    .setMaxFileSizeInMB(PreferencesHelper.getMaxFileSize()));

            // Counts only tasks actually submitted, so an interruption during submission still
            // leaves the wait loop an end it can reach.
            int expectedFinishCounter = 0;
            for (File file : files) {

                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
                expectedFinishCounter++;
                completionService.submit(new ProcessingPipelineRunnable(file));
            }

            Timber.v("Processing " + expectedFinishCounter + "new files");
            // Shutting the pool down after the last submit lets awaitTermination below return once
            // all submitted tasks end.
            executorService.shutdown();

            int successCounter = 0;
            while (finishedCounter < expectedFinishCounter && !Thread.currentThread().isInterrupted()) {
                try {

                    // take blocks until some task finishes and yields results in completion order,
                    // not submission order.
                    Future<ProcessingResult> result = completionService.take();
                    ProcessingResult processingResult = result.get();
                    Timber.d("Processing for " + processingResult.getFile() + " finished with result: " + processingResult);

                    // INDEXING_FAILED, ENERGY_OPTIONS and INDEX_OVERSIZE are not passed to
                    // FileManager.addFile; only the five codes listed here are.
                    if (processingResult.getType() == ProcessingResult.UNSUPPORTED_FILE_TYPE ||
                            processingResult.getType() == ProcessingResult.TIME_OUT ||
                            processingResult.getType() == ProcessingResult.PARSING_FAILED ||
                            processingResult.getType() == ProcessingResult.EMPTY_PARSING_RESULT ||
                            processingResult.getType() == ProcessingResult.SUCCESS) {

                        FileManager.addFile(processingResult.getFile(), processingResult.getType());
                    }
                    if (processingResult.getType() == ProcessingResult.SUCCESS) {
                        successCounter++;
                    }
                } catch (InterruptedException e) {
                    // Restoring the interrupt flag ends the while loop at its next check.
                    Thread.currentThread().interrupt();
                } catch (ExecutionException e) {
                    // A worker that threw, for example after an interruption, is logged and still
                    // counted as finished.
                    Timber.d("Execution exception " + e.getMessage());
                }

                finishedCounter++;
            }

            try {
                // The wait allows the per-file time limit plus 10 seconds: a 30 second limit waits
                // up to 40 seconds.
                executorService.awaitTermination(PreferencesHelper.getMaxTime() + 10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                executorService.shutdownNow();
                Thread.currentThread().interrupt();
            }

            // Broadcast finished
            Intent finishedIntent = new Intent(getString(R.string.broadcast_service_stopped));
            finishedIntent.putExtra(getString(R.string.files_count_extra), successCounter);
            // This broadcast also reaches the service's own Receiver, which stops the service.
            sendBroadcast(finishedIntent);

            // finishedCounter counts all finished tasks, failed ones included, so the
            // notification's number exceeds the broadcast's success count whenever files failed.
            // No notification appears when no task finished.
            if (finishedCounter > 0) {
                String currentDateTimeString = DateFormat.getDateTimeInstance()
                        .format(new Date(System.currentTimeMillis()));

                String resultText = currentDateTimeString + " - Finished " + finishedCounter + " files.";

                Notification notification = new Notification.Builder(ParserIndexer.getAppContext())
                        .setContentTitle("IR Service finished")
                        .setContentText(resultText)
                        .setSmallIcon(R.drawable.ic_action_name)
                        .build();

                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Id 0 is reused, so each pass's notification replaces the previous one.
                mNotificationManager.notify(0, notification);
            }
        }
    }

    /**
     * Registered in execute for the stopped action only, and unregistered in onDestroy.
     */
    public class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            completedSuccessfully();
        }
    }
}
