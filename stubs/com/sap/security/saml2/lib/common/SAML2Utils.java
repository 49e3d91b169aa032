// Stand-in for the token library's utilities: hex, SHA-1, Base64, random bytes and attribute extraction.
package com.sap.security.saml2.lib.common;

import com.sap.security.saml2.lib.attributes.AttributeValuePair;
import com.sap.security.saml2.lib.attributes.AttributeValues;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Attribute;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2AttributeStatement;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2EncryptedAttribute;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;

/** Static helpers shared by the SAML 2.0 code. */
public final class SAML2Utils {

	private static final char[] HEX = "0123456789abcdef".toCharArray();
	private static final SecureRandom RANDOM = new SecureRandom();

	private SAML2Utils() {
	}

	/** Returns the bytes as lower case hex digits (empty for null). */
	public static String byteArrayToHEXString(byte[] bytes) {
		if (bytes == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
		}
		return sb.toString();
	}

	/** Returns the SHA-1 hash of the UTF-8 bytes of the text. */
	public static byte[] calculateSha1Hash(String text) throws SAML2Exception {
		if (text == null) {
			throw new SAML2Exception("Cannot hash null");
		}
		try {
			return MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new SAML2Exception("SHA-1 is not available", e);
		}
	}

	/** Returns the Base64 encoding of the UTF-8 bytes of the text (null for null). */
	public static String encodeBase64AsString(String text) {
		return text == null ? null : Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	/** Decodes Base64 (line breaks allowed) and returns the bytes as UTF-8 text (null for null). */
	public static String decodeBase64AsString(String base64) throws SAML2Exception {
		if (base64 == null) {
			return null;
		}
		try {
			return new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new SAML2Exception("Value is not Base64 encoded", e);
		}
	}

	/** Returns the given number of cryptographically random bytes. */
	public static byte[] generateUUID(int length) {
		byte[] bytes = new byte[length];
		RANDOM.nextBytes(bytes);
		return bytes;
	}

	/** Collects the attributes of the assertion's attribute statements by name; encrypted ones are decrypted with the key, or skipped when it is null. */
	public static AttributeValues extractAttributeValues(SAML2Assertion assertion, PrivateKey decryptionKey)
			throws SAML2Exception {
		if (assertion == null) {
			throw new SAML2Exception("No assertion to extract attributes from");
		}
		AttributeValues result = new AttributeValues();
		List<SAML2AttributeStatement> statements = assertion.getAttributeStatements();
		if (statements == null) {
			return result;
		}
		for (SAML2AttributeStatement statement : statements) {
			for (SAML2Attribute attribute : statement.getAttributes()) {
				addAttribute(result, attribute);
			}
			if (decryptionKey != null) {
				for (SAML2EncryptedAttribute encrypted : statement.getEncryptedAttributes()) {
					addAttribute(result, encrypted.decrypt(decryptionKey));
				}
			}
		}
		return result;
	}

	private static void addAttribute(AttributeValues result, SAML2Attribute attribute) throws SAML2Exception {
		if (attribute.getName() == null) {
			throw new SAML2Exception("Attribute without name");
		}
		result.add(new AttributeValuePair(attribute.getName(), attribute.getAttributeValues()));
	}
}
