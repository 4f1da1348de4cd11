/*
 * Ordered, growable list of Rule objects; FiltersUtil fills it and Filters carries it.
 */
package org.vallafen.lucene;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules of a filter.
 */
public class Rules {

    private final List<Rule> rules = new ArrayList<Rule>();

    public void add(final Rule rule) {
        rules.add(rule);
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Rule> getRules() {
        return rules;
    }

    public int size() {
        return rules.size();
    }
}
