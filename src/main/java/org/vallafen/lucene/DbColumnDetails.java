/*
 * Extends the user-facing column with what the index metadata records: the index field name, its
 * position, index and sort flags, the numeric range and whether infinities or NaN occur.
 * ColumnModel keys these objects by dbColumnName and sorts them by columnNum.
 */
package org.vallafen.lucene;

/**
 * A column as stored in the index: the user's side, plus the db column name, number, and what the index holds.
 */
public class DbColumnDetails extends ColumnDescriptor {

    private String dbColumnName;

    /**
     * Orders columns in ColumnModel.prepareUserColumns and names the DataTables parameter in
     * FiltersUtil: columnNum 1 reads sSearch_1.
     */
    private int columnNum;

    private boolean indexed;

    private boolean sortable;

    /**
     * Read through ColumnModel.getMinValue; in TestIndex the count column's minimum 0 leaves its
     * -1 value shown as an empty cell.
     */
    private double minValue;

    private double maxValue;

    /**
     * Kept apart from minValue and maxValue.
     */
    private boolean hasPosInf;

    private boolean hasNegInf;

    private boolean hasNan;

    public String getDbColumnName() {
        return dbColumnName;
    }

    public void setDbColumnName(final String dbColumnName) {
        this.dbColumnName = dbColumnName;
    }

    public int getColumnNum() {
        return columnNum;
    }

    public void setColumnNum(final int columnNum) {
        this.columnNum = columnNum;
    }

    public boolean isIndexed() {
        return indexed;
    }

    public void setIndexed(final boolean indexed) {
        this.indexed = indexed;
    }

    public boolean isSortable() {
        return sortable;
    }

    public void setSortable(final boolean sortable) {
        this.sortable = sortable;
    }

    public double getMinValue() {
        return minValue;
    }

    public void setMinValue(final double minValue) {
        this.minValue = minValue;
    }

    public double getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(final double maxValue) {
        this.maxValue = maxValue;
    }

    public boolean isHasPosInf() {
        return hasPosInf;
    }

    public void setHasPosInf(final boolean hasPosInf) {
        this.hasPosInf = hasPosInf;
    }

    public boolean isHasNegInf() {
        return hasNegInf;
    }

    public void setHasNegInf(final boolean hasNegInf) {
        this.hasNegInf = hasNegInf;
    }

    public boolean isHasNan() {
        return hasNan;
    }

    public void setHasNan(final boolean hasNan) {
        this.hasNan = hasNan;
    }
}
