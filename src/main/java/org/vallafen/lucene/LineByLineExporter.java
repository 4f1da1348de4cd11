/*
 * Buffers lines into a UTF-8 writer over the given stream, each followed by a newline.
 */
package org.vallafen.lucene;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes an export one line at a time.
 */
public class LineByLineExporter {

    private final Writer writer;

    public LineByLineExporter(final OutputStream outputStream) {
        this.writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
    }

    public void exportLine(final CharSequence line) throws IOException {
        writer.append(line).append('\n');
    }

    /**
     * Flushes without closing, so the caller keeps its stream; lines may stay buffered until this
     * runs.
     */
    public void finished() throws IOException {
        writer.flush();
    }
}
