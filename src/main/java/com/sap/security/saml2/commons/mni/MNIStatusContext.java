/*
 * A mutable holder for one status outcome: a referrer URL, a top-level and a second-level status
 * code, a status message, local and trusted provider identifiers and a terminate flag. Callers
 * fill it through the setters and read it back through the getters; no field is validated or
 * defaulted, so every unset string stays null.
 */
package com.sap.security.saml2.commons.mni;

public class MNIStatusContext {
	private String referrerUrl;
	private String topLevelCode;
	private String secondLevelCode;
	private String statusMessage;
	private String localProvider;
	private String trustedProvider;
	private boolean isTerminate;
	
	
	/**
	 * Renders all seven fields in one bracketed line of name=value pairs, with unset strings shown
	 * as the text null.
	 */
	@Override
	public String toString() {
		StringBuilder toString = new StringBuilder();
		toString.append("MNIStatusContext [referrerUrl=").append(referrerUrl).append(", topLevelCode=")
				.append(topLevelCode).append(", secondLevelCode=").append(secondLevelCode).append(", statusMessage=")
				.append(statusMessage).append(", localProvider=").append(localProvider).append(", trustedProvider=")
				.append(trustedProvider).append(", isTerminate=").append(isTerminate).append("]");
		return toString.toString();
	}
	public String getReferrerUrl() {
		return referrerUrl;
	}
	public void setReferrerUrl(String referrerUrl) {
		this.referrerUrl = referrerUrl;
	}
	public String getTopLevelCode() {
		return topLevelCode;
	}
	/**
	 * The primary status code passed in is stored as the top-level code that getTopLevelCode
	 * returns.
	 */
	public void setTopLevelCode(String primaryStatusCode) {
		this.topLevelCode = primaryStatusCode;
	}
	public String getSecondLevelCode() {
		return secondLevelCode;
	}
	/**
	 * In the same way, the secondary status code becomes the second-level code.
	 */
	public void setSecondLevelCode(String secondaryStatusCode) {
		this.secondLevelCode = secondaryStatusCode;
	}
	public String getStatusMessage() {
		return statusMessage;
	}
	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}
	public String getLocalProvider() {
		return localProvider;
	}
	public void setLocalProvider(String localProvider) {
		this.localProvider = localProvider;
	}
	public String getTrustedProvider() {
		return trustedProvider;
	}
	public void setTrustedProvider(String trustedProvider) {
		this.trustedProvider = trustedProvider;
	}
	public boolean isTerminate() {
		return isTerminate;
	}
	public void setTerminate(boolean isTerminate) {
		this.isTerminate = isTerminate;
	}

}
