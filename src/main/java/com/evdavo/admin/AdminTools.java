/*
 * Command-line administration helpers. Each public static method checks its arguments, builds an
 * XmlResponse context (the fixed "SMARTFOLDERS" context, a drive id, or a user's master drive),
 * calls account, drive, subscription, key-value or mail code, and prints results to standard
 * output or errors to standard error. The methods share no state. Small helpers are reused by
 * several commands: printKeys, masterDriveContext, formatBytes, printTree, printIndented and
 * computeTreeSize. Many commands catch any exception and pass it to Log.logException, so such a
 * failure ends only that command. The drive walks (dumpDrive, resyncDriveSize) recurse through
 * folder indexes from the drive's root concern and refuse safe-locked drives.
 */
package com.evdavo.admin;

import com.evdavo.ezcnet.Concern;
import com.evdavo.ezcnet.ConfigCode;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.Mailer;
import com.evdavo.ezcnet.RoleVisibility;
import com.evdavo.ezcnet.UserCredentials;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.ezcnet.concern.EmailBuilder;
import com.evdavo.ezcnet.concern.TemplateLoader;
import com.evdavo.ezcnet.commands.ApiCommands;
import com.evdavo.ezcnet.commands.DriveFiles;
import com.evdavo.ezcnet.lock.MasterSafeManager;
import com.evdavo.storage.DrivePreferences;
import com.evdavo.storage.StorageFile;
import com.evdavo.storage.TransferCallback;
import com.evdavo.storage.account.AccountManager;
import com.evdavo.storage.billing.SubscriptionService;
import com.evdavo.storage.billing.Subscription2;
import com.evdavo.storage.billing.Voucher;
import com.evdavo.storage.billing.VoucherService;
import com.evdavo.storage.btree.BTreeFactory;
import com.evdavo.storage.btree.BTreeStore;
import com.evdavo.storage.counter.CounterStore;
import com.evdavo.storage.concern.ConcernStore;
import com.evdavo.storage.concern.IndexCursor;
import com.evdavo.storage.concern.MountsCursor;
import com.evdavo.storage.drive.DriveManager;
import com.evdavo.storage.kvstorage.Container;
import com.evdavo.storage.kvstorage.KVStorage;
import com.evdavo.storage.kvstorage.StorageLocator;
import com.evdavo.storage.kvstorage.StoreEntry;
import com.evdavo.storage.kvstorage.StoreOptions;
import com.evdavo.storage.payment.Payment;
import com.evdavo.storage.payment.PaymentManager;
import com.evdavo.storage.queue.QueueReader;
import com.evdavo.storage.session.ExternalProviderPairing;
import com.evdavo.storage.session.PairingEntry;
import com.evdavo.y3.smartfolders.SmartFoldersClient;
import com.evdavo.y3.v1.model.GetBrandingResult;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.security.KeyPair;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.io.IOUtils;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

import voldemort.versioning.VectorClock;

/**
 * All methods are static and the class keeps no fields, so each command can be called on its own
 * and in any order; output goes straight to System.out and System.err.
 */
public class AdminTools {

