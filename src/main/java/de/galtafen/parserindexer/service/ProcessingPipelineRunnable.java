/*
 * Runs one file through checks, parsing and indexing, and reports the outcome as a
 * ProcessingResult code instead of throwing; only interruption is thrown. The order is: energy
 * settings unless the service run is forced, the index size limit, parser lookup, parsing under
 * time and page limits from the preferences, and then indexing into the full-text index. The first
 * step that fails ends the call with its code. Interruption is checked between steps and raised as
 * InterruptedException.
 */
package de.galtafen.parserindexer.service;

import de.galtafen.detection.ParserFactory;
import de.galtafen.indexing.IndexSettings;
import de.galtafen.indexing.Indexer;
import de.galtafen.indexing.sqlite.FTSIndexer;
import de.galtafen.parserindexer.PreferencesHelper;
import de.galtafen.parsing.Parser;
import de.galtafen.parsing.ParsingException;
import de.galtafen.parsing.ParsingResult;
import de.galtafen.parsing.ParsingSettings;

import java.io.File;
import java.util.concurrent.Callable;

import timber.log.Timber;

public class ProcessingPipelineRunnable implements Callable<ProcessingResult> {

    private File file;

    public ProcessingPipelineRunnable(File file) {

        this.file = file;
    }

    @Override
    public ProcessingResult call() throws Exception {

        Timber.d("Starting processing " + file.getName());
        // The start time is taken before all checks, so the timeout test below measures from here
        // and not from the start of parsing.
        long startTime = System.currentTimeMillis();

        boolean energySettingsFullfilled = TextProcessingService.isForcedRun() ||
                PreferencesHelper.fullfillsEnergySettings();

        if (!energySettingsFullfilled) {
            return new ProcessingResult(ProcessingResult.ENERGY_OPTIONS, file);
        }

        Indexer indexer = new FTSIndexer();

        // Integer division truncates: 5,500,000 bytes gives 5 MB. Because the test is strict, an
        // index exactly at the limit still takes new files.
        long currentIndexSize = indexer.getCurrentIndexSize() / 1024 / 1024; //Byte => MB
        long maxIndexSize = PreferencesHelper.getMaxIndexSize();

        if (currentIndexSize > maxIndexSize) {
            return new ProcessingResult(ProcessingResult.INDEX_OVERSIZE, file);
        }

        Parser parser = ParserFactory.parserForFile(file);

        if (parser == null) {
            return new ProcessingResult(ProcessingResult.UNSUPPORTED_FILE_TYPE, file);
        }

        if (Thread.currentThread().isInterrupted()) { throw new InterruptedException(); }

        ParsingSettings parsingSettings = ParsingSettings.build()
                .setMaxProcessingTime(PreferencesHelper.getMaxTime())
                .setMaxPages(PreferencesHelper.getMaxPages());

        ParsingResult parsingResult;
        try {
            parsingResult = parser.parse(file, parsingSettings);
        } catch (ParsingException e) {
            Timber.d("Parsing failed on file " + file.getName() + " with message:" + e.getMessage());
            return new ProcessingResult(ProcessingResult.PARSING_FAILED, file);
        } catch (InterruptedException e) {
            // The worker ends without a result, and the caller's Future.get reports this as an
            // ExecutionException.
            throw new InterruptedException();
        }

        if (parsingResult.isEmpty()) {

            // If empty result due to time out
            if (System.currentTimeMillis() - startTime > parsingSettings.getMaxProcessingTime() * 1000) {
                // With a 30 second limit, an empty result after more than 30,000 ms counts as
                // TIME_OUT. A faster empty result falls through to EMPTY_PARSING_RESULT.
                Timber.d("Parsing failed on file " + file.getName() + "timed out after " + (System.currentTimeMillis() - startTime)/1000 + "s");
                return new ProcessingResult(ProcessingResult.TIME_OUT, file);
            }

            Timber.d("Parsing failed on file " + file.getName() + " due to empty result");
            return new ProcessingResult(ProcessingResult.EMPTY_PARSING_RESULT, file);
        }

        if (Thread.currentThread().isInterrupted()) { throw new InterruptedException(); }

        try {
            // Any exception from indexing becomes INDEXING_FAILED, so the service loop still gets
            // a result for this file.
            indexer.index(parsingResult,
                    IndexSettings.build()
                            .setRemoveStoppwords(PreferencesHelper.isRemoveStopwordsEnabled()));
        } catch (Exception e) {
            Timber.d("Indexing failed on file " + file.getName() + " with message:" + e.getMessage());
            return new ProcessingResult(ProcessingResult.INDEXING_FAILED, file);
        }

        return new ProcessingResult(ProcessingResult.SUCCESS, file);
    }

}
