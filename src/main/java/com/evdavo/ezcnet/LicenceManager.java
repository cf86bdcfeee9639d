/*
 * Decides on first use whether the installation runs hosted, community or under an enterprise
 * licence, and exposes the result through getters. The constructor first makes sure a persistent
 * installation id exists, then reads config. A disableenterprisecheck value of 1 means hosted.
 * Otherwise the mode starts as community and, when an enterpriselicence value is set, it is
 * decrypted with the embedded RSA public key and parsed as XML; its id and maxusers are adopted
 * when its installationid matches.
 */
package com.evdavo.ezcnet;

import com.evdavo.storage.account.AccountManager;

import java.io.StringReader;
import java.security.PublicKey;

import javax.crypto.Cipher;

import org.jdom2.Element;

public class LicenceManager {

	private static LicenceManager  instance=null;
	
	/**
	 * Built on the first call and reused afterwards, so config changes made later are not
	 * reflected in its fields.
	 */
	public static LicenceManager getInstance() {
		if (instance==null) {
			instance=new LicenceManager();
		}
		return instance;
	}
	
	
	private LicenceManager() {
		try {
			initInstallationId();
			String disableEnterprise=ConfigCode.getCodeValue2("SMARTFOLDERS", "disableenterprisecheck", null);
			if ("1".equals(disableEnterprise)) {
				// Hosted version, no licence
				community=false;
				hosted=true;	
				licenceId="hosted";
			} else {
				// These defaults stay in force when no licence is configured or when any later
				// step fails.
				community=true;
				hosted=false;	
				licenceId="community";
				String encryptedLicence=ConfigCode.getCodeValue2("SMARTFOLDERS", "enterpriselicence", null);
				if (encryptedLicence!=null && !"".equals(encryptedLicence)) {
					PublicKey key = EzcUtils.loadPublicKey("-----BEGIN PUBLIC KEY-----"+
																	"MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAs/1n/lsMiggScoL+Z/HV\n"+
																	"IUJcd0odDz5Kf5yRkYi2tuuGf/zg0Yf/hMSoHhQ6Af25cx0B8mXWgvtPerUKeyws\n"+
																	"8Nmq2dM3hEz6B38oL17MteyjMTRS4jKF8Dok9RrBAgXKd3nBbJ//u2zhLC3gQIt2\n"+
																	"tsbuhZ0a0DGTEKu69gpNvFcFe26uLUZnnc9TaLo/VzE3sYOrwLKrJw+kXtvwDCwj\n"+
																	"bKYcWsWilIFbN/iDvu/2SmcIlKct/6tFTZngfNQKUs3ug8RWyVu9LfZKcqH2ERpi\n"+
																	"e55fhpRT2fmwZ5qtFxHKvcpz5vuze8fJgOnmpJmgahowARP6fHlIwS29LJ9OMhS3\n"+
																	"IfuYbN4kUggFyLoZcXbrFgq24TwUiUb+7Eiq/lvMZyFSTIY4erjwPIJfqQjes20j\n"+
																	"Ta9PpfXknaRSZtALeM3Z/N+o5TgqxKED3Ljnpm5h+acdeKM4bGoNzh3YWdSl6l76\n"+
																	"PCqB1ZF8/T6nwJlad45aqLjq0eqKmSwKJVcy7kQGmwDL4TYcF4SXh9S3ta4tU+IR\n"+
																	"utqZDCivGW36vpTouMrXBX1ek22BHTCuVOJzPnKR6RKjKvtMRLY8t6rATde6zUpc\n"+
																	"eB9EQf4sOjtBzBIQEJCbI7GL12mq4uKNz7xfbEA17yvBP0sV/usiTHcFV51OFpWf\n"+
																	"lu+Ckqv3dsKLvhSEpkP2XKMCAwEAAQ==\n"+
																	"-----END PUBLIC KEY-----\n");
					final Cipher cipher2;
					cipher2 = Cipher.getInstance("RSA");
					// Decrypting with the public key recovers only data that was encrypted with
					// the matching private key.
					cipher2.init(Cipher.DECRYPT_MODE, key);
					// The stored value is base64 text; the decrypted bytes are read as UTF-8 XML.
					String licenceXml=new String(cipher2.doFinal(Base64Codec.decode(encryptedLicence)),"UTF-8");

					Element licenceElement=XmlParser.parse(new StringReader(licenceXml)).getRootElement();
					// A licence issued for another installation id is logged and ignored, so the
					// community defaults remain.
					if (!licenceElement.getAttributeValue("installationid").equals(getInstallationId())) {
						Log.logError("Installed licence is not valid for this installation");
					} else {
						licenceId=licenceElement.getAttributeValue("id");
						// A missing or unparsable maxusers value falls back to 10.
						maxUsers=EzcUtils.parseIntOrDefault(licenceElement.getAttributeValue("maxusers"), 10);
					}
	
				} 
			}
		} catch (Exception e) {
			// Any failure, such as a missing installationid attribute or bad ciphertext, keeps
			// whatever values were already set.
			Log.logException(e);
		}
	}
	
	/**
	 * A new id is generated and saved only when none is stored, so once saved the id stays the
	 * same on later runs.
	 */
	private void initInstallationId() {
		try {
			installationId=ConfigCode.getCodeValue("SMARTFOLDERS", "enterpriseinstallationid", null);
			if (installationId==null || "".equals(installationId)) {
				installationId=ConcernProcessor.generateId();
				ConfigCode.saveCode("SMARTFOLDERS", "enterpriseinstallationid", installationId);
			}
		} catch (Exception e) {
			Log.logException(e);
		}
	}


	/**
	 * @return the community
	 */
	public boolean isCommunity() {
		return community;
	}


	/**
	 * @return the hosted
	 */
	public boolean isHosted() {
		return hosted;
	}

	
	/**
	 * @return the maxUsers
	 */
	public int getMaxUsers() {
		return maxUsers;
	}

	
	/**
	 * @return the licenceId
	 */
	public String getLicenceId() {
		return licenceId;
	}

	
	/**
	 * @return the installationId
	 */
	public String getInstallationId() {
		try {
			// Reloads from config when initInstallationId failed before setting the id.
			if (installationId==null)
				installationId=ConfigCode.getCodeValue("SMARTFOLDERS", "enterpriseinstallationid", null);
		} catch (Exception e) {
			Log.logException(e);
		}
		
		return installationId;
	}


	/**
	 * Modes other than community always allow the feature; community allows it only when
	 * AccountManager lists at least one user.
	 */
	public boolean isFeatureAllowed() {
		if (!isCommunity() )
			return true;
		AccountManager accountManager = new AccountManager();
		if (accountManager.listUsers(new XmlResponse("SMARTFOLDERS")).size()>0)
			return true;
		return false;
	}
	
	private boolean community;
	private boolean hosted=false;
	/**
	 * Default user limit, kept unless a matching licence supplies maxusers.
	 */
	private int maxUsers=10;
	private String licenceId;
	private String installationId=null;
}
