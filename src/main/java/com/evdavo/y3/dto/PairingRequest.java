package com.evdavo.y3.dto;

/**
 * Pending pairing request as sent to a paired device; read by XmlSerializer.pairingRequestToXml.
 * Every field starts null.
 */
public class PairingRequest {
	public String id;
	public String date;
	public String label;
	public String parameters;
	public String challenge;
	public String type;
	public String securityCode;
}
