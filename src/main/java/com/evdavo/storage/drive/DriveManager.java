package com.evdavo.storage.drive;

import com.evdavo.ezcnet.CodeCache;
import com.evdavo.ezcnet.Concern;
import com.evdavo.ezcnet.ConcernProcessor;
import com.evdavo.ezcnet.ConfigCode;
import com.evdavo.ezcnet.EmailAddress;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.ezcnet.lock.SafeManager;
import com.evdavo.storage.DrivePreferences;
import com.evdavo.storage.billing.DriveQuota;
import com.evdavo.storage.billing.ExternalSubscription;
import com.evdavo.storage.billing.ExternalSubscriptions;
import com.evdavo.storage.billing.Subscription2;
import com.evdavo.storage.billing.SubscriptionService;
import com.evdavo.storage.btree.BTreeFactory;
import com.evdavo.storage.concern.ConcernStore;
import com.evdavo.storage.concern.IndexCursor;
import com.evdavo.storage.config.ConfigCodeManager;
import com.evdavo.storage.kvstorage.Container;
import com.evdavo.storage.kvstorage.KVStorage;
import com.evdavo.storage.kvstorage.StorageLocator;
import com.evdavo.storage.kvstorage.StoreOptions;
import com.evdavo.storage.session.ExternalProviderPairing;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.jdom2.Element;

public class DriveManager {

	/**
	 * Scope shared by the ALLDRIVES index and the OWNEDDRIVES records; entries written under
	 * another scope are not found.
	 */
	protected static String scopeName = "WORLD";

	public static int createDrive(String webid, String driveid) {
		return createDrive(webid, driveid, false);
	}

	public static int createDrive(String webid, String driveid, boolean checkDriveLimit) {
		int res = provisionDrive(webid, driveid, false, false, checkDriveLimit);
		return res;
	}
	
	/**
	 * Marks the drive as numbered; the drive limit check still runs, with its flag false.
	 */
	public static int createNumberedDrive(String webid, String driveid) {
		int res = provisionDrive(webid, driveid, false, true, false);
		return res;
	}
	

