/*
 * Holds one session record: user id, email, external id, provider, issue time, validity in
 * seconds, an optional Base64 XML payload and client info. serialize joins these fields with
 * "@/@". parse splits stored data back into them, requires a user id, and rejects a session whose
 * validity window does not contain the current time. getXmlValue reads single values out of the
 * payload.
 */
package com.evdavo.storage.session;

import com.evdavo.ezcnet.Base64Codec;
import com.evdavo.ezcnet.Constants;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.XmlParser;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.storage.kvstorage.StoredObject;

import java.io.StringReader;
import java.util.Date;

import org.jdom2.Document;
import org.jdom2.Element;

public class SessionInfo extends StoredObject {

	private String userId = "";
	private String email = "";
	private String extUid = "";
	private String provider = "";
	private String issued = "";
	private String validity = "";
	private String payload = "";
	private String clientInfo = "";
	
	public SessionInfo() {
	}

	public String getUserId() {
		return (userId!=null)?userId:"";
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getEmail() {
		return (email!=null)?email:"";
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getExtUid() {
		return (extUid!=null)?extUid:"";
	}

	public void setExtUid(String extUid) {
		this.extUid = extUid;
	}

	public String getProvider() {
		return (provider!=null)?provider:"";
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public void setIssued(String issued) {
		this.issued = issued;
	}

	public String getValidity() {
		return (validity!=null)?validity:"";
	}

	public void setValidity(String validity) {
		this.validity = validity;
	}

	public String getPayload() {
		return (payload!=null)?payload:"";
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}

	public String getClientInfo() {
		return clientInfo;
	}

	public void setClientInfo(String clientInfo) {
		this.clientInfo = clientInfo;
	}

	public String serialize() {
		return userId+"@/@"+email+"@/@"+extUid+"@/@"+provider+"@/@"+issued+"@/@"+validity+"@/@"+payload+"@/@"+clientInfo;
	}

	/**
	 * The fields are assigned before the checks, so after -110 or -501 the object still holds the
	 * rejected data. The first six fields are required, and payload and client info keep their
	 * previous values when absent.
	 */
	public int parse(XmlResponse taxWare, String data) {
		String[] content = Constants.SPECIAL_SEPARATOR.split(data);
		if (content == null || content.length < 6) {
			return -999;
		}
		userId = content[0];
		email = content[1];
		extUid = content[2];
		provider = content[3];
		issued = content[4];
		validity = content[5];
		if (content.length >= 7) {
			payload = content[6];
		}
		if (content.length >= 8) {
			clientInfo = content[7];
		}
		if ("".equals(userId)) {
			return -110;
		}
		
		// For example, issue time T with validity "1800" gives to = T + 1,800,000 ms, and the
		// session is accepted from T - 5000 to T + 1,805,000. 1L is passed as the default when
		// validity is parsed.
		final long now = new Date().getTime();
		final long from = EzcUtils.parseDate(issued).getTime();
		final long to = from + EzcUtils.parseLongOrDefault(validity, 1L)*1000L;

		if (!(now >= from - 5000L && now <= to + 5000L) ) {
			Log.logWithWriter(taxWare==null?"DEFAULT":taxWare.getConcernId(), 
					"SESSION-ATTACK : Requested session with a wrong validity date [FROM="+from+",UNTIL="+to+",NOW="+now+"]", 
					0, null);
			return -501;						
		}; // Allow +/- 5 second delta to compensate for time drift
		
		return 0;
	}
	
	/**
	 * Get a value of the XML payload, if defined with an xml payload format
	 * @param key
	 * @return Found value or null if not defined into the XML payload
	 */
	public String getXmlValue(String key) {
		// Any failure while decoding or parsing, including malformed Base64 or XML, gives null,
		// the same as a missing key. Only direct children of the root element are searched, and
		// their text is trimmed.
		try {
			if (payload == null || "".equals(payload)) {
				return null;
			}
			String xmlStr = Base64Codec.decodeString(payload);
			Document jdomDocument = XmlParser.parse(new StringReader(xmlStr));
			if (jdomDocument == null) {
				return null;
			} 
			Element root = jdomDocument.getRootElement();
			if (root == null) {
				return null;
			}
			return root.getChildTextTrim(key);
		}
		catch (Throwable t) {
			return null;
		}
	}

}
