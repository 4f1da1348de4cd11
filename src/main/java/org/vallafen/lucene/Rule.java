package org.vallafen.lucene;

/**
 * A search rule: a column, an operation (eq, ne, cn, gt, ge, lt, le) and the value typed by the user.
 */
public class Rule {

    private final String field;

    private final String operation;

    /**
     * The user's text, kept unchanged, even when it does not parse as a number.
     */
    private final String data;

    public Rule(final String field, final String operation, final String data) {
        this.field = field;
        this.operation = operation;
        this.data = data;
    }

    public String getField() {
        return field;
    }

    public String getOperation() {
        return operation;
    }

    public String getData() {
        return data;
    }
}
