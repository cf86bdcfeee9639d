/*
 * Manages user accounts kept in a system-container B-tree index keyed by login, and builds account
 * features on top of it. Lookups open that index with options derived from a response, and
 * loadUser treats the value stored under a login as the id of a user concern. The static entry
 * points such as findUser build their own admin response first. Creating an account inserts into
 * the index and may email admin addresses, while deletion runs a fixed order: index entry,
 * external pairing, subscription, drive, then the concern. Profile data is split between fields of
 * the user concern and a per-user paymentinfo element in ConfigCode. Email allow and deny lists
 * are two further indexes, and password-reset and unblock links are one-time tokens stored in the
 * session container.
 */
package com.evdavo.storage.account;

import com.evdavo.ezcnet.ConcernProcessor;
import com.evdavo.ezcnet.Constants;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.Mailer;
import com.evdavo.ezcnet.CommandProcessor;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.ezcnet.UserCredentials;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.concern.TemplateLoader;
import com.evdavo.ezcnet.concern.EmailBuilder;
import com.evdavo.ezcnet.LicenceManager;
import com.evdavo.ezcnet.cache.IpCountryLookup;
import com.evdavo.ezcnet.Concern;
import com.evdavo.ezcnet.ConfigCode;
import com.evdavo.storage.btree.BTreeFactory;
import com.evdavo.storage.kvstorage.StoreOptions;
import com.evdavo.storage.kvstorage.Container;
import com.evdavo.storage.kvstorage.StorageLocator;
import com.evdavo.storage.kvstorage.StoreEntry;
import com.evdavo.storage.concern.IndexCursor;
import com.evdavo.storage.billing.SubscriptionService;
import com.evdavo.storage.billing.Subscription2;
import com.evdavo.storage.session.ExternalProviderPairing;
import com.evdavo.storage.drive.DriveManager;
import com.evdavo.ezcnet.commands.ApiCommands;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;

/**
 * All members are static except listUsers and searchUsers, which need an instance.
 */
public class AccountManager {

	/**
	 * Name of the system-container B-tree that holds one entry per login; every user lookup,
	 * insert and removal in this class opens it by this name.
	 */
	private static String userIndex() {
		return "IDX:SMARTFOLDERS:USERS";
	}

	/**
	 * Builds a fresh admin-workspace response and delegates to loadUser, so callers without a
	 * response can look up a user; returns null when the login is absent or the lookup throws.
	 */
	public static Concern findUser(String login) {
		XmlResponse response = new XmlResponse("SMARTFOLDERS", true);
		response.setWorkspace(UserCredentials.createAdmin());
		return loadUser(response, login);
	}

	/**
	 * Two-step lookup: the login is the key in the user index, and the entry's value is cast to
	 * String and passed to IndexCursor.loadConcern as a concern id. Any exception, including a
	 * ClassCastException from a non-String value, is logged and turned into null, so callers
	 * cannot tell a missing user from a storage failure.
	 */
	public static Concern loadUser(XmlResponse response, String login) {
		try {
			StoreOptions options = StoreOptions.createFor(response);
			Container container = Container.SYSTEM;

			Map.Entry entry = BTreeFactory.open(options, container, userIndex()).getEntry(options, login);
			if (entry == null) return null;

			String userCid = (String) entry.getValue();
			Concern concern = IndexCursor.loadConcern(response, userCid);

			return concern;
		} catch (Exception ex) {
			Log.logException(ex);
			return null;
		}
	}

	/**
	 * Uses the same index probe as loadUser but stops at the entry, so it never loads the concern;
	 * storage errors are logged and read as false.
	 */
	public static boolean userExists(XmlResponse response, String login) {
		try {
			StoreOptions options = StoreOptions.createFor(response);
			Container container = Container.SYSTEM;

			Map.Entry entry = BTreeFactory.open(options, container, userIndex()).getEntry(options, login);
			if (entry != null) return true;

			return false;
		} catch (Exception ex) {
			Log.logException(ex);
			return false;
		}
	}

