package org.vallafen.lucene;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The columns of a table, by db column name, and the user's view of them ordered by column number.
 */
public class ColumnModel {

    /**
     * A LinkedHashMap keeps put order, so getInfo iterates in insertion order rather than by
     * column number.
     */
    private final Map<String, DbColumnDetails> info = new LinkedHashMap<String, DbColumnDetails>();

    private List<ColumnDescriptor> userColumns = new ArrayList<ColumnDescriptor>();

    private String[] userColumnNames = new String[0];

    private String[] internalColumnNames = new String[0];

    public void put(final String dbColumnName, final DbColumnDetails details) {
        info.put(dbColumnName, details);
    }

    /**
     * Empties info only; the user columns and both name arrays keep their values until
     * prepareUserColumns runs again.
     */
    public void clear() {
        info.clear();
    }

    public Map<String, DbColumnDetails> getInfo() {
        return info;
    }

    /**
     * Orders the columns by column number; user and internal names then line up index for index.
     */
    public void prepareUserColumns() {
        final List<DbColumnDetails> columns = new ArrayList<DbColumnDetails>(info.values());
        // Collections.sort is stable, so columns with equal numbers keep their put order.
        Collections.sort(columns, new Comparator<DbColumnDetails>() {
            @Override
            public int compare(final DbColumnDetails a, final DbColumnDetails b) {
                return Integer.compare(a.getColumnNum(), b.getColumnNum());
            }
        });
        // These are the same DbColumnDetails objects held in info, seen as their ColumnDescriptor
        // supertype.
        userColumns = new ArrayList<ColumnDescriptor>(columns);
        userColumnNames = new String[columns.size()];
        internalColumnNames = new String[columns.size()];
        for (int i = 0; i < columns.size(); i++) {
            userColumnNames[i] = columns.get(i).getColumnName();
            internalColumnNames[i] = columns.get(i).getDbColumnName();
        }
    }

    public List<ColumnDescriptor> getUserColumns() {
        return userColumns;
    }

    public String[] getUserColumnNames() {
        return userColumnNames;
    }

    public String[] getInternalColumnNames() {
        return internalColumnNames;
    }

    /**
     * @return the type of the column, or null when the model does not hold it
     */
    public String getColumnType(final String dbColumnName) {
        final DbColumnDetails details = info.get(dbColumnName);
        return details == null ? null : details.getColumnType();
    }

    /**
     * Throws NullPointerException for a column the model does not hold, unlike getColumnType.
     */
    public double getMinValue(final String dbColumnName) {
        return info.get(dbColumnName).getMinValue();
    }

    /**
     * Throws NullPointerException for a column the model does not hold.
     */
    public String getUserColumnName(final String dbColumnName) {
        return info.get(dbColumnName).getColumnName();
    }
}
