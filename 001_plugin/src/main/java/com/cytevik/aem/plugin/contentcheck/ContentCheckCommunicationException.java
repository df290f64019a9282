/*
 * Unchecked exception that adds only plain, message and cause constructors, so callers need not
 * declare it.
 */
package com.cytevik.aem.plugin.contentcheck;

public class ContentCheckCommunicationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ContentCheckCommunicationException() {
		super();
	}

	public ContentCheckCommunicationException(String message) {
		super(message);
	}

	public ContentCheckCommunicationException(Throwable t) {
		super(t);
	}
}
