/*
 * Stand-in for com.google.step2.AuthResponseHelper (Google Step2 OpenID library, served by no Maven
 * registry). Reads an openid4java VerificationResult.
 */
package com.google.step2;

import org.openid4java.discovery.Identifier;
import org.openid4java.message.Message;
import org.openid4java.message.MessageException;
import org.openid4java.message.ax.AxMessage;
import org.openid4java.message.ax.FetchResponse;

public class AuthResponseHelper {
	public enum ResultType {
		AUTH_SUCCESS, AUTH_FAILURE
	}

	private final org.openid4java.consumer.VerificationResult verificationResult;

	AuthResponseHelper(org.openid4java.consumer.VerificationResult verificationResult) {
		this.verificationResult = verificationResult;
	}

	public ResultType getAuthResultType() {
		return verificationResult.getVerifiedId() != null ? ResultType.AUTH_SUCCESS : ResultType.AUTH_FAILURE;
	}

	public Identifier getClaimedId() {
		return verificationResult.getVerifiedId();
	}

	/** The value the provider returned for the attribute, or null. */
	public String getAxFetchAttributeValue(Step2.AxSchema attribute) throws MessageException {
		Message authResponse = verificationResult.getAuthResponse();
		if (authResponse == null || !authResponse.hasExtension(AxMessage.OPENID_NS_AX))
			return null;
		FetchResponse fetchResponse = (FetchResponse) authResponse.getExtension(AxMessage.OPENID_NS_AX);
		return fetchResponse.getAttributeValueByTypeUri(attribute.getUri());
	}
}