    /**
     * Returns 0 on success, -740 when the login is unknown, -999 when the index removal fails, or
     * the first non-zero code from a later step. Steps run in order and stop at the first failure,
     * so a failed later step leaves the login already removed from the index while the concern,
     * and possibly the drive, remain.
     */
    public static int deleteUser(String login) {
            XmlResponse response = new XmlResponse("SMARTFOLDERS", true);
            response.setWorkspace(UserCredentials.createAdmin());
            Concern concern = loadUser(response, login);
            if (concern == null) { return -740; /* UNKNOWN login_name */ }

            // Stage 1 removing login index first :
            StoreOptions options = StoreOptions.createFor(response, false, true);
            Container container = Container.SYSTEM;

            try {
                BTreeFactory.open(options, container, userIndex()).remove(options, login);
            } catch (Exception ex) {
                Log.logException(ex);
                return -999;
            }
            // Each test of ret below follows an assignment, so the -999 start value is never
            // returned from here.
            int ret = -999;
            // A missing or empty extuid means there is no external provider pairing to remove, so
            // that step is skipped.
            String extuid = concern.getFieldTextSafe(response, "user.user.extuid");
            // Removing external user account if any
            if (extuid != null && !"".equals(extuid)) {
            	ret = ExternalProviderPairing.removeEntry(extuid);
            	if (ret != 0) return ret;
            }

            String driveId = DriveManager.toDriveId(login);
            // First clearing the subscription reference
            if (driveId != null) {
	            ret = SubscriptionService.cancelSubscription(driveId);
	            if(ret != 0) return ret;
            }
            // Then deleting related drive
            XmlResponse driveResponse = new XmlResponse(driveId);
            driveResponse.setWorkspace(UserCredentials.createAdmin());
            // A non-zero result here stops before the user concern is removed.
            ret = DriveManager.deleteDrive(driveResponse, driveId, true, false, true);
            if (ret != 0) return ret;

            // Then inline removal of user concern
            IndexCursor.deleteConcern(response, concern.getId());

            return 0;
    }

    /**
     * Returns every entry of the user index as listAll yields it; null means only that a storage
     * error was logged.
     */
    public List listUsers(XmlResponse response) {
		try {
			StoreOptions options = StoreOptions.createFor(response);
			Container container = Container.SYSTEM;

			return BTreeFactory.open(options, container, userIndex()).listAll(options);
		} catch (Exception ex) {
			Log.logException(ex);
			return null;
		}
    }

    /**
     * Passes the prefix, the count and a true flag to listKeysFiltered on the user index; errors
     * are logged and produce null.
     */
    public List searchUsers(XmlResponse response, String loginPrefix, int count) {
		try {
			StoreOptions options = StoreOptions.createFor(response);
			Container container = Container.SYSTEM;

			return BTreeFactory.open(options, container, userIndex()).listKeysFiltered(options, loginPrefix, count, true);
		} catch (Exception ex) {
			Log.logException(ex);
			return null;
		}
	}

	/**
	 * Inserts login with encodedPassword as its value into the user index, and only a failed
	 * insert returns -999. The notification afterwards is best effort: any exception while
	 * building or sending it is logged and the method still returns 0.
	 */
	public static int createUser(XmlResponse response, String login, String encodedPassword) {
		StoreOptions options = StoreOptions.createFor(response, false, true);
		Container container = Container.SYSTEM;

		try {
			BTreeFactory.open(options, container, userIndex()).insert(options, login, encodedPassword);
		} catch (Exception ex) {
			Log.logException(ex);
			return -999;
		}
		// Send email notification
		if (!LicenceManager.getInstance().isCommunity()) {
			try {
				EmailBuilder email = new EmailBuilder(response, TemplateLoader.loadTemplate("yobidrivetemplate"));
				String adminEmails = ConfigCode.getCodeValue("SMARTFOLDERS", "adminemails");
				if (adminEmails != null && !"".equals(adminEmails)) {
					String[] adminEmailList = Constants.SEMICOLON.split(adminEmails);
					for (String adminEmail : adminEmailList) {
						email.addRecipient(adminEmail);
					}
					email.setSubject("[SAMPLEBOX] User registration : " + login);
					email.setTemplateType("SYSTEM");
					// The body reports the session key as the remote address and also feeds it to
					// the country lookup, and it reports the user id as the remote host, with
					// [[BR/]] tokens placed between the parts.
					email.setBody("User account " + login + " has just been created."
							+ "[[BR/]][[BR/]]" + "RemoteAddr:" + response.getSessionKey() + " - " + IpCountryLookup.getInstance().lookup(response.getSessionKey())
							 + "[[BR/]]" + "RemoteHost:" + response.getUserId());
					email.setFooterText(response.decodeValue("\u00a92011-2012, Example Company S.A."));
					email.send();
				}
			} catch (Exception ex) {
				Log.logException(ex);
			}
		}
		return 0;
	}
	
	/**
	 * Reads user.user.preflanguage from the concern that findUser loads with its own admin
	 * response; the given response is used only to read the field.
	 */
	public static String getPreferredLanguage(XmlResponse response, String login, String defaultLanguage) {
		String preferredLanguage = null;
		Concern userConcern = AccountManager.findUser(login);
		if (userConcern != null) {
			preferredLanguage = userConcern.getFieldTextSafe(response, "user.user.preflanguage");
		}
		// Falls back when the user is unknown or has no stored preference. If getDriveLanguage
		// throws, the null or empty value is returned.
		if (preferredLanguage == null || "".equals(preferredLanguage)) {
			try {
				preferredLanguage = DriveManager.getDriveLanguage(defaultLanguage);
			} catch (Exception ex) {
				Log.logException(ex);
			}	
		}
		return preferredLanguage;
	}
	
