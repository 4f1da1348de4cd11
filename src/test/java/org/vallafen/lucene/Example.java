/*
 * Writes TestIndex's table to the folder named by the first argument or a fresh temporary path,
 * opens it with BaseLuceneConnection and prints the column names, row count, a sorted page, rows
 * found by a DataTables-style name search and a tab-separated export.
 */
package org.vallafen.lucene;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes a small index, opens it with a BaseLuceneConnection and prints what it serves.
 */
public class Example {

    public static void main(final String[] args) throws Exception {
        final File dir = args.length > 0 ? new File(args[0]) : File.createTempFile("example", "-index");
        // createTempFile makes a file; deleting it leaves its unique name free for the index
        // folder.
        dir.delete();
        TestIndex.write(dir);
        final BaseLuceneConnection connection = new BaseLuceneConnection(dir.getPath()) {
        };
        final List<String> columns = Arrays.asList(connection.getInternalColumnNames());
        System.out.println("index: " + dir);
        System.out.println("columns: " + Arrays.toString(connection.getUserColumnNames()) + " as " + columns);
        System.out.println("rows: " + connection.countRows());

        System.out.println("page sorted by count desc:");
        // Count descending gives gamma|delta 7, zeta 5, alpha beta 3.
        for (final String[] row : connection.windowedQueryWhere(columns, null, null, "col_1 desc", 0, 3)) {
            System.out.println("  " + Arrays.toString(row));
        }

        final Map<String, String> params = new HashMap<String, String>();
        params.put("sEcho", "1");
        params.put("sSearch_0", "alpha");
        final QueryTuple tuple = connection.filter(connection.columnModel.getInfo(), params, 10);
        System.out.println("rows whose name has the word alpha: " + connection.countRowsWhere(tuple.query, tuple.operators));
        for (final String[] row : connection.windowedQueryWhere(columns, tuple.query, tuple.operators, "col_0 asc", 0, 10)) {
            System.out.println("  " + Arrays.toString(row));
        }

        System.out.println("export of rows with count in [3 TO 7]:");
        // Counts 3, 7 and 5 qualify; score ascending orders them alpha beta 1.5, zeta 2.0,
        // gamma|delta 2.5.
        connection.exportQueryWhere(System.out, columns, "col_1:[3 TO 7]", Collections.<BooleanClauseWithQuery>emptyList(), "col_2 asc");
        connection.close();
    }
}
