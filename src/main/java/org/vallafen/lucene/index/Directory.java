package org.vallafen.lucene.index;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

/**
 * Wraps common parameters for directories, whether local or remote.
 */
public class Directory {

	/**
	 * Starts as remote; only the location constructors set it false, and cloneAsSubDir copies it
	 * from the parent.
	 */
	boolean is_remote_dir = true;
	String dirLocation = "";
	String dirUsername = "";
	String dirHostname = "";
	String sshLocalPrefix = "";

	/**
	 * Protected constructor. Creates only an empty object. Use
	 * cloneAsSubDir to create a valid object from the parent Directory.
	 */
	protected Directory() {
	}

	/**
	 * Create a Directory for local objects.
	 * 
	 * @param location
	 *            location of the directory
	 * @param sshLocalPrefix
	 *            to connect to localhost
	 */
	public Directory(String location, String sshLocalPrefix) {
		this.is_remote_dir = false;
		this.dirLocation = location;
		this.sshLocalPrefix = sshLocalPrefix;
	}

	/**
	 * To create a Directory for local objects when "whoami" points to the owner
	 * of the files directly on localhost.
	 * 
	 * @param location
	 *            location of the directory
	 */
	public Directory(String location) {
		// The prefix is user@localhost built from the JVM's user.name; a user name u gives
		// "u@localhost".
		this(location, String.format("%s@%s", System.getProperty("user.name"),
				"localhost"));
	}

	public boolean isDirRemote() {
		return this.is_remote_dir;
	}

	public boolean exists() {
		return exists(null);
	}

	public boolean exists(String path) {

		// A null path checks dirLocation itself; otherwise the path is taken relative to
		// dirLocation.
		String toCheck = (path == null) ? this.dirLocation
				: this.dirLocation + File.separator + path;

		File dirFile = new File(toCheck);
		return dirFile.exists() && dirFile.isDirectory();
	}

	public boolean fileExists(String file) {

		// Unlike exists, a null name does not fall back to dirLocation.
		if (file == null) {
			return false;
		}

		String toCheck = this.dirLocation + "/" + file;

		File dirFile = new File(toCheck);
		return dirFile.exists() && dirFile.isFile();
	}

	public boolean patternExists(String extension) {

		if (extension == null) {
			return false;
		}

		// listFiles returns null when dirLocation is not a readable directory, hence the null test
		// below.
		File[] files = (new File(this.dirLocation))
				.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File file, String name) {
						// This matches any name suffix, not only an extension after a dot: "log"
						// also matches "catalog".
						return name.endsWith(extension);
					}
				});

		return files != null && files.length > 0; // Return true if the found array is non-0
	}

	public Directory createSubDir(String path) throws CloneNotSupportedException {

		(new File(this.dirLocation + "/" + path)).mkdirs();

		// The result keeps this object's host, user and ssh prefix, with path appended to the
		// location.
		return this.cloneAsSubDir(path);
	}

	public long freeSpace() throws IOException {
		return freeSpace(null);
	}

	/**
	 * Returns the usable free space in megabytes.
	 */
	public long freeSpace(String path) throws IOException {

		// Checking first makes a missing path fail with an IOException instead of reporting 0 free
		// megabytes.
		if (!this.exists(path)) {
			throw new IOException(path + " does not exist in " + this.toString());
		}

		String toCheck = (path == null) ? this.dirLocation
				: this.dirLocation + File.separator + path;

		File dirFile = new File(toCheck);
		if (dirFile.exists() && dirFile.isDirectory()) {
			// Integer division rounds down: 1,572,864 free bytes gives 1.
			return (dirFile.getFreeSpace() / (1024 * 1024));
		} else {
			return 0;
		}
	}

	protected Directory cloneAsSubDir(String path)
			throws CloneNotSupportedException {

		// Every field is copied by hand from an empty object, so a field added to Directory must
		// also be copied here.
		Directory cloned = new Directory();

		cloned.dirHostname = this.dirHostname;
		cloned.dirUsername = this.dirUsername;

		cloned.dirLocation = this.dirLocation + "/" + path;

		cloned.is_remote_dir = this.is_remote_dir;
		cloned.sshLocalPrefix = this.sshLocalPrefix;

		return cloned;
	}

	/**
	 * String to describe this object (useful to debug)
	 */
	@Override
	public String toString() {
		return (isDirRemote() ? String.format("%s@%s:%s", this.dirUsername,
				this.dirHostname, this.dirLocation)
				: this.dirLocation);
	}
}
