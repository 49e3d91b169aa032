/*
 * Plain mutable holder that groups SAML2 protocol messages, assertion parts, attribute values and
 * four boolean flags so they can be passed along as one object. It has no logic: each setter
 * stores the given reference as is, with no checks or copying, and the matching getter returns it
 * unchanged, so a null passed in is kept and handed back. Object fields stay null and flags stay
 * false until set, so readers must allow for unset values; no call order is required.
 */
package com.sap.security.saml2.commons;

import com.sap.security.saml2.lib.attributes.AttributeValues;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2AuthnStatement;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NewID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2SubjectConfirmation;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2AuthRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2LogoutRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ManageNameIDRequest;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ManageNameIDResponse;
import com.sap.security.saml2.lib.interfaces.protocols.SAML2ResponseBase;

public class AuditData{
    /**
     * Typed by the common response base, so any response subtype fits here; it is separate from
     * mniResponse, which has its own typed slot.
     */
    private SAML2ResponseBase saml2ResponseBase;
    private SAML2Assertion assertion;
    private SAML2LogoutRequest logoutRequest;
    private SAML2ManageNameIDRequest mniRequest;
    private SAML2ManageNameIDResponse mniResponse;
    /**
     * Name ID and new ID are separate fields, so setting one leaves the other as it was.
     */
    private SAML2NameID nameID;
    private SAML2NewID newNameID;
    private SAML2SubjectConfirmation subConf;
    private SAML2AuthnStatement authnStatement;
    private SAML2AuthRequest saml2AuthnRequest;
    private AttributeValues attrValues;
    /**
     * The flags are plain booleans that default to false, and nothing links them to the objects
     * above, so callers must set them to match the assertion or name ID they store.
     */
    private boolean isAssertionEncrypted;
    private boolean isSAML2NameIDEncrypted;
    /**
     * Kept apart from signed so a signature at the binding level can be recorded independently of
     * the signed flag.
     */
    private boolean signedOnBindingLevel;
    private boolean signed;


    public boolean isSignedOnBindingLevel() {
      return signedOnBindingLevel;
    }
  
    public void setSignedOnBindingLevel(boolean signedOnBindingLevel) {
      this.signedOnBindingLevel = signedOnBindingLevel;
    }
    
    public boolean isSigned() {
      return signed;
    }
  
    public void setSigned(boolean signed) {
      this.signed = signed;
    }
    /**
     * The accessors drop the "is" from the field name, so the property is assertionEncrypted.
     */
    public boolean isAssertionEncrypted() {
        return isAssertionEncrypted;
      }
    
      public void setAssertionEncrypted(boolean isAssertionEncrypted) {
        this.isAssertionEncrypted = isAssertionEncrypted;
      }
    
      public boolean isSAML2NameIDEncrypted() {
        return isSAML2NameIDEncrypted;
      }
    
      public void setSAML2NameIDEncrypted(boolean isSAML2NameIDEncrypted) {
        this.isSAML2NameIDEncrypted = isSAML2NameIDEncrypted;
      }
    
    /**
     * Get the assertion
     * @return the assertion
     */
      public SAML2Assertion getAssertion() {
        return assertion;
      }
    /**
     * Set the assertion
     * @param assertion the assertion
     */
      public void setAssertion(SAML2Assertion assertion) {
        this.assertion = assertion;
      }
    /**
     * Get the name ID
     * @return the name ID 
     */
      public SAML2NameID getNameID() {
        return nameID;
      }
    /**
     * Set the name ID
     * @param nameID the name ID 
     */
      public void setNameID(SAML2NameID nameID) {
        this.nameID = nameID;
      }
      public SAML2NewID getNewNameID() {
        return newNameID;
      }

      public void setNewNameID(SAML2NewID newNameID) {
        this.newNameID = newNameID;
      }
      public SAML2SubjectConfirmation getSubConf() {
        return subConf;
      }
    
      public void setSubConf(SAML2SubjectConfirmation subConf) {
        this.subConf = subConf;
      }
      public SAML2AuthnStatement getAuthnStatement() {
        return authnStatement;
      }
    
      public void setAuthnStatement(SAML2AuthnStatement authnStatement) {
        this.authnStatement = authnStatement;
      }
    
      public AttributeValues getAttrValues() {
        return attrValues;
      }
    
      public void setAttrValues(AttributeValues attrValues) {
        this.attrValues = attrValues;
      }
    public SAML2ResponseBase getSaml2ResponseBase() {
        return saml2ResponseBase;
    }

    public void setSaml2ResponseBase(SAML2ResponseBase saml2ResponseBase) {
    		this.saml2ResponseBase = saml2ResponseBase;
    }


    public SAML2LogoutRequest getLogoutRequest() {
    		return logoutRequest;
    }

    public void setLogoutRequest(SAML2LogoutRequest logoutRequest) {
    	this.logoutRequest = logoutRequest;
    }
    /**
     * The Manage-NameID request and response have their own fields, so setting one leaves the
     * other unchanged.
     */
    public void setMNIRequest(SAML2ManageNameIDRequest mniRequest) {
     		 this.mniRequest = mniRequest;
 	}
    public void setMNIResponse(SAML2ManageNameIDResponse mniResponse) {
		 this.mniResponse = mniResponse;
     }
    public SAML2ManageNameIDRequest getMNIRequest() {
 		return mniRequest;
 	}
 	public SAML2ManageNameIDResponse getMNIResponse() {
 		return mniResponse;
     }
	/**
	 * The authentication request is stored apart from the responses, so an object can hold both a
	 * request and a response.
	 */
	public SAML2AuthRequest getSaml2AuthnRequest() {
		return saml2AuthnRequest;
	}

	public void setSaml2AuthnRequest(SAML2AuthRequest saml2AuthnRequest) {
		this.saml2AuthnRequest = saml2AuthnRequest;
	}
}
