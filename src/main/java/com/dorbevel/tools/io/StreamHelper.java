/*
 * Static helpers that copy a byte stream fully into memory, a file or another stream, decode it to
 * text, close resources quietly, and convert objects to and from Java serialization bytes and
 * Properties. The string, byte-array, file and URL copy variants all funnel into the single
 * buffered loop in writeStream(InputStream, OutputStream).
 */
package com.dorbevel.tools.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Helper class to read/write streams to strings, byte arrays and files
 * 
 */
public class StreamHelper {

	public static String readStream(InputStream in) throws IOException {
		return StreamHelper.readStream(in, null);
	}

	/**
	 * Reads until end of stream into memory; the input is left open for the caller.
	 */
	public static byte[] readBinaryStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StreamHelper.writeStream(in, out);
		out.close();
		return out.toByteArray();
	}

	public static String readStream(InputStream in, String encoding) throws IOException {
		byte[] data = StreamHelper.readBinaryStream(in);
		// A null encoding decodes with the platform default charset.
		return encoding == null ? new String(data) : new String(data, encoding);
	}

	public static String readStream(URL source, String encoding) throws IOException {
		InputStream in = source.openStream();
		try {
			return StreamHelper.readStream(in, encoding);
		} finally {
			in.close();
		}
	}

	public static void writeStream(InputStream in, File outFile) throws IOException {
		OutputStream out = new FileOutputStream(outFile);
		try {
			StreamHelper.writeStream(in, out);
			out.close();
		} catch (IOException ex) {
			out.close();
			outFile.delete();
			throw ex;
		}
	}

	public static void writeStream(File inFile, OutputStream out) throws IOException {
		InputStream in = new FileInputStream(inFile);
		try {
			StreamHelper.writeStream(in, out);
		} finally {
			in.close();
		}
	}

	public static void writeStream(InputStream in, OutputStream out) throws IOException {
		// Copies in 65535-byte chunks until read returns -1; a zero-byte read writes nothing, and
		// the output is flushed but left open.
		byte[] buffer = new byte[65535];
		int read;
		while ((read = in.read(buffer, 0, buffer.length)) > -1) {
			out.write(buffer, 0, read);
		}
		out.flush();
	}

	/**
	 * Any Throwable from close is swallowed and a null stream is ignored, so this can run in
	 * finally blocks without masking an earlier exception.
	 */
	public static void close(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (Throwable e) {
			}
		}
	}

	public static void close(Closeable... streams) {
		for (Closeable o : streams) {
			StreamHelper.close(o);
		}
	}

	/**
	 * All objects go into one stream in argument order; any IOException, such as a
	 * non-serializable field, yields null instead of a byte array.
	 */
	public static byte[] serialize(Serializable... objects) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			for (Object o : objects) {
				oos.writeObject(o);
			}
			oos.close();
			return bos.toByteArray();
		} catch (IOException ex) {
			return null;
		}
	}

	/**
	 * Reads objects back while the byte source still reports unread bytes; any exception,
	 * including null data or an unknown class, yields null rather than a partial list.
	 */
	public static List<Object> deserialize(byte[] data) {
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			ObjectInputStream ois = new ObjectInputStream(bis);
			List<Object> objects = new ArrayList<Object>();
			while (bis.available() > 0) {
				objects.add(ois.readObject());
			}
			ois.close();
			return objects;
		} catch (Exception ex) {
			return null;
		}
	}

	public static Properties readAsProperties(URL url) throws IOException {
		InputStream in = url.openStream();
		try {
			return StreamHelper.readAsProperties(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Properties.load on a byte stream decodes it as ISO 8859-1; the stream stays open.
	 */
	public static Properties readAsProperties(InputStream in) throws IOException {
		Properties props = new Properties();
		props.load(in);
		return props;
	}

}
