/*
 * Immutable pair of an outcome code and the file it belongs to, built by
 * ProcessingPipelineRunnable and read by the service's result loop.
 */
package de.galtafen.parserindexer.service;

import java.io.File;

public class ProcessingResult {

    public static final int PROCESSING_INTERRUPTED = 0;
    /**
     * Codes are plain ints compared with ==, so each must stay distinct; their numeric order has
     * no meaning in the code shown.
     */
    public static final int SUCCESS = 100;
    public static final int UNSUPPORTED_FILE_TYPE = 10;
    public static final int PARSING_FAILED = 20;
    public static final int EMPTY_PARSING_RESULT = 30;
    public static final int INDEXING_FAILED = 40;
    public static final int TIME_OUT = 50;
    public static final int ENERGY_OPTIONS = 70;
    public static final int INDEX_OVERSIZE = 60;

    private final int type;
    private final File file;

    public ProcessingResult(int type, File file) {

        this.type = type;
        this.file = file;
    }

    public int getType() {
        return type;
    }

    public File getFile() {
        return file;
    }

    @Override
    public String toString() {
        return "ProcessingResult{" +
                "type=" + type +
                '}';
    }
}
