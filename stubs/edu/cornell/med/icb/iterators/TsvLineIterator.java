// Stand-in for edu.cornell.med.icb:icb-utils, which no registry reached here serves: only what this project calls.
package edu.cornell.med.icb.iterators;

import edu.cornell.med.icb.maps.LinkedHashToMultiTypeMap;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The data lines of a tab-separated file whose first line names the columns; empty cells read as "".
 */
public class TsvLineIterator implements Iterable<LinkedHashToMultiTypeMap<String>> {

    private final List<LinkedHashToMultiTypeMap<String>> lines = new ArrayList<LinkedHashToMultiTypeMap<String>>();

    public TsvLineIterator(final String filename) throws IOException {
        final BufferedReader reader = new BufferedReader(new FileReader(filename));
        try {
            final String[] columns = reader.readLine().split("\t", -1);
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.length() == 0) continue;
                final String[] cells = line.split("\t", -1);
                final LinkedHashToMultiTypeMap<String> map = new LinkedHashToMultiTypeMap<String>();
                for (int i = 0; i < columns.length; i++) {
                    map.put(columns[i], i < cells.length ? cells[i] : "");
                }
                lines.add(map);
            }
        } finally {
            reader.close();
        }
    }

    @Override
    public Iterator<LinkedHashToMultiTypeMap<String>> iterator() {
        return lines.iterator();
    }
}
