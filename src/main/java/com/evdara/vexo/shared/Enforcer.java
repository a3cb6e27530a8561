/*
 * Throws an unchecked EnforceException when a condition is false, optionally with a String.format
 * message built from the extra arguments.
 */
package com.evdara.vexo.shared;

public final class Enforcer {
	public static class EnforceException extends RuntimeException {
		public EnforceException() {
			super();
		}
		
		public EnforceException(String detailMessage) {
			super(detailMessage);
		}
	}
	
	public static void enforce(boolean condition) {
		if(!condition) {
			throw new EnforceException();
		}
	}

	public static void enforce(boolean condition, String message, Object... objs) {
		if(!condition) {
			// Formatting only happens on failure.
			throw new EnforceException(String.format(message, objs));
		}
	}
}
