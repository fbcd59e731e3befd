/*
 * Checked exception with the usual three constructors: none, a message, or a message with its
 * cause.
 */
package de.dortabex.models;

public class BuildersDiaryNotFoundException extends Exception {

	private static final long serialVersionUID = -8842065522285108688L;

	public BuildersDiaryNotFoundException() {
		super();
	}
	
	public BuildersDiaryNotFoundException(String message) {
		super(message);
	}
	
	public BuildersDiaryNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
