/*
 * Builder-style limits for parsing: a time limit in seconds and a page limit, where zero or
 * negative input falls back to no limit.
 */
package de.galtafen.parsing;

public class ParsingSettings {

  /**
   * Divided by 1000 so converting these seconds to milliseconds stays within long range.
   */
  public static long NO_TIME_LIMIT = Long.MAX_VALUE / 1000;
  public static int NO_PAGE_LIMIT = Integer.MAX_VALUE ;


  private long maxProcessingTime = NO_TIME_LIMIT;
  private float maxPages = NO_PAGE_LIMIT;

  private ParsingSettings(){}

  public static ParsingSettings build(){
    return new ParsingSettings();
  }

  public ParsingSettings setMaxProcessingTime(long maxProcessingTimeInSeconds) {
    if (maxProcessingTimeInSeconds > 0){
      this.maxProcessingTime = maxProcessingTimeInSeconds;
    } else {
      this.maxProcessingTime = ParsingSettings.NO_TIME_LIMIT;
    }
    return this;

  }
  public ParsingSettings setMaxPages(int maxPages){
    if (maxPages > 0){
      this.maxPages = maxPages;
    } else {
      this.maxPages = ParsingSettings.NO_PAGE_LIMIT;
    }
    return this;

  }

  /**
   * Returned as float, so a caller's seconds-times-1000 comparison runs in float arithmetic.
   */
  public float getMaxProcessingTime() {
    return maxProcessingTime;
  }

  public float getMaxPages() {
    return maxPages;
  }
}
