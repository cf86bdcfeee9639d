package com.evdavo.storage.billing;

import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.ezcnet.LicenceManager;
import com.evdavo.storage.DrivePreferences;
import com.evdavo.storage.concern.ConcernStore;
import com.evdavo.storage.drive.DriveManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Element;

/**
 * Answers questions like "can I create one more drive, one more key, one more
 * writer... on this payer?" by counting what's currently in use against the
 * limits of the drive's current subscription.
 *
 * Two broad families of checks:
 *   - Drive-scoped: {@link #checkDriveLimit} counts how many drives the payer
 *     already owns, grouped by their eSafe flag, against the subscription's
 *     max drives of that kind, then against the global drive limit.
 *   - Account-scoped: {@link #checkKeysLimit} and {@link #checkOwnersLimit}
 *     deduplicate identities across every drive the payer owns, while
 *     {@link #checkWritersLimit} and {@link #checkReadersLimit} sum the
 *     per-drive counts.
 *
 * Every limit check returns true in community mode.
 */
public class DriveQuota
{

	/**
	 * Counts drives belonging to the payer and decides whether a new one (of the
	 * requested kind) fits within the subscription's drive limit.
	 * Only per-kind (standard vs eSafe) capacity is checked first, then the global
	 * drive count.
	 * @param requesterDid DID of the payer
	 * @param vitemId drive whose subscription is checked, left out of the count
	 * @param esafe True if the requested drive is an eSafe drive
	 * @return true if one more drive fits
	 */
	public static boolean checkDriveLimit(String requesterDid, String vitemId,  boolean esafe)
	{
		if (LicenceManager.getInstance().isCommunity())
			return true;
		Subscription2 sr = SubscriptionService.getCurrentSubscription(vitemId);
		int max = 0;
		// parseLimit turns blank, unparsable or "0" into 0 and "**UNLIMITED**" into
		// Integer.MAX_VALUE. A 0 global limit refuses every new drive, whatever the per-kind
		// limits say.
		max  = parseLimit(sr.getMaxExtDrives());
		if (max == 0)
			return false;
		// The list leaves out vitemId and drives paid by someone else, so only the payer's other
		// drives are counted.
		List drives = listDrives(requesterDid, vitemId);
		if (esafe)
		{
			// A per-kind limit is enforced only when its field is non-blank; otherwise only the
			// global limit applies. Example: a max eSafe of "2" with two other eSafe drives gives
			// false.
			if (sr.getMaxEsafeDrives() != null && !"".equals(sr.getMaxEsafeDrives()))
			{
				int k = parseLimit(sr.getMaxEsafeDrives());
				int m = countFlagged(drives, true);
				if (m >= k)
					return false;
			}
		}
		else
		{
			if (sr.getMaxStdDrives() != null && !"".equals(sr.getMaxStdDrives()))
			{
				int k = parseLimit(sr.getMaxStdDrives());
				int m = countFlagged(drives, false);
				if (m >= k)
					return false;
			}
		}
		// n counts both kinds. Example: max 3 with two other drives gives 2 < 3, so true; with
		// three it is false.
		int n = countDrives(requesterDid, vitemId);
		if (n < max)
			return true;
		return false;
	}

	/** @return number of drives owned by the payer, counted via {@link #listDrives}. */
	public static int countDrives(String requesterDid, String vitemId)
	{
		List drives = listDrives(requesterDid, vitemId);
		return drives.size();
	}

	/** @return how many QuotaEntry in the list have their active flag equal to flag. */
	public static int countFlagged(List drives, boolean flag)
	{
		int n = 0;
		Iterator ir = drives.iterator();
		while (ir.hasNext())
		{
			QuotaEntry qe = (QuotaEntry)ir.next();
			// flag true counts eSafe drives and false counts standard ones.
			if (flag == qe.active)
				n++;
		}
		return n;
	}

