/*
 * Read-only title, text and time; PushInboxFragment prints only the time of day from date, under
 * the date header of its item.
 */
package com.belnenor.pangousa.models;

import java.io.Serializable;

/**
 * One message of an inbox item. date is in epoch milliseconds, like InboxItem's.
 */
public class InboxMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private String title;
	private String text;
	private long date;

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	public long getDate() {
		return date;
	}
}