	public static boolean isValidEmail(String email) {
		if (email == null || "".equals(email)) return false;
		int arobaseIdx = email.indexOf("@");
		if (arobaseIdx <= 0) return false;
		if (arobaseIdx == email.length() - 1) return false;
		String domain = email.substring(arobaseIdx);
		if (existsInIndex(domain, whitelistIndex())) return true;
		if (existsInIndex(email, whitelistIndex())) return true;
		if (existsInIndex(domain, blacklistIndex())) return false;
		if (existsInIndex(email, blacklistIndex())) return false;
		return true;
	}
	
	/**
	 * Builds its own response with the true flag and no workspace set, then delegates to
	 * fetchPublicKey.
	 */
	public static String getPublicKey(String login) {
		XmlResponse response = new XmlResponse("SMARTFOLDERS", true);
		return fetchPublicKey(response, login);
	}
	/**
	 * Returns the stored public-key text, with an empty field turned into null; an unknown user
	 * also gives null.
	 */
	public static String fetchPublicKey(XmlResponse response, String login) {
		Concern concern = loadUser(response, login);
		if (concern == null) return null;
		String publicKey = concern.getFieldTextSafe(response, "user.user.publickey");
		if (publicKey == null || "".equals(publicKey)) {
			return null;
		}
		return publicKey;
	}
	
	/**
	 * Reads the same field as fetchPublicKey, then EzcUtils.loadPublicKey turns the text into a
	 * java.security.PublicKey; null covers both an unknown user and an empty field.
	 */
	public static PublicKey loadPublicKey(String login) {
		XmlResponse response = new XmlResponse("SMARTFOLDERS");
		Concern concern = loadUser(response, login);
		if (concern == null) return null;
		String publicKey = concern.getFieldTextSafe(response, "user.user.publickey");
		if (publicKey == null || "".equals(publicKey)) {
			return null;
		}
		PublicKey resultKey = EzcUtils.loadPublicKey(publicKey);
		return resultKey;
	}
	
