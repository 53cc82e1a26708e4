/*
 * Counts bytes read from the download. The inherited bulk reads call the single-byte read, so
 * every byte passes through the counter.
 */
package torvetia;

import java.io.IOException;
import java.io.InputStream;

class MyStream extends InputStream {

	private long totalBytes;
	private InputStream is;
	
	public MyStream (InputStream is) {
		this.is = is;
		this.totalBytes = 0;
	}
	
	public long getTotalBytes () {
		return totalBytes;
	}
	
	@Override
	public int read() throws IOException {
		int b = is.read();
		if (b != -1) totalBytes++;
		return b;
	}
}
