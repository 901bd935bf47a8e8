package com.dorbevel.tools.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

/**
 * InputStream that yields the bytes of a Reader's characters in a given charset, encoding at most
 * one buffer of chars per refill.
 */
public class ReaderInputStream extends InputStream {

	protected final Reader in;

	protected final Writer encoder;

	public ReaderInputStream(Reader in, String charset) {
		this(in, Charset.forName(charset));
	}

	public ReaderInputStream(Reader in) {
		this(in, Charset.defaultCharset());
	}

	/**
	 * Bytes of the last encoded chunk that read has not yet returned. The channel sets it on every
	 * write.
	 */
	int count = 0;

	protected ByteBuffer src;

	/**
	 * Field initializers run before any constructor body, so buffer is already set when its length
	 * sizes the writer here.
	 */
	public ReaderInputStream(Reader in, Charset charset) {
		this.in = in;
		// the byte buffer holds a whole encoded read and a held-back high surrogate, because the channel keeps only the last write
		CharsetEncoder charsetEncoder = charset.newEncoder();
		this.encoder = Channels.newWriter(new WritableByteChannel() {

			@Override
			public boolean isOpen() {
				return true;
			}

			@Override
			public void close() throws IOException {
			}

			@Override
			public int write(ByteBuffer src) throws IOException {
				// a view of its own, so reading does not move the position the encoder writes at
				ReaderInputStream.this.src = src.duplicate();
				ReaderInputStream.this.count = src.remaining();
				return count;
			}
		}, charsetEncoder, (int) ((buffer.length + 1) * charsetEncoder.maxBytesPerChar()));
	}

	protected final char[] buffer = new char[255];

	@Override
	public int read() throws IOException {
		// Refill only after the previous chunk is used up. At the reader's end, read is -1 and
		// nothing is written.
		if (count == 0) {
			int read = in.read(buffer);
			if (read > 0) {
				encoder.write(buffer, 0, read);
				encoder.flush();
			}
		}

		if (count == 0) { return -1; }

		count--;

		// Mask so bytes 0x80..0xFF come back as 128..255 and never clash with the -1 end marker.
		return (src.get() & 0xFF);
	}

	@Override
	public int available() throws IOException {

		if (src == null) { return 0; }
		return src.remaining();
	}

	@Override
	public void close() throws IOException {
		in.close();
	}

}