	/**
	 * Returns -760 for an unknown user and 0 without writing anything when the key is already
	 * empty. Otherwise it builds a SAVE command that sets the public-key field to empty text and
	 * returns the code from ConcernProcessor.
	 */
	public static int clearPublicKey(String login) {
		XmlResponse response = new XmlResponse("SMARTFOLDERS");
		response.setWorkspace(UserCredentials.createAdmin());
		Concern concern = loadUser(response, login);
		if (concern == null) { return -760; /* UNKNOWN_USER */ }
		String publicKey = concern.getFieldTextSafe(response, "user.user.publickey");
		if (publicKey == null || "".equals(publicKey)) {
			return 0;  // Nothing to change
		}
		// The concern element names the user concern by id and marks it with istemplate 0; the
		// nested ids user, user and publickey follow the same order as the parts of the field path
		// read above.
		Element concernElement = new Element("concern");
		concernElement.setAttribute("id", concern.getId());
		concernElement.setAttribute("istemplate", "0");
		
		Element tabElement = new Element("tab");
		tabElement.setAttribute("id", "user");

		Element refsElement = new Element("refs");
		refsElement.setAttribute("id", "user");
		
		Element refElement = new Element("ref");
		refElement.setAttribute("id", "publickey");
		refElement.setText("");
		
		// Element tree: concern > tab > refs > ref
		concernElement.addContent(tabElement);
		tabElement.addContent(refsElement);
		refsElement.addContent(refElement);		

        // The action child carries type CHANGE and name SAVE; saveCustomDrives appends the same
        // action to its own command.
        Element action = new Element("action");
        action.setAttribute("type", "CHANGE");
        action.setAttribute("name", "SAVE");

        concernElement.addContent(action);

        // The command runs under the concern id of the given response.
        return ConcernProcessor.processCommands(response.getConcernId(), concernElement, response);
	}// Change the user profile
	// Note : Providing any "null" valued parameter unchanges this parameter
	public static int updateProfile(String email, String firstname, String lastname, String language,
			String subcompany, String subvatnumber, String subaddress, String subzip, String subcity, String subcountry, 
			String subvattype, String subrcsnumber) {

		// The email is the lookup key for both stores: the user concern, reached through
		// getProfile, and the paymentinfo config element. Returns 0 on success, the
		// saveUserProfile code if that save fails, or -999 if reading or storing paymentinfo
		// throws. A failure in the name part returns before payment data is touched.
		XmlResponse response = new XmlResponse("SMARTFOLDERS");
		response.setWorkspace(UserCredentials.createAdmin());

		// updatedProfile decides whether saveUserProfile runs; updatedLogin decides whether the
		// user is emailed. Name and payment changes set updatedLogin, but a language change alone
		// does not.
		boolean updatedProfile = false;
		boolean updatedLogin = false;
		
		// If the current profile cannot be read, the comparisons below run against the fields of a
		// fresh Subscriber.
		Subscriber profValues = new Subscriber();

		try {
			Subscriber currentValues = AccountManager.getProfile(email);
			if (currentValues != null) {
				profValues = currentValues;
			}
		} catch (Exception ex) {
			Log.logException(ex);
		}
                
        // Only arguments that differ from the stored values are added to the request. Example:
        // firstname "Ann" against a stored "Ann" and lastname "Lee" against a stored "Li" sends
        // only lastname, and if no field differs the save is skipped.
        if (firstname != null || lastname != null || language != null) {
            Element request = new Element("request");
    		EzcUtils.addChildElement(request, "y3mode", "1");
    		EzcUtils.addChildElement(request, "email", email);

    		if (firstname != null && !firstname.equals(profValues.firstname)) {
    			EzcUtils.addChildElement(request, "firstname", firstname);
    			updatedProfile = true;
    			updatedLogin = true;
    		}
    		if (lastname != null && !lastname.equals(profValues.lastname)) {
    			EzcUtils.addChildElement(request, "lastname", lastname);
    			updatedProfile = true;
    			updatedLogin = true;
    		}
    		if (language != null && !language.equals(profValues.language)) {
    			EzcUtils.addChildElement(request, "language", language);
    			updatedProfile = true;
    		}
    		
    		if (updatedProfile) {
    	        int result = ApiCommands.saveUserProfile(request, response);
    	        if (result != 0) return result;
    		}
        }
		
		// Payment fields live in one paymentinfo element per user; the stored element is reused,
		// or a new one is created, and only the changed children are replaced.
		if (subcompany != null || subvatnumber != null || subaddress != null || subzip != null ||
			subcity != null || subcountry != null || subvattype != null || subrcsnumber != null) {
			try {
				Element paymentinfo = ConfigCode.getElementForUser(response, "paymentinfo", email, false);

				if (paymentinfo == null) {
					paymentinfo = new Element("paymentinfo");
				}

				if (subcompany != null && !subcompany.equals(profValues.company)) {
					// removeChild drops the first child with that name before the new one is
					// appended, so repeated updates replace the value rather than pile up copies.
					paymentinfo.removeChild("subcompany");
					EzcUtils.addChildElement(paymentinfo, "subcompany", subcompany);
					updatedLogin = true;
				}

				if (subvatnumber != null && !subvatnumber.equals(profValues.vatNumber)) {
					paymentinfo.removeChild("subvatnumber");
					EzcUtils.addChildElement(paymentinfo, "subvatnumber", subvatnumber);
					updatedLogin = true;
				}

				if (subaddress != null && !subaddress.equals(profValues.address)) {
					paymentinfo.removeChild("subaddress");
					EzcUtils.addChildElement(paymentinfo, "subaddress", subaddress);
					updatedLogin = true;
				}

				// The argument is called subzip, but the child element is subzipcode, the name
				// that checkProfileComplete and readProfile read.
				if (subzip != null && !subzip.equals(profValues.zipcode)) {
					paymentinfo.removeChild("subzipcode");
					EzcUtils.addChildElement(paymentinfo, "subzipcode", subzip);
					updatedLogin = true;
				}

				if (subcity != null && !subcity.equals(profValues.city)) {
					paymentinfo.removeChild("subcity");
					EzcUtils.addChildElement(paymentinfo, "subcity", subcity);
					updatedLogin = true;
				}

				if (subcountry != null && !subcountry.equals(profValues.country)) {
					paymentinfo.removeChild("subcountry");
					EzcUtils.addChildElement(paymentinfo, "subcountry", subcountry);
					updatedLogin = true;
				}

				if (subvattype != null && !subvattype.equals(profValues.vatType)) {
					paymentinfo.removeChild("subvattype");
					EzcUtils.addChildElement(paymentinfo, "subvattype", subvattype);
					updatedLogin = true;
				}

				if (subrcsnumber != null && !subrcsnumber.equals(profValues.rcsNumber)) {
					paymentinfo.removeChild("subrcsnumber");
					EzcUtils.addChildElement(paymentinfo, "subrcsnumber", subrcsnumber);
					updatedLogin = true;
				}
				
				// The element is stored whenever this block runs, even if no child changed.
				ConfigCode.store(response.getConcernId(), "codes", "paymentinfo", email, paymentinfo);
			} catch (Exception ex) {
				// Any failure reading or storing payment data returns -999; a name change already
				// saved above stays saved.
				return -999;
			}

		}

		// Sends to the profile's own email, with the first and last name arguments in the body and
		// null turned into empty text; this part is not inside a try, so a send failure propagates
		// to the caller.
		if (updatedLogin && !LicenceManager.getInstance().isCommunity()) {
			EmailBuilder emailBuilder = new EmailBuilder(response, TemplateLoader.loadTemplate("yobidrivetemplate"));
			emailBuilder.addRecipient(email);
			emailBuilder.setSubjectTemplate("email-user-profileupdate-subject", (String[]) null);
			emailBuilder.setBodyTemplate("email-user-profileupdate-body", EzcUtils.nullToEmpty(firstname), EzcUtils.nullToEmpty(lastname));
			emailBuilder.setDefaultTemplates();
			emailBuilder.setTemplateType("SYSTEM");
			emailBuilder.setHtmlView(true);
			emailBuilder.send();
		}

		return 0;
		
	}

