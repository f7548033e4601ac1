/*
 * Stand-in for microlog4android's LoggerFactory, which no registry here serves: it gives a Logger
 * that logs under the class's name.
 */
package com.google.code.microlog4android;

public class LoggerFactory {

	public static Logger getLogger(Class<?> clazz) {
		return new Logger(clazz.getName());
	}
}
