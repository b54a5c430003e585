/*
 * Tests the search screen under Robolectric, each test in a new app process. A search is typed and
 * sent with the keyboard's search key, and the screen shows that the worker has finished by
 * enabling the input again. The tests check the layout and menu, the rows and count toast a search
 * produces, and opening a hit through a chooser. They also cover the first start, with its
 * defaults, folders and sample texts, and the menu's refresh, stop and settings actions. Most
 * tests index documents directly with FTSIndexer and skip the first-run dialog.
 */
package de.galtafen.parserindexer.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.galtafen.TestFiles;
import de.galtafen.indexing.sqlite.FTSIndexer;
import de.galtafen.parserindexer.AppHost;
import de.galtafen.parserindexer.PreferencesHelper;
import de.galtafen.parserindexer.R;
import de.galtafen.parserindexer.service.TextProcessingService;
import de.galtafen.parsing.Metadata;
import de.galtafen.parsing.ParsingResult;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    private Application app;

    /**
     * Only newProcess runs here, because the first-start test needs the first-run flag still
     * unset; every other test calls notFirstRun itself.
     */
    @Before
    public void setUp() throws Exception {
        app = AppHost.newProcess();
    }

    private SearchActivity start() {
        return Robolectric.buildActivity(SearchActivity.class).setup().get();
    }

    private RoboMenu menu(SearchActivity activity) {
        // RoboMenu stands in for the menu Android would pass, and the activity fills it as it
        // would fill the action bar's menu.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    private static File documents() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
    }

    /** Types the term and presses the keyboard's search key, then waits for the worker's results. */
    private ListView search(SearchActivity activity, String term) throws Exception {
        EditText editText = (EditText) activity.findViewById(R.id.searchEditText);
        editText.setText(term);
        // The input is disabled while a search runs, so waiting until it is enabled again waits
        // for the worker's results.
        editText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppHost.waitFor(editText::isEnabled);
        ListView listView = (ListView) activity.findViewById(R.id.searchListView);
        // Under Robolectric a ListView does not build its rows by itself; populateItems creates
        // them so that getChildAt can read them.
        shadowOf(listView).populateItems();
        return listView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void searchScreenOpensWithItsLayoutAndMenu() {
        AppHost.notFirstRun();
        SearchActivity activity = start();

        assertTrue(activity.findViewById(R.id.searchEditText) instanceof EditText);
        assertNotNull(activity.findViewById(R.id.progressBar));
        assertTrue(activity.findViewById(R.id.searchListView) instanceof ListView);
        RoboMenu menu = menu(activity);
        // Three items, with the English titles the test's default locale gives.
        assertEquals(3, menu.size());
        assertEquals("Refresh", menu.findItem(R.id.action_refresh).getTitle());
        assertEquals("Stop", menu.findItem(R.id.action_stop).getTitle());
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle());
    }

    @Test
    public void searchShowsEachHitWithFileNameAndMetadataAndToastsTheCount() throws Exception {
        AppHost.notFirstRun();
        // Two documents contain "Wald", one with metadata and one without, so both ways a row can
        // show metadata are checked.
        new FTSIndexer().index(new ParsingResult("Der Weg führt durch den Wald", 1, 0,
                new Metadata("Erika Muster", "Wanderung"), "/docs/wanderung.html"));
        new FTSIndexer().index(new ParsingResult("Ein Wald aus Landkarten", 1, 0, null, "/docs/karten.txt"));
        SearchActivity activity = start();

        ListView list = search(activity, "Wald");

        // The hit that was indexed first is expected in the first row.
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getChildAt(0);
        View second = list.getChildAt(1);
        assertEquals("wanderung.html", text(first, R.id.filenameTextView));
        assertEquals("Erika Muster - Wanderung", text(first, R.id.metaDataTextView));
        assertEquals("karten.txt", text(second, R.id.filenameTextView));
        // A document without metadata shows a placeholder for both author and title.
        assertEquals("Unknown author - Unknown title", text(second, R.id.metaDataTextView));
        // The toast gives the count and the elapsed seconds with three decimals; the pattern
        // accepts a point or a comma as the separator.
        assertTrue(ShadowToast.getTextOfLatestToast().matches("2 hit\\(s\\) after \\d+[.,]\\d{3} seconds"));

        // The same list is reused: a search without hits empties it, and the toast reads "No
        // hit(s) " with a trailing space and no time.
        search(activity, "Brocken");
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("No hit(s) ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptySearchTermOnlyToasts() {
        AppHost.notFirstRun();
        SearchActivity activity = start();
        EditText editText = (EditText) activity.findViewById(R.id.searchEditText);

        // The search key with an empty field only toasts; the field stays enabled because no
        // search was started.
        editText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        assertEquals(app.getString(R.string.search_term_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(editText.isEnabled());
    }

    @Test
    public void tappingAResultOpensItThroughAChooserOrSaysNoAppCan() throws Exception {
        AppHost.notFirstRun();
        new FTSIndexer().index(new ParsingResult("Obst und Gemüse", 1, 0, null, "/docs/obst.pdf"));
        SearchActivity activity = start();
        ListView list = search(activity, "Gemüse");

        // No installed app can view a PDF yet, so the tap only toasts and starts no activity.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(app.getString(R.string.no_app), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Registers an activity that accepts ACTION_VIEW for application/pdf, so the package
        // manager can now resolve the view intent.
        ComponentName viewer = new ComponentName("de.example.viewer", "de.example.viewer.PdfViewer");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/pdf");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        list.performItemClick(list.getChildAt(0), 0, 0);

        // The tap now starts a chooser that wraps a view intent carrying the file's Uri and the
        // PDF MIME type.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(new File("/docs/obst.pdf")), view.getData());
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void firstStartStoresDefaultsMakesFoldersAndCopiesTheSampleTextsOnYes() throws Exception {
        // A file already in Documents before the first start; its content must survive the copy of
        // the sample texts.
        documents().mkdirs();
        File own = TestFiles.text(new File(documents(), "bibliothek.txt"), "meine eigene Fassung");

        // No notFirstRun call here, so this is the first start and its question dialog appears.
        start();

        // The first start writes the defaults into the shared preferences as strings.
        assertEquals(String.valueOf(PreferencesHelper.maxFileSizeDefault()), PreferenceManager.getDefaultSharedPreferences(app)
                .getString(app.getString(R.string.pref_max_file_size_key), null));
        assertTrue(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).isDirectory());
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.assets_dialog_text), shadowOf(question).getMessage());

        // Yes starts the copy; a new latest dialog shows that the copy has finished.
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != question);

        assertEquals(app.getString(R.string.assets_copy_success_text),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // wanderung.html is among the copied samples, and the text it contains is checked.
        assertTrue(new String(Files.readAllBytes(new File(documents(), "wanderung.html").toPath()),
                StandardCharsets.UTF_8).contains("Brocken"));
        assertEquals("meine eigene Fassung", new String(Files.readAllBytes(own.toPath()), StandardCharsets.UTF_8));

        // A second start shows no new dialog, so the question is asked only on the first start.
        AlertDialog copied = ShadowAlertDialog.getLatestAlertDialog();
        start();
        assertSame(copied, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void menuRefreshesStopsAndOpensSettings() throws Exception {
        AppHost.notFirstRun();
        TestFiles.text(new File(documents(), "notiz.txt"), "Eine kurze Notiz");
        SearchActivity activity = start();
        RoboMenu menu = menu(activity);

        // With no run going, refresh toasts that the service will start and requests a start with
        // the force-start extra set to true.
        activity.onOptionsItemSelected(menu.findItem(R.id.action_refresh));
        assertEquals(app.getString(R.string.service_will_start), ShadowToast.getTextOfLatestToast());
        Intent started = shadowOf(app).peekNextStartedService();
        assertEquals(TextProcessingService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra(app.getString(R.string.force_start_extra), false));

        // whileRunning creates the requested service and holds its run on notiz.txt; a refresh
        // during the run only toasts that the service is already running.
        AppHost.whileRunning(running -> {
            activity.onOptionsItemSelected(menu.findItem(R.id.action_refresh));
            assertEquals(app.getString(R.string.service_already_running), ShadowToast.getTextOfLatestToast());
        });
        // startService took the first request, so an empty queue means the refresh during the run
        // asked for no second start.
        assertNull(shadowOf(app).peekNextStartedService());

        // Stop asks Android to stop TextProcessingService, as the stop setting does.
        activity.onOptionsItemSelected(menu.findItem(R.id.action_stop));
        assertEquals(TextProcessingService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Settings opens PreferencesActivity with an explicit intent.
        activity.onOptionsItemSelected(menu.findItem(R.id.action_settings));
        assertEquals(PreferencesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
