package com.evdavo.storage.maillink;

import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.Log;
import com.evdavo.storage.drive.DriveManager;
import com.evdavo.storage.btree.BTreeFactory;
import com.evdavo.storage.kvstorage.Container;
import com.evdavo.storage.kvstorage.KVStorage;
import com.evdavo.storage.kvstorage.StorageLocator;
import com.evdavo.storage.kvstorage.StoreEntry;
import com.evdavo.storage.kvstorage.StoreOptions;

import java.util.Map;

public class MailLinks {

	/**
	 * Creates a persistent link on a file in a drive
	 * 
	 * @param driveId
	 * @param folderId
	 * @param templateName
	 * @param userId
	 * @param createdAt
	 * @param note
	 * @return link id
	 */
	public static String createFileLink(String driveId, String folderId, String templateName, String userId, String createdAt, String note) {
		// The expiry counts from the link's owner timestamp, using the download policy looked up
		// with folderId.
		MailLink mailLink = new MailLink();
		mailLink.setTemplate(templateName);
		mailLink.setFolder(folderId);
		mailLink.setTarget(userId);
		mailLink.setCreatedAt(createdAt);
		mailLink.setDrive(driveId);
		mailLink.setRecipient("#TEMPLATE#" + "SMARTFILES");
		String expiryDate = applyDownloadExpiry(folderId, mailLink.getOwner());
		mailLink.setExpiry(expiryDate);
		mailLink.setNote(note);
		// Returns null if either index write fails. The drive index entry may already exist when
		// only the user index write failed.
		int ret = storeLinkIndexes(mailLink);
		if (ret != 0)
			return null;
		return linkKey(mailLink);
	}

	/**
	 * Creates a persistent link on a folder in a drive
	 * 
	 * @param driveId
	 * @param folderId
	 * @param templateName
	 * @param createdAt
	 * @param note
	 * @return link id
	 */
	public static String createFolderLink(String driveId, String folderId, String templateName, String createdAt, String note) {
		MailLink mailLink = new MailLink();
		mailLink.setTemplate(templateName);
		mailLink.setFolder(folderId);
		mailLink.setCreatedAt(createdAt);
		mailLink.setDrive(driveId);
		mailLink.setRecipient("#TEMPLATE#" + "SMARTFOLDERS");
		String expiryDate = applyDownloadExpiry(folderId, mailLink.getOwner());
		mailLink.setExpiry(expiryDate);
		mailLink.setNote(note);
		int ret = storeLinkIndexes(mailLink);
		if (ret != 0)
			return null;
		return linkKey(mailLink);
	}

	/**
	 * Create link for anonymous download.
	 * 
	 * @param driveId
	 * @param folderId
	 * @param fileId
	 * @param target
	 * @param secretA
	 * @param secretB
	 * @return DL-linkId@folderId@shareKeyBase64
	 */
	public static String createDownloadLink(String driveId, String folderId, String fileId, String target, String secretA, String secretB) {
		MailLink mailLink = new MailLink();
		mailLink.setTemplate(fileId);
		mailLink.setFolder(folderId);
		mailLink.setTarget(target);
		mailLink.setRecipient("#TEMPLATE#" + "SMARTFILES");
		// Download links expire 60 seconds after their owner timestamp.
		mailLink.setExpiry(EzcUtils.addSeconds(mailLink.getOwner(), 60));
		// The "**DL**" note is what makes linkKey add the "DL-" prefix and the key suffix.
		mailLink.setNote("**DL**");
		mailLink.setDrive(driveId);
		mailLink.secretA = secretA;
		mailLink.secretB = secretB;
		// serialize, called while storing, encrypts the secrets and sets keyEncoded. So the key
		// returned below has a third "@" part that the stored session key lacks.
		int ret = storeDownloadLink(mailLink);
		if (ret != 0)
			return null;
		return linkKey(mailLink);
	}

	/**
	 * Fetch a user link on a folder in a drive
	 * 
	 * @param driveId
	 * @param linkId
	 * @return mail link instance or null if not found or invalid
	 */
	public static MailLink findMailLink(String driveId, String linkId) {
		String treeKey = driveLinkKey(driveId);
		try {
			StoreOptions options = StoreOptions.createDefault();
			// getEntry returns the index entry whose key is linkId (ignoring case), or null.
			Map.Entry centry = BTreeFactory.open(options, Container.SYSTEM, treeKey).getEntry(options, linkId);
			if (centry != null && centry.getValue() != null) {
				MailLink mailLink = new MailLink(false);
				if (mailLink.parse((String) centry.getValue()) == 0) {
					return mailLink;
				}
			}
		} catch (Exception ex) {
			Log.logError("Unable to load mail link (" + linkId + ") in drive (" + driveId + ") links index");
			Log.logException(ex);
		}
		return null;
	}

