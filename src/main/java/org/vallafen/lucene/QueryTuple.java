package org.vallafen.lucene;

import java.util.List;

/**
 * What filter() returns: the Lucene query string, its clauses, and whether no filtering applies.
 */
public class QueryTuple {

    public final String query;

    /**
     * The clauses that go with query; the test passes both together to countRowsWhere and
     * windowedQueryWhere.
     */
    public final List<BooleanClauseWithQuery> operators;

    /**
     * True when no filtering applies and everything matches.
     */
    public final boolean matchesAll;

    public QueryTuple(final String query, final List<BooleanClauseWithQuery> operators, final boolean matchesAll) {
        this.query = query;
        this.operators = operators;
        this.matchesAll = matchesAll;
    }
}