	/**
	 * provision a new drive
	 * 
	 * @param webid user who will create the drive
	 * @param driveid drive name
	 * @param trial true to create the user's trial master drive
	 * @param numbered true to mark the drive as numbered
	 * @param checkDriveLimit passed to the drive limit check
	 * @return 0 if success, -100 if drive already created, -740 if drive name not valid, -735 if drive can't be created because driver limit is reached
	 */
	private static int provisionDrive(String webid, String driveid, boolean trial, boolean numbered, boolean checkDriveLimit) {
		if (webid == null || "".equals(webid))
			return -740;
		if (driveid == null || "".equals(driveid))
			return -740;
		// Trial drives are named by toDriveId, which produces underscores, so only they may
		// contain '_'.
		if (!isValidDriveName(driveid, trial))
			return -740;
		// The creation date code marks that a drive exists: getCreationDate returns "" only when
		// none is stored, and generateDriveId uses the same test. It is written before the safe
		// owner, payer, index and concern, so if a later step fails the drive still counts as
		// created and a retry returns -100.
		if (!"".equals(DriveManager.getCreationDate(driveid)))
			return -100;
		XmlResponse p = new XmlResponse(driveid);
		com.evdavo.ezcnet.UserCredentials w = new com.evdavo.ezcnet.UserCredentials();
		w.email = webid;
		w.userId = webid;
		w.roles = "admin";
		p.setWorkspace(w);
		// ownerDriveId is the creating user's master drive; a non-trial drive takes its size and
		// drive limit from that drive's subscription. A trial drive is its own master drive, so it
		// is switched to driveid below.
		String ownerDriveId = DriveManager.toDriveId(webid);
		
		if (trial) {
			boolean hasTrial = false;
			// Subscription for a trial drive: the configured trial subscription if any, otherwise
			// "default" without trial. A pairing of the email domain to another address forces
			// "default". An external subscription overrides both: "business" maps to
			// business_trial_2 with trial, and any other reference is used as the code itself,
			// without trial.
			String subscriptionCode = CodeCache.getCodeWithFallback("SMARTFOLDERS", "trialsubscriptionid", null, false);
			if (subscriptionCode == null || "".equals(subscriptionCode))
				subscriptionCode = "default";
			else
				hasTrial = true;
			com.evdavo.ezcnet.EmailAddress ema = new com.evdavo.ezcnet.EmailAddress(webid);
			String emailPairing = null;
			try {
				emailPairing = ExternalProviderPairing.lookupPairing(p, ema.getDomain());
			} catch (Exception e) {
				Log.logException(e);
			}
			if (emailPairing != null && !"".equals(emailPairing) && !emailPairing.equalsIgnoreCase(webid)) { // Invalid pairing
				subscriptionCode = "default";
				hasTrial = false;
			}
			ExternalSubscription eSub = null;
			try {
				eSub = ExternalSubscriptions.getExternalSubscription(webid);
			} catch (Exception e) {
				Log.logException(e);
			}
			if (eSub != null) {
				String externalProductId = eSub.getReference();
				if (externalProductId.equals("business")) {
					subscriptionCode = "business_trial_2";
					hasTrial = true;
				} else {
					subscriptionCode = externalProductId;
					hasTrial = false;
				}
			}
			// A failure here is only logged; the lookup below writes "default" if the drive still
			// has no subscription.
			int errorCode = SubscriptionService.setSubscription(driveid, subscriptionCode, hasTrial);
			if (errorCode != 0)
				Log.logMessageLevel(p, "Error setting default subscription at drive creation " + errorCode, 0);
			ownerDriveId = driveid;
		}
		Subscription2 subscription = SubscriptionService.getCurrentSubscription(ownerDriveId);
		if (subscription == null) {
			Log.logWithWriter(ownerDriveId, "Can't find subscription for master drive ", 0, null);
			// Set up the user's master drive with its subscription when it does not exist yet (as the
			// drive list does), else give it the "default" one; read it back, -999 if it still
			// cannot be read.
			int errorCode = trial || !"".equals(getCreationDate(ownerDriveId)) ? SubscriptionService.setSubscription(ownerDriveId, "default") : createTrialDrive(webid);
			if (errorCode != 0) {
				Log.logMessageLevel(p, "Error setting default subscription at drive creation " + errorCode, 0);
				return errorCode;
			}
			subscription = SubscriptionService.getCurrentSubscription(ownerDriveId);
			if (subscription == null) {
				Log.logMessageLevel(p, "Error reading default subscription after write at drive creation", 0);
				return -999;
			}
		}
		// Both sizes fall back to 500000000 when missing or not a number. A trial drive gets the
		// subscription's max size, every other drive its extra size.
		long signUpSize = EzcUtils.parseLongOrDefault(subscription.getMaxSize(), 500000000L);
		long extraSize = EzcUtils.parseLongOrDefault(subscription.getExtSize(), 500000000L);
		if (trial) {
			DrivePreferences prefs = DrivePreferences.getInstance(p);
			// setMaxSize of the subscription
			prefs.setMaxSize(signUpSize);
		} else {
			// The drive limit is checked only for non-trial drives, and before any preference or
			// code of the new drive is written.
			if (!DriveQuota.checkDriveLimit(webid, ownerDriveId, checkDriveLimit))
				return -735;
			// Set the max size of the subscription as provisioned to this new drive
			DrivePreferences prefs = DrivePreferences.getInstance(p);
			prefs.setMaxSize(extraSize);
		}
		int res = ConfigCode.saveCode(p.getConcernId(), "drivecreationdate", EzcUtils.currentTimestampWithMillis(true));
		if (res != 0)
			return res;
		if (numbered) {
			res = ConfigCode.saveCode(p.getConcernId(), "numbereddrive", "1");
			if (res != 0)
				return res;
		}
		res = SafeManager.setSafeOwner(p, driveid, webid, numbered);	// Safe owner by default is the user's email
		if (res != 0)
			return res;
		res = writeDrivePayer(p, driveid, webid);
		if (res != 0)
			return res;
		StoreOptions options = StoreOptions.create(true);
		// Entry in the global ALLDRIVES index read by listDrives and isDriveIndexed; deleteDrive
		// removes it.
		StorageLocator.getStorage().putToContainer(Container.SYSTEM, "ALLDRIVES", DriveManager.scopeName, "IDX", driveid, driveid, options);
		// Concern registration comes last; an already existing concern (-100) counts as success.
		return registerDriveConcern(webid, driveid);
	}

