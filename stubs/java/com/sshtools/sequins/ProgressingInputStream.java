/* Stand-in for the progress reporting library's ProgressingInputStream, written from its callers. */
package com.sshtools.sequins;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes bytes through, reporting the percent read to a {@link Progress}.
 */
public class ProgressingInputStream extends FilterInputStream {

	private final Progress progress;
	private final long size;
	private long read;
	private int percent = -1;

	/**
	 * @param in stream to read
	 * @param progress progress
	 * @param size expected size
	 */
	public ProgressingInputStream(InputStream in, Progress progress, long size) {
		super(in);
		this.progress = progress;
		this.size = size;
	}

	@Override
	public int read() throws IOException {
		var b = super.read();
		report(b < 0 ? 0 : 1);
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		var n = super.read(b, off, len);
		report(Math.max(n, 0));
		return n;
	}

	private void report(int n) {
		read += n;
		var p = size > 0 ? (int) Math.min(100, read * 100 / size) : 0;
		if (p != percent) {
			percent = p;
			progress.progressed(p);
		}
	}
}
