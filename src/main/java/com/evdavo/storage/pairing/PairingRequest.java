/*
 * Models one pairing request as thirteen string fields and converts it to and from a single
 * encrypted record. encode joins timestamp, a fixed validity, nonce, sessionKey, client, action,
 * devices, target, secondary, response, state, pin and requester with "@/@" and encrypts them.
 * parse decrypts such a record and reads the fields back in that order. It accepts the record only
 * inside its validity window and only with a non-empty sessionKey. getRemainingTime measures the
 * same window.
 */
package com.evdavo.storage.pairing;

import com.evdavo.ezcnet.ConcernProcessor;
import com.evdavo.ezcnet.Constants;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.storage.kvstorage.StoredObject;

import java.util.Date;
import java.util.List;

public class PairingRequest  extends StoredObject
{
	/**
	 * The nonce identifies the request, and PairingRequests builds its storage key from it.
	 */
	String nonce = "";

	String sessionKey = "";
	String client = "";
	String action = "";
	String devices = "";
	String target = "";
	String secondary = "";
	String response = "";
	String state = "";
	String pin = "";
	String requester = "";
	String timestamp = "";
	String validity = "";
	
	
	
	/**
	 * @return the response
	 */
	public String getResponse() {
		return response;
	}

	/**
	 * @param response the response to set
	 */
	public void setResponse(String response) {
		this.response = response;
	}

	public PairingRequest() {
		this(true);
	}

	/**
	 * With init true the request gets the current timestamp and a fresh nonce. With false both
	 * stay empty until parse fills them.
	 */
	public PairingRequest(boolean init) {
		super();		
		if (init) {
			timestamp = EzcUtils.currentTimestamp();
			nonce = ConcernProcessor.generateId();
		}
	}

	/**
	 * setDeviceList and getDeviceArray convert to and from the semicolon-joined devices string.
	 */
	public void setDeviceList(List deviceList) {
		this.devices = EzcUtils.joinSemicolon(deviceList);
	}

	public String[] getDeviceArray() {
		return EzcUtils.splitByDelimiter(devices, ";");
	}

	public int parse(XmlResponse request, String data)
	{
		String decipheredData = "";
		if(!"".equals(data)) decipheredData = EzcUtils.hybridDecryptWithServerKey(data);
		if (data == null || "".equals(data))
			return -999;
		//Parse data
		nonce = "";
		sessionKey = "";
		client = "";
		action = "";
		devices = "";
		target = "";
		secondary = "";
		response = "";
		state = "";
		pin = "";
		requester = "";
		String tokens[] = Constants.SPECIAL_SEPARATOR.split(decipheredData, -1);
		// Fewer than thirteen fields means a malformed record and gives -999.
		if (tokens == null || tokens.length < 13)
			return -999;
		this.timestamp = tokens[0];
		this.validity = tokens[1];
		this.nonce= tokens[2];
		this.sessionKey = tokens[3];
		this.client = tokens[4];
		this.action = tokens[5];
		this.devices = tokens[6];
		this.target = tokens[7];
		this.secondary = tokens[8];
		this.response = tokens[9];
		this.state = tokens[10];
		this.pin = tokens[11];
		this.requester = tokens[12];

		//Test values
		long systime = new Date().getTime();
		long vtimestamp = EzcUtils.parseDate(this.timestamp).getTime();
		// Here validity is added as milliseconds, with no skew allowance. A stored 300000 gives a
		// five-minute window starting at the timestamp, and 1 is used if the value doesn't parse.
		long valdity = vtimestamp + EzcUtils.parseLongOrDefault(this.validity, 1L);
		if (systime < vtimestamp || systime > valdity)
		{
			Log.logWithWriter(request == null ? "DEFAULT" : request.getConcernId(), "SAFEPAIRING-ATTACK : Requested pairing with a wrong validity date [FROM=" + vtimestamp + ",UNTIL=" + valdity + ",NOW=" + systime + "] ", 0, null);
			return -502;
		}
		// An empty sessionKey is refused with -502, the same code as a bad window.
		if ("".equals(sessionKey))
		{
			Log.logWithWriter(request == null ? "DEFAULT" : request.getConcernId(), "SAFEPAIRING-ATTACK : Requesting pairing with an invalid PIN code or User [FROM=" + vtimestamp + ",UNTIL=" + valdity + ",NOW=" + systime + "] ", 0, null);
			return -502;		
		}
		
		return 0;
	}

	public String encode()
	{	
		// Without a sessionKey nothing is encoded and null is returned.
		if (sessionKey == null || "".equals(sessionKey))
			return null;
		StringBuilder sb = new StringBuilder();
		// The stored timestamp is reused, so re-encoding a loaded request keeps its original
		// window. 300000 is written as the validity each time.
		sb.append(this.timestamp).append("@/@").append(300000L).append("@/@"); 
		sb.append(this.nonce).append("@/@");
		sb.append(this.sessionKey).append("@/@");
		sb.append(this.client).append("@/@");
		sb.append(this.action).append("@/@");
		sb.append(this.devices).append("@/@");
		sb.append(this.target).append("@/@");
		sb.append(this.secondary).append("@/@");
		sb.append(this.response).append("@/@");
		sb.append(this.state).append("@/@");
		sb.append(this.pin).append("@/@");
		sb.append(this.requester);
		return EzcUtils.hybridEncryptWithDefaultKey(sb.toString());
	}

	/**
	 * Returns the milliseconds left in the window that parse checks, clamped to 0 once it has
	 * passed. For example, timestamp T, validity 300000 and now T + 100000 give 200000.
	 */
	public long getRemainingTime() {
		long now = new Date().getTime();
		long ltime = EzcUtils.parseDate(timestamp).getTime()+ EzcUtils.parseLongOrDefault(validity, 1L);
		long vtime = ltime - now;
		if(vtime < 0) return 0;
		return vtime;
	}
	
	
	
	
	/**
	 * Getters & Setters
	 */
	public String getNonce() {
		return nonce;
	}

	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}


	public String getTarget() {
		return target;
	}
	
	public void setTarget(String target) {
		this.target = target;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}
	
	public boolean hasSecondary() {
		if (secondary == null || "".equals(secondary)) return false;
		return true;
	}
	
	public boolean hasPin() {
		if (pin == null || "".equals(pin)) return false;
		return true;
	}

	public String getSecondary() {
		return secondary;
	}

	public void setSecondary(String secondary) {
		this.secondary = secondary;
	}

	public String getTimestamp() {
		return this.timestamp;
	}

	public String getClient() {
		return client;
	}

	public void setClient(String client) {
		this.client = client;
	}

	public String getDevices() {
		return devices;
	}

	public void setDevices(String devices) {
		this.devices = devices;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	/**
	 * @return the requester
	 */
	public String getRequester() {
		return requester;
	}

	/**
	 * @param requester the requester to set
	 */
	public void setRequester(String requester) {
		this.requester = requester;
	}

}