	/**
	 * Creates the trial master drive of the user
	 * @param webid user who will create the drive
	 * @return 0 if success, -100 if drive already created, -740 if drive name not valid, -735 if drive can't be created because driver limit is reached
	 */
	public static int createTrialDrive(String webid) {
		int res = provisionDrive(webid, DriveManager.toDriveId(webid), true, false, false);
		return res;
	}

	/**
	 * Sends the "create" concern to the drive
	 * @param webid user sending the concern
	 * @param driveid drive name
	 * @return 0 on success or if the concern already exists
	 */
	public static int registerDriveConcern(String webid, String driveid) {
		XmlResponse p = new XmlResponse(driveid);
		com.evdavo.ezcnet.UserCredentials w = new com.evdavo.ezcnet.UserCredentials();
		w.email = webid;
		w.userId = webid;
		w.roles = "admin";
		p.setWorkspace(w);
		Element xmlCommands = new Element("concern");
		xmlCommands.setAttribute("template", "#TEMPLATE#SMARTFOLDERS");
		Element tab = new Element("tab");
		tab.setAttribute("id", "info");
		Element refs = new Element("refs");
		refs.setAttribute("id", "main");
		Element ref = new Element("ref");
		ref.setAttribute("id", "title");
		ref.setText(driveid);
		xmlCommands.addContent(tab);
		tab.addContent(refs);
		refs.addContent(ref);
		Element action = new Element("action");
		action.setAttribute("type", "CREATE");
		action.setAttribute("name", "CREATE");
		xmlCommands.addContent(action);
		int cres = ConcernProcessor.processCommands(driveid, xmlCommands, p);
		// -100 means the concern already exists, so registering again is accepted.
		if (cres != 0 && cres != -100)
			return cres;
		return 0;
	}

	/**
	 * Sends the "create" concern titled "system" to the given drive
	 * @param p XmlResponse of the calling operation
	 * @param driveid drive name
	 * @return 0 on success or if the concern already exists
	 */
	public static int registerSystemConcern(XmlResponse p, String driveid) {
		Element xmlCommands = new Element("concern");
		xmlCommands.setAttribute("template", "#TEMPLATE#SMARTFOLDERS");
		Element tab = new Element("tab");
		tab.setAttribute("id", "info");
		Element refs = new Element("refs");
		refs.setAttribute("id", "main");
		Element ref = new Element("ref");
		ref.setAttribute("id", "title");
		ref.setText("system");
		xmlCommands.addContent(tab);
		tab.addContent(refs);
		refs.addContent(ref);
		Element action = new Element("action");
		action.setAttribute("type", "CREATE");
		action.setAttribute("name", "CREATE");
		xmlCommands.addContent(action);
		int cres = ConcernProcessor.processCommands(driveid, xmlCommands, p);
		if (cres != 0 && cres != -100)
			return cres;
		return 0;
	}
	
	
	/**
	 * Delete a drive and the records as administrator, even if the drive is not empty
	 * 
	 * @param drivename drive name, must be found from indexes
	 * @return 0 if success, else an error code
	 */
	public static int deleteDriveAsAdmin(String drivename) {
		// The workspace is an admin on the upper-cased drive. Force is on, but the admin user's
		// own master drive stays protected.
		XmlResponse p = new XmlResponse(drivename.toUpperCase());
		com.evdavo.ezcnet.UserCredentials w = com.evdavo.ezcnet.UserCredentials.createAdmin();
		p.setWorkspace(w);
		return deleteDrive(p, drivename, true, false);
	}

	/**
	 * Delete a drive and the records
	 * 
	 * @param p WebResponse, workspace must be the drive that must be deleted 
	 * @param drivename drive name, must be found from indexes
	 * @return 0 if success, else an error code
	 */
	public static int deleteDrive(XmlResponse p, String drivename) {
		return deleteDrive(p, drivename, false, false);
	}

