/*
 * Serves Lucene index reads from a file over HTTP by fetching byte ranges on demand.
 * BufferedIndexInput calls seekInternal to set fileOffset and readInternal to fill its buffer.
 * readInternal copies bytes from an IndexCache window, and when the requested span lies outside
 * that window it first refills it with one ranged GET starting at fileOffset. The file length
 * comes from a HEAD request, is kept in the length field, and also caps each range. Clones share
 * the HTTP client and the cache with the input they were made from, so only the original shuts the
 * client down.
 */
package org.vallafen.lucene.index;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.store.BufferedIndexInput;

class HTTPIndexInput extends BufferedIndexInput {

    /**
     * Default window size in bytes; reads no longer than this are served through the shared cache.
     */
    public static final int CACHE_SIZE = 1024 * 1024;  // 1MB

    private static final String RESOURCE_DESCRIPTION = "HTTPIndexInput for ";
    private static Logger logger = Logger.getLogger(HTTPIndexInput.class);

    /**
     * Position of the next byte readInternal returns; seekInternal sets it and each read advances
     * it by the bytes copied.
     */
    private  long  fileOffset=0;
    private final String url;
    /**
     * Zero means not yet known; length() fills it from the HEAD response.
     */
    private long length=0;
    IndexCache cache;
    /**
     * Set only on copies made by clone(), so close() on a copy leaves the shared client running.
     */
    private boolean isClone;

    private DefaultHttpClient client = new DefaultHttpClient();

    protected HTTPIndexInput(String url) {
        this(url, CACHE_SIZE);
    }

    protected  HTTPIndexInput(String url, int cache_size) {
        super(RESOURCE_DESCRIPTION+url);
        this.cache = new IndexCache(cache_size);
        this.url = url;

        logger.debug(RESOURCE_DESCRIPTION+this.url+" created");

    }


    @Override
    protected void readInternal(byte[] buffer, int offset, int length) throws IOException {

        logger.trace(String.format("Reading bytes from HTTP index for %s, starting from offset: %d, bytes requested: %d", url, fileOffset, length));
        // a read longer than the cache gets a cache of its own
        IndexCache cache = length > this.cache.getSize() ? new IndexCache(length) : this.cache;

        // The span is inclusive, so a 24-byte read at offset 1000 checks 1000 to 1023; with a
        // window of 0 to 1048576 it is cached and no request is made. A fresh oversized cache
        // starts with both bounds at zero, so it is always filled.
        if (!cache.isCached(fileOffset, fileOffset+length-1)) {
            // The window runs one cache size from the read offset, clipped to the file end: at
            // offset 3000000 with a 1048576-byte cache and a 3500000-byte file, endPos becomes
            // 3500000.
            long endPos = fileOffset + cache.getSize();
            if (endPos>this.length) endPos = this.length;
            logger.trace(String.format("Updating cache from %d to %d", fileOffset, endPos));

            HttpGet httpGet = new HttpGet(url);

            // HTTP range ends are inclusive, hence endPos-1, giving bytes=3000000-3499999 in the
            // example above.
            String range = String.format("bytes=%d-%d", fileOffset, endPos-1);
            logger.trace(String.format("Requesting partial content %s", range));
            httpGet.addHeader("Range", range);

            HttpResponse httpResponse = client.execute(httpGet);
            for(Header header : httpResponse.getAllHeaders()){
                logger.trace(String.format("Returned GET header %s value %s", header.getName(), header.getValue()));
            }
            // Only 206 Partial Content is accepted, because cacheData stores the body as if it
            // began at fileOffset; the body is consumed before throwing so the connection is
            // released.
            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_PARTIAL_CONTENT) {
                EntityUtils.consume(httpResponse.getEntity());
                throw new IOException(String.format("Range %s of %s not served: %s", range, url, httpResponse.getStatusLine()));
            }

            InputStream httpInputStream = httpResponse.getEntity().getContent();
            int cachedData = cache.cacheData(httpInputStream, fileOffset, endPos);
            logger.trace(String.format("Number of bytes cached: %d", cachedData));

            EntityUtils.consume(httpResponse.getEntity());
            httpInputStream.close();

        }
        logger.trace(String.format("Reading cache from %d to %d", fileOffset, fileOffset + length));
        // The copy starts at fileOffset minus the window start, which fits an int because a window
        // is at most one cache size long.
        cache.read(buffer, fileOffset, length, offset);