	/**
	 * Runs the full check, including the current-subscription shortcut.
	 */
	public static int checkProfileRequirements(String email) {
		return checkProfileComplete(email, true);
	}
	
	/**
	 * Returns 0 on community licences or when every check passes, -760 for an unknown user, -510
	 * for the first missing required field, and -999 on errors. With checkContract, a current
	 * subscription on the user's drive returns 0 before any field is examined.
	 */
	public static int checkProfileComplete(String email, boolean checkContract) {
		if (LicenceManager.getInstance().isCommunity()) return 0;
		
		XmlResponse response = new XmlResponse("SMARTFOLDERS");
		response.setWorkspace(UserCredentials.createAdmin());
		
		if (checkContract) {
			// First checking whether contract check is required
			try {
				Subscription2 subscription = SubscriptionService.getCurrentSubscription(DriveManager.toDriveId(email));
				if (subscription != null && subscription.isCurrent()) {
					// Having a valid contract is enough
					return 0;
				}
			} catch (Exception ex) {
				return -999;
			}
		}
		
		// findUser builds its own admin response; the local response is used only to read fields.
		Concern userConcern = findUser(email);
		if (userConcern == null) { return -760; /* UNKNOWN_USER */ }
		
		String firstname = userConcern.getFieldTextSafe(response, "user.user.firstname");
		if (firstname == null || "".equals(firstname)) {
			// Mandatory first name
			return -510;
		}
		String lastname = userConcern.getFieldTextSafe(response, "user.user.lastname");
		if (lastname == null || "".equals(lastname)) {
			// Mandatory lastname
			return -510;
		}

		// Address, zip code, city, country and VAT type are always required. An RCS number is
		// required only when a company is given, and a VAT number only when the VAT type is
		// exactly "business". Example: company "X" with an empty subrcsnumber returns -510 even if
		// every other field is filled.
		try {
			Element paymentinfo = ConfigCode.getElementForUser(response, "paymentinfo", email, false);
			if (paymentinfo == null) {
				// Mandatory payment info
				return -510;
			}
			
			// Checking address
			String subaddress = paymentinfo.getChildText("subaddress");
			String subzipcode = paymentinfo.getChildText("subzipcode");
			String subcity = paymentinfo.getChildText("subcity");
			String subcountry = paymentinfo.getChildText("subcountry");
			
			String subcompany = paymentinfo.getChildText("subcompany");
			String subrcsnumber = paymentinfo.getChildText("subrcsnumber");
			String subvatnumber = paymentinfo.getChildText("subvatnumber");
			String subvattype = paymentinfo.getChildText("subvattype");
			
			if (subaddress == null || "".equals(subaddress) ||
				subzipcode == null || "".equals(subzipcode) ||
				subcity == null || "".equals(subcity) ||
				subcountry == null || "".equals(subcountry)) {
				// Mandatory Address
				return -510;
			}
			if (subcompany != null && !"".equals(subcompany) &&
				(subrcsnumber == null || "".equals(subrcsnumber))) {
				// Mandatory rcs number since company name is mentionned
				return -510;
			}
			if (subvattype == null || "".equals(subvattype)) {
				// Mandatory vat type
				return -510;
			}
			if ("business".equals(subvattype) && (subvatnumber == null || "".equals(subvatnumber))) {
				// Mandatory vat number for business vattype
				return -510;
			}
			
			return 0;
		} catch (Exception ex) {
			Log.logException(ex);
		}
		// Reached only when reading paymentinfo throws.
		return -999;
	}
	