	/**
	 * Enumerates every drive owned by the payer requesterDid, loading each drive's
	 * safe manager to read whether it's an eSafe drive and keeping vitemId out of
	 * the list.
	 * @return List of QuotaEntry
	 */
	public static List listDrives(String requesterDid, String vitemId)
	{
		List result = new ArrayList();
		// A null from getOwnedDrives yields an empty list, which makes every count and sum zero.
		String strDrives[] = DriveManager.getOwnedDrives(null, requesterDid);
		if (strDrives != null)
		{
			String[] drives = strDrives;
			int count = drives.length;
			for(int i = 0; i < count; i++)
			{
				String strDrive = drives[i];
				// Owning a drive is not enough; it counts only when its payer is also
				// requesterDid. vitemId is skipped so the drive being checked never counts itself.
				if (!vitemId.equals(strDrive) && requesterDid.equals(DriveManager.getDrivePayer(strDrive))) 
				{
					// One XmlResponse is built per drive just to read its eSafe flag, so listing
					// cost grows with the number of drives.
					XmlResponse xpr = new XmlResponse(strDrive);
					QuotaEntry qe = new QuotaEntry(strDrive, xpr.getSafeManager().isSafeLocked());
					result.add(qe);
				}
			}

			return result;
		} else
		{
			return result;
		}
	}

	/**
	 * Sums the bytes used by all the payer's other drives against the
	 * subscription's maxSize quota and checks whether fileSize more bytes fit.
	 * @param fileSize the size of the file that the user wants to store 
	 * @return true if the file fits
	 */
	public static boolean hasSpaceFor(String path, long fileSize)
	{
		if (LicenceManager.getInstance().isCommunity())
			return true;
		String vitemId = DriveManager.getDriveOwnerId(path);
		String requesterDid = DriveManager.getDrivePayer(vitemId);		
		Subscription2 sr = SubscriptionService.getCurrentSubscription(vitemId);
		// A blank or unparsable maxSize parses to 0, refusing any positive fileSize.
		// "**UNLIMITED**" becomes Long.MAX_VALUE.
		long maxBytes = parseLimitLong(sr.getMaxSize());
		// This usage excludes the drive at path itself, since listDrives leaves vitemId out.
		long u = usedSize(requesterDid, vitemId);
		// Example: maxSize "1000", 900 bytes used and fileSize 150 gives 1050 > 1000, so false. A
		// total of exactly 1000 still fits.
		if (u + fileSize > maxBytes)
			return false;
		else
			return true;
	}

	/** @return total used bytes across the payer's drives (sum of DrivePreferences usedBytes). */
	public static long usedSize(String requesterDid, String vitemId)
	{
		long result = 0L;
		for(Iterator ir = listDrives(requesterDid, vitemId).iterator(); ir.hasNext();)
		{
			QuotaEntry de = (QuotaEntry)ir.next();
			result += DrivePreferences.getInstanceFor(de.path).getUsedBytes();
		}

		return result;
	}

	/** Check if we are ok in keys limit when adding receipers */
	public static boolean checkKeysLimit(XmlResponse xpr, String path, String[] ownerEmails)
	{
		if (LicenceManager.getInstance().isCommunity())
			return true;
		String vitemId = DriveManager.getDriveOwnerId(path);
		String requesterDid = DriveManager.getDrivePayer(vitemId);
		Subscription2 sr = SubscriptionService.getCurrentSubscription(vitemId);
		int maxUsers = parseLimit(sr.getMaxKeys());
		// A blank, unparsable or zero limit refuses every grant.
		if (maxUsers <= 0)
			return false;
		// An unlimited value returns before collecting emails, which would load every drive's
		// keys.
		if (isUnlimited(sr.getMaxKeys()))
			return true;
		// Built from the payer's other drives only, so keys granted solely on the drive at path
		// are not in this list.
		List alreadyGrantedUsers = collectUserEmails(xpr, requesterDid, vitemId);
		int newGrantsNeeded = ownerEmails.length;
		String candidates[] = ownerEmails;
		int count = ownerEmails.length;
		// Candidates that already hold a key cost nothing. A not-yet-granted email repeated in
		// ownerEmails counts once per occurrence.
		for(int i = 0; i < count; i++)
		{
			String alreadyGranted = candidates[i];
			if (alreadyGrantedUsers.contains(alreadyGranted))
				newGrantsNeeded--;
		}

		// Example: granted {a, b}, request [b, c] and maxKeys "3" gives 2 + 1 = 3, which is within
		// the limit.
		if (alreadyGrantedUsers.size() + newGrantsNeeded <= maxUsers)
			return true;
		return false;
	}

