package de.galtafen.parserindexer.service.detection;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.galtafen.detection.ParserFactory;
import de.galtafen.parserindexer.ParserIndexer;
import de.galtafen.parserindexer.service.ProcessingResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;

import timber.log.Timber;

public class FileManager {

  /**
   * Only static helpers; the class is not meant to be instantiated.
   */
  private FileManager(){}

  /**
   * Finds and returns all files with supported filetypes in folders
   * 
   * @return list with all files needing further processing
   */
  public static List<File> findNewFiles(SelectionSettings settings) {

    List<File> allFiles = new ArrayList<>();
    List<File> filesToProcess = new ArrayList<>();

    // Recursively collect all files in every search path
    for (File inputFolder : settings.getSearchPaths()) {
      // A TrueFileFilter for directories makes the listing recurse into every subfolder.
      List<File> files = (List<File>) FileUtils.listFiles(inputFolder, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
      allFiles.addAll(files);
      Timber.d("Found " + files.size()+" new files in folder " + inputFolder.getName());
    }

    // Filter files that have already been processed
    SelectionDatabaseHelper databaseHelper = new SelectionDatabaseHelper(ParserIndexer.getAppContext());
    List<File> storedFiles = databaseHelper.storedFiles();
    // Files are matched by path only, through File.equals. The stored lastModified value is not
    // consulted, so a recorded file that was edited later is still left out.
    allFiles.removeAll(storedFiles);
    Timber.d("Found " + allFiles.size()+" new files for processing");

    for (File file : allFiles) {

      // An interrupt stops filtering but still returns the files accepted so far.
      if (Thread.currentThread().isInterrupted()) {
        break;
      }
      if (!isSupportedFileType(file)) {
        Timber.v("Skipping file "+file.getName()+", unsupported");
        continue;
      }
      // Bytes are converted to MB in steps of 1024. For example, 5,242,880 bytes is 5.0 MB. A file
      // exactly at the limit is kept.
      double fileSizeInMB = file.length() / 1024d / 1024;
      if (fileSizeInMB > settings.getMaxFileSizeInMB()) {
        Timber.v("Skipping file " + file.getName()+" due to filesize");
        continue;
      }
      filesToProcess.add(file);
    }

    databaseHelper.close();
    return filesToProcess;
  }



  /**
   * Checks if a file is of a type we can process, according to the mimetypes in ParserFactory
   */
  private static boolean isSupportedFileType(File file) {
    return ParserFactory.mimeTypeForFile(file) != null;
  }

  /**
   * Adds file to list of indexed files, without checking sanity of value
   *
   * @param file the file to be marked as processed
   * @param status the result of processing
   */
  public synchronized static void addFile(File file, int status) {
    // Synchronized on the class, so inserts from concurrent workers run one after another. There
    // is no duplicate check, so adding the same file twice stores two rows.
    SelectionDatabaseHelper databaseHelper = new SelectionDatabaseHelper(ParserIndexer.getAppContext());
    databaseHelper.addFile(file, status);
  }

  /**
   * Clears all previous timeouts
   */
  public static void resetTimeouts() {
    SelectionDatabaseHelper databaseHelper = new SelectionDatabaseHelper(ParserIndexer.getAppContext());
    // Removing the rows with timeout status makes those files count as new on the next
    // findNewFiles.
    databaseHelper.resetTimedOut();
  }

  /**
   * Deletes all knowledge about any file already processed, will fully restart content indexing
   */
  public static void clearDatabase(){
    SelectionDatabaseHelper databaseHelper = new SelectionDatabaseHelper(ParserIndexer.getAppContext());
    SQLiteDatabase db = databaseHelper.getWritableDatabase();
    // Removes every row, so the next scan treats all files as new. The table itself is kept.
    db.execSQL("DELETE FROM "+SelectionDatabaseHelper.PROCESSED_TABLE_NAME);
    db.close();
  }

  /**
   * Manages database handling such as creating, updating, deleting and retrieving stored file paths
   */
  private static class SelectionDatabaseHelper extends SQLiteOpenHelper {

    // All static variables
    private static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "progress";

    public static final String ID_COLUMN = "id";
    public static final String FILEPATH_COLUMN = "filepath";
    public static final String MODIFIED_COLUMN = "lastModified";
    public static final String PROCESSED_TABLE_NAME = "processed";
    public static final String STATUS_COLUMN = "status";

    public SelectionDatabaseHelper(Context context) {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      String createProcessedSQL = "CREATE TABLE "+ PROCESSED_TABLE_NAME +"("
              + ID_COLUMN +" INTEGER PRIMARY KEY ASC AUTOINCREMENT, "
              + FILEPATH_COLUMN +" TEXT, "
              + MODIFIED_COLUMN +" INTEGER, "
              + STATUS_COLUMN +" INTEGER);";
      db.execSQL(createProcessedSQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      db.execSQL("DROP TABLE IF EXISTS " + PROCESSED_TABLE_NAME);
    }

    /**
     * Get filepaths from database
     *
     * @return List with all filepathes stored in database
     */
    private List<File> storedFiles(){

      // Each helper method opens and closes the database itself, so no connection stays open
      // between calls.
      SQLiteDatabase database = this.getWritableDatabase();
      Cursor results = database.rawQuery("select " + FILEPATH_COLUMN +
                      " from " + PROCESSED_TABLE_NAME, null);
      List<File> storedFiles = new ArrayList<>();
      File file;
      while (results.moveToNext()){
        file = new File(results.getString(0));
        storedFiles.add(file);
      }
      results.close();
      database.close();
      return storedFiles;
    }

    public void addFile(File file, int status){
      SQLiteDatabase database = this.getWritableDatabase();
      ContentValues values = new ContentValues();
      values.put(FILEPATH_COLUMN, file.getAbsolutePath());
      values.put(MODIFIED_COLUMN, file.lastModified());
      values.put(STATUS_COLUMN, status);
      database.insert(PROCESSED_TABLE_NAME, null, values);
      database.close();
    }

    public void resetTimedOut(){
      SQLiteDatabase database = this.getWritableDatabase();
      database.execSQL("delete from " + PROCESSED_TABLE_NAME + " WHERE "
          + STATUS_COLUMN + " = " + ProcessingResult.TIME_OUT);
      database.close();
    }
  }
}
