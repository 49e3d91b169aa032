// Stand-in for the token library's artifact implementation: SAML 2.0 type 0x0004 artifacts and their Base64 form.
package com.sap.security.saml2.lib.assertions;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Artifact;

import java.util.Base64;

/** Type 0x0004 artifact: 2-byte type code, 2-byte endpoint index, 20-byte SourceID, 20-byte message handle, Base64 encoded. */
public class SAML2ArtifactImpl implements SAML2Artifact {

	/** The type code of the artifacts this class handles. */
	public static final int TYPE_CODE = 0x0004;

	private static final int PART_LENGTH = 20;
	private static final int ARTIFACT_LENGTH = 4 + 2 * PART_LENGTH;

	private final int endpointIndex;
	private final byte[] sourceID;
	private final byte[] messageHandle;

	/** Creates an artifact from its parts; the index must fit in two bytes, SourceID and handle must have 20 bytes. */
	public SAML2ArtifactImpl(int endpointIndex, byte[] sourceID, byte[] messageHandle) {
		if (endpointIndex < 0 || endpointIndex > 0xFFFF) {
			throw new IllegalArgumentException("Endpoint index out of range 0..65535: " + endpointIndex);
		}
		if (sourceID == null || sourceID.length != PART_LENGTH || messageHandle == null
				|| messageHandle.length != PART_LENGTH) {
			throw new IllegalArgumentException("SourceID and message handle must have 20 bytes each");
		}
		this.endpointIndex = endpointIndex;
		this.sourceID = sourceID.clone();
		this.messageHandle = messageHandle.clone();
	}

	/** Decodes a Base64 artifact value; throws if it is not a well formed type 0x0004 artifact. */
	public static SAML2ArtifactImpl fromValue(String value) throws SAML2Exception {
		if (value == null) {
			throw new SAML2Exception("Artifact value is null");
		}
		byte[] bytes;
		try {
			bytes = Base64.getMimeDecoder().decode(value.trim());
		} catch (IllegalArgumentException e) {
			throw new SAML2Exception("Artifact is not Base64 encoded: " + value, e);
		}
		if (bytes.length != ARTIFACT_LENGTH) {
			throw new SAML2Exception("Artifact has " + bytes.length + " bytes instead of " + ARTIFACT_LENGTH + ": " + value);
		}
		int typeCode = ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
		if (typeCode != TYPE_CODE) {
			throw new SAML2Exception("Unsupported artifact type code " + typeCode + ": " + value);
		}
		int index = ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
		byte[] source = new byte[PART_LENGTH];
		byte[] handle = new byte[PART_LENGTH];
		System.arraycopy(bytes, 4, source, 0, PART_LENGTH);
		System.arraycopy(bytes, 4 + PART_LENGTH, handle, 0, PART_LENGTH);
		return new SAML2ArtifactImpl(index, source, handle);
	}

	@Override
	public int getTypeCode() {
		return TYPE_CODE;
	}

	@Override
	public int getEndpointIndex() {
		return endpointIndex;
	}

	@Override
	public byte[] getSourceID() {
		return sourceID.clone();
	}

	@Override
	public byte[] getMessageHandle() {
		return messageHandle.clone();
	}

	@Override
	public String getValue() {
		byte[] bytes = new byte[ARTIFACT_LENGTH];
		bytes[0] = (byte) (TYPE_CODE >> 8);
		bytes[1] = (byte) TYPE_CODE;
		bytes[2] = (byte) (endpointIndex >> 8);
		bytes[3] = (byte) endpointIndex;
		System.arraycopy(sourceID, 0, bytes, 4, PART_LENGTH);
		System.arraycopy(messageHandle, 0, bytes, 4 + PART_LENGTH, PART_LENGTH);
		return Base64.getEncoder().encodeToString(bytes);
	}

	/** Returns the Base64 value. */
	@Override
	public String toString() {
		return getValue();
	}
}
