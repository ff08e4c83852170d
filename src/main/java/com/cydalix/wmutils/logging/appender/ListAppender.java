/*
 * Stores each event as a string formatted by the appender's layout in an in-memory list, which can
 * be read through getMessages or the public field; close leaves the list unchanged.
 */
package com.cydalix.wmutils.logging.appender;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

public class ListAppender extends AppenderSkeleton {

	public List<String> messages = new LinkedList<String>();

	@Override
	protected void append(LoggingEvent event) {
		String message = getLayout().format(event);
		messages.add(message);
	}

	public void close() {
	}

	public boolean requiresLayout() {
		return true;
	}

	public List<String> getMessages() {
		return messages;
	}

}
