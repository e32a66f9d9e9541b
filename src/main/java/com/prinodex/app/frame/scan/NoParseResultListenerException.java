/*
 * Checked exception that carries only a message string.
 */
package com.prinodex.app.frame.scan;

public class NoParseResultListenerException extends Exception{
	
	public NoParseResultListenerException(String errorMsg) {
		super(errorMsg);
	}
}
