package de.galtafen.parserindexer;

import android.app.Application;
import android.content.Context;

import de.galtafen.indexing.sqlite.DatabaseHelper;
import de.galtafen.indexing.sqlite.SharedDatabase;

import timber.log.Timber;

/**
 * The application: keeps its context for the helpers that have none, and sets up logging and the
 * shared index database at start.
 */
public class ParserIndexer extends Application {

    private static Context context;

    public static Context getAppContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        if (BuildConfig.DEBUG) {
            Timber.plant(new Timber.DebugTree());
        }

        SharedDatabase.initializeInstance(new DatabaseHelper(context));
    }
}
