package com.sap.security.saml2.sp.sso.exception;

import javax.security.auth.login.LoginException;

/**
 * Class that implements a common exception for the Manual IdP Selection. The
 * Exception should be thrown in the situation where the login module failed to
 * process an incoming request.
 */
public class ManualIdPSelectionException extends LoginException {
  /**
   * Fixed version id; change it only when the serialized form becomes incompatible.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Creates an exception with the input <code>msg</code> as a detailed
   * exception message.
   * 
   * @param msg
   *          detail message.
   */
  public ManualIdPSelectionException(String msg) {
    // Only a message is accepted here; no underlying cause can be attached through this
    // constructor.
    super(msg);
  }
}
