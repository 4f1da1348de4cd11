// Stand-in for edu.cornell.med.icb:icb-utils, which no registry reached here serves: only what this project calls.
package edu.cornell.med.icb.maps;

import java.util.LinkedHashMap;

/**
 * A line of a tab-separated file: column name to cell, read as the type asked for.
 */
public class LinkedHashToMultiTypeMap<T> extends LinkedHashMap<T, String> {

    public String getString(final T key) {
        return get(key);
    }

    public int getInt(final T key) {
        return Integer.parseInt(get(key));
    }
}
