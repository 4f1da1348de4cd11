package org.vallafen.lucene;

import java.util.List;

/**
 * Rules translated for Lucene: the query string ("ops") and its clauses.
 */
public class RulesForLucene {

    /**
     * Public fields with no defaults: both start null.
     */
    public String query;

    public List<BooleanClauseWithQuery> operators;
}