	/**
	 * Check that a drive could be deleted, without deleting it
	 * 
	 * @param p WebResponse, workspace must be the drive that must be deleted 
	 * @param drivename drive name, must be found from indexes
	 * @return 0 if success, else an error code
	 */
	public static int validateDriveDeletion(XmlResponse p, String drivename) {
		return deleteDrive(p, drivename, false, true);
	}

	/**
	 * Delete a drive and the records
	 * 
	 * @param p WebResponse, workspace must be the drive that must be deleted 
	 * @param drivename drive name, must be found from indexes
	 * @param force true to delete even if the drive is not empty
	 * @param dryrun true to only run the checks
	 * @return 0 if success, else an error code
	 */
	public static int deleteDrive(XmlResponse p, String drivename, boolean force, boolean dryrun) {
		return deleteDrive(p, drivename, force, dryrun, false);
	}

	/**
	 * Delete a drive and the records, works silently if drive does not exist 
	 * 
	 * @param p WebResponse, workspace must be the drive that must be deleted 
	 * @param drivename drive name, must be found from indexes
	 * @param force true to delete even if the drive is not empty
	 * @param dryrun true to only run the checks
	 * @param allowMasterDrive true to allow deleting the master drive of the workspace user
	 * @return 0 if success, -500 if not allowed, -510 if drive not empty, -999 on error
	 */
	public static int deleteDrive(XmlResponse p, String drivename, boolean force, boolean dryrun, boolean allowMasterDrive) {
		// A non-admin may only delete the drive open in its own workspace, and only if it is that
		// drive's payer. When no payer can be found, a non-admin also gets -500.
		if (!p.getWorkspace().isAdmin() && !p.getConcernId().equals(drivename))
			return -500;
		try {
			String payer = getDrivePayer(drivename);
			if (!p.getWorkspace().isAdmin() && !p.getWorkspace().getUserId().equals(payer))
				return -500;
			// The workspace user's own master drive is kept unless allowMasterDrive is set, even
			// for admins.
			if (!allowMasterDrive && drivename.equals(toDriveId(p.getWorkspace().getUserId())))
				return -500;
			// Without force, a drive that is not empty, or whose emptiness could not be checked,
			// is refused with -510.
			if (!force && !isDriveEmpty(p, drivename))
				return -510;
			// A dry run stops here, after all permission and emptiness checks and before any
			// change.
			if (dryrun)
				return 0;
			DrivePreferences.getInstance(p).reset();
			ConfigCode.remove(drivename, "codes", "numbereddrive", null);
			// Removed under the upper-cased id, the key getCreationDate reads; once gone, the name
			// can be provisioned again.
			ConfigCode.remove(drivename.toUpperCase(), "codes", "drivecreationdate", null);
			setMailPolicy(drivename, null);
			setPublishPolicy(drivename, null);
			setUnregisteredDlPolicy(p, drivename, null);
			setDriveFriendlyName(drivename, null);
			setDriveLanguage(drivename, null);
			// Remove all members from the safe
			for (String member : (ArrayList<String>) p.getSafeManager().getOwners()) {
				EmailAddress address = new EmailAddress(member);
				p.getSafeManager().removeOwnerKey(address.toUserSession(), true);
			}
			setDrivePayer(drivename, null);
			StorageLocator.getStorage().removeFromContainer(Container.SYSTEM, "ALLDRIVES", DriveManager.scopeName, "IDX", drivename, StoreOptions.createDefault());
			// The drive concern is deleted last; a drive without one still returns 0.
			Concern driveconcern = new IndexCursor().findByPath(p, drivename, drivename);
			if (driveconcern != null) {
				int res = ConcernStore.deleteConcern(p, driveconcern.getId());
				if (res != 0)
					return res;
			}
			return 0;
		} catch (Exception e) {
			Log.logException(e);
			return -999;
		}
	}
	
	/**
	 * A drive with no concern counts as empty. One index entry under the concern is enough to make
	 * it non-empty. A lookup failure returns false, so deletion without force is refused.
	 */
	public static boolean isDriveEmpty(XmlResponse p, String drivename) {
		IndexCursor cursor = new IndexCursor();
		try {
			Concern driveconcern = cursor.findByPath(p, drivename, drivename);
			if (driveconcern == null) // Already deleted
				return true;
			boolean found = cursor.openIndexLimited(p, driveconcern.getId(), null, 1);
			return !found;
		} catch (Exception e) {
			Log.logException(e);
			return false;
		}
	}