	/** @return union of user emails granted access in every payer drive, deduplicated. */
	public static List collectUserEmails(XmlResponse xpr, String requesterDid, String vitemId)
	{
		List result = new ArrayList();
		String path;
		for(Iterator ir = listDrives(requesterDid, vitemId).iterator(); ir.hasNext(); )
		{
			QuotaEntry de = (QuotaEntry)ir.next();
			path = de.path;
			XmlResponse xprKeys = new XmlResponse(path);
			// The caller's workspace is copied onto each per-drive response before its keys
			// element is read.
			xprKeys.setWorkspace(xpr.getWorkspace());
			Element backupsElt = xprKeys.getSafeManager().getGrantedKeysElement();
			if (backupsElt != null)
			{
				List children = backupsElt.getChildren();
				for(int i = 0; i < children.size(); i++)
				{
					Element e = (Element)children.get(i);
					if ("REVOKED".equalsIgnoreCase(e.getChildText("validityts")))		// revoked tokens don't count against the limit
						continue;
					String email = e.getChildText("useremail");
					if (!result.contains(email))
						result.add(email);
				}

			}
		}

		return result;
	}

	/** Check if we are ok in drive owners limit when adding receipers */
	public static boolean checkOwnersLimit(String path, String[] ownerEmails)
	{
		if (LicenceManager.getInstance().isCommunity())
			return true;
		String vitemId = DriveManager.getDriveOwnerId(path);
		String requesterDid = DriveManager.getDrivePayer(vitemId);
		Subscription2 sr = SubscriptionService.getCurrentSubscription(vitemId);
		int maxUsers = parseLimit(sr.getMaxOwners());
		if (maxUsers <= 0)
			return false;
		if (isUnlimited(sr.getMaxOwners()))
			return true;
		// Names are deduplicated across drives, so an owner of several drives counts once.
		List alreadyGrantedUsers = listOwners(requesterDid, vitemId);
		int newGrantsNeeded = ownerEmails.length;
		String candidates[] = ownerEmails;
		int count = ownerEmails.length;
		for(int i = 0; i < count; i++)
		{
			String alreadyGranted = candidates[i];
			if (alreadyGrantedUsers.contains(alreadyGranted))
				newGrantsNeeded--;
		}

		if (alreadyGrantedUsers.size() + newGrantsNeeded <= maxUsers)
			return true;
		return false;
	}

	/** @return union of drive owners across every payer drive, deduplicated. */
	public static List listOwners(String requesterDid, String vitemId)
	{
		List result = new ArrayList();
		String path;
		for(Iterator ir = listDrives(requesterDid, vitemId).iterator(); ir.hasNext();)
		{
			QuotaEntry de = (QuotaEntry)ir.next();
			path = de.path;
			XmlResponse xprKeys = new XmlResponse(path);
			ArrayList arrayList = xprKeys.getSafeManager().getOwners();
			String owners[] = (String[])(String[])arrayList.toArray(new String[arrayList.size()]);
			int count = owners.length;
			for(int i = 0; i < count; i++)
			{
				String name = owners[i];
				if (!result.contains(name))
					result.add(name);
			}

		}

		return result;
	}

	/** Check if we are ok in drive writers limit when adding receipers */
	public static boolean checkWritersLimit(XmlResponse xpr, String path, String[] ownerEmails)
	{
		if (LicenceManager.getInstance().isCommunity())
			return true;
		String vitemId = DriveManager.getDriveOwnerId(path);
		String requesterDid = DriveManager.getDrivePayer(vitemId);
		Subscription2 sr = SubscriptionService.getCurrentSubscription(vitemId);
		int maxUsers = parseLimit(sr.getMaxWriters());
		if (maxUsers <= 0)
			return false;
		if (isUnlimited(sr.getMaxWriters()))
			return true;
		int newGrantsNeeded = ownerEmails.length;
		String candidates[] = ownerEmails;
		int count = ownerEmails.length;
		for(int i = 0; i < count; i++)
		{
			String alreadyGranted = candidates[i];
			// Only the drive at path is asked whether a candidate already writes there.
			if (ConcernStore.hasWriter(xpr, alreadyGranted, path))
				newGrantsNeeded--;
		}

		// When every candidate already writes on this drive, the request passes without computing
		// usage at all.
		if (newGrantsNeeded <= 0)
			return true;
		// Usage is a per-drive sum, so one person writing on two drives counts twice. Example: max
		// 5, usage 4 and two new writers gives 6, so false.
		int u = writersUsage(xpr, requesterDid, vitemId);
		if (u + newGrantsNeeded <= maxUsers)
			return true;
		return false;
	}

