/*
 * Holds one pairing challenge made of a session id, PIN, six-digit code and secret, and turns it
 * into an encrypted string and back. generateCode fills code and secret. encode joins a fresh
 * timestamp, a fixed validity and the four fields with "@/@" and encrypts the result. verify
 * decrypts such a string, refills the fields and checks the secret, the time window and the PIN.
 * The secret must be set before verify, because the decrypted secret is compared with the one
 * already held.
 */
package com.evdavo.storage.pairing;

import com.evdavo.ezcnet.Constants;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.storage.kvstorage.StoredObject;

import java.util.Date;

public class PairingChallenge extends StoredObject {
	String sessionId = "";
	String secret = "";
	String pin = "";
	String code = "";

	public PairingChallenge() {
		super();
	}

	/**
	 * @Getters And Setters
	 */

	public String getCode() {
		return code;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getSecret() {
		return secret;
	}

	public String encode(XmlResponse request)
	{
		// Without a PIN nothing is encoded and null is returned.
		if (pin == null || "".equals(pin))
		{
			return null;
		}
		StringBuilder sb = new StringBuilder();
		// The timestamp is taken at encode time rather than stored. 300000 is written as the
		// validity field, which verify multiplies by 1000.
		sb.append(EzcUtils.currentTimestamp()).append("@/@").append(300000L).append("@/@"); 
		sb.append(this.sessionId).append("@/@");
		sb.append(this.pin).append("@/@");
		sb.append(this.code).append("@/@");
		sb.append(this.secret);
		return EzcUtils.hybridEncryptWithDefaultKey(sb.toString());
	}

	//Generate a random six-digit confirmation code and keep the secret
	public String generateCode(XmlResponse request, String secret)
	{
		code = EzcUtils.generateRandomDigits(6);
		setSecret(secret);
		return code;
	}
	
	public void setSecret(String secret) {
		this.secret = secret;
	}

	public int verify(XmlResponse request, String inputPairingCode)
	{
		String decipheredData = "";
		if(!"".equals(inputPairingCode)) decipheredData = EzcUtils.hybridDecryptWithServerKey(inputPairingCode);
		if (inputPairingCode == null || "".equals(inputPairingCode)) return -999;
		sessionId = null;
		String tokens[] = Constants.SPECIAL_SEPARATOR.split(decipheredData);
		if (tokens == null || tokens.length < 6)
			return -999;
		String timestamp = tokens[0];
		String validity = tokens[1];
		// sessionId, pin and code are overwritten from the decrypted data before the secret is
		// checked, so they change even when -200 is returned.
		sessionId = tokens[2];
		pin = tokens[3];
		code = tokens[4];
		String fetchedsecret = tokens[5];
		if (!secret.equals(fetchedsecret)) return -200;
		long systime = new Date().getTime();
		long vtimestamp = EzcUtils.parseDate(timestamp).getTime();
		// Validity is read as seconds, with 1 used when it doesn't parse. A timestamp T with
		// validity 300000 gives T + 300,000,000 ms, and five minutes of slack is then allowed on
		// each end.
		long valdity = vtimestamp + (EzcUtils.parseLongOrDefault(validity, 1L) * (long)1000);
		//Tolerate five minutes of clock skew on both ends
		if (systime < vtimestamp - 300000L || systime > valdity + 300000L)
		{
			Log.logWithWriter(request == null ? "DEFAULT" : request.getConcernId(), "SAFEPAIRING-ATTACK : Requested pairing with a wrong validity date [FROM=" + vtimestamp + ",UNTIL=" + valdity + ",NOW=" + systime + "] ", 0, null);
			return -502;
		}
		// An empty PIN fails with -502, the same code as a bad window. 0 means the secret, the
		// window and the PIN all passed.
		if ("".equals(pin))
		{
			Log.logWithWriter(request == null ? "DEFAULT" : request.getConcernId(), "SAFEPAIRING-ATTACK : Requesting pairing with an invalid PIN code or User [FROM=" + vtimestamp + ",UNTIL=" + valdity + ",NOW=" + systime + "] ", 0, null);
			return -502;		
		}
		return 0;
	}


}