	/**
	 * Check that the drive name fulfills requirements
	 * @param driveName
	 * @param exception true to also allow '_'
	 * @return
	 */
	private static boolean isValidDriveName(String driveName, boolean exception) {
		if (driveName == null || "".equals(driveName))
			return false;
		// Rules: 3 to 63 characters of ASCII letters, digits and '-', plus '_' when exception is
		// set; the last character must not be '-'; the exact name SMARTFOLDERS is reserved, other
		// letter cases of it pass.
		if (driveName.length() < 3 || driveName.length() > 63)
			return false;
		if ("SMARTFOLDERS".equals(driveName))
			return false;
		char[] chars = driveName.toCharArray();
		if (chars[chars.length-1] == '-')
			return false;
		for (int i = 0; i < chars.length; i++)
			if ((chars[i] < 'a' || chars[i] > 'z') && (chars[i] < 'A' || chars[i] > 'Z') && (chars[i] < '0' || chars[i] > '9') && chars[i] !='-' && (chars[i] != '_' || !exception))
				return false;
		return true;
	}
	
	/**
	 * Tells if the given drive name is a numbered drive
	 * @param driveId
	 * @return
	 */
	public static boolean isNumberedDrive(String driveId) {
		try {
			// Only "1" marks a numbered drive; a missing value or a read error gives false.
			return "1".equals(ConfigCode.getCodeValue(driveId, "numbereddrive"));
		} catch (Exception e) {
			return false;
    	}
	}
	
	static public String toDriveId(String webid) {
		if (webid == null || "".equals(webid))
			return "";
		String oldFormatUsers = CodeCache.getCodeWithFallback("SMARTFOLDERS", "userwitholdmasterdriveformat", null, false);
		if (oldFormatUsers != null && oldFormatUsers.toUpperCase().contains(";"+webid.toUpperCase()+";"))
			return webid.replaceAll("@", "_").replaceAll("\\.", "_").toUpperCase();
		else
			return webid.replaceAll("@", "__").replaceAll("\\.", "_").toUpperCase();
	}

	/**
	 * Check if the user (from its web identity) is allowed to log in his master drive (for main drive creation, if allowed)  
	 * @param p XmlResponse with IWebIdentity set
	 * @param webid 
	 * @return true if allowed to log in
	 */
	static public boolean isDriveAllowed(XmlResponse p, String webid) {
		boolean hasDrive = false;
		String[] userdrives = DriveManager.getOwnedDrives(p, webid);
		String driveId = DriveManager.toDriveId(webid);
		// A null list is treated as owning no drive.
		if (userdrives != null)
			for (String curdrive: userdrives) {
				if (driveId.equals(curdrive)) {
					hasDrive = true;
				}
			}
		// Side effect: a user whose master drive is not among the owned drives gets a trial drive
		// created. The result is ignored; -100 just means it already existed.
		if (!hasDrive) {
			DriveManager.createTrialDrive(webid);
		}
		// When hideuserpersodrive is "1", only master drives listed in allowuserpersodrive, in the
		// same ";ID;" case-insensitive form, may be logged into.
		if ("1".equals(CodeCache.getCodeWithFallback("SMARTFOLDERS", "hideuserpersodrive", null, false))) {
			String alloweds = CodeCache.getCodeWithFallback("SMARTFOLDERS", "allowuserpersodrive", null, false);
			if (alloweds != null && alloweds.toUpperCase().contains(";"+driveId.toUpperCase()+";"))
				return true;
			else
				return false;
		}
		return true;
	}

	/**
	 * generateDriveId
	 *
	 * Generate a drive id.
	 * example: 1232-3453-5647-8923
	 * The generated drive must not have been created previously.
	 *
	 * @return drive id if it was possible to generate an unused id in 100 attempts.
	 */
	static public String generateDriveId() {
		int attempt = 0;
		int maxCount = 100;
		String driveId = null;
		Random r = new Random();

		do {
			attempt++;
			driveId = "";
			// 16 random digits in groups of four, e.g. 1232-3453-5647-8923 (19 characters), which
			// passes isValidDriveName. The id is only checked, not reserved, so creating it can
			// still return -100 if it is taken in between.
			for (int i = 0; i < 16; i++) {
				driveId += "" + r.nextInt(10); // digit 0-9
				if ((i + 1) % 4 == 0 && i != 15) {
					driveId += "-";
				}
			}

			// check that the drive does not exist yet
			String d = getCreationDate(driveId);
			if (!"".equals(d)) {
				driveId = null;
			}
		} while (driveId == null && attempt < maxCount);

		// null after 100 generated ids that all already exist.
		return driveId;
	}

