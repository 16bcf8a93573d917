package com.ellefen.cloud.logging;

/**
 * Logging interface for named parameter values and messages.
 */
public interface Logger2 {
	/*
	 * Starts logging.
	 */
	public void start();
	
	/*
	 * Logs a string parameter.
	 */
	public void logString(String param, String value);
	
	/*
	 * Logs an integer parameter.
	 */
	public void logInt(String param, int value);
	
	/*
	 * Logs a long parameter.
	 */
	public void logLong(String param, long value);

	/*
	 * Logs a boolean parameter.
	 */
	public void logBoolean(String param, boolean bool);
	
	/*
	 * Logs a string array parameter.
	 */
	public void logStrings(String param, String[] values);

	/*
	 * Logs arbitrary content.
	 */
	public void log(String content);

	/*
	 * Logs a single line message.
	 */
	public void logLine(String content);

	/*
	 * Stops logging.
	 */
	public void stop();
}
