/*
 * A checked failure with no message or cause. LuceneIndexer throws it when opening or writing
 * fails.
 */
package de.galtafen.indexing;

public class IndexingException extends Exception {

}
