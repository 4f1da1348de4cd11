package org.vallafen.lucene;

/**
 * Rules joined by a group operation, AND or OR.
 */
public class Filters {

    /**
     * Kept as given, with no check; FiltersUtil always passes "AND".
     */
    private final String groupOp;

    private final Rules rules;

    public Filters(final String groupOp, final Rules rules) {
        this.groupOp = groupOp;
        this.rules = rules;
    }

    public String getGroupOp() {
        return groupOp;
    }

    public Rules getRules() {
        return rules;
    }
}
