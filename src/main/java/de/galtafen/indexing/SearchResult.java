/*
 * Immutable pairing of a matched file with its stored author and title, built by both query
 * implementations.
 */
package de.galtafen.indexing;

import de.galtafen.parsing.Metadata;

import java.io.File;

public class SearchResult {
    /**
     * The fields are public and final, and also exposed through getters. Both are set once, in the
     * constructor.
     */
    public final File file;
    public final Metadata metadata;

    public SearchResult(File file, Metadata metadata) {
        this.file = file;
        this.metadata = metadata;
    }

    public File getFile() {
        return file;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    @Override
    public String toString() {
        return "SearchResult{" +
                "file=" + file +
                ", metadata=" + metadata +
                '}';
    }
}