        fileOffset += length;
        logger.trace(String.format("New offset: %d", fileOffset));

    }



    @Override
    protected void seekInternal(long fileOffset) throws IOException {

        logger.trace(String.format("Moving offset for %s to %d", url, fileOffset));

        // sanity check
        if (fileOffset>this.length()) throw new IOException("Requested offset is beyond the current length of the file.");

        // Only the position changes and the cached window is kept, so seeking back inside it costs
        // no request.
        this.fileOffset = fileOffset;

    }



    @Override
    public void close() throws IOException {
        // Clones share the client of the input they were cloned from
        if (!isClone) client.getConnectionManager().shutdown();
    }

    @Override
    public Object clone() {
        // Object cloning copies fields by reference, so the clone uses the same client and
        // IndexCache as this input.
        HTTPIndexInput clone = (HTTPIndexInput) super.clone();
        clone.isClone = true;
        return clone;
    }

    @Override
    public long length() {

        // Read length only the first time
        if (this.length==0) {
            HttpHead req = new HttpHead(this.url);
            try {

                HttpResponse resp = client.execute(req);
                logger.trace(String.format("Response status code of HEAD request for %s: %d, status description: %s", url, resp.getStatusLine().getStatusCode(), resp.getStatusLine().getReasonPhrase()));
				// A missing Content-Length leaves length at zero, so the HEAD request is repeated
				// on the next call.
				this.length = (resp.getFirstHeader("Content-Length")==null ? 0 : Long.valueOf(resp.getFirstHeader("Content-Length").getValue())); 
                logger.trace(String.format("Length is %d bytes", this.length));	
    			
                if (resp.getEntity()!=null) {
                	EntityUtils.consume(resp.getEntity());
                } 

            } catch (IOException e) {
              logger.warn("Failed to calculate length for "+this.url);
              // Nothing is stored on failure, so a later call tries again.
              return 0;
            }
        }

    	return this.length;

   }

    // Class to handle the caching
    class IndexCache {

        private long  startPosition=0;
        private long  endPosition=0;
        private int size=0;
        private byte[] cache;

        protected IndexCache(int size) {
            this.size = size;
            this.resetCache();
        }

        protected boolean isCached(long start, long end) {
            // endPosition is exclusive, one past the last cached byte.
            if (start >= this.startPosition && end < this.endPosition) {
                return true;
            }

            return false;
        }

        protected void resetCache() {
            cache = new byte[this.size];
            this.endPosition = 0;
            this.startPosition = 0;
        }

        protected void read(byte[] buffer, long fileOffset, int length, int destOffset) {

            System.arraycopy(this.cache, (int)(fileOffset - this.startPosition), buffer, destOffset, length);

        }

        protected int getSize() {
            return this.size;
        }

        protected int cacheData(InputStream inputStream, long startPosition, long endPosition) throws IOException {

            int len = this.size;

            int offset=0, bytesRead=0;

            this.resetCache();

            this.startPosition = startPosition;
            this.endPosition = endPosition;

            int totalBytesRead=0;
            // Reading stops at end of stream or once the array is full, since len then drops to
            // zero and read returns 0.
            while (0 < (bytesRead = inputStream.read(this.cache, offset, len))) {
                offset += bytesRead;
                totalBytesRead+=bytesRead;
                len = this.size - offset;
            }

            return totalBytesRead;
        }
    }
}
