/*
 * Lets the user run a full-text search over indexed files, lists the hits and opens a tapped hit
 * in another app through a chooser. A search reads the text field, runs FTSQuery on a worker
 * thread and hands the list to finishedSearchWithResults, which refills the shared result list and
 * re-enables input on the UI thread. The options menu starts or stops TextProcessingService, and
 * the inner Receiver, registered between onStart and onStop, drives the progress bar from the
 * service's start and stop broadcasts. On first run, onResume stores a default, creates the
 * Documents and Downloads folders and offers to copy bundled text assets into Documents on a
 * background thread.
 */
package de.galtafen.parserindexer.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import de.galtafen.indexing.SearchResult;
import de.galtafen.indexing.sqlite.FTSQuery;
import de.galtafen.parserindexer.PreferencesHelper;
import de.galtafen.parserindexer.R;
import de.galtafen.parserindexer.activities.search.SearchResultAdapter;
import de.galtafen.parserindexer.service.TextProcessingService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * resultArray is final, so it is only ever refilled in place. Both it and searchStart are touched
 * only on the UI thread: in performSearch and in the runnable posted by finishedSearchWithResults,
 * never by the worker threads.
 */
public class SearchActivity extends ActionBarActivity {
    // actual search results
    final ArrayList<SearchResult> resultArray = new ArrayList<>();
    // adapter showing the actual search results
    SearchResultAdapter searchResultAdapter;
    // start time of the current search
    long searchStart;
    // broadcast receiver
    Receiver receiver = new Receiver();

