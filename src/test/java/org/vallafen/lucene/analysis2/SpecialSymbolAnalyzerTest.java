/*
 * Checks SpecialSymbolAnalyzer's tokens: space, colon, semicolon, comma and bar split terms,
 * doubled commas give no empty token, case is kept, and hyphen and dot stay inside a term.
 */
package org.vallafen.lucene.analysis2;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.util.Version;
import org.junit.Test;

public class SpecialSymbolAnalyzerTest {

    @Test
    public void splitsOnSpaceColonSemicolonCommaAndBar() throws Exception {
        final TokenStream stream = new SpecialSymbolAnalyzer(Version.LUCENE_36)
                .tokenStream("col_0", new StringReader("Alpha b:c;d,,e|f-g.h"));
        // The attribute's text changes with each incrementToken, so it is copied with toString at
        // every step.
        final CharTermAttribute term = stream.addAttribute(CharTermAttribute.class);
        final List<String> tokens = new ArrayList<String>();
        stream.reset();
        while (stream.incrementToken()) {
            tokens.add(term.toString());
        }
        stream.close();
        assertEquals(Arrays.asList("Alpha", "b", "c", "d", "e", "f-g.h"), tokens);
    }
}
