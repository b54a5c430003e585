package de.galtafen.parserindexer.service.detection;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Settings class for configuring how files are selected for processing by the engine
 *
 */
public class SelectionSettings {

  /**
   * Folders that will get searched for files
   */
  private Set<File> searchPaths = new HashSet<>();

  /**
   * Excludes all files larger than this value (in MB)
   */
  private double maxFileSizeInMB = Integer.MAX_VALUE;

  /**
   * Instances come only from build(). The setters return this so calls can be chained.
   */
  private SelectionSettings(){
  }

  public static SelectionSettings build(){
    return new SelectionSettings();
  }


  /**
   * Adds paths to the list of folders from which files will be processed, if not previously set
   *
   * @param paths List with search paths
   * @return current instance of SelectionSettings
   */
  public SelectionSettings addSearchPaths(List<File> paths) {
    // searchPaths is a Set, so a folder added twice is searched only once.
    this.searchPaths.addAll(paths);
    return this;
  }

  public Set<File> getSearchPaths() {
    return searchPaths;
  }

  public double getMaxFileSizeInMB() {
    return maxFileSizeInMB;
  }

  /**
   * Determines maximum size of file for text extraction in megabytes (1024^2)
   * @param maxFileSizeInMB Maximum size of each file
   * @return current instance of SelectionSettings
   */
  public SelectionSettings setMaxFileSizeInMB(double maxFileSizeInMB) {
    // Zero or a negative value means no limit, stored as Integer.MAX_VALUE MB.
    if (maxFileSizeInMB <= 0) {
      this.maxFileSizeInMB = Integer.MAX_VALUE;
    } else {
      this.maxFileSizeInMB = maxFileSizeInMB;
    }
    return this;
  }
}