	/** @return total writers-on-drive count summed across payer drives (via ConcernStore). */
	public static int writersUsage(XmlResponse xpr, String requesterDid, String vitemId)
	{
		int result = 0;
		String path;
		// The update clause runs after the body, so path is assigned before getWritersOnDrive
		// reads it. Exceptions from ConcernStore reach the caller.
		for(Iterator ir = listDrives(requesterDid, vitemId).iterator(); ir.hasNext(); result += ConcernStore.getWritersOnDrive(path))
		{
			QuotaEntry de = (QuotaEntry)ir.next();
			path = de.path;

		}

		return result;
	}

	/** Check if we are ok in drive readers limit when adding receipers */
	public static boolean checkReadersLimit(XmlResponse xpr, String path, String[] ownerEmails)
	{
		if (LicenceManager.getInstance().isCommunity())
			return true;
		String vitemId = DriveManager.getDriveOwnerId(path);
		String requesterDid = DriveManager.getDrivePayer(vitemId);
		Subscription2 sr = SubscriptionService.getCurrentSubscription(vitemId);
		int maxUsers = parseLimit(sr.getMaxReaders());
		if (maxUsers <= 0)
			return false;
		if (isUnlimited(sr.getMaxReaders()))
			return true;
		int newGrantsNeeded = ownerEmails.length;
		String candidates[] = ownerEmails;
		int count = ownerEmails.length;
		for(int i = 0; i < count; i++)
		{
			String alreadyGranted = candidates[i];
			if (ConcernStore.hasReader(xpr, alreadyGranted, path))
				newGrantsNeeded--;
		}

		if (newGrantsNeeded <= 0)
			return true;
		int u = readersUsage(xpr, requesterDid, vitemId);
		if (u + newGrantsNeeded <= maxUsers)
			return true;
		return false;
	}

	/** @return total readers-on-drive count summed across payer drives (via ConcernStore). */
	public static int readersUsage(XmlResponse xpr, String requesterDid, String vitemId)
	{
		int result = 0;
		String path;
		// Same ordering as writersUsage: path is set in the body, then read in the update clause.
		for(Iterator ir = listDrives(requesterDid, vitemId).iterator(); ir.hasNext(); result += ConcernStore.getReadersOnDrive(path))
		{
			QuotaEntry de = (QuotaEntry)ir.next();
			path = de.path;

		}

		return result;
	}

	/**
	 * Feature-gate for sharing with readers. Default is true
	 * @return True for add, false else
	 */
	public static boolean allowsSharing(XmlResponse xpr, String path)
	{
		String vitemId = DriveManager.getDriveOwnerId(path);
		Subscription2 sr = SubscriptionService.getCurrentSubscription(vitemId);
		// Only the exact string "0" disables. A null subscription, a blank or any other value
		// allows.
		if (sr != null && "0".equals(sr.getEnableReaders()))
			return false;
		return true;
	}

	/**
	 * Feature-gate for adding writers. Default is true
	 * @return True for add, false else
	 */
	public static boolean allowsCopy(XmlResponse xpr, String path)
	{
		String vitemId = DriveManager.getDriveOwnerId(path);
		Subscription2 sr = SubscriptionService.getCurrentSubscription(vitemId);
		// Same rule as allowsSharing: only "0" disables.
		if (sr != null && "0".equals(sr.getEnableWriters()))
			return false;
		return true;
	}
	
	
	/**
	 * Feature-gate for manual publishing. Default is true
	 */
	public static boolean allowsManualPublishing(String path)
	{
		String vitemId = DriveManager.getDriveOwnerId(path);
		Subscription2 sr = SubscriptionService.getCurrentSubscription(vitemId);
		if (sr != null && "0".equals(sr.getEnableManualPublishing()))
			return false;
		return true;
	}
	
	/**
	 * Feature-gate for branding. Default is true
	 */
	public static boolean allowsBranding(String path)
	{
		String vitemId = DriveManager.getDriveOwnerId(path);
		Subscription2 sr = SubscriptionService.getCurrentSubscription(vitemId);
		if (sr != null && "0".equals(sr.getEnableBranding()))
			return false;
		return true;
	}
	
