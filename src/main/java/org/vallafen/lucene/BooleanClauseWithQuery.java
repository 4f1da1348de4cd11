package org.vallafen.lucene;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.Query;

/**
 * One clause of an "ops" query: a Lucene query and how it must occur.
 */
public class BooleanClauseWithQuery extends BooleanClause {

    public BooleanClauseWithQuery(final Occur occur, final Query query) {
        // BooleanClause takes the query first; this constructor takes the occur first.
        super(query, occur);
    }
}