    /**
     * Builds the adapter over resultArray and attaches the two listeners; no search runs here, the
     * first one starts only when the keyboard's search action fires.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // set adapter to list view, define behaviour when clicking an item
        searchResultAdapter = new SearchResultAdapter(this, resultArray);
        final ListView listView = (ListView) findViewById(R.id.searchListView);
        listView.setAdapter(searchResultAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent viewIntent = new Intent();
                viewIntent.setAction(Intent.ACTION_VIEW);
                // The clicked position is used directly as an index into resultArray, the list the
                // adapter was built over.
                File selectedFile = resultArray.get(position).getFile();
                String extension = FilenameUtils.getExtension(selectedFile.getName());
                String type = null;
                // For example "report.pdf" gives "pdf", which MimeTypeMap maps to its MIME type;
                // when no mapping exists, type stays null and the intent carries only the file
                // URI.
                if (extension != null) {
                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                    type = mime.getMimeTypeFromExtension(extension);
                }
                // setDataAndType is used because calling setData and setType separately would
                // clear the value set first.
                viewIntent.setDataAndType(Uri.fromFile(selectedFile), type);

                Intent chooser = Intent.createChooser(viewIntent, getString(R.string.choose_app));
                // The inner viewIntent, not the chooser, is resolved: the chooser itself is always
                // handled by the system, so only this check tells whether any app can open the
                // file.
                if (viewIntent.resolveActivity(getPackageManager()) != null) {
                    // an app can handle the file
                    startActivity(chooser);
                } else {
                    Toast.makeText(SearchActivity.this, getString(R.string.no_app), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // add listener to edit text (keyboard button)
        EditText editText = (EditText) findViewById(R.id.searchEditText);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the IME search action is consumed; returning false for other actions leaves
                // their default handling to the editor.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // search button pressed: execute search
                    performSearch();
                    handled = true;
                }
                return handled;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Both filters are added to the same receiver object, and the single unregisterReceiver in
        // onStop removes all of its filters. Broadcasts sent while the activity is stopped are
        // therefore not received.
        registerReceiver(receiver, new IntentFilter(getString(R.string.broadcast_service_started)));
        registerReceiver(receiver, new IntentFilter(getString(R.string.broadcast_service_stopped)));
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(receiver);
    }

    @Override
    protected void onResume() {
        // Because the receiver is unregistered while the activity is stopped, the progress bar is
        // resynced here from the service's running state instead of from broadcasts.
        super.onResume();
        // check if service is running and start progress bar indeterminate mode.
        // this is needed if service was started while activity was not active.
        if (TextProcessingService.isRunning()) {
            startProgressBarAnimation();
        } else {
            // The reverse case: a service that stopped while the activity was away, whose stop
            // broadcast was missed.
            stopProgressBarAnimation();
        }
        // show copy dialog on first start
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key reads as true, so first run is detected by absence. The flag is cleared
        // before anything else, so this block and its dialog run once even if the user declines or
        // the copy later fails.
        if (sharedPreferences.getBoolean(getString(R.string.pref_first_run), true)) {
            sharedPreferences.edit().putBoolean(getString(R.string.pref_first_run), false).commit();
            // set default value
            sharedPreferences.edit().putString(getString(R.string.pref_max_file_size_key), "" + PreferencesHelper.maxFileSizeDefault()).commit();
            // make sure folders exist on first run
            if (!Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).exists())
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).mkdirs();
            if (!Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).exists())
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
            // Called only after the folders exist, since copyAssets writes into Documents and
            // opening an output file in a missing folder throws.
            showAssetsDialog();
        }
    }

    /**
     * Shows a dialog to ask if assets should be put into storage.
     */
    private void showAssetsDialog() {
        // The dialog is not cancelable, so the user must choose; No just closes it, and because
        // the first-run flag is already cleared the offer is not repeated.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.assets_dialog_text)
                .setTitle(R.string.assets_dialog_title)
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // start thread to copy assets (which might take some time depending on number and size)
                        Runnable copyRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // The copy and the result dialog builder run on the new thread;
                                // only creating and showing the dialog are posted to the UI
                                // thread.
                                final AlertDialog.Builder resultDialogBuilder = new AlertDialog.Builder(SearchActivity.this);
                                if (copyAssets()) {
                                    resultDialogBuilder.setTitle(R.string.assets_copy_success_title)
                                            .setMessage(R.string.assets_copy_success_text);
                                } else {
                                    resultDialogBuilder.setTitle(R.string.assets_copy_failed_title)
                                            .setMessage(R.string.assets_copy_failed_text);
                                }
                                resultDialogBuilder.setPositiveButton(android.R.string.ok, null);
                                // Dialogs should be show on ui thread
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialog resultDialog = resultDialogBuilder.create();
                                        resultDialog.show();
                                    }
                                });
                            }
                        };
                        Thread copyThread = new Thread(copyRunnable);
                        copyThread.start();
                    }
                })
                .setNegativeButton(android.R.string.no, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Copies assets to storage. Creates file if required (copied once).
     */
    private boolean copyAssets() {
        // Returns true only when every listed asset was handled without an IOException; an empty
        // asset folder yields true. The first exception returns false at once, so later files stay
        // uncopied while earlier copies remain.
        boolean retValue = false;
        AssetManager assetManager = getAssets();
        String[] files;
        try {
            files = assetManager.list(getString(R.string.text_assets_directory));
        } catch (IOException e) {
            return retValue;
        }
        for (String filename : files) {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = assetManager.open(getString(R.string.text_assets_directory) + "/" + filename);

                File outFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), filename);
                // An existing file of the same name is left untouched, so repeat runs never
                // overwrite it; the asset stream is still opened and then closed in finally.
                if (!outFile.exists()) {
                    out = new FileOutputStream(outFile);
                    copyFile(in, out);
                }
            } catch (IOException e) {
                return retValue;
            } finally {
                // Both streams are closed whether the copy succeeded or threw; a failing close
                // also makes the method report false.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        return retValue;
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        return retValue;
                    }
                }
            }
        }
        // no error -> return true
        retValue = true;
        return retValue;
    }

    /**
     * Writes only the count actually read, so the last partial chunk is not padded; for example a
     * 2500-byte asset is written as 1024, 1024 and 452 bytes. The caller owns and closes both
     * streams.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean returnValue = true;
        // Settings returns true directly; refresh and stop act first and then return the
        // superclass's result.
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            // start preferences activity
            Intent myIntent = new Intent(this, PreferencesActivity.class);
            startActivity(myIntent);
        } else {
            if (id == R.id.action_refresh) {
                // With the service already running, refresh only shows a toast and sends no second
                // start.
                if (TextProcessingService.isRunning()) {
                    Toast.makeText(this, getString(R.string.service_already_running), Toast.LENGTH_SHORT).show();
                } else {
                    // start background service
                    Intent startServiceIntent = new Intent(this, TextProcessingService.class);
                    Toast.makeText(this, getString(R.string.service_will_start), Toast.LENGTH_SHORT).show();
                    startServiceIntent.putExtra(getString(R.string.force_start_extra), true);
                    // update is done in background
                    startService(startServiceIntent);
                }
            } else if (id == R.id.action_stop) {
                // Sent without checking whether the service is running.
                stopService(new Intent(this, TextProcessingService.class));
            }
            returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    /**
     * Performs search with text in edit text as search term.
     */
    public void performSearch() {
        // get text from input field
        final String searchText = ((EditText) findViewById(R.id.searchEditText)).getText().toString();
        // An empty field only shows a toast: no thread starts and the field stays enabled.
        // Whitespace-only text is not empty and is searched.
        if (searchText.isEmpty()) {
            // inform user on empty search
            Toast.makeText(SearchActivity.this, getString(R.string.search_term_empty), Toast.LENGTH_SHORT).show();
        } else {
            // start thread
            Runnable searchRunnable = new Runnable() {
                @Override
                public void run() {
                    // The query runs on the worker thread so it does not block the UI.
                    List<SearchResult> searchResultList = new FTSQuery().query(searchText);
                    finishedSearchWithResults(searchResultList);
                }
            };

            // message: starting search
            Toast.makeText(SearchActivity.this, getString(R.string.search_started), Toast.LENGTH_SHORT).show();
            // Set on the UI thread before the worker starts, so the elapsed time covers the whole
            // query; the field is then disabled so only one search runs at a time until
            // finishedSearchWithResults enables it again.
            searchStart = System.currentTimeMillis();

            // disable edit text
            findViewById(R.id.searchEditText).setEnabled(false);
            // start thread
            Thread searchThread = new Thread(searchRunnable);
            searchThread.start();
        }
    }

    /**
     * Called when search thread is finished. Use UI Thread to send message to user.
     *
     * @param results Result list
     */
    private synchronized void finishedSearchWithResults(final List<SearchResult> results) {
        // Called from the search thread; every change to resultArray and to views happens in the
        // posted runnable on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // calculate time
                long millisElapsed = System.currentTimeMillis() - searchStart;
                // For example 1500 ms elapsed gives 1.5 seconds.
                double seconds = millisElapsed / 1000.0;

                // exchange all results
                resultArray.clear();
                resultArray.addAll(results);
                // The adapter is notified after the swap so the list view redraws with the new
                // hits.
                searchResultAdapter.notifyDataSetChanged();

                // toast
                String resultMessage;
                String resultCount = "";
                // For example 12 results give "12", the hit text and the formatted time; zero
                // results give the none text and no time text.
                if (results.size() > 0) {
                    resultCount = resultCount + results.size();
                } else {
                    resultCount = getString(R.string.none);
                }
                String timeMessage = "";
                if (results.size() > 0) {
                    timeMessage = String.format(getString(R.string.after_n_seconds), seconds);
                }
                // enable edit text now
                findViewById(R.id.searchEditText).setEnabled(true);

                resultMessage = resultCount + " " + getString(R.string.hit) + " " + timeMessage;
                Toast.makeText(SearchActivity.this, resultMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Starts animation of the progress bar.
     */
    private void startProgressBarAnimation() {
        ((ProgressBar) findViewById(R.id.progressBar)).setIndeterminate(true);
    }

    /**
     * Stops animation of the progress bar.
     */
    private void stopProgressBarAnimation() {
        ((ProgressBar) findViewById(R.id.progressBar)).setIndeterminate(false);
    }

    /**
     * Receiver as inner class to access views directly.
     */
    public class Receiver extends BroadcastReceiver {
        /**
         * Receivers registered without a handler run on the main thread, so the progress bar can
         * be changed directly here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getString(R.string.broadcast_service_started).equals(intent.getAction())) {
                startProgressBarAnimation();
            } else if (getString(R.string.broadcast_service_stopped).equals(intent.getAction())) {
                // A missing extra reads as 0. A count of 0 or less keeps the no-files text, 1
                // picks the singular text, and for example 3 gives "3 " followed by the plural
                // text.
                int addedFilesCount = intent.getIntExtra(getString(R.string.files_count_extra), 0);
                String addedFilesString = getString(R.string.no_files_processed);
                if (1 == addedFilesCount) {
                    addedFilesString = getString(R.string.one_file_processed);
                } else if (1 < addedFilesCount) {
                    addedFilesString = addedFilesCount + " " + getString(R.string.files_processed);
                }
                Toast.makeText(SearchActivity.this,
                        getString(R.string.service_stopped) + ", " + addedFilesString,
                        Toast.LENGTH_LONG).show();
                // The animation stops only after the toast is queued; a start broadcast switches
                // it back on.
                stopProgressBarAnimation();
            }
        }
    }
}
