package org.vallafen.lucene.index;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;

public class SSHDirectory extends org.apache.lucene.store.Directory{
    private final String sshConnectionString;
    private final String proxy;
    private final String path;
    private String remoteIndexDir;
    private static Logger logger= Logger.getLogger(SSHDirectory.class);

    public static SSHDirectory getDirectory(
		String indexLocation, String proxy, String path) {
	return new SSHDirectory(indexLocation, proxy, path);
    }

    public String[] listAll() throws IOException {
	return new String[0];
    }

    public boolean fileExists(String s) throws IOException {
	return false;
    }

    public long fileModified(String s) throws IOException {
	return 0;
    }

    public void touchFile(String s) throws IOException {

    }

    public void deleteFile(String s) throws IOException {

    }

    public long fileLength(String s) throws IOException {
	return 0;
    }

    public IndexOutput createOutput(String s) throws IOException {
		return null;
    }

    public IndexInput openInput(String s) throws IOException {

		return null;
    }

    public void close() throws IOException {

    }


    public SSHDirectory(String sshConnectionString, String proxy, String path) {
		logger.debug("SSHDirectory invoked");
		if(sshConnectionString ==null) throw new NullPointerException("Index Location is null!");
	    this.sshConnectionString = sshConnectionString;
	    this.proxy=proxy;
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
