package com.evdavo.ezcnet.commands;

import com.evdavo.ezcnet.Constants;
import com.evdavo.ezcnet.DocumentAccess;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.ezcnet.lock.SafeManager;
import com.evdavo.storage.drive.DriveManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Drive functions of the built-in function library, called from template formulas through
 * EzcDefaultProcessingClass (allocateuserdrive, updatedrive, checkfornewusers, resetkeypair) on
 * a drive record. The first parameter is the field path of the drive id; values are read with
 * DocumentAccess.readJoined.
 */
public class DriveActions {

	/**
	 * allocateuserdrive: parms "drive[,owner]". Provisions the drive for the owner (default the
	 * current user) through DriveManager.createDrive; a drive that already exists (-100) is
	 * accepted.
	 */
	public static int doNothing(DocumentAccess holder, String parms) {
		try {
			String[] params = splitParams(parms);
			String driveid = driveId(holder, params);
			if ("".equals(driveid))
				return -740;
			String owner = params.length > 1 ? holder.readJoined(params[1]) : "";
			if ("".equals(owner))
				owner = holder.getSettings().getUserId();
			int res = DriveManager.createDrive(owner, driveid);
			if (res != 0 && res != -100)
				return XmlResponse.applyStatus(holder, res, "allocateuserdrive", "drive " + driveid + " not created");
			return 0;
		} catch (Throwable tx) {
			Log.logExceptionFor(tx, holder.getRootPath());
			return XmlResponse.applyStatus(holder, -999);
		}
	}

	/**
	 * updatedrive: parms "drive[,name[,language[,mailpolicy[,publishpolicy]]]]". Writes the
	 * non-empty settings of an existing drive, as ApiCommands.createDrive does (-110 when the
	 * drive was never created).
	 */
	public static int autodeployUpdate(DocumentAccess holder, String parms) {
		try {
			String[] params = splitParams(parms);
			String driveid = driveId(holder, params);
			if ("".equals(driveid))
				return -740;
			if ("".equals(DriveManager.getCreationDate(driveid)))
				return XmlResponse.applyStatus(holder, -110, "updatedrive", "drive " + driveid + " not found");
			String name = params.length > 1 ? holder.readJoined(params[1]) : "";
			String language = params.length > 2 ? holder.readJoined(params[2]) : "";
			String mailpolicy = params.length > 3 ? holder.readJoined(params[3]) : "";
			String publishpolicy = params.length > 4 ? holder.readJoined(params[4]) : "";
			if (!"".equals(name))
				DriveManager.setDriveFriendlyName(driveid, name);
			if (!"".equals(language))
				DriveManager.setDriveLanguage(driveid, language);
			if (!"".equals(mailpolicy))
				DriveManager.setMailPolicy(driveid, mailpolicy);
			if (!"".equals(publishpolicy))
				DriveManager.setPublishPolicy(driveid, publishpolicy);
			return 0;
		} catch (Throwable tx) {
			Log.logExceptionFor(tx, holder.getRootPath());
			return XmlResponse.applyStatus(holder, -999);
		}
	}

	/**
	 * checkfornewusers: parms "drive". Every user waiting for a key on the drive's safe
	 * (key_programming_pending) is programmed through SafeManager.programKey, which marks the key
	 * ready and mails the safe owners.
	 */
	public static int programUsers(DocumentAccess holder, String parms) {
		try {
			String driveid = driveId(holder, splitParams(parms));
			if ("".equals(driveid))
				return -740;
			SafeManager safe = driveContext(holder, driveid).getSafeManager();
			List pending = safe.getPendingKeys(driveid);
			if (pending == null)
				return XmlResponse.applyStatus(holder, -999);
			for (String userEmail : new ArrayList<String>(pending)) {
				int res = safe.programKey(driveid, userEmail);
				if (res != 0)
					return XmlResponse.applyStatus(holder, res, "checkfornewusers", "key of " + userEmail + " not programmed");
			}
			return 0;
		} catch (Throwable tx) {
			Log.logExceptionFor(tx, holder.getRootPath());
			return XmlResponse.applyStatus(holder, -999);
		}
	}

	/**
	 * resetkeypair: parms "drive". Clears the drive's safe configuration (with its backup key)
	 * and the pending and ready key markers through SafeManager.processPendingKeys.
	 */
	public static int resetKeyPair(DocumentAccess holder, String parms) {
		try {
			String driveid = driveId(holder, splitParams(parms));
			if ("".equals(driveid))
				return -740;
			int res = driveContext(holder, driveid).getSafeManager().processPendingKeys();
			if (res != 0)
				return XmlResponse.applyStatus(holder, res, "resetkeypair", "safe of " + driveid + " not reset");
			return 0;
		} catch (Throwable tx) {
			Log.logExceptionFor(tx, holder.getRootPath());
			return XmlResponse.applyStatus(holder, -999);
		}
	}

	private static String[] splitParams(String parms) {
		return Constants.COMMA.split(parms == null ? "" : parms);
	}

	// Drive ids are upper case (ApiCommands.createDrive)
	private static String driveId(DocumentAccess holder, String[] params) {
		if (params.length == 0 || "".equals(params[0].trim()))
			return "";
		return holder.readJoined(params[0]).toUpperCase();
	}

	private static XmlResponse driveContext(DocumentAccess holder, String driveid) {
		if (driveid.equals(holder.getContext().getConcernId()))
			return holder.getContext();
		XmlResponse response = new XmlResponse(driveid);
		response.setWorkspace(holder.getSettings());
		return response;
	}
}
