/*
 * Holds the options that indexers and queries take: whether stop words are removed and where the
 * index directory is. Instances are made with build() and set up through chained setters.
 */
package de.galtafen.indexing;

import java.io.File;

public class IndexSettings {

	private boolean removeStoppwords;
	private File indexDirectory;

	/**
	 * Private, so instances come only from build(). Their defaults are false for stop-word removal
	 * and null for the directory.
	 */
	private IndexSettings() {

	}

	public static IndexSettings build() {
		return new IndexSettings();
	}

	public boolean isRemovingStoppwords() {
		return removeStoppwords;
	}

	/**
	 * Returns this so calls chain, as in build().setRemoveStoppwords(true).setIndexDirectory(dir).
	 */
	public IndexSettings setRemoveStoppwords(boolean removing) {
		removeStoppwords = removing;

		return this;
	}

	public File getIndexDirectory() {
		return indexDirectory;
	}

	public IndexSettings setIndexDirectory(File indexDirectory) {
		this.indexDirectory = indexDirectory;

		return this;
	}
}