	/**
	 * Looks up an external-provider pairing by identifier and prints its provider, status, nonce
	 * (shown as CreatedTS), email and first name. A missing identifier prints an error and stops.
	 */
	public static void showPairing(String pairingId) {

		try {
			if (null == pairingId || "".equals(pairingId)) {
				System.err.println("***Missing IDENTIFIER value***");
				return;
			}
			
			// Pairings are looked up by the SHA-512 hex digest of the identifier, not by the
			// identifier itself. The digest is computed before the lookup and printed next to it
			// so it can be matched against raw storage keys.
			String uuid = EzcUtils.sha512Hex(pairingId);
			
			System.out.println("Identifier:" +  pairingId);
			System.out.println("UUID:" +  uuid);

			PairingEntry pe = null; 
			// A load failure prints the stack trace and returns without printing the "not found"
			// line, so an error and an absent pairing can be told apart in the output.
			try {
				pe = ExternalProviderPairing.loadEntry(uuid);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}			
			if (pe == null) {
				System.out.println("No pariring found");
			} else {
				System.out.println(" Provider:" + pe.getExtProvider());
				System.out.println("    State:" + pe.getStatus());
				System.out.println("CreatedTS:" + pe.getNonce());
				System.out.println("    Email:" + pe.getEmail());
				System.out.println("     Name:" + pe.getFirstName());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void listMigrationStatus() {

		try {
			XmlResponse p = new XmlResponse("SMARTFOLDERS", true);
			p.setWorkspace(UserCredentials.createAdmin());

			// listUsers returns entries whose key is the user id and whose value is the user's
			// concern id; that value is what ConcernStore loads below.
			AccountManager am = new AccountManager();
			List<Map.Entry<String, String>> usersList = am.listUsers(p);
			System.out.println("EMail\tFull Name\tState\tPK Migration");
			if (null != usersList) {
				Iterator<Map.Entry<String, String>> it = usersList.iterator();
				while (it.hasNext()) {
					Entry<String, String> thisEntry = (Entry<String, String>) it.next();
					System.out.print(thisEntry.getKey() + "\t");
					String thisCid = thisEntry.getValue();
					
					// Loads user concern
					try {
						// Each column has its own try block, so one unreadable value prints an
						// error text in that column and the loop still moves on to the next user.
						// A null concern also lands here, because getField on it throws.
						Concern combk = null;
						combk = ConcernStore.loadConcernUnchecked(p, thisCid);
						System.out.print(combk.getField("descrbk") + "\t");
						System.out.print(combk.state + "\t");
					} catch (Exception ue) {
						System.out.print("Error reading user");
					}

					try {
						// isSetupPending on the safe loaded for the user id decides the last
						// column; an exception prints a message in its place.
						if (MasterSafeManager.loadFromId(thisEntry.getKey()).isSetupPending()) System.out.print("TODO"); else System.out.print("done");
					} catch (Exception te) {
						System.out.print("Error reading migration status");
					}
						
					System.out.print("\n");
				}
			}
		} catch (Exception e) {
			Log.logException(e);
		}
	}	

	/**
	 * Prints a banner and then ends the JVM with exit status 0 through System.exit.
	 */
	public static void migrateMountPoints() {

		System.out.println("#------------------------------");
		System.out.println("Starting mount points migration");
		System.out.println("#------------------------------");
		System.out.println("");
		System.out.println("This method has been disabled because migration is over");
		System.exit(0);

		System.out.println("Please note that every new mount points index structures will be totally cleaned \nand reconstructed based on the old mount points information.\nUse with EXTREME caution, as there is normally NO reason to play this migration twice...");
		
		System.out.println("\nType yes to continue, anything else to abort.");
		InputStreamReader isr = new InputStreamReader(System.in);
		BufferedReader br = new BufferedReader(isr);   
		String ans = "";
		try {
			ans = br.readLine();
		} catch (Exception e) {}
		if (!"yes".equals(ans)) {
			System.out.println("Nothing done");
			System.exit(0);
		}

		XmlResponse xml = new XmlResponse("SMARTFOLDERS", true);
		List<Map.Entry<String, String>> drivesList = DriveManager.listDrives(xml);
		Iterator<Map.Entry<String, String>> it = drivesList.iterator();

		while (it.hasNext()) {
			Entry<String, String> thisEntry = (Entry<String, String>) it.next();
			String driveIndexKey = ConcernStore.mountsIndexKey(thisEntry.getKey());
			if (!StorageLocator.getStorage().delete(Container.SYSTEM, driveIndexKey)) {
				System.out.println("Error deleting driveIndex with key " + driveIndexKey + " ,index may have never existed.");
			} else {					
				System.out.println("Delete driveIndex with key " + driveIndexKey);
			}
		}
		
		AccountManager am = new AccountManager();
		List<Map.Entry<String, String>> usersList = am.listUsers(xml);
		if (null != usersList) {
			it = usersList.iterator();
			while (it.hasNext()) {
				Entry<String, String> thisEntry = (Entry<String, String>) it.next();
				String userId = thisEntry.getKey();
				System.out.print("Checking " + userId + " : ");
				
				String mountsKey = KVStorage.buildKey("MOUNTS","WORLD",userId);
				StoreEntry mountPointEntry = new StoreEntry();
				mountPointEntry.setKey(mountsKey);
				boolean states = false;
				try {
					states = StorageLocator.getStorage().get(Container.SYSTEM, mountPointEntry);
				} catch (Exception e) {
				}
				if (!states) {
					System.out.println("Key not found " + mountsKey);
					continue;
				}
				
				String drivesStr = mountPointEntry.getData();
				if (drivesStr == null || "".equals(drivesStr)) {
					System.out.println("No mounts defined");
				} else {
					System.out.println(drivesStr);
					
					String userDriveIndexKey = ConcernStore.mountsUsersKey(userId);
					if (!StorageLocator.getStorage().delete(Container.SYSTEM, userDriveIndexKey)) {
						System.out.println("Error deleting userDriveIndex with key " + userDriveIndexKey + " ,index may have never existed.");
					} else {					
						System.out.println("Delete userDriveIndex with key " + userDriveIndexKey);
					}
					
					try {
						IndexCursor eic = new IndexCursor();
						eic.listReaders(xml, userId, "extrabk2");
						Concern cmReader = null;
						
						while (eic.getInstance()) {
							cmReader = eic.next();
							if (cmReader == null) {
								System.out.println("Unable to read concern");
								continue;
							}
							String mountCid = cmReader.getId();
							String driveId = cmReader.getNodeId();
							String driveName = cmReader.template;
							System.out.println("Concern with id '" + mountCid + "' belongs to drive '" + driveId + "'");
							
							XmlResponse dp = new XmlResponse(driveId);
							StoreOptions so = StoreOptions.createFor(dp);
							so.locked = false;
						}
						
					} catch (Exception e2) {
						System.err.println("Error occured");						
					}											
				}
			}
		}
	}
	
	/**
	 * For every drive, prints its id, parsed creation date, payer, and the owner list from the
	 * drive's safe manager. The first owner goes on the "owners" line and the rest on aligned
	 * continuation lines; a drive with no owners gets no owners line. The try wraps the whole
	 * loop, so one failing drive ends the listing.
	 */
	public static void listDriveOwners() {

		try {
			XmlResponse p = new XmlResponse("SMARTFOLDERS", true);

			java.util.List<java.util.Map.Entry<String, String>> drivesList = DriveManager.listDrives(p);
			if (null != drivesList) {
				Iterator<Map.Entry<String, String>> it = drivesList.iterator();
				while (it.hasNext()) {
					Entry<String, String> thisEntry = (Entry<String, String>) it.next();
					String driveId = thisEntry.getKey();
					
					String driveOwner = DriveManager.getDrivePayer(driveId);
					String creationDate = DriveManager.getCreationDate(driveId);
					
					ArrayList<String> ownerList = new XmlResponse(driveId).getSafeManager().getOwners();
					
					System.out.format("%s%n", driveId);
					System.out.format("\tcreated  : %s%n", EzcUtils.parseDate(creationDate));
					System.out.format("\tpayer    : %s%n", driveOwner);
					boolean firstOwner=true;
					for (String o : ownerList) {
						if (firstOwner) {
							System.out.format("\towners   : %s%n", o);
							firstOwner=false;
						} else {
							System.out.format("\t         : %s%n", o);
						}
					}					
				}
			}
		} catch (Exception e) {
			Log.logException(e);
		}
	}

	/**
	 * The argument is used as a user id, whatever its name. It is lower-cased and passed to
	 * getOwnedDrives, MountsCursor.listSubKeys and listCustomDrives, which give the three printed
	 * sections: owned, mounted and manually defined drives.
	 */
	public static void showDriveOwners(String driveId) {

		try {
			XmlResponse p = new XmlResponse("SMARTFOLDERS", true);

			// All three lookups and the headings receive the lower-cased form of the argument, not
			// the text as typed.
			driveId = driveId.toLowerCase();
			System.out.println("Drive owned by " + driveId);
			System.out.println("---------------");
			String[] drivesList = DriveManager.getOwnedDrives(p, driveId);
			// A null array from getOwnedDrives is replaced by an empty one, so the section is
			// printed with no lines instead of throwing.
			for (String d : drivesList == null ? new String[0] : drivesList) {
				System.out.println(d);
			}

			System.out.println("\nDrive mounted by " + driveId);
			System.out.println("---------------");
			MountsCursor mc = new MountsCursor();
			List<String> mountsList = mc.listSubKeys(p, driveId);
			java.util.Iterator<String> it = mountsList.iterator();
			while (it.hasNext()) {
				String o = it.next();
				System.out.println(o);
			}

			System.out.println("\nDrive manually defined by " + driveId);
			System.out.println("---------------");
			List<String> driveList = null;
			driveList = AccountManager.listCustomDrives(p, driveId);
			Iterator<String> dit = driveList.iterator();
			while (dit.hasNext()) {
				String thisDriveUid = dit.next();
				System.out.println(thisDriveUid);
			}
		} catch (Exception e) {
			Log.logException(e);
		}
	}

	/**
	 * Builds a workspace whose email and user id are both the given id. It then prints every key
	 * element granted in the user's master safe (serial, name, backup flag, type, size), numbered
	 * from #0.
	 */
	public static void showUserKeys(String userId) {

		try {
			if (null == userId || "".equals(userId)) {
				System.err.println("***WRONG USERID***");
				return;
			}

			XmlResponse p = new XmlResponse("SMARTFOLDERS");
			UserCredentials u = new UserCredentials();
			u.setEmail(userId);
			u.setUserId(userId);
			p.setWorkspace(u);

			Element keys = null;

			// Failure to load the granted keys is printed but does not throw; keys then stays null
			// and the null check below ends the method.
			try {
				keys = MasterSafeManager.load(p).getGrantedKeys();
			} catch (Exception e2) {
				System.out.println("Unable to recover list of installed keys");
				e2.printStackTrace();
			}

			if (keys == null) {
				System.out.println("List of installed keys is null");
				return;
			}
			
			List el = keys.getChildren();
			for (int i = 0; i < el.size(); i++) {
				Element key = (Element) el.get(i);
				System.out.println("#" + i);
				System.out.println("Serial: " + key.getChildText("key"));
				System.out.println("Name  : " + key.getChildText("keyname"));
				System.out.println("isBkp : " + key.getChildText("isbackup"));
				System.out.println("Type  : " + key.getChildText("keytype"));
				System.out.println("Size  : " + key.getChildText("keysize"));
			}

			// If the user record also holds a non-empty PEM public key, its serial is computed by
			// MasterSafeManager.encodePublicKey from the loaded key and printed with the raw PEM.
			String oldPublicKey = AccountManager.getPublicKey(userId);
			if (null != oldPublicKey && !"".equals(oldPublicKey)) {
				String serial = MasterSafeManager.encodePublicKey(EzcUtils.loadPublicKey(oldPublicKey));
				System.out.println("Public key present in user concern (old account):");
				System.out.println(" - Serial:" + serial);
				System.out.println(" - RawPEM:" + oldPublicKey);
			}
		} catch (Exception e) {
			Log.logException(e);
		}
	}

	/**
	 * Runs verifyKeys on the user's master safe, loaded through a workspace context, and prints
	 * the integer it returns.
	 */
	public static void verifyUserKeys(String userId) {

		try {
			if (null == userId || "".equals(userId)) {
				System.err.println("***WRONG USERID***");
				return;
			}

			XmlResponse p = new XmlResponse("SMARTFOLDERS");
			UserCredentials u = new UserCredentials();
			u.setEmail(userId);
			u.setUserId(userId);
			p.setWorkspace(u);

			int result = MasterSafeManager.load(p).verifyKeys(userId);
			System.out.println("Result=" + result);
		} catch (Exception e) {
			Log.logException(e);
		}
	}

	/**
	 * Unlike showUserKeys and verifyUserKeys, this loads the safe directly by user id rather than
	 * through a workspace context, and it prints the integer result of removeMasterLock.
	 */
	public static void deleteUserKeys(String userId) {

		try {
			if (null == userId || "".equals(userId)) {
				System.err.println("***WRONG USERID***");
				return;
			}

			// Removes the user's master safe config, master_lock codes and public key; the user's
			// keys must then be programmed again.
			int result = MasterSafeManager.loadFromId(userId).removeMasterLock(userId);
			System.out.println("Result=" + result);
		} catch (Exception e) {
			Log.logException(e);
		}
	}

	/**
	 * Writes a CSV report to standard output, one row per user whose concern loads. Users whose
	 * concern throws or comes back null are skipped and get no row.
	 */
	public static void exportUsersCsv() {
		try {
			// Debug logging is switched off for the rest of the run before any output is written.
			Log.setDebug(false);
			
			XmlResponse p = new XmlResponse("SMARTFOLDERS", true);
			p.setWorkspace(UserCredentials.createAdmin());

			AccountManager am = new AccountManager();
			List<Map.Entry<String, String>> usersList = am.listUsers(p);
			
			// Column mapping for the row built at the end: #drive=drives, #UL=mastered (sum of
			// ULUNITS counters), #DL=perso (sum of DLUNITS counters), #Mgr=managers, #Rdr=readers,
			// #Wrt=writers, custom-branding=custom, #quick-share=quickShare, subscription=payment,
			// priorityDLUsed=priority and totalSizeUsed=maxsize.
			System.out.println("id,status,createdts,provider,loged-once,fullprofile,#drive,#UL,#DL,#Mgr,#Rdr,#Wrt,custom-branding,#quick-share,subscription,from,to,priorityDLUsed,totalSizeUsed");
			Iterator<Map.Entry<String, String>> it = usersList.iterator();
			while (it.hasNext()) {
				Entry<String, String> thisEntry = (Entry<String, String>) it.next();
				String uid = thisEntry.getKey();
				String cid = thisEntry.getValue();
				Concern combk = null;
				try {
					combk = ConcernStore.loadConcernUnchecked(p, cid);
				} catch (Exception e) {
					e.printStackTrace();
					continue;
				}
				if (null == combk) {
					continue;
				}

				String status = combk.state;
				String created = combk.createdTs;
				
				// checkProfileComplete returning 0 is printed as 1 in the fullprofile column; any
				// other return value prints 0.
				boolean updateProfile = (0==AccountManager.checkProfileComplete(uid, false));
				String extProvider = combk.getFieldTextSafe(p, "user.user.extprovider");
				// loged-once is written as 0 when the firstlogin field equals "1", and as 1 for
				// any other value, including an empty one.
				String firstLogged = combk.getFieldTextSafe(p, "user.user.firstlogin");
								
				// Drives info
				int drives = 0;
				int mastered = 0;
				int perso = 0;
				int managers = 0;
				int readers = 0;
				int writers = 0;
				int quickShare=0;

				// The user's master drive id is derived from the user id. It is excluded from the
				// drive counts below, but it is the drive whose subscription and branding are
				// reported.
				String masterId = DriveManager.toDriveId(uid);
				
				String[] drivesList = DriveManager.getOwnedDrives((XmlResponse) null, uid);
				if (null != drivesList && drivesList.length>=0) {
					for (String d : drivesList) {
						// Only drives the user pays for are counted, and never the master drive.
						// For example, a user paying for drives m (master), a and b, with 3 and 2
						// ULUNITS on a and b, gets #drive=2 and #UL=5. Counter strings go through
						// Integer.parseInt, so a non-numeric counter throws, and because the try
						// wraps the whole loop, that ends the report.
						if (uid.equals(DriveManager.getDrivePayer(d)) && !d.equals(masterId)) {
							XmlResponse pd = new XmlResponse(d);
							drives += 1;
							mastered += Integer.parseInt(CounterStore.readGlobalCounter(d, "ULUNITS"));
							perso += Integer.parseInt(CounterStore.readGlobalCounter(d, "DLUNITS"));
							managers += pd.getSafeManager().getOwners().size();
							writers += ConcernStore.getWritersOnDrive(d);
							readers += ConcernStore.getReadersOnDrive(d);
							if (!pd.getSafeManager().isSafeLocked()) {
								try {
									IndexCursor eic = new IndexCursor();
									String deniedCid = eic.findByPath(pd, d, d+"/"+"**quick_shared_items**").getId();
									// Integer.MAX_VALUE is passed as the limit so the whole index
									// is read. next() is called only to advance the cursor; the
									// returned concern is not used.
									if (eic.openIndexLimited(pd , deniedCid, "", Integer.MAX_VALUE)) {
										while (eic.getInstance()) {
											quickShare++;
											eic.next();
										}
									}
								} catch (Exception e2) {}
							}
						}
					}

				}

				String payment = "";
				String from = "";
				String to = "";
				String priority="";
				String maxsize="";
				
				Subscription2 sub = null;
				// With no current subscription, the five subscription columns stay as empty
				// strings.
				sub = SubscriptionService.getCurrentSubscription(masterId);
				if (sub != null) {
					payment = sub.getId();
					from = sub.getStartDate();
					to = sub.getEndDate();
					// recordUsage runs before getParams is read, so the usage values parsed below
					// are the ones present after that call.
					sub.recordUsage(p,masterId);
					
					Iterator<Map.Entry<String, String>> pit = sub.getParams().entrySet().iterator();
					while (pit.hasNext()) {
						java.util.Map.Entry<String, String> pme = (java.util.Map.Entry<String, String>) pit.next();
						// Parameter keys have the form type;key and usage values the form
						// used;remaining;total. Only usage entries for PRIORTRFBYTES and maxsize
						// are kept, and only their used part. For example, key
						// "usage;PRIORTRFBYTES" with value "2048;8192;10240" sets priority to
						// "2048". A used part that is not a whole number leaves the column empty.
						String paramName[] = EzcUtils.splitByDelimiter((String) pme.getKey(),";");
						String paramType=paramName[0];
						String paramKey=paramName[1];
						if ("usage".equalsIgnoreCase(paramType)) {
							String paramValue[] = EzcUtils.splitByDelimiter((String)pme.getValue(),";");
							String used = paramValue[0];
							String remaining = paramValue[1];
							String total = paramValue[2];
							if ("PRIORTRFBYTES".equals(paramKey)) {
								try {
									priority=""+Long.parseLong(used);
								} catch (Exception e2) {}								
							}
							if ("maxsize".equals(paramKey)) {
								try {
									maxsize=""+Long.parseLong(used);
								} catch (Exception e2) {}								
							}
							
						}						
					}					
					
				}				
				
				SmartFoldersClient sfClient = new SmartFoldersClient();
				
				String custom = "";
				try {
					GetBrandingResult branding = null;
					// Branding is requested for the master drive. custom is 1 when bigLogoUrl is
					// non-empty, 0 when it is null or empty, and -1 when anything throws, which
					// also covers a null result.
					branding =  sfClient.getBrandingFor(p, masterId);
					if (branding.bigLogoUrl!=null && !"".equals(branding.bigLogoUrl)) {
						custom = "1";							
					} else {
						custom = "0";
					}
				} catch (Exception e) {
					custom = "-1";
				}				
			
				// Fields are joined with plain commas in header order; values are written as they
				// are, without quoting.
				System.out.println(uid + "," + status + "," + created + "," + extProvider + "," + ("1".equals(firstLogged)?"0":"1") + "," + (updateProfile?"1":"0") + "," + drives + "," + mastered + "," + perso + "," + managers + "," + readers + "," + writers + "," + custom + "," + quickShare + "," + payment + "," + from + "," + to + "," + priority + "," + maxsize);
			}

		} catch (Exception e) {
			Log.logException(e);
		}
	}
	
	/**
	 * Formats a byte count with one decimal and a unit prefix. si selects powers of 1000 (kB, MB
	 * and so on); otherwise powers of 1024 are used with an "i" suffix (KiB, MiB). Counts below
	 * one unit, including negative ones such as -1, print as "<n> B".
	 */
	public static String formatBytes(long bytes, boolean si) {
	    int unit = si ? 1000 : 1024;
	    if (bytes < unit) return bytes + " B";
	    // exp is the whole number of unit steps. For 1536 with si false, log(1536)/log(1024) is
	    // about 1.06, so exp is 1, the prefix is "Ki" and the result is "1.5 KiB". For 1500000
	    // with si true, the ratio is about 2.06, so exp is 2 and the result is "1.5 MB". The
	    // largest long reaches exp 6, the last prefix letter.
	    int exp = (int) (Math.log(bytes) / Math.log(unit));
	    String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
	    // String.format uses the default locale, so the decimal separator follows that locale.
	    return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	/**
	 * Prints one tab-separated line per drive: safe state, numbered flag, used and maximum size,
	 * subscription id, pricing mode, credit balance and the global transfer, request and unit
	 * counters.
	 */
	public static void listDrives() {

		try {
			XmlResponse p = new XmlResponse("SMARTFOLDERS", true);

			System.out.println("Drive name\teSafe\tnumbered\tSize\tMaxSize\tSubcr.\tmode\tCredits\tPriority TFR\tStd TFR\tRequests\tUploaded files\tDownloaded files");
			java.util.List<java.util.Map.Entry<String, String>> drivesList = DriveManager.listDrives(p);
			if (null != drivesList) {
				Iterator<Map.Entry<String, String>> it = drivesList.iterator();
				while (it.hasNext()) {
					Entry<String, String> thisEntry = (Entry<String, String>) it.next();
					String thisDriveUid = thisEntry.getKey();
					// The PRIORTRFBYTES counter is read once and used both for the subscription
					// limit check and for the "Priority TFR" column.
					String counterPriorTrfBytes = CounterStore.readGlobalCounter(thisDriveUid, "PRIORTRFBYTES");

					String esafe="no";
					XmlResponse pdrive = new XmlResponse(thisDriveUid);
					// eSafe is "on" when getSafeLock() is greater than 0 and "off" otherwise.
					if (pdrive.getSafeManager().getSafeLock() > 0) esafe = "on";
					else esafe = "off";
					
					Subscription2 sub = null;
					sub = SubscriptionService.getCurrentSubscription(thisDriveUid);

					String subtype = "";
					if (sub == null) subtype = ""; else subtype = sub.getId();

					// The mode column is "ppu" when there is no subscription or it is not blocked.
					// For a blocked subscription it is "inc" while the priority bytes are within
					// its PRIORTRFBYTES limit and "slow" once they are not. The initial "PPU" is
					// always replaced.
					String subprice = "PPU";			
					boolean paid = false;
					boolean overPriority = false;
					if ((sub != null) && (sub.isBlocked())) paid = true;
					if ((sub != null) && (sub.isBlocked()) && (!sub.isWithinLimit("PRIORTRFBYTES", counterPriorTrfBytes))) overPriority = true;
					if ((sub != null) && (sub.isBlocked())) {
						if (overPriority) {
							subprice = "slow";
						} else { 
							subprice = "inc"; 
						}
					} else subprice = "ppu";
					
					// The Size and MaxSize columns each take their value from a DrivePreferences
					// instance obtained from a fresh XmlResponse for the drive.
					System.out.println(
							thisDriveUid 
							+ "\t" + esafe 
							+ "\t" + (DriveManager.isNumberedDrive(thisDriveUid) ? "yes" : "no")
							+ "\t" + DrivePreferences.getInstance(new XmlResponse(thisDriveUid, true)).getUsedBytes()
							+ "\t" + DrivePreferences.getInstance(new XmlResponse(thisDriveUid, true)).getMaxSize()
							+ "\t" + subtype
							+ "\t" + subprice
							+ "\t" + SubscriptionService.formatCreditBalance(thisDriveUid)
							+ "\t" + counterPriorTrfBytes
							+ "\t" + CounterStore.readGlobalCounter(thisDriveUid, "TRFBYTES")
							+ "\t" + CounterStore.readGlobalCounter(thisDriveUid, "REQUESTS") 
							+ "\t" + CounterStore.readGlobalCounter(thisDriveUid, "ULUNITS")
							+ "\t" + CounterStore.readGlobalCounter(thisDriveUid, "DLUNITS")
							);
				}
			}
		} catch (Exception e) {
			Log.logException(e);
		}
	}

	/**
	 * Prints a detailed report per user: profile fields, trial and login flags, migration state,
	 * billing address, a table of paid drives and the master drive's subscription usage. A null or
	 * empty userId reports on every user; otherwise only the user found by AccountManager.findUser
	 * is reported.
	 */
	public static void showUserDetails(String userId) {

		try {
			XmlResponse p = new XmlResponse("SMARTFOLDERS", true);
			p.setWorkspace(UserCredentials.createAdmin());

			List<Map.Entry<String, String>> driversList = null;
			if (null == userId || "".equals(userId)) {
				AccountManager am = new AccountManager();
				driversList = am.listUsers(p);
			} else {
				Concern userConcern = AccountManager.findUser(userId);
				if (null == userConcern) {
					System.out.println("User account not found:" + userId);
					return;
				}
				// The single user is wrapped as a (user id, concern id) entry so that both cases
				// share the loop below.
				AbstractMap.SimpleEntry one = new AbstractMap.SimpleEntry(userId, userConcern.getId());
				driversList = new ArrayList<Map.Entry<String,String>>();
				driversList.add(one);
			}
			
			Iterator<Map.Entry<String, String>> it = driversList.iterator();
			while (it.hasNext()) {
				Entry<String, String> thisEntry = (Entry<String, String>) it.next();
				String uid = thisEntry.getKey();
				String cid = thisEntry.getValue();
				Concern combk = null;
				try {
					combk = ConcernStore.loadConcernUnchecked(p, cid);
				} catch (Exception e) {
					System.out.println("Unable to load " + uid);
					e.printStackTrace();
					continue;
				}
				if (null == combk) {
					System.out.println("Unable to load " + uid);
					continue;
				}

				String userName = combk.getField("descrbk");
				String status = combk.state;
				String created = combk.createdTs;
				
				String trialVamount = "";
				try {
					trialVamount = combk.getFieldTextRaw(p, "user.user.trialvoucher");
				} catch (Exception e1) {
					trialVamount = null;
				}					
				// A trial voucher is reported only for accounts whose creation stamp, compared as
				// text on its first eight characters, is not below the fixed constant; older
				// accounts show N/A. created must have at least eight characters, or substring
				// throws and the outer catch ends the whole report.
				if (created != null && "20121112".compareTo(created.substring(0, 8))>0) trialVamount = null;
				
				String firstLogin = "";
				try {
					firstLogin = combk.getFieldTextRaw(p, "user.user.firstlogin");
				} catch (Exception e1) {
					firstLogin = null;
				}

				String setupPending = "";
				try {
					if (MasterSafeManager.loadFromId(thisEntry.getKey()).isSetupPending()) setupPending = "YES"; else setupPending =  "no";
				} catch (Exception e) {
					setupPending = "error";
				}
				
				boolean isListedInDrives = DriveManager.isDriveAllowed(p, uid);
				
				System.out.format("%s%n", uid);
				System.out.format("\tfull name  : %s%n", userName);
				System.out.format("\tstate      : %s%n", status);
				System.out.format("\tcreated on : %s%n", EzcUtils.parseDate(created));
				// used trial is N/A when the field is null or unreadable, Yes when it is an empty
				// string, and No for any other value.
				System.out.format("\tused trial : %s%n", (null==trialVamount) ? "N/A" : ("".equals(trialVamount))?"Yes" : "No");
				// logged in is N/A when the field is unreadable, No when it is "1", and Yes
				// otherwise. This matches the loged-once column of exportUsersCsv, where "1" gives
				// 0.
				System.out.format("\tlogged in  : %s%n", (null==firstLogin) ? "N/A" : ("1".equals(firstLogin))?"No" : "Yes");
				System.out.format("\treq. mig.  : %s%n", setupPending);
				System.out.format("\tsee perso  : %s%n", isListedInDrives?"yes":"no");

				// Billing details come from the user's paymentinfo config element. Missing child
				// texts print as empty or N/A rather than null.
				Element paymentInfo = ConfigCode.getElementForUser(p, "paymentinfo", uid, false);				
				if (null != paymentInfo) {
					System.out.format("\tCompany    : %s%n", EzcUtils.defaultIfEmpty(paymentInfo.getChildText("subcompany"),"N/A"));
					System.out.format("\t           : %s%n", EzcUtils.nullToEmpty(paymentInfo.getChildText("subaddress")));
					System.out.format("\t           : %s - %s - %s%n", EzcUtils.nullToEmpty(paymentInfo.getChildText("subzipcode")),EzcUtils.nullToEmpty(paymentInfo.getChildText("subcity")),EzcUtils.nullToEmpty(paymentInfo.getChildText("subcountry")));
					System.out.format("\t           : VAT Type: %s - VAT #: %s%n", EzcUtils.nullToEmpty(paymentInfo.getChildText("subvattype")),EzcUtils.nullToEmpty(paymentInfo.getChildText("subvatnumber")));				
					System.out.format("\t           : Registration Number: %s%n", EzcUtils.nullToEmpty(paymentInfo.getChildText("subrcsnumber")));				
				} else {
					System.out.format("\tCompany    : %s%n", "not available");
				}
				
				String masterId = DriveManager.toDriveId(uid);
				
				String[] drivesList = DriveManager.getOwnedDrives((XmlResponse) null, uid);
				// Unlike exportUsersCsv, this table includes the master drive (Master column
				// "yes"); a drive only needs to be paid by the user to appear.
				if (null != drivesList && drivesList.length>0) {					
					 System.out.format("\t\t%-32s %-6s %-6s %-8s %-8s %-8s %-8s %-8s %-8s %-14s  %n", "Drive", "Master", "eSafe", "Size", "#UL", "#DL", "#Mgr", "#Wrt", "#Rdr", "Created");
					for (String d : drivesList) {
						if (uid.equals(DriveManager.getDrivePayer(d))) {
							XmlResponse pd = new XmlResponse(d);
							boolean master = d.equals(masterId);
							// usedBytes is printed through formatBytes with SI units, so 2500000
							// prints as "2.5 MB".
							long usedBytes = DrivePreferences.getInstanceFor(d).getUsedBytes();
							String cntUL = CounterStore.readGlobalCounter(d, "ULUNITS");
							String cntDL = CounterStore.readGlobalCounter(d, "DLUNITS");
							String eSafe = pd.getSafeManager().isSafeLocked()?"yes":"no";
							int cntMgr = pd.getSafeManager().getOwners().size();
							int cntWrt = ConcernStore.getWritersOnDrive(d);
							int cntRdr = ConcernStore.getReadersOnDrive(d);
							String driveCreated = DriveManager.getCreationDate(d);
							
							System.out.format("\t\t%-32s %-6s %-6s %-8s %-8s %-8s %-8s %-8s %-8s %-14s  %n", d, master?"yes":"no",eSafe,formatBytes(usedBytes, true),cntUL,cntDL,cntMgr,cntWrt,cntRdr, EzcUtils.parseDate(driveCreated));
						}
					}
				} else {
					System.out.format("\t\t%s%n", "No owned drives");										
				}
				System.out.print("\n");
				
				Subscription2 sub = null;
				sub =  com.evdavo.storage.billing.SubscriptionService.getCurrentSubscription(masterId);
				if (sub != null) {
					String id = sub.getId();
					String start = EzcUtils.parseDate(sub.getStartDate()).toString();
					String end = EzcUtils.parseDate(sub.getEndDate()).toString();
					System.out.format("\t\t%-10s valid from %-12s to %-12s%n", id, start, end);
					System.out.format("\t\t\t%-20s %-15s %-15s %-15s%n", "key", "Current", "Remaining", "Maximum");
					sub.recordUsage(p,masterId);
					
					// Uses the same type;key and used;remaining;total parsing as exportUsersCsv,
					// but every usage parameter is printed. For PRIORTRFBYTES and maxsize all
					// three numbers are formatted with formatBytes. If one of them fails to parse,
					// the values already converted stay formatted and the rest stay raw.
					Iterator<Map.Entry<String, String>> pit = sub.getParams().entrySet().iterator();
					while (pit.hasNext()) {
						java.util.Map.Entry<String, String> pme = (java.util.Map.Entry<String, String>) pit.next();
						String paramName[] = EzcUtils.splitByDelimiter((String) pme.getKey(),";");
						String paramType=paramName[0];
						String paramKey=paramName[1];
						if ("usage".equalsIgnoreCase(paramType)) {
							String paramValue[] = EzcUtils.splitByDelimiter((String)pme.getValue(),";");
							String used = paramValue[0];
							String remaining = paramValue[1];
							String total = paramValue[2];
							if ("PRIORTRFBYTES".equals(paramKey) || "maxsize".equals(paramKey)) {
								try {
									used=formatBytes(Long.parseLong(used),true);
									remaining=formatBytes(Long.parseLong(remaining),true);
									total=formatBytes(Long.parseLong(total),true);
								} catch (Exception e2) {}								
							}
							System.out.format("\t\t\t%-20s %-15s %-15s %-15s%n", paramKey, used,remaining,total);
						}						
					}					
					
				} else {
					System.out.format("\t\t%s%n", "No current subscription");					
				}
				System.out.println("\n");
			}
		} catch (Exception e) {
			Log.logException(e);
		}
	}

	/**
	 * Prints the drive's credit balance as formatted by SubscriptionService; setDriveCredits also
	 * calls this to show its result.
	 */
	public static void showDriveSubscription(String driveId) {
		try {
			if (null == driveId || "".equals(driveId)) {
				System.err.println("***WRONG DRIVE***");
				return;
			}

			String info = SubscriptionService.formatCreditBalance(driveId);
			System.out.println(info);
		} catch (Exception e) {
			Log.logException(e);
		}
	}

	/**
	 * Sends the same message to the owners of one drive, or of every drive when driveId is "ALL"
	 * in any letter case. In the bulk case sendAll is true, which silences the error for drives
	 * without owners. The final count is the number of drives listed, not the number of mails
	 * sent.
	 */
	public static void sendDriveMail(String driveId, String message, String product) {
		if (null == driveId || "".equals(driveId)) {
			System.err.println("***MISSING DRIVE***");
			return;
		}
			
		if ("ALL".equalsIgnoreCase(driveId)) {
			XmlResponse p = new XmlResponse("SMARTFOLDERS", true);
			java.util.List<java.util.Map.Entry<String, String>> drivesList = DriveManager.listDrives(p);
			if (null != drivesList) {
				Iterator<Map.Entry<String, String>> it = drivesList.iterator();
				while (it.hasNext()) {
					Entry<String, String> thisEntry = (Entry<String, String>) it.next();
					String thisDriveUid = thisEntry.getKey();
					sendMailToDrive(thisDriveUid, message, true, product);
				}
			}
			System.out.println("Mail sent for " + (null == drivesList ? 0 : drivesList.size()) + " drives");
		} else {
			sendMailToDrive(driveId, message, false, product);
		}
	}
	
	/**
	 * Builds one mail per drive, addressed to every owner from the drive's safe manager. A drive
	 * with no owners sends nothing and prints an error only when sendAll is false. Errors are
	 * logged per drive, so in bulk mode one failing drive does not stop the others.
	 */
	public static void sendMailToDrive(String driveId, String message, boolean sendAll, String product) {
		try {
			XmlResponse p = new XmlResponse(driveId);
			
			ArrayList<String> owners = p.getSafeManager().getOwners();
			if (null == owners || owners.size()<=0) {
				if (!sendAll) {
					System.err.println("***WRONG DRIVE " + driveId + "***");				
				}
				return;
			}
			EmailBuilder email = new EmailBuilder(p, TemplateLoader.loadTemplate("yobidrivetemplate"));
			for (int i=0; i<owners.size(); i++) {
				email.addRecipient((String) owners.get(i));
				if (!"all".equalsIgnoreCase(driveId)) System.out.println("Adding recipient: " +  owners.get(i));
			}
			email.setGreetings(false);
			// An empty product name is treated like null. The subject then has no " from
			// <product>" part, and the signature uses the default name written in the body.
			if ("".equals(product)) product = null;
			if (!"all".equalsIgnoreCase(driveId)) System.out.println("Setting subject: Communication" + (null==product ? "" : " from " + product) + " about drive " + driveId);
			email.setSubject("Communication" + (null==product ? "" : " from " + product) + " about drive " + driveId);
			email.setTemplateType("SYSTEM");
			if (!"all".equalsIgnoreCase(driveId)) System.out.println("Setting body: Dear drive owner,[[BR/]][[BR/]]" + message + "[[BR/]][[BR/]]Kind regards,[[BR/]]The " + (null==product ? "ExampleDrive" : product) + " team.");
			// The body joins its parts with [[BR/]] markers, which are passed as they are to the
			// EmailBuilder set to template type SYSTEM.
			email.setBody("Dear drive owner,[[BR/]][[BR/]]" + message + "[[BR/]][[BR/]]Kind regards,[[BR/]]The " + (null==product ? "ExampleDrive" : product) + " team.");
			email.setFooter(true);
			email.setSessionDefaults(p);
			email.setFooterText(p.decodeValue("ExampleDrive is the professional file sharing service, including large capacity, advanced control features and ultimate security through double bank plus private encryption keys. Visit <a href=\"http://www.exampledrive.example\">www.exampledrive.example</a> for more information and to download your free application."));
			email.setCopyright(p.decodeValue("\ufffd2011-2012, Sample Holdings S.A."));
			email.send();
			if (!"all".equalsIgnoreCase(driveId)) System.out.println("Mail sent");
		} catch (Exception e) {
			Log.logException(e);			
		}
	}
	
	/**
	 * Prints the XML of one concern loaded by id from the fixed context without access checks, or
	 * ***NONE*** when nothing is found.
	 */
	public static void showConcern(String cid) {

		try {
			if (null == cid || "".equals(cid)) {
				System.err.println("***WRONG CID***");
				return;
			}

			XmlResponse p = new XmlResponse("SMARTFOLDERS", true);
			Concern c = ConcernStore.loadConcernUnchecked(p, cid);
			if (null == c) {
				System.out.println("***NONE***");
			} else {
				System.out.println(c.toXml());
			}
		} catch (Exception e) {
			Log.logException(e);
		}
	}

	public static void showConcernByPath(String driveId, String path) {

		try {
			if (null == driveId || "".equals(driveId)) {
				System.err.println("***WRONG DRIVE***");
				return;
			}
			if (null == path || "".equals(path)) {
				System.err.println("***WRONG PATH***");
				return;
			}

			XmlResponse p = new XmlResponse(driveId, true);
			IndexCursor eic = new IndexCursor();
			// The path is resolved under the drive's own root concern id, taken from the context.
			Concern c = eic.findByPath(p, p.getConcernId(), path);
			if (null == c) {
				System.out.println("***NONE***");
			} else {
				System.out.println(c.toXml());
			}
		} catch (Exception e) {
			Log.logException(e);
		}
	}
	
	/**
	 * Resolves a concern by path in the drive and dumps the B-tree stored in the SYSTEM container
	 * under the key built from "IDX", the concern id and "N".
	 */
	public static void dumpConcernTreeByPath(String driveId, String path) {

		try {
			if (null == driveId || "".equals(driveId)) {
				System.err.println("***WRONG DRIVE***");
				return;
			}
			if (null == path || "".equals(path)) {
				System.err.println("***WRONG PATH***");
				return;
			}

			XmlResponse p = new XmlResponse(driveId, true);
			IndexCursor eic = new IndexCursor();
			Concern c = eic.findByPath(p, p.getConcernId(), path);
			if (null == c) {
				System.out.println("***NONE***");
			} else {
				StoreOptions so = StoreOptions.createFor(p);
				String indexRef = KVStorage.buildKey("IDX", c.getId(), "N");
				BTreeStore index = BTreeFactory.open(so, Container.SYSTEM, indexRef);
				index.dumpTree(so, System.out);
			}
		} catch (Exception e) {
			Log.logException(e);
		}
	}

	/**
	 * Performs the same dump as dumpConcernTreeByPath, but with the concern id given directly, so
	 * no path lookup happens; the drive only supplies the store options.
	 */
	public static void dumpConcern(String driveId, String cid) {

		try {
			if (null == driveId || "".equals(driveId)) {
				System.err.println("***WRONG DRIVE***");
				return;
			}
			if (null == cid || "".equals(cid)) {
				System.err.println("***WRONG CID***");
				return;
			}

			XmlResponse p = new XmlResponse(driveId, true);
			StoreOptions so = StoreOptions.createFor(p);
			String indexKey = KVStorage.buildKey("IDX", cid, "N");
			BTreeStore index = BTreeFactory.open(so, Container.SYSTEM, indexKey);
			index.dumpTree(so, System.out);
		} catch (Exception e) {
			Log.logException(e);
		}
	}

	/**
	 * Opens a B-tree directly from a raw bootstrap key with default store options and no drive
	 * context, then dumps it.
	 */
	public static void dumpTreeFromBootstrap(String treeKey) {

		try {
			if (null == treeKey || "".equals(treeKey)) {
				System.err.println("***WRONG TREE BOOTSTRAP KEY***");
				return;
			}

			StoreOptions so = StoreOptions.createDefault();
			BTreeStore index = BTreeFactory.open(so, Container.SYSTEM, treeKey);
			index.dumpTree(so, System.out);
		} catch (Exception e) {
			Log.logException(e);
		}
	}

	public static void addEmail(String email) {

		try {
			if (null == email || "".equals(email)) {
				System.err.println("***MISSING EMAIL***");
				return;
			}

			if (!AccountManager.blacklistEmail(email)) {
				System.err.println("Value was not added, make sure it's of the form name@domain or @domain");
				return;
			}
		} catch (Exception e) {
			Log.logException(e);
		}
	}

	/**
	 * Adds the value through AccountManager.whitelistEmail, whatever the method name; the
	 * parameter is the email or domain to allow.
	 */
	public static void addDomain(String email) {

		try {
			if (null == email || "".equals(email)) {
				System.err.println("***MISSING EMAIL***");
				return;
			}

			if (!AccountManager.whitelistEmail(email)) {
				System.err.println("Value was not added, make sure it's of the form name@domain or @domain");
				return;
			}
		} catch (Exception e) {
			Log.logException(e);
		}
	}

	/**
	 * Prints the keys of the whitelist entries, one per line.
	 */
	public static void listAllowedEmails() {
		List<Entry<String, String>> blist = AccountManager.listWhitelist();
		printKeys(blist);
	}

	/**
	 * Prints the keys of the blacklist entries, one per line.
	 */
	public static void listBlockedEmails() {
		List<Entry<String, String>> blist = AccountManager.listBlacklist();
		printKeys(blist);
	}

	/**
	 * Removes the value from the blacklist, the counterpart of addEmail; success prints nothing.
	 */
	public static void removeEmail(String email) {

		try {
			if (null == email || "".equals(email)) {
				System.err.println("***MISSING EMAIL***");
				return;
			}

			if (!AccountManager.removeFromBlacklist(email)) {
				System.err.println("Value was not removed, make sure it's of the form name@domain or @domain");
				return;
			}
		} catch (Exception e) {
			Log.logException(e);
		}
	}
	/**
	 * Removes the value from the whitelist, the counterpart of addDomain; the error text reuses
	 * the email wording.
	 */
	public static void removeDomain(String domain) {

		try {
			if (null == domain || "".equals(domain)) {
				System.err.println("***MISSING EMAIL***");
				return;
			}

			if (!AccountManager.removeFromWhitelist(domain)) {
				System.err.println("Value was not removed, make sure it's of the form name@domain or @domain");
				return;
			}
		} catch (Exception e) {
			Log.logException(e);
		}
	}


	/**
	 * Prints only the entry keys; values are ignored. A null list and an empty list both print
	 * "List is empty".
	 */
	private static void printKeys(List<Entry<String, String>> blist) {
		if (null == blist || blist.size() <= 0) {
			System.out.println("List is empty");
		} else {
			Iterator<Map.Entry<String, String>> it = blist.iterator();
			while (it.hasNext()) {
				Entry<String, String> thisEntry = (Entry<String, String>) it.next();
				System.out.print(thisEntry.getKey()+"\n");
			}
		}
	}

	/**
	 * Registers a credit amount for the drive and then prints the new balance. change is passed to
	 * registerPayment unchanged.
	 */
	public static void setDriveCredits(String driveId, String amount, boolean change) {

		try {
			if (null == driveId || "".equals(driveId)) {
				System.err.println("***WRONG DRIVE***");
				return;
			}
			if (null == amount || "".equals(amount)) {
				System.err.println("***WRONG VALUE***");
				return;
			}

			Double credits = null;
			// Any Throwable from parsing, not only NumberFormatException, is reported as a wrong
			// value. For example, "12.5" becomes 12.5 credits.
			try {
				credits = Double.parseDouble(amount);
			} catch (Throwable e) {
				System.err.println("***WRONG VALUE***");
				return;
			}
			SubscriptionService.registerPayment(new XmlResponse(driveId), driveId, (double) credits, change);

			showDriveSubscription(driveId);
		} catch (Exception e) {
			Log.logException(e);
		}
	}

	/**
	 * Installs a private key read from a PEM file into the user's master safe, paired with the
	 * public key stored for the user. It reports the code from unlockSafe, where 0 means success.
	 */
	public static void forceWritePem(String userId, String pemFile) {

		try {
			if (null == userId || "".equals(userId)) {
				System.err.println("***MISSING USERID ***");
				return;
			}
			if (null == pemFile || "".equals(pemFile)) {
				System.err.println("***MISSING Private Key file***");
				return;
			}

			FileInputStream pemIn = new FileInputStream(new File(pemFile));
			String privateKey;
			try {
				privateKey = IOUtils.toString(pemIn);
			} finally {
				pemIn.close();
			}
			// The PEM is checked with loadPrivateKey before the safe is touched; a null result
			// stops the method with nothing written.
			if (null == EzcUtils.loadPrivateKey(privateKey, null)) {
				System.err.println("***BAD Private Key PEM:");
				System.err.println(privateKey);
				System.err.println("***");
				return;
			}

			XmlResponse p = masterDriveContext(userId);

			// The two trailing arguments, an empty string and true, are passed to unlockSafe the
			// same way in reinitPem.
			int errCode = MasterSafeManager.unlockSafe(p, privateKey, AccountManager.getPublicKey(userId), "", true);

			if (errCode == 0) {
				System.out.println("PEM forced write OK");
			} else {
				System.err.println("***ERROR " + errCode + " WRITING PEM***");
			}
		} catch (Exception e) {
			Log.logException(e);
			e.printStackTrace(System.err);
		}
	}

	/**
	 * Builds a context on the user's master drive, derived from the user id, whose workspace uses
	 * that id as email, user id and username. Both PEM commands write to the safe of that drive.
	 */
	private static XmlResponse masterDriveContext(String userId) {
		XmlResponse p = new XmlResponse(DriveManager.toDriveId(userId));
		UserCredentials u = new UserCredentials();
		u.setEmail(userId);
		u.setUserId(userId);
		u.setUsername(userId);
		p.setWorkspace(u);
		return p;
	}

	/**
	 * Gives the user a new key pair: the public key and its private PEM are installed in the
	 * user's master safe as forceWritePem does, and the private key is written to ybdFile as the
	 * .ybd key element that mails attach (DriveFiles.buildPrivateKeyElement).
	 */
	public static void reinitPem(String userId, String ybdFile) {

		try {
			if (null == userId || "".equals(userId)) {
				System.err.println("***MISSING USERID ***");
				return;
			}
			if (null == ybdFile || "".equals(ybdFile)) {
				System.err.println("***MISSING .ybd output file***");
				return;
			}
			if (null == AccountManager.findUser(userId)) {
				System.err.println("***UNKNOWN USER " + userId + "***");
				return;
			}

			// A fresh RSA pair is made on each call; the private key is kept only as PEM text.
			KeyPair keys = EzcUtils.generateRsaKeyPair();
			String privateKey = EzcUtils.toPemPrivateKey(keys.getPrivate());

			XmlResponse p = masterDriveContext(userId);

			// The safe is updated first, and on a non-zero code nothing is written to ybdFile. If
			// writing the file fails afterwards, the new key stays installed in the safe.
			int errCode = MasterSafeManager.unlockSafe(p, privateKey, EzcUtils.toPemPublicKey(keys.getPublic()), "", true);
			if (errCode != 0) {
				System.err.println("***ERROR " + errCode + " WRITING PEM***");
				return;
			}
			// The stream is closed in finally, even when the XML output throws.
			FileOutputStream out = new FileOutputStream(new File(ybdFile));
			try {
				new XMLOutputter(Format.getPrettyFormat()).output(DriveFiles.buildPrivateKeyElement(userId, privateKey), out);
			} finally {
				out.close();
			}
			System.out.println("PEM reinit OK, private key written to " + ybdFile);
		} catch (Exception e) {
			Log.logException(e);
			e.printStackTrace(System.err);
		}
	}

	/**
	 * Opens the named queue from the fixed context and prints the writer and reader sequence
	 * values reported by QueueReader.
	 */
	public static void showQueue(String queueName) {
		if (null == queueName || "".equals(queueName)) {
			System.err.println("***WRONG QUEUE NAME***");
			return;
		}

		try {
			XmlResponse p = new XmlResponse("SMARTFOLDERS");
			QueueReader qr = new QueueReader();
			qr.open(p, queueName);
			System.out.println("QueueName:" + queueName);
			System.out.println("WriterSequence:" + qr.writerSequence().toString());
			System.out.println("ReaderSequence:" + qr.readerSequence().toString());
		} catch (Exception e) {
			Log.logException(e);
		}
	}

	/**
	 * A null or empty message removes the notificationmessage code from the DEFAULT config; any
	 * other text is saved as that code. Both branches treat 0 as success.
	 */
	public static void setNotificationMessage(String message) {

		try {
			if (null == message || "".equals(message)) {
				int errCode = ConfigCode.remove("DEFAULT", "codes", "notificationmessage", "n/a");
				if (errCode != 0) {
					System.err.println("***Message reset failed***");
				} else {
					System.out.println("Message reset successful");
				}
			} else {
				int errCode = ConfigCode.saveCode("DEFAULT", "notificationmessage", message);
				if (errCode != 0) {
					System.err.println("***Message set failed***");
				} else {
					System.out.println("Message set:" + message);
				}
			}

		} catch (Exception e) {
			Log.logException(e);
		}
	}

	/**
	 * Lists every payment found in the payment index B-tree as one tab-separated row. The index
	 * values are the payment ids.
	 */
	public static void listPayments() {
		XmlResponse p =  new XmlResponse("SMARTFOLDERS");
		StoreOptions so = StoreOptions.createFor(p);
		String indexKey = PaymentManager.getPaymentIndex();

		try {
			BTreeStore index = BTreeFactory.open(so, Container.SYSTEM, indexKey);		
			System.out.println("Payment ID\tStatus\tCreation Date\tReq. Drive\tReq. First Name\tReq. Last Name\tReq. Address\tReq. ZipCode\tReq. City\tReq. Country\tReq. Company\tReq. VatNumber\tPay. Provider\tPay.\tTransactionId\tPay. WithVAT\tPay.\tItem Name\tPay.\tFirst Name\tPay.\tLast Name\tPay.\tAddress\tPay.\tZip Code\tPay.\tCountry\tPay.\tResidence Country");

			List<Entry<String, String>> entries = index.listAll(so);
			if (null != entries) {
				java.util.Iterator<java.util.Map.Entry<String, String>> it=entries.iterator();				
				while (it.hasNext()) {
					Entry<String, String> o = (Entry<String, String>) it.next();
					String paymentId  = o.getValue();
					Payment payment = PaymentManager.loadPayment(paymentId);
					// A payment id present in the index but not loadable is logged as an error and
					// skipped, so there can be fewer rows than index entries.
					if (payment == null) {
						Log.logError("ERROR: Transaction with id " + paymentId + " is indexed but raw object can't be found." );
						continue;
					}
					// Fields are appended in the order below, and each one, including the last, is
					// followed by a tab.
					StringBuffer raw = new StringBuffer();				
					raw.append(paymentId).append("\t");
					raw.append(payment.getStatus()).append("\t");
					raw.append(payment.getPaymentId()).append("\t");
					raw.append(payment.getDrive()).append("\t");
					raw.append(payment.getReqFirstName()).append("\t");
					raw.append(payment.getReqLastName()).append("\t");
					raw.append(payment.getReqAddress()).append("\t");
					raw.append(payment.getReqZipCode()).append("\t");
					raw.append(payment.getReqCity()).append("\t");
					raw.append(payment.getReqCountry()).append("\t");
					raw.append(payment.getReqCompany()).append("\t");					
					raw.append(payment.getReqVatNumber()).append("\t");
					raw.append(payment.getProvider()).append("\t");
					raw.append(payment.getTransactionId()).append("\t");
					raw.append(payment.withVat()).append("\t");
					raw.append(payment.getItemName()).append("\t");
					raw.append(payment.getPayFirstName()).append("\t");
					raw.append(payment.getPayLastName()).append("\t");
					raw.append(payment.getPayAddress()).append("\t");
					raw.append(payment.getPayZipCode()).append("\t");
					raw.append(payment.getPayCountry()).append("\t");
					raw.append(payment.getPayResidenceCountry()).append("\t");
					System.out.println(raw.toString());
				}
			}			
		} catch (Exception e) {
			Log.logException(e);
		}
	}

	/**
	 * Pretty-prints the subscription definitions element to standard output.
	 */
	public static void dumpSubscriptionXml() {

		try {
			Element subscriptions = Subscription2.fetchSubscriptionsXml();
			XMLOutputter xo = new XMLOutputter();
			xo.setFormat(Format.getPrettyFormat());
			xo.output(subscriptions, System.out);			
		} catch (Exception e) {
			Log.logException(e);
		}
	}

	/**
	 * Subscriptions are read for the drive returned by getDriveOwnerId rather than the given
	 * drive, and that drive is printed first.
	 */
	public static void showSubscription(String driveId) {

		try {
			if (null == driveId || "".equals(driveId)) {
				System.err.println("***WRONG DRIVE***");
				return;
			}

			String subDrive = DriveManager.getDriveOwnerId(driveId);
			System.out.println("Using master drive:" + subDrive);
			
			XmlResponse p = new XmlResponse(subDrive);
			Subscription2 sub = null;
			
			System.out.println("Current subscription:");
			sub = SubscriptionService.getCurrentSubscription(subDrive);
			if (sub != null) {
				// recordUsage runs before toElement, so the printed XML is built after that call.
				sub.recordUsage(p,subDrive);
				
				Element subelem = sub.toElement();
				XMLOutputter xo = new XMLOutputter();
				xo.setFormat(Format.getPrettyFormat());
				xo.output(subelem, System.out);			
			} else {
				System.out.println("NONE");
			}

			System.out.println("Next subscriptions:");
			String subs = SubscriptionService.getNextSubscription(subDrive);
			if (null == subs || "".equals(subs)) {
				System.out.println("NONE");
			} else {
				System.out.println(subs);
			}

		} catch (Exception e) {
			Log.logException(e);
		}
	}

	/**
	 * Calls setSubscription with the flags true and false and prints the integer result code.
	 */
	public static void applySubscription(String driveId, String subId) {

		try {
			if (null == driveId || "".equals(driveId)) {
				System.err.println("***WRONG DRIVE***");
				return;
			}
			if (null == subId || "".equals(subId)) {
				System.err.println("***WRONG SUBSCRIPTION ID***");
				return;
			}

			int resultCode = SubscriptionService.setSubscription(driveId, subId, true, false);
			System.out.println("ResultCode=" + resultCode);
		} catch (Exception e) {
			Log.logException(e);
		}
	}

	/**
	 * Calls SubscriptionService.activateSubscription with the drive and subscription id and prints
	 * the result code.
	 */
	public static void cancelSubscription(String driveId, String subId) {

		try {
			if (null == driveId || "".equals(driveId)) {
				System.err.println("***WRONG DRIVE***");
				return;
			}
			if (null == subId || "".equals(subId)) {
				System.err.println("***WRONG SUBSCRIPTION ID***");
				return;
			}

			int resultCode = SubscriptionService.activateSubscription(driveId, subId);
			System.out.println("ResultCode=" + resultCode);
		} catch (Exception e) {
			Log.logException(e);
		}
	}

	/**
	 * Calls SubscriptionService.scheduleNextSubscription with the drive and subscription id and
	 * prints the result code.
	 */
	public static void deleteSubscription(String driveId, String subId) {

		try {
			if (null == driveId || "".equals(driveId)) {
				System.err.println("***WRONG DRIVE***");
				return;
			}
			if (null == subId || "".equals(subId)) {
				System.err.println("***WRONG SUBSCRIPTION ID***");
				return;
			}

			int resultCode = SubscriptionService.scheduleNextSubscription(driveId, subId);
			System.out.println("ResultCode=" + resultCode);
		} catch (Exception e) {
			Log.logException(e);
		}
	}

	/**
	 * Calls ApiCommands.sendY3AccessKey for the user and prints the result code.
	 */
	public static void resetUser(String userId) {

		try {
			if (null == userId || "".equals(userId)) {
				System.err.println("***WRONG USER ID***");
				return;
			}

			int resultCode = ApiCommands.sendY3AccessKey(userId);
			System.out.println("ResultCode=" + resultCode);
		} catch (Exception e) {
			Log.logException(e);
		}
	}
	
	/**
	 * Reads a raw SYSTEM-container entry and prints its version with a formatted timestamp,
	 * followed by its data.
	 */
	public static void showKeyVersion(String key) {
		
		try {
			if (null == key || "".equals(key)) {
				System.err.println("***WRONG KEY***");
				return;
			}
			
			StoreEntry entry = new StoreEntry();
			entry.setKey(key);
			boolean exists = StorageLocator.getStorage().get(Container.SYSTEM, entry);
			if (!exists) {
				System.out.println("Error reading or invalid key");
			} else {
				// The version is cast to a Voldemort VectorClock, whose timestamp is in
				// milliseconds. The single S field prints those milliseconds without padding, so 5
				// ms shows as ":5". Any other version type throws ClassCastException, which the
				// catch logs.
				VectorClock vc = (VectorClock) entry.getVersion();
				long ts = vc.getTimestamp();
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:S");
				System.out.println("VERSION:" + entry.getVersion() + " " + formatter.format(new Date(ts)));
				System.out.println(entry.getData());
			}
		} catch (Exception e) {
			Log.logException(e);
		}		
	}

	/**
	 * Stores the whole file, read into memory, as the binary value of a SYSTEM key, replacing any
	 * existing value. The length is printed before the write.
	 */
	public static void uploadBinaryKey(String key, String contentFile) {

		try {
			if (null == key || "".equals(key)) {
				System.err.println("***WRONG KEY***");
				return;
			}
			
			if (null == contentFile || "".equals(contentFile)) {
				System.err.println("***WRONG CONTENT FILE***");
				return;
			}
			
			File cf = new File(contentFile);
			if (!cf.exists()) {
				System.err.println("File " + contentFile + " not found");
				return;
			}

			FileInputStream fis = new FileInputStream(cf);
			byte[] data;
			try {
				data = IOUtils.toByteArray(new BufferedInputStream(fis));
			} finally {
				fis.close();
			}
			System.out.println("Binary content length=" + data.length);
			StorageLocator.getStorage().replaceBytes(Container.SYSTEM, key, data);
			System.out.println("Done");
		} catch (Exception e) {
			Log.logException(e);
		}		
	}

	/**
	 * Writes text data under a SYSTEM key. Empty data is refused, so this command cannot clear a
	 * value.
	 */
	public static void writeKey(String key, String data) {

		try {
			if (null == key || "".equals(key)) {
				System.err.println("***WRONG KEY***");
				return;
			}
			
			if (null == data || "".equals(data)) {
				System.err.println("***WRONG CONTENT ***");
				return;
			}

			StoreEntry entry = new StoreEntry();
			entry.setKey(key);
			entry.setData(data);
			StorageLocator.getStorage().write(Container.SYSTEM, entry);
			System.out.println("Done");
		} catch (Exception e) {
			Log.logException(e);
		}		
	}
	
	/**
	 * Deletes a SYSTEM key; the printed message follows the boolean that delete returns.
	 */
	public static void deleteKey(String key) {

		try {
			if (null == key || "".equals(key)) {
				System.err.println("***WRONG KEY***");
				return;
			}
			
			boolean removed = StorageLocator.getStorage().delete(Container.SYSTEM, key);
			if (removed) {				
				System.out.println("Delete done");
			} else {
				System.out.println("Error deleting key");
			}
		} catch (Exception e) {
			Log.logException(e);
		}		
	}

	/**
	 * Deletes the account through AccountManager.deleteUser, where a return of 0 means deleted.
	 */
	public static void deleteUser(String email) {

		try {
			if (null == email || "".equals(email)) {
				System.err.println("***WRONG USER***");
				return;
			}

			int errCode = AccountManager.deleteUser(email);
			if (errCode == 0 ) {
				System.out.println("User " + email + " deleted");
			} else {
				System.out.println("Error deleting user, errCode=" + errCode);				
			}
		} catch (Exception e) {
			Log.logException(e);
		}		
	}

	/**
	 * Creates a membership voucher. month is the voucher type, value is the duration as an
	 * integer, and allowed is the drive it is bound to. validity is only acknowledged with a
	 * message.
	 */
	public static void createDurationVoucher(String month, String value, String allowed, String validity) {

		try {
			if (null == month || "".equals(month)) {
				System.err.println("***Missing voucher type***");
				return;
			}
			if (null == allowed || "".equals(allowed)) {
				System.err.println("***Missing voucher drive***");
				return;
			}

			int duration = 0;
			try {
				// A null value reaches parseInt and throws NumberFormatException, which is
				// reported like any other unparsable number.
				duration = Integer.parseInt(value);
			} catch (Exception e) {
				System.err.println("***Unable to parse duration value:" + value + " ***");
				return;
			}

			int validityDays = 0;
			if (null != validity && !"".equals(validity)) {
				System.out.println("Validity Days NOT SUPPORTED YET");
			}
			
			String voucherId = VoucherService.createMembershipVoucher(month, duration, allowed);

			if (null == voucherId) {
				System.err.println("***Error creating voucher***");
				return;
			}

			// The voucher is reloaded by id, so the printed type, value and expiry are the stored
			// ones, not the inputs.
			Voucher v = VoucherService.getVoucher(voucherId);
			if (null == v) {
				System.err.println("***Error reloading created voucher***");
				return;
			}
			System.out.println("Voucher created");
			System.out.println("ID:\t " + voucherId);
			System.out.println("Action:\t " + v.type);
			System.out.println("Params:\t " + v.value);
			System.out.println("Validity:" + v.expiry);
		} catch (Exception e) {
			Log.logException(e);
		}
	}

	/**
	 * Creates a credit voucher for a decimal amount. validity is an optional whole number of days
	 * and is 0 when absent.
	 */
	public static void createValueVoucher(String value, String validity) {

		try {
			if (null == value || "".equals(value)) {
				System.err.println("***Missing voucher value***");
				return;
			}

			double amount = 0;
			try {
				amount = Double.parseDouble(value);
			} catch (Exception e) {
				System.err.println("***Unable to parse double value:" + value + " ***");
				return;
			}

			int validityDays = 0;
			if (null != validity && !"".equals(validity)) {
				try {
					validityDays = Integer.parseInt(validity);
				} catch (Exception e) {
					System.err.println("***Unable to parse int value:" + validity + " ***");
					return;
				}
			}
			
			String voucherId = VoucherService.createCreditVoucher(amount, validityDays);

			if (null == voucherId) {
				System.err.println("***Error creating voucher***");
				return;
			}

			Voucher v = VoucherService.getVoucher(voucherId);
			if (null == v) {
				System.err.println("***Error reloading created voucher***");
				return;
			}
			System.out.println("Voucher created");
			System.out.println("ID:\t " + voucherId);
			System.out.println("Action:\t " + v.type);
			System.out.println("Params:\t " + v.value);
			System.out.println("Validity:" + v.expiry);
		} catch (Exception e) {
			Log.logException(e);
		}
	}
	
	/**
	 * Sends one email with HTML and text parts to a single recipient. Every [[!SUBJECT!]] in the
	 * HTML file is replaced with the subject; the text file is sent as read.
	 */
	public static void sendHtmlEmail(String to, String from, String replyTo, String subject, String htmlFile, String textFile) {

		try {
			if (null == to || "".equals(to)) {
				System.err.println("***Missing TO value***");
				return;
			}

			File hf = new File(htmlFile);
			if (null == hf || !hf.exists()) {
				System.err.println("***HTML Content not found in " + htmlFile + " ***");
				return;
			}
			FileInputStream htmlIn = new FileInputStream(hf);
			String htmlPart;
			try {
				htmlPart = IOUtils.toString(htmlIn).replace("[[!SUBJECT!]]", subject);
			} finally {
				htmlIn.close();
			}

			hf = new File(textFile);
			if (null == hf || !hf.exists()) {
				System.err.println("***TEXT Content not found in " + textFile + " ***");
				return;
			}
			FileInputStream textIn = new FileInputStream(hf);
			String textPart;
			try {
				textPart = IOUtils.toString(textIn);
			} finally {
				textIn.close();
			}

			Mailer m = new Mailer(new XmlResponse("SMARTFOLDERS"));
			ArrayList<String> recipient = new ArrayList<String>();
			recipient.add(to);
			
			System.out.println("Trying to send email");
			// sendMailFull receives the one-element recipient list, null for the next two
			// arguments, false for the flag between from and replyTo, and the text part last. Its
			// integer result is printed.
			int errCode = m.sendMailFull(recipient, null, null, subject, htmlPart, from, false, replyTo, textPart);
						
			System.out.println("Sent with result = " + errCode);
		} catch (Exception e) {
			Log.logException(e);
		}		
	}

	/**
	 * Downloads, as admin, the first file attached to a concern of a drive, after printing the
	 * file element's XML. The file is saved under the concern's subject as its name.
	 */
	public static void dumpDriveFile(String driveId, String cid) {

		if (null == driveId || "".equals(driveId)) {
			System.err.println("***Missing DRIVE value***");
			return;
		}
		if (null == cid || "".equals(cid)) {
			System.err.println("***Missing CID value***");
			return;
		}
		
		XmlResponse p = null;
		p = new XmlResponse(driveId);
		p.setWorkspace(UserCredentials.createAdmin());
		
		Concern c = null;
		try {
			c = ConcernStore.loadConcernUnchecked(p, cid);
		} catch (Exception e) {
			Log.logException(e);
			return;
		}
		
		if (null == c) {
			System.out.println("Nothing");
			return;
		}
		Element files = c.findElementByPath(p, "data.main.files");
		if (null == files) {
			System.out.println("Nothing");
			return;
		}
		RoleVisibility.getVisibility(files);
		// Only the first file child of data.main.files is taken; a concern without one prints
		// "Nothing".
		files = files.getChild("file");
		String version = c.getFieldTextSafe(p, "data.main.valrelease");
		if (null == files) {
			System.out.println("Nothing");
		} else {
			
			Element desc = files;
			XMLOutputter xo = new XMLOutputter();
			String description = xo.outputString(desc);
			System.out.println(description);
			
			TransferCallback tcb = new TransferCallback(p);
			
			// The download needs a ticket built from the file element by the drive's safe manager.
			// Its encoded form is passed with the file id to StorageFile, and a failure while
			// constructing StorageFile is logged and ends the method.
			String digest = p.getSafeManager().buildFileTicket(desc).encode();
			StorageFile sf = null;
			try {
				sf = new StorageFile(p, desc.getAttributeValue("id"), digest);
			} catch (Exception cipherErr)
			{
				Log.logException(cipherErr);
				return;
			}
			sf.setVerbose(true);
			sf.setListener(tcb);					
			String fileName = c.subject;
			
			try {
				File file = new File(fileName);
				// The subject is used as a relative path, resolved against the current working
				// directory. Both the error code and the success message go to standard error.
				int errCode = sf.download(new FileOutputStream(file));
				if (0 != errCode) {								
					System.err.println("Err:" + errCode);
				} else {								
					System.err.println("Dumped to " + file.getAbsolutePath());
				}
			} catch (Exception e) {
				Log.logException(e);
			}
		}
	}

	/**
	 * Prints the folder tree of a drive as admin, starting from the concern found at the path
	 * equal to the drive id. Safe-locked drives are refused.
	 */
	public static void dumpDrive(String driveId) {

		if (null == driveId || "".equals(driveId)) {
			System.err.println("***Missing DRIVE value***");
			return;
		}

		XmlResponse p = new XmlResponse(driveId);
		p.setWorkspace(UserCredentials.createAdmin());

		if (p.getSafeManager().isSafeLocked()) {
			System.err.println("Drive is esafe, unable to dump.");
			return;
		}
		
		try {
			IndexCursor eic = new IndexCursor();		
			Concern t = eic.findByPath(p, driveId, driveId);
			printTree(p, driveId, t, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Walks the tree recursively. Folder concerns print "+ [name]" and recurse into each index
	 * entry one level deeper. Other concerns print "- name id size" when they have a file element.
	 * A null concern prints nothing.
	 */
	private static void printTree(XmlResponse p, String driveId, Concern t, int level) {
		if (null == t) {
			return;
		}
		try {
			if (t.isSmartFolders()) {
				printIndented("+ [" + t.subject + "]", level);
				IndexCursor ic = new IndexCursor();
				ic.openIndexLimited(p, t.getId(), "", Integer.MAX_VALUE);
				while (ic.getInstance()) {
					Concern sub = ic.next();
					printTree(p, driveId, sub, level + 1);
				}
			} else {
				// The size attribute is parsed with -1 as the default, which formatBytes prints as
				// "-1 B".
				Element files = t.findElementByPath(p, "data.main.files").getChild("file");
				if (files != null) {
					printIndented("- " + t.subject + " " + t.getId() + " " + formatBytes(EzcUtils.parseLongOrDefault(files.getAttributeValue("size"),-1l), true), level);
				}
			}
		} catch (Exception e) {
			// Any exception at this node prints an empty line and skips the node and its children;
			// the caller's loop then goes on with the siblings.
			System.out.println();
		}
		
	}

	/**
	 * Prefixes one tab per level, so level 2 gives two tabs before the message.
	 */
	private static void printIndented(String message, int level) {
		StringBuffer indent = new StringBuffer();
		for (int i =0; i<level;i++) indent.append("\t");
		indent.append(message);
		System.out.println(indent.toString());
	}

	/**
	 * Recomputes the drive's used size by walking its tree and saves the result when it differs
	 * from the registered value. Safe-locked drives are refused.
	 */
	public static void resyncDriveSize(String driveId) {

		if (null == driveId || "".equals(driveId)) {
			System.err.println("***Missing DRIVE value***");
			return;
		}

		XmlResponse p = new XmlResponse(driveId);
		p.setWorkspace(UserCredentials.createAdmin());

		if (p.getSafeManager().isSafeLocked()) {
			System.err.println("Drive is esafe, unable to resync size.");
			return;
		}

		// totalSize starts at 0. If the root lookup or the walk throws, the error is printed and
		// the method returns without saving a size.
		long totalSize = 0;
		try {
			IndexCursor eic = new IndexCursor();		
			Concern t = eic.findByPath(p, driveId, driveId);
			totalSize = computeTreeSize(p, driveId, t);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		
		DrivePreferences dp = DrivePreferences.getInstanceFor(driveId);		
		long currentSize = dp.getUsedBytes();

		System.out.println("Current registered size is:" + currentSize);
		System.out.println("    Total computed size is:" + totalSize);
		
		
		// Delta is the absolute difference. For example, a registered size of 1000 and a computed
		// size of 1500 print 500, and 1500 is then saved.
		System.out.println("                     Delta:" + Math.abs(currentSize - totalSize));
		
		// The new size is saved through a DrivePreferences instance from the admin context, while
		// the current value was read through getInstanceFor(driveId).
		if (totalSize != currentSize) {
			DrivePreferences.getInstance(p).saveCurrentSize(totalSize);
			System.out.println("Updated!");
		} else {
			System.out.println("Already up to date");
		}
	}

	/**
	 * Returns the bytes under a concern. Folders add up their children recursively; other concerns
	 * add the size attribute of the file element in every history entry, so each stored version
	 * counts. A null concern gives 0.
	 */
	private static long computeTreeSize(XmlResponse p, String driveId, Concern t) {
		long size = 0l;
		
		if (null == t) {
			return size;
		}
		try {
			if (t.isSmartFolders()) {
				IndexCursor ic = new IndexCursor();
				ic.openIndexLimited(p, t.getId(), "",Integer.MAX_VALUE);
				while (ic.getInstance()) {
					Concern subTree = ic.next();
					size += computeTreeSize(p, driveId, subTree);
				}
			} else {
				Concern fullc = null;
				// For non-folder concerns, the history is taken from the concern loaded again by
				// id through loadConcern, not from the index entry passed in.
				fullc = ConcernStore.loadConcern(p, t.getId());
				// Browses all versions and sums up size
				List<Element> histElements = fullc.getHistory().getChildren();
				if ((histElements != null) && (histElements.size() > 0)) {
					// Walking from the last entry to the first does not change the sum: two
					// versions of 100 and 250 bytes give 350. A missing or non-numeric size counts
					// as 0.
					for (int hi = histElements.size()-1; hi >= 0; hi--) {		
						Element files = ((Element)histElements.get(hi)).clone().getChild("file");
						if (files != null) {
							String sizeStr = files.getAttributeValue("size");
							long sizeLong = EzcUtils.parseLongOrDefault(sizeStr,0l);
							size += sizeLong;
						}
					}			
				}
			}
		} catch (Exception e) {
			// On an exception, an empty line is printed and the size summed so far for this
			// concern is returned, so a partial total is added to the parent's sum.
			System.out.println();
		}
		
		return size;
	}	
}
