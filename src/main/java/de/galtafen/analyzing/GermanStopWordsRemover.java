package de.galtafen.analyzing;

import java.util.Locale;

import org.apache.lucene.analysis.de.GermanAnalyzer;
import org.apache.lucene.analysis.util.CharArraySet;

/**
 * Removes German stop words from a text, using Lucene's default German stop word list.
 */
public class GermanStopWordsRemover {

	private static final CharArraySet STOP_WORDS = GermanAnalyzer.getDefaultStopSet();

	/**
	 * Words are separated by white space; a word is dropped when, lower-cased and without
	 * punctuation, it is a stop word. The remaining words are joined by single spaces.
	 */
	public String removeStopWords(String text) {
		StringBuilder result = new StringBuilder();
		for (String word : text.split("\\s+")) {
			String plainWord = word.replaceAll("[^\\p{L}\\p{N}]", "").toLowerCase(Locale.GERMAN);
			if (!STOP_WORDS.contains(plainWord)) {
				result.append(word).append(' ');
			}
		}
		return result.toString().trim();
	}
}
