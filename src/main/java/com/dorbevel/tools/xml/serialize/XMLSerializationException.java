/*
 * A checked exception for serialization failures. It can be built from a message, a cause or both,
 * in the usual Exception way.
 */
package com.dorbevel.tools.xml.serialize;

public class XMLSerializationException extends Exception {
	private static final long serialVersionUID = 1L;

	public XMLSerializationException(String message) {
		super(message);
	}

	public XMLSerializationException(Throwable cause) {
		super(cause);
	}

	public XMLSerializationException(String message, Throwable cause) {
		super(message, cause);
	}
}
