/*
 * Unchecked exception for artifact storage failures whose toString prints the message, a CRLF,
 * then the cause's toString, or "<null>" without a cause; for example, new
 * ResolvedArtifactsException("x") prints "x:\r\n<null>".
 */
package com.sap.security.saml2.commons.exceptions;

public class ResolvedArtifactsException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Holds the same message passed to super, so toString does not depend on getMessage being
	 * overridden.
	 */
	private String message = null;
	
	public ResolvedArtifactsException(String message) {
		super(message);
		this.message = message;
	}
	
	public ResolvedArtifactsException(String message, Throwable causedBy) {
		super(message);
		// Setting the cause through initCause fixes it for good, because a later initCause call on
		// this exception throws IllegalStateException.
		this.initCause(causedBy);
		this.message = message;
	}
	
	public String toString(){
	  return this.message + ":\r\n" + ((this.getCause() == null) ? "<null>" : this.getCause().toString());
	}
	
}