	static public String getCreationDate(String driveid) {
		// Upper-cased so any letter case of a name finds the same date; "" when none is stored.
		String date = ConfigCode.getCodeValue(driveid.toUpperCase(), "drivecreationdate");
		if (date == null)
			return "";
		return date;
	}

	/**
	 * List all drives
	 * 
	 * @return List of String (drive names)
	 */
	static public List listDrives(XmlResponse p) {
		StoreOptions options = StoreOptions.createDefault();
		List driveids = StorageLocator.getStorage().listContainer(Container.SYSTEM, "ALLDRIVES", DriveManager.scopeName, "IDX", options);
		return driveids;
	}

	/**
	 * Add a drive to the user's drive list
	 * 
	 * @param userwebid
	 * @param driveid
	 * @return
	 */
	static public int addOwnedDrive(XmlResponse p, String userwebid, String driveid) {
		return StorageLocator.getStorage().addRecord(Container.SYSTEM, "OWNEDDRIVES", DriveManager.scopeName, userwebid, driveid);
	}

	/**
	 * Get all drives owned by the given user
	 * @param p
	 * @param userwebid
	 * @return
	 */
	static public String[] getOwnedDrives(XmlResponse p, String userwebid) {
		return StorageLocator.getStorage().readSplit(Container.SYSTEM, "OWNEDDRIVES", DriveManager.scopeName, userwebid);
	}

	/**
	 * Remove the drive form the user's drive list
	 * @param userwebid
	 * @param driveId 
	 * @return
	 */
	static public int removeOwnedDrive(XmlResponse p, String userwebid, String driveId) {
		return StorageLocator.getStorage().deleteRecord(Container.SYSTEM, "OWNEDDRIVES", DriveManager.scopeName, userwebid, driveId);
	}
	
	/**
	 * Set the language for the given drive
	 * @param driveId
	 * @param lang language format: 2 letter format for France: fr, USA: en, null to remove
	 * @return 0 on success
	 */
	public static int setDriveLanguage(String driveId, String lang) {
		if (lang == null)
			return ConfigCode.remove(driveId, "codes", "drivelanguage", null);
		else
			return ConfigCode.saveCode(driveId, "drivelanguage", lang);
	}
	
	/**
	 * Get the language for the given drive
	 * @param driveid drive id
	 * @return language or null if none
	 */
	public static String getDriveLanguage(String driveid) {
		return ConfigCode.getCodeValue(driveid, "drivelanguage");
	}
	
	/**
	 * Set the friendlyname for the given drive
	 * @param driveId drive id (technical drive name)
	 * @param frname drive friendly name
	 * @return 0 on success
	 */
	public static int setDriveFriendlyName(String driveId, String frname) {
		if (frname == null)
			return ConfigCode.remove(driveId, "codes", "drivefriendlyname", null);
		else
			return ConfigCode.saveCode(driveId, "drivefriendlyname", frname);
	}
	
	/**
	 * Get the friendlyname for the given drive
	 * @param driveid drive id
	 * @return friendly name or null if none
	 */
	public static String getDriveFriendlyName(String driveid) {
		return ConfigCode.getCodeValue(driveid, "drivefriendlyname");
	}
	
	/**
	 * Returns true if the drive is indexed in global search engine
	 * @param p
	 * @param driveid
	 * @return
	 */
	public static boolean isDriveIndexed(XmlResponse p, String driveid) {
		// Reads the same ALLDRIVES index key that provisionDrive writes to; a read error returns
		// false.
		String indexkey = KVStorage.buildKey("ALLDRIVES", DriveManager.scopeName, "IDX");
		StoreOptions options = StoreOptions.createDefault();
		try {
			if (BTreeFactory.open(options, Container.SYSTEM, indexkey).getEntry(options, driveid) != null)
				return true;
			else
				return false;
		} catch (Exception e) {
			Log.logException(e);
		}
		return false;
	}
	
