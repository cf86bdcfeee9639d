/*
 * Three public strings that XmlSerializer.keyPairsToXml writes under a keypairs element.
 */
package com.evdavo.y3.dto;

public class KeyPairData {
	public String secretBase64;
	public String serial;
	public String controlCodeBase64;

}