	/**
	 * Returns null for an unknown user; otherwise it returns readProfile applied to the concern
	 * that was found.
	 */
	public static Subscriber getProfile(String email) { 

		Concern userConcern = findUser(email);
		if (userConcern != null) {
			return readProfile(email, userConcern);
		} else { return null; }

	}

	/**
	 * Name, language and conditions version come from the concern and may stay null. The eight
	 * payment fields are set, with null turned into empty text, only when a paymentinfo element
	 * exists; otherwise they keep the Subscriber defaults. updateProfile compares its arguments
	 * against these values.
	 */
	public static Subscriber readProfile(String email, Concern userConcern) {

		XmlResponse response = new XmlResponse("SMARTFOLDERS", true);
		Subscriber currentValues = new Subscriber();

		currentValues.firstname = userConcern.getFieldTextSafe(response, "user.user.firstname");
		currentValues.lastname = userConcern.getFieldTextSafe(response, "user.user.lastname");
		currentValues.language = userConcern.getFieldTextSafe(response, "user.user.preflanguage");
		currentValues.conditionsVersion = userConcern.getFieldTextSafe(response, "user.user.conditionsversion");

		// Getting payment info
		Element paymentinfo = ConfigCode.getElementForUser(response, "paymentinfo", email, false);
		if (paymentinfo != null) {
			currentValues.address = EzcUtils.nullToEmpty(paymentinfo.getChildText("subaddress"));
			currentValues.zipcode = EzcUtils.nullToEmpty(paymentinfo.getChildText("subzipcode"));
			currentValues.city = EzcUtils.nullToEmpty(paymentinfo.getChildText("subcity"));
			currentValues.country = EzcUtils.nullToEmpty(paymentinfo.getChildText("subcountry"));

			currentValues.company = EzcUtils.nullToEmpty(paymentinfo.getChildText("subcompany"));
			currentValues.rcsNumber = EzcUtils.nullToEmpty(paymentinfo.getChildText("subrcsnumber"));
			currentValues.vatNumber = EzcUtils.nullToEmpty(paymentinfo.getChildText("subvatnumber"));
			currentValues.vatType = EzcUtils.nullToEmpty(paymentinfo.getChildText("subvattype"));
		}

		return currentValues;

	}

	/**
	 * Exact-key probe with default options on any named system index; errors count as absent.
	 * isValidEmail uses it for both full-address and domain keys.
	 */
	public static boolean existsInIndex(String email, String indexName) {
		try {
			StoreOptions options = StoreOptions.createDefault();
			Container container = Container.SYSTEM;

			Map.Entry entry = BTreeFactory.open(options, container, indexName).getEntry(options, email);
			if (entry != null) return true;
			return false;
		} catch (Exception ex) {
			Log.logException(ex);
			return false;
		}
	}
	
	public static boolean blacklistEmail(String emailOrDomain) {
		return addToIndex(emailOrDomain, blacklistIndex());
	}
	
	public static boolean whitelistEmail(String emailOrDomain) {
		return addToIndex(emailOrDomain, whitelistIndex());
	}
	
	/**
	 * Key of the blacklist index used by isValidEmail, blacklistEmail, removeFromBlacklist and
	 * listBlacklist.
	 */
	private static String blacklistIndex() {
		return "IDX:MAIL:BCKL";
	}
	
	private static boolean addToIndex(String emailOrDomain, String indexName) {
		if (emailOrDomain == null || "".equals(emailOrDomain)) return false;
		int arobaseIdx = emailOrDomain.indexOf("@");
		if (arobaseIdx < 0) return false;
		if (arobaseIdx == emailOrDomain.length() - 1) return false;
		StoreOptions options = StoreOptions.create(true);
		try {
			Container container = Container.SYSTEM;

			BTreeFactory.open(options, container, indexName).insert(options, emailOrDomain, "1");
			return true;
		} catch (Exception ex) {
			Log.logException(ex);
			return false;
		}
	}
	
	public static boolean removeFromBlacklist(String emailOrDomain) {
		return removeFromIndex(emailOrDomain, blacklistIndex());
	}
	
	public static boolean removeFromWhitelist(String emailOrDomain) {
		return removeFromIndex(emailOrDomain, whitelistIndex());
	}
	
	/**
	 * Does no format check: it removes the exact key, and true means only that remove returned
	 * without throwing.
	 */
	private static boolean removeFromIndex(String emailOrDomain, String indexName) {
		StoreOptions options = StoreOptions.createDefault();
		try {
			Container container = Container.SYSTEM;

			BTreeFactory.open(options, container, indexName).remove(options, emailOrDomain);
			return true;
		} catch (Exception ex) {
			Log.logException(ex);
			return false;
		}
	}
	
	public static List listBlacklist() {
		return listIndex(blacklistIndex());
	}
	
