/*
 * Tests BaseLuceneConnection on the four-row table TestIndex writes into a fresh temporary folder
 * before each test: column model, counts, sorted pages, filters from request parameters, criteria
 * rules and export, with every expected value following from TestIndex.ROWS.
 */
package org.vallafen.lucene;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.search.BooleanClause;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BaseLuceneConnectionTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private BaseLuceneConnection connection;

    private final List<String> columns = Arrays.asList("col_0", "col_1");

    private final List<BooleanClauseWithQuery> noOps = new ArrayList<BooleanClauseWithQuery>();

    @Before
    public void open() throws Exception {
        TestIndex.write(folder.getRoot());
        connection = new BaseLuceneConnection(folder.getRoot().getPath()) {
        };
    }

    @After
    public void close() throws Exception {
        connection.close();
    }

    /**
     * Collects each row's first cell, which is the name when col_0 leads the column list.
     */
    private List<String> names(final List<String[]> rows) {
        final List<String> names = new ArrayList<String>();
        for (final String[] row : rows) {
            names.add(row[0]);
        }
        return names;
    }

    /**
     * Metadata lines arrive in the order 2, 0, 3, 1 and include col_0_s; the expected names come
     * back ordered by that number without the sort field.
     */
    @Test
    public void columnModelLeavesOutSortFieldsAndLinesUpNames() throws Exception {
        assertTrue(connection.tableExists());
        assertEquals(4, connection.countRows());
        assertArrayEquals(new String[]{"name", "count", "score"}, connection.getUserColumnNames());
        assertArrayEquals(new String[]{"col_0", "col_1", "col_2"}, connection.getInternalColumnNames());
        assertEquals("Integer", connection.getUserColumns().get(1).getColumnType());
    }

    /**
     * Worked counts: alpha matches two names; [3 TO 7] includes 3, 7 and 5 but not -1; [1.0 TO
     * 2.0] holds 1.5 and 2.0; braces exclude both ends, leaving only 5.
     */
    @Test
    public void countsRowsOfQueryStrings() throws Exception {
        assertEquals(2, connection.countRowsWhere("col_0:alpha", noOps));
        assertEquals(3, connection.countRowsWhere("col_1:[3 TO 7]", noOps));
        assertEquals(2, connection.countRowsWhere("col_2:[1.0 TO 2.0]", noOps));
        assertEquals(1, connection.countRowsWhere("col_2:[2.0 TO 2.49999999]", noOps));
        assertEquals(1, connection.countRowsWhere("col_1:{3 TO 7}", noOps));
    }

    @Test
    public void pagesSortedByVisibleColumnAndLeavesValuesBelowMinimumEmpty() throws Exception {
        // The first switch sorts count ascending, so -1 comes first with an empty cell, below the
        // minimum 0, then 3.
        connection.switchVisibleColumnSortOrder(1);
        final List<String[]> asc = connection.windowedQueryWhere(columns, null, null, null, 0, 2);
        assertArrayEquals(new String[]{"alpha;omega", ""}, asc.get(0));
        assertArrayEquals(new String[]{"alpha beta", "3"}, asc.get(1));

        // Switching again sorts descending, 7, 5, 3, -1; offset 1 with maximum 2 gives zeta and
        // alpha beta, while the match count still reports all 4.
        connection.switchVisibleColumnSortOrder(1);
        final List<String[]> desc = connection.windowedQueryWhere(columns, null, null, null, 1, 2);
        assertEquals(Arrays.asList("zeta", "alpha beta"), names(desc));
        assertEquals(4, connection.getNumQueryMatching());

        // An explicit sortingDetails wins over the switched count order: zeta leads by name, not
        // gamma|delta.
        final List<String[]> byName = connection.windowedQueryWhere(columns, "", noOps, "col_0 desc", 0, 1);
        assertEquals(Arrays.asList("zeta"), names(byName));

        // A maximum of zero returns no rows but still sets the match count.
        assertEquals(0, connection.windowedQueryWhere(columns, "", noOps, "col_0 desc", 0, 0).size());
        assertEquals(4, connection.getNumQueryMatching());
    }

    @Test
    public void filtersFromDataTablesAndOlderParameters() throws Exception {
        final Map<String, DbColumnDetails> model = connection.columnModel.getInfo();
        // Only this map carries sEcho; sSearch_1 is empty so yields no rule, and the text given to
        // the Double column is expected not to narrow the two alpha rows.
        final Map<String, String> dataTables = new HashMap<String, String>();
        dataTables.put("sEcho", "1");
        dataTables.put("sSearch_0", "alpha");
        dataTables.put("sSearch_1", "");
        dataTables.put("sSearch_2", "not a number");
        QueryTuple tuple = connection.filter(model, dataTables, 10);
        assertFalse(tuple.matchesAll);
        assertEquals(Arrays.asList("alpha beta", "alpha;omega"),
                names(connection.windowedQueryWhere(columns, tuple.query, tuple.operators, "col_0 asc", 0, 10)));

        final Map<String, String> older = new HashMap<String, String>();
        // Older parameters key by db name; the Integer column gives an eq rule, matching only the
        // row with count 7.
        older.put("col_1", "7");
        tuple = connection.filter(model, older, 10);
        assertEquals(Arrays.asList("gamma|delta"),
                names(connection.windowedQueryWhere(columns, tuple.query, tuple.operators, "col_0 asc", 0, 10)));

        tuple = connection.filter(model, new HashMap<String, String>(), 10);
        assertTrue(tuple.matchesAll);
        assertEquals(4, connection.windowedQueryWhere(columns, tuple.query, tuple.operators, "col_0 asc", 0, 10).size());
    }

    /**
     * Reads field, operation, data triples; Rule is written out in full because org.junit.Rule is
     * imported.
     */
    private Rules rules(final String... fieldOpData) {
        final Rules rules = new Rules();
        for (int i = 0; i < fieldOpData.length; i += 3) {
            rules.add(new org.vallafen.lucene.Rule(fieldOpData[i], fieldOpData[i + 1], fieldOpData[i + 2]));
        }
        return rules;
    }

    @Test
    public void criteriaRulesBecomeClausesOfAnOpsQuery() throws Exception {
        // Lowercase or gives SHOULD clauses: count above 5 finds gamma|delta, name eq finds zeta,
        // two in all.
        RulesForLucene any = connection.criteriaRulesForLucene("or", rules("col_1", "gt", "5", "col_0", "eq", "zeta"));
        assertEquals("ops", any.query);
        assertEquals(BooleanClause.Occur.SHOULD, any.operators.get(0).getOccur());
        assertEquals(2, connection.countRowsWhere(any.query, any.operators));

        // Count at least 3 keeps three rows, ne drops zeta, score at most 2.0 drops gamma|delta at
        // 2.5, leaving alpha beta.
        RulesForLucene all = connection.criteriaRulesForLucene("AND", rules("col_1", "ge", "3", "col_0", "ne", "zeta",
                "col_2", "le", "2.0"));
        assertEquals(BooleanClause.Occur.MUST_NOT, all.operators.get(1).getOccur());
        assertEquals(1, connection.countRowsWhere(all.query, all.operators));

        // Only 3 counts, as -1 sits below the column minimum 0; for score below 1.0 the row at the
        // minimum 0.5 itself is expected to count.
        RulesForLucene below = connection.criteriaRulesForLucene("and", rules("col_1", "lt", "5"));
        assertEquals(1, connection.countRowsWhere(below.query, below.operators));

        RulesForLucene atMinimum = connection.criteriaRulesForLucene("and", rules("col_2", "lt", "1.0"));
        assertEquals(1, connection.countRowsWhere(atMinimum.query, atMinimum.operators));
    }

    @Test
    public void exportWritesHeaderThenRows() throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header holds user names tab-separated; count descending puts 3 before -1, which
        // exports as an empty cell.
        connection.exportQueryWhere(out, columns, "col_0:alpha", noOps, "col_1 desc");
        assertEquals("name\tcount\nalpha beta\t3\nalpha;omega\t\n", out.toString("UTF-8"));

        out.reset();
        // Reordering the column list reorders both header and cells.
        connection.exportQueryWhere(out, Arrays.asList("col_1", "col_0"), "col_0:alpha", noOps, "col_1 desc");
        assertEquals("count\tname\n3\talpha beta\n\talpha;omega\n", out.toString("UTF-8"));
    }
}