	/**
	 * Fetch a download link by its linkKey
	 * 
	 * @param linkKey
	 * @return mail link instance of null if not found or invalid
	 */
	public static MailLink loadDownloadLink(String linkKey) {
		try {
			StoreEntry entry = new StoreEntry();
			// "DL-id@folder@key": the first two parts form the session storage key, and the third
			// is the encoded AES key for the secrets. Without it the secrets stay encrypted.
			String parts[] = EzcUtils.splitByDelimiter(linkKey, "@");
			String key = null;
			if (parts.length > 2) {
				key = parts[2];
				linkKey = parts[0] + "@" + parts[1];
			}
			entry.setKey(linkKey);
			if (StorageLocator.getStorage().get(Container.SESSION, entry) == false)
				return null;
			MailLink mailLink = new MailLink(false);
			if (mailLink.parseWithSecret(entry.getData(), key)==0) {
				return mailLink;
			}
		} catch (Exception ex) {
			Log.logError("Unable to load mail link (" + linkKey + ") in download links repository");
			Log.logException(ex);
		}
		return null;
	}

	/**
	 * Find a link by providing its linkKey.
	 * 
	 * @param linkKey
	 * @return mail link or null if invalid or not found
	 */
	public static MailLink findLink(String linkKey) {
		if (linkKey == null || "".equals(linkKey))
			return null;
		String parts[] = EzcUtils.splitByDelimiter(linkKey, "@");
		if (parts == null || parts.length < 2)
			return null;
		// Download links live in the SESSION container. Other links are looked up in the index
		// tree named by the part after "@".
		if (linkKey.indexOf("DL-") == 0) // Download link
			return loadDownloadLink(linkKey);
		else
			return findMailLink(parts[1], parts[0]);
	}
	
	
	/////////////////////////////
	// Utilities
	/////////////////////////////
	
	private static String applyDownloadExpiry(String driveId, String from) {
		// Kept at "0" when the policy lookup throws, meaning no extra days.
		String downloadPolicy = "0";
		try {
			downloadPolicy = DriveManager.getUnregisteredDlPolicy(driveId);
		} catch (Exception ex) {
			Log.logException(ex);
		}
		int expiryIn = 0;
		try {
			expiryIn = Integer.parseInt(downloadPolicy);	
		} catch (Exception ex) {
			Log.logError("Unparsable unregistred download duration '" + downloadPolicy + "' for drive " + driveId);
			Log.logException(ex);
		}
		// Policy is in days. A non-positive or unparsable value makes expiry equal to from, e.g.
		// policy "7" gives from plus 7 days.
		if (expiryIn<=0)
			return from;
		return EzcUtils.addDays(from, expiryIn);
	}

	/**
	 * Writes the drive index under the folder value, which is what findLink passes back, then the
	 * user index. Returns 0 or -999.
	 */
	private static int storeLinkIndexes(MailLink mailLink) {
		StoreOptions options = StoreOptions.createDefault();
		Container container = Container.SYSTEM;
		String treeKey = driveLinkKey(mailLink.getFolder());
		try {
			BTreeFactory.open(options, container, treeKey).insert(options, mailLink.getId(), mailLink.serialize());
		} catch (Exception ex) {
			Log.logError("Unable to store mail link in drive links index");
			Log.logException(ex);
			return -999;
		}
		treeKey = userIndexKey(mailLink.getDrive());
		try {
			// The user index is keyed by the owner timestamp and points to "id@folder".
			BTreeFactory.open(options, container, treeKey).insert(options, mailLink.getOwner(), userLinkKey(mailLink));
			return 0;
		} catch (Exception ex) {
			Log.logError("Unable to store mail link in users links index");
			Log.logException(ex);
			return -999;
		}
	}
	
	private static int storeDownloadLink(MailLink mailLink) {
		Container container = Container.SESSION;
		String linkKey = linkKey(mailLink);
		try {
			StoreEntry entry = new StoreEntry();
			entry.setKey(linkKey);
			entry.setData(mailLink.serialize());
			StorageLocator.getStorage().write(container, entry);
			return 0;
		} catch (Exception ex) {
			Log.logError("Unable to store downlad link");
			Log.logException(ex);
			return -999;			
		}
	}

	private static String linkKey(MailLink mailLink) {
		String linkKey =  mailLink.getId() + "@" + mailLink.getFolder();
		if ("**DL**".equals(mailLink.getNote())) {
			linkKey = "DL-" + linkKey;
			if (mailLink.keyEncoded!=null && !"".equals(mailLink.keyEncoded))
				linkKey += "@" + mailLink.keyEncoded;
		}
		return linkKey;
	}

	private static String userLinkKey(MailLink mailLink) {
		return mailLink.getId() + "@" + mailLink.getFolder();
	}

	/**
	 * The "D" and "U" suffixes keep the drive and user trees of one id apart.
	 */
	private static String driveLinkKey(String driveId) {
		return KVStorage.buildKey("MLKS", driveId, "D");
	}

	private static String userIndexKey(String driveId) {
		return KVStorage.buildKey("MLKS", driveId, "U");
	}

}