	public static List listWhitelist() {
		return listIndex(whitelistIndex());
	}
	
	/**
	 * Returns all entries of the named list index, or null after a logged error.
	 */
	private static List listIndex(String indexName) {
		StoreOptions options = StoreOptions.createDefault();
		try {
			Container container = Container.SYSTEM;

			return BTreeFactory.open(options, container, indexName).listAll(options);
		} catch (Exception ex) {
			Log.logException(ex);
			return null;
		}
	}
	
	/**
	 * Key of the whitelist index; isValidEmail checks this index before the blacklist.
	 */
	private static String whitelistIndex() {
		return "IDX:MAIL:WHTL";
	}

	/**
	 * Custom drives are kept as one semicolon-separated string in user.customdrives.customdrives
	 * of the caller's own user concern, which is found through the workspace user id. The field is
	 * read with the caller's response but written through an admin one. A null from removeItems is
	 * taken as nothing to save, and the method returns 0.
	 */
	public static int removeCustomDrive(XmlResponse response, String customDrive) {
        
        try {
	        XmlResponse responseAsAdmin = new XmlResponse("SMARTFOLDERS", true);
			// For an unknown user, loadUser returns null and the next line throws, which the catch
			// turns into -999.
			Concern userConcern = loadUser(responseAsAdmin, response.getWorkspace().userId);
			String stockDrives = userConcern.getFieldTextRaw(response, "user.customdrives.customdrives");
			String newDrives = EzcUtils.removeItems(stockDrives, customDrive);
			if (newDrives == null) return 0;
			return saveCustomDrives(responseAsAdmin, userConcern.getId(), newDrives);
         }catch(Exception ex) {
        	Log.logException(ex);
        	return -999;
        }
	}

	/**
	 * Mirrors removeCustomDrive, using EzcUtils.addItem on the same field and following the same
	 * null and error rules.
	 */
	public static int addCustomDrive(XmlResponse response, String customDrive) {
        
        try {
	        XmlResponse responseAsAdmin = new XmlResponse("SMARTFOLDERS", true);
			Concern userConcern = loadUser(responseAsAdmin, response.getWorkspace().userId);
			String stockDrives = userConcern.getFieldTextRaw(response, "user.customdrives.customdrives");
			String newDrives = EzcUtils.addItem(stockDrives, customDrive); 
			if (newDrives == null) return 0;
			return saveCustomDrives(responseAsAdmin, userConcern.getId(), newDrives);
         }catch(Exception ex) {
        	Log.logException(ex);
        	return -999;
        }
	}

	/**
	 * Splits the stored string on semicolons, so "d1;d2" gives [d1, d2]. An empty or missing field
	 * gives an empty list, and an unknown user or a read failure gives null.
	 */
	public static List listCustomDrives(XmlResponse response, String email) {
		try {
	        XmlResponse responseAsAdmin = new XmlResponse("SMARTFOLDERS", true);
			Concern userConcern = loadUser(responseAsAdmin, email);
			String stockDrives = userConcern.getFieldTextRaw(response, "user.customdrives.customdrives");
			List result = new ArrayList();
			if (stockDrives == null || "".equals(stockDrives)) {
				return result;
			}
			
			String[] customDrives = Constants.SEMICOLON.split(stockDrives);
			for (String customDrive : customDrives) {
				result.add(customDrive);
			}
			return result;
         }catch(Exception ex) {
        	Log.logException(ex);
        	return null;
        }
	}

	/**
	 * Writes the whole drive-list string as the new field value through a CommandProcessor set up
	 * for the "concern" tag under a fresh admin response. Returns the command's code, or -999 when
	 * the plugin lookup fails (logged) or anything throws.
	 */
	private static int saveCustomDrives(XmlResponse response, String id, String customDrives) {
		int ret = -999;
		
		try {
			Element concernElement = new Element("concern");
			concernElement.setAttribute("id", id);
			concernElement.setAttribute("istemplate", "0");
			
			Element tabElement = new Element("tab");
			tabElement.setAttribute("id", "user");
	
			Element refsElement = new Element("refs");
			refsElement.setAttribute("id", "customdrives");
			
			Element refElement = new Element("ref");
			refElement.setAttribute("id", "customdrives");
			refElement.setText(customDrives);
			
			// Element tree: concern > tab > refs > ref
			refsElement.addContent(refElement);
			tabElement.addContent(refsElement);
			concernElement.addContent(tabElement);
	
	        Element action = new Element("action");
	        action.setAttribute("type", "CHANGE");
	        action.setAttribute("name", "SAVE");
	        concernElement.addContent(action);
	
	        Element concernsResult = null;

	        CommandProcessor commandProcessor = new CommandProcessor();
	        XmlResponse newResponse = new XmlResponse(response.getConcernId());
	        newResponse.setWorkspace(UserCredentials.createAdmin());
	        int pluginCode = commandProcessor.initProcessor(newResponse, "concern");
	        if (pluginCode != 0) {
	            Log.logWithWriter(response.getConcernId(), "Unable to get plugin for tag concern", 0, null);
	        } else {
	            ret = commandProcessor.runCommand(concernElement);
	        }
		} catch (Exception ex) {
			ret = -999;
        	Log.logException(ex);
		}
		
		return ret;
	}

