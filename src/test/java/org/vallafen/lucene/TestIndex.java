package org.vallafen.lucene;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.NumericField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.vallafen.lucene.analysis2.SpecialSymbolAnalyzer;

/**
 * Writes a small table as this project's indexes are laid out: a document per row, numeric columns as
 * NumericField, text columns analyzed plus their untokenized "_s" sort field, and index.metadata.txt.
 * The count column's minimum is 0: a count of -1 stands for a missing value.
 */
public class TestIndex {

    static final String[][] ROWS = {
            {"alpha beta", "3", "1.5"},
            {"gamma|delta", "7", "2.5"},
            {"alpha;omega", "-1", "0.5"},
            {"zeta", "5", "2.0"},
    };

    /**
     * The metadata lines are out of column order on purpose.
     */
    static final String METADATA = "i\tfieldName\tactualFieldName\tfieldType\tfieldGroup\tfieldMinValue\tfieldMaxValue\thasPosInf\thasNegInf\thasNan\n"
            + "2\tcol_2\tscore\tDouble\tnumbers\t0.5\t2.5\tfalse\tfalse\tfalse\n"
            + "0\tcol_0\tname\tString\ttext\t\t\t\t\t\n"
            + "3\tcol_0_s\tname\tStringSortable\ttext\n"
            + "1\tcol_1\tcount\tInteger\tnumbers\t0\t7\tfalse\tfalse\tfalse\n";

    /**
     * OpenMode.CREATE replaces any index already in dir; the metadata file is written after the
     * writer closes.
     */
    public static void write(final File dir) throws IOException {
        // col_0 is analyzed by the special-symbol tokenizer, so "alpha;omega" holds the term
        // alpha.
        final IndexWriter writer = new IndexWriter(FSDirectory.open(dir),
                new IndexWriterConfig(Version.LUCENE_36, new SpecialSymbolAnalyzer(Version.LUCENE_36))
                        .setOpenMode(IndexWriterConfig.OpenMode.CREATE));
        for (final String[] row : ROWS) {
            final Document document = new Document();
            document.add(new Field("col_0", row[0], Field.Store.YES, Field.Index.ANALYZED));
            // Not analyzed and not stored: one whole-value term for sorting, never read back as a
            // cell.
            document.add(new Field("col_0_s", row[0], Field.Store.NO, Field.Index.NOT_ANALYZED));
            // The true flag indexes the number, so numeric range queries can match it.
            document.add(new NumericField("col_1", Field.Store.YES, true).setIntValue(Integer.parseInt(row[1])));
            // Stored too, so windowedQueryWhere can return the value as a cell.
            document.add(new NumericField("col_2", Field.Store.YES, true).setDoubleValue(Double.parseDouble(row[2])));
            writer.addDocument(document);
        }
        writer.close();
        // FileWriter uses the platform charset; the metadata is plain ASCII.
        final Writer metadata = new FileWriter(new File(dir, "index.metadata.txt"));
        metadata.write(METADATA);
        metadata.close();
    }
}
