/*
 * Adds two conversion characters to log4j's pattern layout: %a prints the value of
 * AppNameFactory.getAppName and %h prints the local host name up to its first dot. The layout
 * installs a parser that builds converters for those two characters and passes every other
 * character to the base parser.
 */
package com.cydalix.wmutils.logging.layout;

import com.cydalix.wmutils.logging.AppNameFactory;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.helpers.PatternParser;
import org.apache.log4j.spi.LoggingEvent;

public class DefaultLayout extends PatternLayout {
	
	public DefaultLayout() {
		super();
	}
	
	public DefaultLayout(String pattern) {
		super(pattern);
	}
	
	@Override
	protected PatternParser createPatternParser(String pattern) {
		return (new ExtendedPatternParser(pattern));
	}

	public class ExtendedPatternParser extends PatternParser {
		
		public ExtendedPatternParser(String pattern) {
			super(pattern);
		}
		
		@Override
		protected void finalizeConverter(char c) {
			switch(c) {
			case 'a': {
				addConverter(new AppNamePatternConverter());
				// Clearing the pending literal keeps the conversion text from being printed again
				// as literal output, as the base parser does after adding its own converters.
				currentLiteral.setLength(0);
				break;
			}
			case 'h': {
				addConverter(new HostnamePatternConverter());
				currentLiteral.setLength(0);
				break;
			}
			default: {
				super.finalizeConverter(c);
				break;
			}
			}
		}

	}
	
	public class HostnamePatternConverter extends PatternConverter {
		
		private String hostname;

		/**
		 * The host name is resolved once, when the pattern is parsed, so a name such as web01.corp
		 * prints as web01. If the lookup fails, localhost is used.
		 */
		public HostnamePatternConverter() {
			try {
				String[] parts = InetAddress.getLocalHost().getHostName().split("\\.");
				hostname = parts[0];
			}
			catch(UnknownHostException e) {
				System.err.println("Could not determine hostname");
				hostname = "localhost";
			}
		}
		
		@Override
		public String convert(LoggingEvent event) {
			return (hostname);
		}

	}
	
	public class AppNamePatternConverter extends PatternConverter {
		
		public AppNamePatternConverter() {
		}
		
		@Override
		public String convert(LoggingEvent event) {
			// The application name is looked up on every event, unlike the host name.
			return (AppNameFactory.getAppName());
		}

	}
	
}
