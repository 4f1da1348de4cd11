package org.vallafen.lucene;

import java.util.Map;

/**
 * Turns the values typed by the user above each column into filters.
 */
public class FiltersUtil {

    /**
     * DataTables sends the search text of column n as sSearch_n, n being the column number.
     */
    public static Filters createFiltersFromTopSearchDT(final Map<String, DbColumnDetails> filteredColumnsModel,
                                                       final Map<String, String> params,
                                                       final Map<String, DbColumnDetails> info) {
        final Rules rules = new Rules();
        for (final String dbColumnName : filteredColumnsModel.keySet()) {
            // A filtered column missing from info throws NullPointerException; an absent sSearch_n
            // gives null and so no rule.
            addRule(rules, dbColumnName, params.get("sSearch_" + info.get(dbColumnName).getColumnNum()), info);
        }
        return new Filters("AND", rules);
    }

    /**
     * The older parameters key the search text by the column's db name.
     */
    public static Filters createFiltersFromTopSearch(final Map<String, DbColumnDetails> filteredColumnsModel,
                                                     final Map<String, String> params,
                                                     final Map<String, DbColumnDetails> info) {
        final Rules rules = new Rules();
        for (final String dbColumnName : filteredColumnsModel.keySet()) {
            addRule(rules, dbColumnName, params.get(dbColumnName), info);
        }
        return new Filters("AND", rules);
    }

    private static void addRule(final Rules rules, final String dbColumnName, final String value,
                                final Map<String, DbColumnDetails> info) {
        // Missing or empty text adds no rule, so input with no text gives an AND of zero rules.
        if (value == null || value.length() == 0) return;
        final String type = info.get(dbColumnName).getColumnType();
        // Numeric types get an exact match; every other type, null included, gets contains.
        final boolean numeric = "Integer".equals(type) || "Float".equals(type) || "Double".equals(type);
        rules.add(new Rule(dbColumnName, numeric ? "eq" : "cn", value));
    }
}
