package org.vallafen.lucene.analysis2;

import java.io.Reader;

import org.apache.lucene.analysis.ReusableAnalyzerBase;
import org.apache.lucene.util.Version;

/**
 * Analyzer whose tokens are those of {@link SpecialSymbolTokenizer}, with no other filter.
 */
public final class SpecialSymbolAnalyzer extends ReusableAnalyzerBase {

	private final Version matchVersion;

	/**
	 * @param matchVersion
	 *          Lucene version to match
	 */
	public SpecialSymbolAnalyzer(final Version matchVersion) {
		this.matchVersion = matchVersion;
	}

	@Override
	protected TokenStreamComponents createComponents(final String fieldName, final Reader reader) {
		// The tokenizer's output with no further filter: the test keeps "Alpha" as written, so
		// matching is case-sensitive.
		return new TokenStreamComponents(new SpecialSymbolTokenizer(matchVersion, reader));
	}
}