	/**
	 * Feature-gate for the audit trail. Default is true
	 */
	public static boolean allowsAuditTrail(String path)
	{
		String vitemId = DriveManager.getDriveOwnerId(path);
		Subscription2 sr = SubscriptionService.getCurrentSubscription(vitemId);
		if (sr != null && "0".equals(sr.getEnableAuditTrail()))
			return false;
		return true;
	}

	/** Fill a meta-data bundle with the usage values of every limit */
	public static void fillUsage(XmlResponse xpr, String path, HashMap results)
	{
		String vitemId = DriveManager.getDriveOwnerId(path);
		String payerDid = DriveManager.getDrivePayer(vitemId);
		Subscription2 presentSubscription = SubscriptionService.getCurrentSubscription(vitemId);
		// Keys take the form "usage;<limit name>", and each value is the "used;remaining;limit"
		// triplet from formatUsage.
		results.put("usage;maxextdrives", formatUsage(countDrives(payerDid, vitemId), presentSubscription.getMaxExtDrives()));
		results.put("usage;maxowners", formatUsage(listOwners(payerDid, vitemId).size(), presentSubscription.getMaxOwners()));
		results.put("usage;maxkeys", formatUsage(collectUserEmails(xpr, payerDid, vitemId).size(), presentSubscription.getMaxKeys()));
		// Writers and readers usage can throw, so each is guarded and falls back to "na;na;na".
		// The other counts are unguarded, and their exceptions reach the caller.
		try
		{
			results.put("usage;maxwriters", formatUsage(writersUsage(xpr, payerDid, vitemId), presentSubscription.getMaxWriters()));
		} catch(Exception ex)
		{
			Log.logMessageLevel(xpr, "Unable to recover writers usage, most probably because it's an eSafe drive and request session has no secret", 1);
			results.put("usage;maxwriters", "na;na;na");
		}
		try
		{
			results.put("usage;maxreaders", formatUsage(readersUsage(xpr, payerDid, vitemId), presentSubscription.getMaxReaders()));
		} catch(Exception ex)
		{
			Log.logMessageLevel(xpr, "Unable to recover readers usage, most probably because it's an eSafe drive and request session has no secret", 1);
			results.put("usage;maxreaders", "na;na;na");
		}
		results.put("usage;maxsize", formatUsage(usedSize(payerDid, vitemId), presentSubscription.getMaxSize()));
	}

	/** Renders a "used;remaining;limit" triplet as a semicolon-separated string for meta-data bundles. */
	private static String formatUsage(long used, String limit)
	{
		String remaining = null;
		// Example: used 3 with limit "10" gives "3;7;10". An unlimited limit gives
		// "3;**UNLIMITED**;**UNLIMITED**", and a blank one parses to 0, giving "3;-3;".
		if ("**UNLIMITED**".equals(limit))
			remaining = "**UNLIMITED**";
		else
			remaining = String.valueOf(parseLimitLong(limit) - used);
		return (new StringBuilder(String.valueOf(used))).append(";").append(remaining).append(";").append(limit).toString();
	}

	/** Parses a count-style limit: "**UNLIMITED**" becomes Integer.MAX_VALUE, unparsable or blank becomes 0. */
	public static int parseLimit(String l)
	{
		if ("**UNLIMITED**".equals(l))
			return 0x7fffffff;
		// Callers treat 0 as refusal, so a malformed limit acts as a zero limit, never as
		// unlimited.
		if (l == null || "".equals(l))
			return 0;
		try
		{
			return Integer.parseInt(l);
		}
		catch(Exception ex)
		{
			return 0;
		}
	}

	/** Long counterpart of parseLimit, for byte-size limits. */
	private static long parseLimitLong(String l)
	{
		if ("**UNLIMITED**".equals(l))
			return 0x7fffffffffffffffL;
		if (l == null || "".equals(l))
			return 0L;
		try
		{
			return Long.parseLong(l);
		}
		catch(Exception ex)
		{
			return 0L;
		}
	}

	private static boolean isUnlimited(String l)
	{
		return "**UNLIMITED**".equals(l);
	}

	public DriveQuota()
	{
	}
}