	/**
	 * The token is a generated id followed by 20 random digits. It is stored in the session
	 * container under the reset prefix with the email as data, and the link built from it is
	 * mailed to that email. Returns -200 if the token cannot be stored, in which case no email is
	 * sent.
	 */
	public static int sendPasswordReset(XmlResponse response, String email) {
		String token = "" + ConcernProcessor.generateId() + EzcUtils.generateRandomDigits(20);
		StoreEntry entry = new StoreEntry();
		entry.setKey(passwordResetKey(token));
		entry.setData(email);
		try {
			StorageLocator.getStorage().put(Container.SESSION, entry);
		} catch (Exception ex) {
			Log.logException(ex);
			return -200;
		}
		EmailBuilder emailBuilder = new EmailBuilder(response, TemplateLoader.loadTemplate("yobidrivetemplate"));
		emailBuilder.setTemplateType("SYSTEM");
		emailBuilder.addRecipient(email);
		emailBuilder.setTemplateType("SYSTEM");
		
		emailBuilder.setSubjectTemplate("email-user-requestpasswordreset-subject", (String[]) null);
		emailBuilder.setBodyTemplate("email-user-requestpasswordreset-body", email, Mailer.changePasswordUrl(token));
		emailBuilder.setHtmlView(true);
		emailBuilder.setDefaultTemplates();
		emailBuilder.send();

		return 0;
	}
	
	/**
	 * The token must be passed without its prefix, because passwordResetKey adds it; a token from
	 * the unblock flow therefore never matches here.
	 */
	public static String consumePasswordResetToken(XmlResponse response, String token) {
		StoreEntry entry = new StoreEntry();
		entry.setKey(passwordResetKey(token));
		// The entry is read, then removed, so a link works once. Returns the stored email, or null
		// when nothing is stored under the key.
		if (!StorageLocator.getStorage().get(Container.SESSION, entry)) {
			return null;
		}
		StorageLocator.getStorage().delete(Container.SESSION, entry.getKey());
		
		return entry.getData();
	}
	
	/**
	 * The prefix keeps reset tokens apart from unblock tokens in the shared session container.
	 */
	private static String passwordResetKey(String token) {
		return "PWD:::RST::" + token;
	}

	/**
	 * Uses the same token scheme and -200 failure code as sendPasswordReset but its own key
	 * prefix; the link from Mailer.unblockUrl carries both the token and the email.
	 */
	public static int sendAccountUnblock(XmlResponse response, String email) {
		String token = "" + ConcernProcessor.generateId() + EzcUtils.generateRandomDigits(20);
		StoreEntry entry = new StoreEntry();
		entry.setKey(unblockKey(token));
		entry.setData(email);
		try {
			StorageLocator.getStorage().put(Container.SESSION, entry);
		} catch (Exception ex) {
			Log.logException(ex);
			return -200;
		}
		EmailBuilder emailBuilder = new EmailBuilder(response, TemplateLoader.loadTemplate("yobidrivetemplate"));
		emailBuilder.setTemplateType("SYSTEM");
		emailBuilder.addRecipient(email);
		emailBuilder.setTemplateType("SYSTEM");
		
		emailBuilder.setSubjectTemplate("email-user-accountunblock-subject", (String[]) null);
		emailBuilder.setBodyTemplate("email-user-accountunblock-body", Mailer.unblockUrl(token, email));
		emailBuilder.setHtmlView(true);
		emailBuilder.setDefaultTemplates();
		emailBuilder.send();

		return 0;
	}

	/**
	 * Accepts only tokens created by sendAccountUnblock, since unblockKey adds the unblock prefix
	 * before the lookup.
	 */
	public static String consumeUnblockToken(XmlResponse response, String token) {
		StoreEntry entry = new StoreEntry();
		entry.setKey(unblockKey(token));
		// The entry is read, then removed, so a link works once. Returns the stored email, or null
		// when nothing is stored under the key.
		if (!StorageLocator.getStorage().get(Container.SESSION, entry)) {
			return null;
		}
		StorageLocator.getStorage().delete(Container.SESSION, entry.getKey());
		
		return entry.getData();
	}

	private static String unblockKey(String token) {
		return "ACC:::UBL::" + token;
	}

}
