/*
 * Implements a Lucene Directory on a remote host reached through the system's ssh client, while
 * reads go over HTTP. Listing, existence checks, timestamps, lengths, touching and deleting each
 * run one shell command through ssh(). Every file name is prefixed with path and single-quoted by
 * quote(). New files are built in memory and piped to the host with cat when their output is
 * closed. openInput appends the name to the proxy base and hands that to HTTPIndexInput, and no
 * connection is held between calls.
 */
package org.vallafen.lucene.index;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.RAMFile;
import org.apache.lucene.store.RAMInputStream;
import org.apache.lucene.store.RAMOutputStream;

public class SSHDirectory extends org.apache.lucene.store.Directory{
    private final String sshConnectionString;
    private final String proxy;
    private final String path;
    private String remoteIndexDir;
    private static Logger logger= Logger.getLogger(SSHDirectory.class);

    /**
     * The index location becomes the ssh connection string.
     */
    public static SSHDirectory getDirectory(
		String indexLocation, String proxy, String path) {
	return new SSHDirectory(indexLocation, proxy, path);
    }

    public String[] listAll() throws IOException {
	String files = ssh("ls -A " + quote(""), null).trim();
	// Splitting empty output would give one empty name, so an empty listing returns an empty
	// array.
	return files.length() == 0 ? new String[0] : files.split("\n");
    }

    public boolean fileExists(String name) throws IOException {
	try {
		// Any failure of ssh, not only a missing file, makes the test fail and yields false.
		ssh("test -f " + quote(name), null);
		return true;
	} catch (IOException e) {
		return false;
	}
    }

    public long fileModified(String name) throws IOException {
	// stat prints seconds since the epoch, and the result is scaled to milliseconds.
	return Long.parseLong(ssh("stat -c %Y " + quote(name), null).trim()) * 1000;
    }

    public void touchFile(String name) throws IOException {
	ssh("touch " + quote(name), null);
    }

    public void deleteFile(String name) throws IOException {
	ssh("rm " + quote(name), null);
    }

    public long fileLength(String name) throws IOException {
	return Long.parseLong(ssh("stat -c %s " + quote(name), null).trim());
    }

    /**
     * The bytes are kept in memory, since Lucene's writers seek back, and
     * written to the host when the output is closed.
     */
    public IndexOutput createOutput(final String name) throws IOException {
	final RAMFile file = new RAMFile();
	return new RAMOutputStream(file) {
		@Override
		public void close() throws IOException {
			super.close();
			// The length is read after super.close() has flushed the last buffer into the RAMFile.
			byte[] bytes = new byte[(int) file.getLength()];
			new RAMInputStream(name, file).readBytes(bytes, 0, bytes.length);
			ssh("cat > " + quote(name), bytes);
		}
	};
    }

    public IndexInput openInput(String name) throws IOException {
	// remoteIndexDir ends with a slash, so a base of idx and a name of _0.cfs give idx/_0.cfs.
	return new HTTPIndexInput(remoteIndexDir + name);
    }

    public void close() throws IOException {
	// Nothing to release: every operation runs its own ssh command
    }

    private String quote(String name) {
	// With path /data/index/ and name _0.cfs this yields '/data/index/_0.cfs', and quote("") names
	// the directory itself.
	return "'" + path + name + "'";
    }

    /**
     * Runs a command on the host through the system's ssh client.
     *
     * @param command
     *            the command, as the host's shell reads it
     * @param input
     *            bytes to send to the command, or null
     * @return what the command printed
     * @throws IOException
     *             when the command fails, with what ssh printed
     */
    private String ssh(String command, byte[] input) throws IOException {
	List<String> commandLine = new ArrayList<String>();
	commandLine.add("ssh");
	// The connection string is split on whitespace into separate arguments, so a string such as -p
	// 2222 user@host passes its options to ssh ahead of the command.
	commandLine.addAll(Arrays.asList(sshConnectionString.trim().split("\\s+")));
	commandLine.add(command);
	logger.debug("Running " + commandLine);
	Process process = new ProcessBuilder(commandLine).start();
	OutputStream stdin = process.getOutputStream();
	if (input != null) {
		stdin.write(input);
	}
	// Closing stdin marks the end of input, so commands such as cat can finish.
	stdin.close();
	String output = readAll(process.getInputStream());
	String errors = readAll(process.getErrorStream());
	try {
		// A non-zero exit status becomes an IOException carrying what ssh printed on standard
		// error, and fileExists relies on this.
		if (process.waitFor() != 0) {
			throw new IOException("ssh " + sshConnectionString + " " + command + " failed: " + errors);
		}
	} catch (InterruptedException e) {
		throw new IOException(e);
	}
	return output;
    }

    private static String readAll(InputStream in) throws IOException {
	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	byte[] buffer = new byte[8192];
	int read;
	// Reading continues until read returns -1 at end of stream.
	while ((read = in.read(buffer)) > 0) {
		bytes.write(buffer, 0, read);
	}
	in.close();
	return bytes.toString("UTF-8");
    }


    public SSHDirectory(String sshConnectionString, String proxy, String path) {
		logger.debug("SSHDirectory invoked");
		if(sshConnectionString ==null) throw new NullPointerException("Index Location is null!");
	    this.sshConnectionString = sshConnectionString;
	    this.proxy=proxy;
	    this.remoteIndexDir=proxy;
	// Both path and proxy get a trailing slash so that quote and openInput can append names
	// directly; neither may be null, since endsWith is called on each.
	if(!path.endsWith("/")){
		this.path=path+"/";
	}else{
		this.path=path;
	}
		if(!remoteIndexDir.endsWith("/")){
			remoteIndexDir+="/";
		}

    }


}
