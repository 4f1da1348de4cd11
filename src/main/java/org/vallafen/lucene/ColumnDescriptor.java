/*
 * Plain holder of a column's user-facing name, type and groups; DbColumnDetails extends it, and
 * ColumnModel's user column list holds those subclass objects under this type.
 */
package org.vallafen.lucene;

import java.util.List;

/**
 * The user's side of a column: its name, type and groups.
 */
public class ColumnDescriptor {

    private String columnName;

    private String columnType;

    private List<String> columnGroups;

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(final String columnName) {
        this.columnName = columnName;
    }

    public String getColumnType() {
        return columnType;
    }

    public void setColumnType(final String columnType) {
        this.columnType = columnType;
    }

    public List<String> getColumnGroups() {
        return columnGroups;
    }

    /**
     * The list is stored as given, and the getter returns that same reference.
     */
    public void setColumnGroups(final List<String> columnGroups) {
        this.columnGroups = columnGroups;
    }
}
