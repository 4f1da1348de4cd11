/*
 * Contract for one indexed table as the web layer sees it: a column model, row counts, sorted
 * pages and tab-separated exports under a query string plus clauses, and request parameters turned
 * into such queries by filter.
 */
package org.vallafen.lucene;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.apache.lucene.queryParser.ParseException;

/**
 * A connection to a table, as the web layer uses it: the column model, counts, pages, exports and filters.
 */
public interface DBConnection {

    void populateColumnModel() throws IOException;

    int countRowsWhere(String luceneQuery, List<BooleanClauseWithQuery> luceneQueryOps) throws Exception;

    int countRows() throws Exception;

    /**
     * Rows come back as String arrays in the order of columnDbNamesList; offset and maximum pick
     * the page, and sortingDetails reads like "col_1 desc".
     */
    List<String[]> windowedQueryWhere(List<String> columnDbNamesList, String whereSql,
                                      List<BooleanClauseWithQuery> whereValues, String sortingDetails,
                                      int offset, int maximum) throws IOException, ParseException;

    void exportQueryWhere(OutputStream outputStreamOrResponse, List<String> columnDbNamesList, String whereSql,
                          List<BooleanClauseWithQuery> whereValues, String sortingDetails)
            throws IOException, ParseException;

    /**
     * The tests expect matchesAll when no parameter yields a rule, as with an empty map.
     */
    QueryTuple filter(Map<String, DbColumnDetails> filteredColumnsModel, Map<String, String> params, int maxFilters);

    Filters createFiltersFromTopSearch(Map<String, DbColumnDetails> filteredColumnsModel, Map<String, String> params);

    Filters createFiltersFromTopSearchDT(Map<String, DbColumnDetails> filteredColumnsModel, Map<String, String> params);

    boolean tableExists();

    boolean tableExists(String tableName);

    void dropTable();

    String getTableName();

    String getPrimaryKeyColumnName();

    void close() throws IOException;
}
