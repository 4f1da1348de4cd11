package org.vallafen.lucene.analysis2;

import java.io.Reader;

import org.apache.lucene.analysis.CharTokenizer;
import org.apache.lucene.util.AttributeSource;
import org.apache.lucene.util.Version;

/**
 * Tokenizer that splits the input on spaces, colons, semicolons, commas and
 * vertical bars. All other characters are kept as part of a token.
 */

public class SpecialSymbolTokenizer extends CharTokenizer {
	/**
	 * Creates a new SpecialSymbolTokenizer. 
	 *
	 * @param matchVersion
	 *          Lucene version to match
	 * @param source
	 *          the attribute source to use for this {@link Tokenizer}
	 * @param in
	 *          the input to split up into tokens
	 */
	public SpecialSymbolTokenizer(Version matchVersion, AttributeSource source,
			Reader in) {
		// matchVersion selects how CharTokenizer reads the input, so indexing and querying should
		// pass the same value or they may split text differently.
		super(matchVersion, source, in);
	}

	/**
	 * Creates a new SpecialSymbolTokenizer.
	 *
	 * @param matchVersion
	 *          Lucene version to match
	 * @param factory
	 *          the attribute factory to use for this {@link Tokenizer}
	 * @param in
	 *          the input to split up into tokens
	 */
	public SpecialSymbolTokenizer(Version matchVersion,
			AttributeFactory factory, Reader in) {
		super(matchVersion, factory, in);
	}

	/**
	 * Creates a new SpecialSymbolTokenizer.
	 *
	 * @param matchVersion
	 *          Lucene version to match
	 * @param in
	 *          the input to split up into tokens
	 */
	public SpecialSymbolTokenizer(Version matchVersion, Reader in) {
		super(matchVersion, in);
	}

	/**
	 * Collects every character except space, colon, semicolon, comma and
	 * vertical bar.
	 */
	@Override
	protected boolean isTokenChar(int c) {
		// Only these five characters separate tokens; tabs, newlines and other whitespace stay
		// inside a token. A run of separators yields no empty token, since CharTokenizer emits
		// only non-empty runs: "a:b||c d" gives a, b, c and d.
		return !(c==' ' || c==':' || c==';' || c==',' || c=='|');
	}

	/**
	 * Old constructor for backwards compatibility.
	 * @deprecated use {@link #SpecialSymbolTokenizer(Version, Reader)} instead.
	 */
	@Deprecated
	public SpecialSymbolTokenizer(Reader in) {
		super(in);
	}

	/**
	 * Old constructor for backwards compatibility.
	 * @deprecated use {@link #SpecialSymbolTokenizer(Version, AttributeSource, Reader)} instead.
	 */
	@Deprecated
	public SpecialSymbolTokenizer(AttributeSource source, Reader in) {
		super(source, in);
	}

	/**
	 * Old constructor for backwards compatibility.
	 * @deprecated use {@link #SpecialSymbolTokenizer(Version, AttributeFactory, Reader)} instead.
	 */
	@Deprecated
	public SpecialSymbolTokenizer(AttributeFactory factory, Reader in) {
		super(factory, in);
	}

}
