/*
 * Holds one content check result; its status is derived from the message and the byte size.
 */
package com.cytevik.aem.plugin.contentcheck;

import lombok.Getter;
import lombok.ToString;

@ToString
public class ContentCheckResult {
	private String message;
	@Getter
	private long id;
	@Getter
	private String title;
	private int size_bytes;
	@Getter
	private ContentCheckSummary summary;

	public int getSizeInBytes() {
		return size_bytes;
	}

	public boolean isDone() {
		return message == null && size_bytes > 0;
	}

	/**
	 * Also true when a message is set and the size is zero, a case where isDone is false.
	 */
	public boolean isExisting() {
		return size_bytes > 0 || message != null;
	}

}
