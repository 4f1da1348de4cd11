/*
 * Exercises SSHDirectory and HTTPIndexInput against a host: before each test Jetty serves the
 * temporary folder over HTTP, and SSHDirectory is opened with the ssh connection string, that HTTP
 * base and the same folder path. The tests search an index written there, write, list and delete a
 * file, and read by range, checking that Jetty sees the connection released after close.
 */
package org.vallafen.lucene.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.IndexOutput;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.vallafen.lucene.TestIndex;

/**
 * The host is the sshd that run-tests.sh starts (its connection string comes as -Dssh.connection);
 * the index folder's files are served over HTTP on 127.0.0.1 by Jetty.
 */
public class SSHDirectoryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Server server;

    private ServerConnector connector;

    private SSHDirectory directory;

    @Before
    public void start() throws Exception {
        final String connection = System.getProperty("ssh.connection");
        // Stops at once with how to run the tests when the property is missing.
        assertNotNull("run the tests with run-tests.sh, which starts sshd and sets ssh.connection", connection);
        final ResourceHandler files = new ResourceHandler();
        files.setResourceBase(folder.getRoot().getPath());
        server = new Server();
        // No port is set, so Jetty binds a free one, read back after start with getLocalPort.
        connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        server.setHandler(files);
        server.start();
        // Both arguments point at one folder: files written through the directory are the ones
        // Jetty serves, which the range test relies on.
        directory = SSHDirectory.getDirectory(connection,
                "http://127.0.0.1:" + connector.getLocalPort(), folder.getRoot().getPath());
    }

    @After
    public void stop() throws Exception {
        // server stays null if the property check fails before it is created.
        if (server != null) server.stop();
    }

    @Test
    public void searchesAnIndexOnTheHost() throws Exception {
        TestIndex.write(folder.getRoot());
        // TestIndex wrote to the local folder; the reader opens those same files through the
        // directory.
        final IndexReader reader = IndexReader.open(directory);
        final IndexSearcher searcher = new IndexSearcher(reader);
        assertEquals(4, reader.numDocs());
        final TopDocs alpha = searcher.search(new TermQuery(new Term("col_0", "alpha")), 10);
        assertEquals(2, alpha.totalHits);
        // An inclusive 7 to 7 range matches only gamma|delta.
        final TopDocs seven = searcher.search(NumericRangeQuery.newIntRange("col_1", 7, 7, true, true), 10);
        assertEquals(1, seven.totalHits);
        assertEquals("gamma|delta", searcher.doc(seven.scoreDocs[0].doc).get("col_0"));
        searcher.close();
        reader.close();
    }

    @Test
    public void writesListsAndDeletesFilesOnTheHost() throws Exception {
        // Eight bytes of long plus writeString's one-byte length and five bytes of probe make 14;
        // seeking back to 0 overwrites the long with 42.
        final IndexOutput output = directory.createOutput("probe.bin");
        output.writeLong(0);
        output.writeString("probe");
        output.seek(0);
        output.writeLong(42);
        output.close();

        assertTrue(directory.fileExists("probe.bin"));
        assertEquals(14, directory.fileLength("probe.bin"));
        assertTrue(Arrays.asList(directory.listAll()).contains("probe.bin"));
        assertTrue(directory.fileModified("probe.bin") > 0);
        assertEquals(42, directory.openInput("probe.bin").readLong());

        directory.deleteFile("probe.bin");
        assertFalse(directory.fileExists("probe.bin"));
        try {
            directory.fileLength("probe.bin");
            fail("fileLength of a deleted file");
        } catch (IOException expected) {
        }
    }

    @Test
    public void readsByRangeThroughItsCacheAndReleasesItsConnection() throws Exception {
        final IndexOutput output = directory.createOutput("longs.bin");
        // Eight longs make a 64-byte file.
        for (long i = 0; i < 8; i++) output.writeLong(i);
        output.close();

        final HTTPIndexInput input = new HTTPIndexInput("http://127.0.0.1:" + connector.getLocalPort() + "/longs.bin", 16);
        final byte[] longerThanTheCache = new byte[64];
        // The read spans more than the 16 given to the constructor; byte 63 is the low byte of the
        // last long, 7, as writeLong writes big-endian.
        input.readBytes(longerThanTheCache, 0, 64, false);
        assertEquals(7, longerThanTheCache[63]);
        input.close();
        // Polls up to 50 times 100 ms, since the server may see the closed connection only after
        // close returns.
        for (int wait = 0; wait < 50 && !connector.getConnectedEndPoints().isEmpty(); wait++) Thread.sleep(100);
        assertTrue(connector.getConnectedEndPoints().isEmpty());

        try {
            // missing.bin does not exist on the server, so reading it is expected to throw rather
            // than yield an error page's bytes.
            directory.openInput("missing.bin").readLong();
            fail("bytes of an error page");
        } catch (IOException expected) {
        }
    }
}