	/**
	 * Defines a fixed payer for the given drive: 1 single payer, always this one. Always set by default for master drives
	 * if the payer field is not defined, 1st safe owner will be used as payer
	 * Works for master drives as for subdrives
	 * @param driveId
	 * @param payer identified by email address, unique identifier for a user
	 * @return
	 */
	public static int setDrivePayer(String driveId, String payer) {
		return writeDrivePayer(new XmlResponse(driveId, true), driveId, payer);
	}
	
	/**
	 * Same as setDrivePayer but works from a workspace 
	 * @param p
	 * @param driveId
	 * @param payer
	 * @return
	 */
	public static int writeDrivePayer(XmlResponse p, String driveId, String payer) {
		if (payer == null)
			return ConfigCode.remove(driveId, "codes", "drivepref", null);
		else
			return ConfigCode.saveCode(p, driveId, "drivepref", "payer", payer);
	}
	
	/**
	 * Get the payer for the given drive
	 * @param driveId
	 * @return a single email address, the unique payer for this drive, always the same
	 */
	public static String getDrivePayer(String driveId) {
		XmlResponse p = new XmlResponse(driveId, true);
		// Lookup order: cache, then the stored code, then the first safe owner, which is then
		// saved as the permanent payer. Returns null when there is no safe owner or that save
		// fails.
		String payer = CodeCache.getCode(p, "drivepref", "payer", false);
		if (payer == null || "".equals(payer)) {
			payer = ConfigCode.getCodeValue(p, "drivepref", "payer");
			if (payer == null || "".equals(payer)) {
				String[] safeOwners = ConfigCodeManager.getInstance().listKeys(p, "safe_owner");
				if (safeOwners != null && safeOwners.length > 0) {
					payer = safeOwners[0];		//The first one is the payer
					if (ConfigCode.saveCode(p, driveId, "drivepref", "payer", payer) != 0) { 	// Fix safe owner to be the payer for ever
						Log.logMessageLevel(p, "ERROR Writing payer " + payer + " for drive " + driveId, 0);
						// Monitor alert
						Log.logMessageTo(p, "ADMIN ACTION REQUIRED: No payer for drive,  configcode should be manually set", 0, null);
						return null;
					}
				} else
					return null;
			}
		}
		return payer;
	}
	
	/**
	 * Return the email address of the drive Owner (or null if not found). 
	 * Shortcut for master drive use: the payer is the owner.
	 * @param driveId
	 * @return a single email address, the unique payer for this drive, always the same
	 */
	public static String getDriveOwnerId(String driveId) {
		String payer = DriveManager.getDrivePayer(driveId);
		if (payer == null || "".equals(payer))
			return null;
		else {
			// The owner is returned as the payer's master drive id, not as the email address.
			String ownerid = DriveManager.toDriveId(payer);
			if ("".equals(ownerid)) ownerid = null;
			return ownerid;
		}
	}
	
	/**
	 * Returns true if pay for users feature is activated in preferences
	 * @param driveid
	 * @return
	 */
	public static boolean isPayForUsers(String driveid) {
		// Only an explicit "0" disables it; a missing value means enabled.
		if ("0".equals(CodeCache.getCodeWithFallback(driveid, "drivepref", "payforusers", false))) // default is payforusers activated
			return false;
		else
			return true;
	}
	
	/**
	 * Check if the drive base mail messages when files are modified
	 * @param driveId
	 * @return "all", "noname", "none"
	 */
	static public String getMailPolicy(String driveId) {
		String policy = ConfigCode.getCodeValue(driveId, "drivepref", "mailpolicy", false);
		// Any missing or unknown value reads as "all".
		if (!"all".equals(policy) && !"noname".equals(policy) && !"none".equals(policy)) // no name in mail, safelock notification also
			policy = "all"; 
		return policy;
	}
	
