// Stand-in for the token library's front-channel binding codecs: SAML 2.0 HTTP-Redirect (DEFLATE) and HTTP-POST encoding.
package com.sap.security.saml2.lib.bindings;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/** Encodes and decodes SAML messages for the HTTP-Redirect and HTTP-POST bindings. */
public final class SAML2BindingCodec {

	private static final String RSA_SHA1 = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
	private static final String RSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
	private static final String SHA1 = "http://www.w3.org/2000/09/xmldsig#sha1";

	private SAML2BindingCodec() {
	}

	/** Raw-DEFLATEs the UTF-8 XML and Base64-encodes the result. */
	public static String deflateAndEncode(String xml) {
		Deflater deflater = new Deflater(Deflater.DEFLATED, true);
		deflater.setInput(xml.getBytes(StandardCharsets.UTF_8));
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!deflater.finished()) {
			out.write(buf, 0, deflater.deflate(buf));
		}
		deflater.end();
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}

	/** Base64-decodes and raw-inflates the value into the UTF-8 XML. */
	public static String decodeAndInflate(String value) {
		Inflater inflater = new Inflater(true);
		inflater.setInput(Base64.getMimeDecoder().decode(value));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		try {
			while (!inflater.finished()) {
				int n = inflater.inflate(buf);
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					throw new IllegalArgumentException("Truncated DEFLATE data");
				}
				out.write(buf, 0, n);
			}
		} catch (DataFormatException e) {
			throw new IllegalArgumentException("Invalid DEFLATE data", e);
		} finally {
			inflater.end();
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/** Builds the HTTP-Redirect query string, signed with SigAlg/Signature when a key is given. */
	public static String buildRedirectQuery(String paramName, String xml, String relayState, PrivateKey keyOrNull, String digestAlgorithmUriOrNull) {
		StringBuilder query = new StringBuilder(paramName).append('=').append(encode(deflateAndEncode(xml)));
		if (relayState != null) {
			query.append("&RelayState=").append(encode(relayState));
		}
		if (keyOrNull != null) {
			String sigAlg = SHA1.equals(digestAlgorithmUriOrNull) ? RSA_SHA1 : RSA_SHA256;
			query.append("&SigAlg=").append(encode(sigAlg));
			try {
				Signature signer = Signature.getInstance(jcaName(sigAlg));
				signer.initSign(keyOrNull);
				signer.update(query.toString().getBytes(StandardCharsets.UTF_8));
				query.append("&Signature=").append(encode(Base64.getEncoder().encodeToString(signer.sign())));
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException("Signing the redirect query failed: " + e.getMessage(), e);
			}
		}
		return query.toString();
	}

	/** Appends the query to the location with '?' or, if it already has a query, '&'. */
	public static String appendQuery(String location, String query) {
		return location + (location.indexOf('?') >= 0 ? '&' : '?') + query;
	}

	/** Parses an HTTP-Redirect URL or query string. */
	public static RedirectQuery parseRedirect(String urlOrQuery) {
		if (urlOrQuery == null) {
			throw new IllegalArgumentException("No redirect query");
		}
		String query = urlOrQuery;
		int hash = query.indexOf('#');
		if (hash >= 0) {
			query = query.substring(0, hash);
		}
		int q = query.indexOf('?');
		if (q >= 0) {
			query = query.substring(q + 1);
		}
		Map<String, String> raw = new LinkedHashMap<>();
		for (String piece : query.split("&")) {
			int eq = piece.indexOf('=');
			String name = eq < 0 ? piece : piece.substring(0, eq);
			raw.put(name, eq < 0 ? "" : piece.substring(eq + 1));
		}
		String param = raw.containsKey("SAMLRequest") ? "SAMLRequest" : raw.containsKey("SAMLResponse") ? "SAMLResponse" : null;
		if (param == null || (raw.containsKey("SAMLRequest") && raw.containsKey("SAMLResponse"))) {
			throw new IllegalArgumentException("Query must carry exactly one of SAMLRequest or SAMLResponse");
		}
		StringBuilder signed = new StringBuilder(param).append('=').append(raw.get(param));
		for (String name : new String[] { "RelayState", "SigAlg" }) {
			if (raw.containsKey(name)) {
				signed.append('&').append(name).append('=').append(raw.get(name));
			}
		}
		String signature = decode(raw.get("Signature"));
		return new RedirectQuery(param, decodeAndInflate(decode(raw.get(param))), decode(raw.get("RelayState")),
				decode(raw.get("SigAlg")), signature == null ? null : Base64.getMimeDecoder().decode(signature), signed.toString());
	}

	/** Builds an auto-submitting HTML page posting the Base64 message (and RelayState) to the action URL. */
	public static String buildPostForm(String action, String paramName, String xml, String relayState) {
		StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>SAML 2.0</title></head>")
				.append("<body onload=\"document.forms[0].submit()\">\n<form method=\"post\" action=\"").append(escape(action)).append("\">\n")
				.append("<input type=\"hidden\" name=\"").append(escape(paramName)).append("\" value=\"")
				.append(Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8))).append("\"/>\n");
		if (relayState != null) {
			html.append("<input type=\"hidden\" name=\"RelayState\" value=\"").append(escape(relayState)).append("\"/>\n");
		}
		return html.append("<noscript><input type=\"submit\" value=\"Continue\"/></noscript>\n</form>\n</body></html>\n").toString();
	}

	/** Decodes a Base64 HTTP-POST parameter value into the UTF-8 XML. */
	public static String decodePostValue(String base64) {
		return new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
	}

	private static String jcaName(String sigAlg) {
		return RSA_SHA1.equals(sigAlg) ? "SHA1withRSA" : RSA_SHA256.equals(sigAlg) ? "SHA256withRSA" : null;
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	private static String decode(String value) {
		return value == null ? null : URLDecoder.decode(value, StandardCharsets.UTF_8);
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	/** A parsed HTTP-Redirect message with its binding-level signature data. */
	public static final class RedirectQuery {
		/** SAMLRequest or SAMLResponse. */
		public final String paramName;
		/** The inflated message XML. */
		public final String xml;
		/** The decoded RelayState, or null. */
		public final String relayState;
		/** The decoded SigAlg URI, or null. */
		public final String sigAlg;
		/** The signature bytes, or null when unsigned. */
		public final byte[] signature;
		/** The signed octets exactly as they appeared in the original query. */
		public final String signedOctets;

		RedirectQuery(String paramName, String xml, String relayState, String sigAlg, byte[] signature, String signedOctets) {
			this.paramName = paramName;
			this.xml = xml;
			this.relayState = relayState;
			this.sigAlg = sigAlg;
			this.signature = signature;
			this.signedOctets = signedOctets;
		}

		/** Returns whether the query is signed. */
		public boolean isSigned() {
			return signature != null;
		}

		/** Verifies the binding signature with the key; false when unsigned, unknown algorithm or invalid. */
		public boolean verify(PublicKey key) {
			String jca = sigAlg == null ? null : jcaName(sigAlg);
			if (signature == null || jca == null || key == null) {
				return false;
			}
			try {
				Signature verifier = Signature.getInstance(jca);
				verifier.initVerify(key);
				verifier.update(signedOctets.getBytes(StandardCharsets.UTF_8));
				return verifier.verify(signature);
			} catch (GeneralSecurityException e) {
				return false;
			}
		}
	}
}