	/**
	 * Allows to set the mail policy
	 * 
	 * Tampering Risk Assessment
	 *   Targets : policy is set for the whole drive
	 *   Attack vectors : nothing prevents to send hundreds mails to intruders, grant +- 0 vectors
	 *   Possible doubts : nothing prevents to send a mail to non concerned users, grant -- 0 vectors
	 * 
	 *   NO PROTECTION
	 * 
	 * @param driveId
	 * @param policy a policy value among: all, noname, none
	 * @return 0 on success
	 */
	public static int setMailPolicy(String driveId, String policy) {
		return (policy == null) ? ConfigCode.remove(driveId, "codes", "drivepref", "mailpolicy") : ConfigCode.saveCode(driveId, "drivepref", "mailpolicy", policy);
	}
	
	/** 
	 * the policy of delegation of publication (delegated to OWNERS, delegated to OWNERS and FULL WRITE ACCESS, automatic)
	 * 
	 * Tampering Risk Assessment
	 *   Targets : policy is set for the whole drive
	 *   Attack vectors : what are publish ?
	 *   Possible doubts : nobody can do malicious publications
	 * 
	 *   NO PROTECTION
	 * 
	 * @param driveId
	 * @return "auto" if automatic 
	 *         "manual_owners" if manual for owners
	 *         "manual_owners_writers" if manual for owners and full write access
	 */
	public static String getPublishPolicy(String driveId) {
		String policy = ConfigCode.getCodeValue(driveId, "drivepref", "publishpolicy", false);
		// A missing or unknown value reads as "manual_owners"; manual policies fall back to "auto"
		// when DriveQuota.allowsManualPublishing is false for the drive.
		if (!"auto".equals(policy) && !"manual_owners".equals(policy) && !"manual_owners_writers".equals(policy)) 
			policy = "manual_owners";
		if (!"auto".equals(policy)) {
			if (!DriveQuota.allowsManualPublishing(driveId))	// manual publication requires the feature
				policy = "auto";
		}
		return policy;
	}


	/**
	 * Sets the policy of delegation of publication (delegated to OWNERS, delegated to OWNERS and FULL WRITE ACCESS, automatic)
	 *
	 * Tampering Risk Assessment
	 *   Targets : policy is set for the whole drive
	 *   Attack vectors : what are publish ?
	 *   Possible doubts : nobody can do malicious publications
	 *
	 *   NO PROTECTION
	 * @param driveId 
	 * @param policy 
	 *
	 * @return 0 on success
	 */
	public static int setPublishPolicy(String driveId, String policy) {
		return (policy == null) ? ConfigCode.remove(driveId, "codes", "drivepref", "publishpolicy") : ConfigCode.saveCode(driveId, "drivepref", "publishpolicy", policy);
	}

	/**
	 * Returns whether unregistered users are allowed to download payable files, and if yes for how many days
	 * @param driveId 
	 * 
	 * @return number of days, 0 for downloads not allowed
	 */
	public static String getUnregisteredDlPolicy(String driveId) {
		String numDays = ConfigCode.getCodeValue(driveId, "drivepref", "unregistereddlpolicy", false);
		// Only 0, 15 and 45 are accepted; anything else, including a missing value, reads as 0.
		if (!"0".equals(numDays) && !"15".equals(numDays) && !"45".equals(numDays)) 
			numDays = "0";
		return numDays;
	}


	/**
	 * Sets whether unregistered users are allowed to download payable files, and if yes for how many days
	 * @param p 
	 * @param driveId 
	 * @param numdays 
	 *
	 * @return 0 on success
	 */
	public static int setUnregisteredDlPolicy(XmlResponse p, String driveId, String numdays) {
		if (numdays == null)
			return ConfigCode.remove(driveId, "codes", "drivepref", "unregistereddlpolicy"); 
		else {
			if (p.getSafeManager().isSafeLocked())		// Safe locked : forbidden to share paywalled content with any unregistered user
				numdays ="0";
			return ConfigCode.saveCode(driveId, "drivepref", "unregistereddlpolicy", numdays);
		}
	}

	
	/**
	 * Is the payer the current workspace one.
	 * @param p
	 * @param driveId
	 * @return
	 */
	public static boolean isDrivePayer(XmlResponse p, String driveId) {
		if (p.getWorkspace().getUserId().equals(DriveManager.getDrivePayer(driveId))) {
			return true;
		} else
			return false;
	}

}
