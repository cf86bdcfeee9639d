/*
 * Implements the custom functions and hash-prefixed key getters that concern formulas call on a
 * document reached through a DocumentAccess holder. checkPermission maps a lower-case function
 * name to one of the int-returning helpers. Each helper parses a short parameter string, most
 * often "target=source" or a comma or semicolon list. It then finds JDOM elements through the
 * holder and rewrites their text or content. describeAccess does the same for key getters such as
 * "#ref:" or "#LASTACTION:", and returns a computed string instead of a status. A status of 0 lets
 * processing go on, and the negative codes are returned either raw or through
 * XmlResponse.applyStatus. The mail helpers gather recipients and hand them to Mailer or
 * ConcernMacroExpander, while the date helpers scan version children or "ezcaction" refs of the
 * target document.
 */
package com.evdavo.ezcnet;

import com.evdavo.ezcnet.concern.ConcernMacroExpander;
import com.evdavo.ezcnet.commands.DriveActions;
import com.evdavo.ezcnet.concern.TemplateLoader;
import com.evdavo.storage.account.AccountManager;
import com.evdavo.storage.billing.DriveQuota;
import com.evdavo.storage.billing.VoucherService;
import com.evdavo.storage.concern.ConcernStore;
import com.evdavo.storage.concern.IndexCursor;
import com.evdavo.storage.drive.DriveManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.mail.internet.InternetAddress;

import org.jdom2.Attribute;
import org.jdom2.Element;
import org.jdom2.output.XMLOutputter;
import org.jdom2.xpath.XPath;

/**
 * Default custom functions and key getters used by concern formulas.
 */
public class EzcDefaultProcessingClass extends EzcCustomSuperClass implements ImportHandler {

	/**
	 * public int checkPermission(DocumentAccess holder, String name, String
	 * parms)
	 * 
	 * 
	 */
	@Override
	public int checkPermission(DocumentAccess holder, String name, String parms) {
		// Dispatch custom function by name
		int currentstatus = -999;
		// Stores the function name and raw parameters on the holder, so that errors reported
		// inside the helper carry this context. The context is cleared after dispatch, but the
		// branches that return directly from inside the try skip that clearing step.
		XmlResponse.setErrorContextOf(holder, "custom function [" + name + "]", "parameters [" + parms + "]");

		// Every helper runs inside this try. Any Throwable a helper lets escape is logged against
		// the document's root path and turns into -999.
		try {
			// Names are matched exactly and case-sensitively, so "CopyField" falls through to the
			// invalid-function branch. "forceresync" only flags the holder as hidden and returns 0
			// without calling a helper.
			if (name.equals("forceresync")) {
				holder.setHidden(true);
				return 0;
			} else if (name.equals("copyfield"))
				currentstatus = copyField(holder, parms);
			else if (name.equals("ensurerenameright"))
				currentstatus = ensureRenameRight(holder, parms);
			else if (name.equals("canadd"))
				currentstatus = canAdd(holder, parms);
			else if (name.equals("setonconfigcode"))
				currentstatus = setOnConfigCode(holder, parms);
			else if (name.equals("autoclean"))
				currentstatus = autoClean(holder, parms);
			else if (name.equals("generatevoucher"))
				currentstatus = generateVoucher(holder, parms);
			else if (name.equals("ensuredeleteright"))
				currentstatus = ensureDeleteRight(holder, parms);
			else if (name.equals("sethistoryvisibility"))
				currentstatus = setHistoryVisibility(holder, parms);
			else if (name.equals("sethistoryparam"))
				currentstatus = setHistoryParam(holder, parms);
			else if (name.equals("appendtofield"))
				currentstatus = appendToField(holder, parms);
			else if (name.equals("removefromfield"))
				currentstatus = removeFromField(holder, parms);
			else if (name.equals("copyareafield"))
				currentstatus = copyAreaField(holder, parms);
			else if (name.equals("copyfieldifempty"))
				currentstatus = copyFieldIfEmpty(holder, parms);
			else if (name.equals("copyarray"))
				currentstatus = copyArray(holder, parms);
			else if (name.equals("transfertextfield"))
				currentstatus = transferTextField(holder, parms);
			else if (name.equals("copyfieldchecked"))
				currentstatus = copyFieldChecked(holder, parms);
			else if (name.equals("settimestamp"))
				currentstatus = setTimestamp(holder, parms);
			else if (name.equals("setonsigned"))
				currentstatus = setOnChecked(holder, parms, 2);
			else if (name.equals("setonchecked"))
				currentstatus = setOnChecked(holder, parms, 0);
			else if (name.equals("setconditionifnotempty"))
				currentstatus = setConditionIfNotEmpty(holder, parms);
			else if (name.equals("setconditionifempty"))
				currentstatus = setConditionIfEmpty(holder, parms);
			else if (name.equals("setonticked"))
				currentstatus = setOnChecked(holder, parms, 1);
			else if (name.equals("setcounter"))
				currentstatus = setCounter(holder, parms);
			else if (name.equals("settext"))
				currentstatus = setText(holder, parms);
			else if (name.equals("setnodeid"))
				currentstatus = setNodeId(holder, parms);
			else if (name.equals("setcomputed"))
				currentstatus = setComputed(holder, parms);
			else if (name.equals("getconfigcodevalue"))
				currentstatus = getConfigCodeValue(holder, parms);
			else if (name.equals("setconfigcode")) {
				// The four setconfigcode variants are kept only as recognised names. Each one logs
				// a message and returns -730 through applyStatus instead of changing the document.
				holder.getContext().getLog()
						.println("setconfigcode not supported anymore in EzcDefaultProcessing Class: " + name);
				currentstatus = XmlResponse.applyStatus(holder, -730);
			} else if (name.equals("setversionid"))
				currentstatus = setVersionId(holder, parms);
			else if (name.equals("setconfigcodelist")) {
				holder.getContext().getLog()
						.println("setconfigcode not supported anymore in EzcDefaultProcessing Class: " + name);
				currentstatus = XmlResponse.applyStatus(holder, -730);
			} else if (name.equals("setconfigcodelistweak")) {
				holder.getContext().getLog()
						.println("setconfigcode not supported anymore in EzcDefaultProcessing Class: " + name);
				currentstatus = XmlResponse.applyStatus(holder, -730);
			} else if (name.equals("setconfigcodeweak")) {
				holder.getContext().getLog()
						.println("setconfigcode not supported anymore in EzcDefaultProcessing Class: " + name);
				currentstatus = XmlResponse.applyStatus(holder, -730);
			} else if (name.equals("setcurrentuser"))
				currentstatus = setCurrentUser(holder, parms);
			else if (name.equals("appendcurrentuser"))
				currentstatus = appendCurrentUser(holder, parms);
			else if (name.equals("setcurrentuserid"))
				currentstatus = setCurrentUserId(holder, parms);
			else if (name.equals("sendmail"))
				currentstatus = sendMail(holder, parms);
			else if (name.equals("sendstdmail"))
				currentstatus = sendStdMail(holder, parms);
			else if (name.equals("sendstdmailnostoponerror"))
				currentstatus = sendStdMailNoStopOnError(holder, parms);
			else if (name.equals("sendformattedmail"))
				currentstatus = sendFormattedMail(holder, parms, false);
			else if (name.equals("sendstdformattedmail"))
				currentstatus = sendStdFormattedMail(holder, parms);
			else if (name.equals("sendstdformattedmailnostoponerror"))
				currentstatus = sendStdFormattedMailNoStopOnError(holder, parms);
			else if (name.equals("setsha1"))
				currentstatus = setSha1(holder, parms);
			else if (name.equals("stepclosed"))
				currentstatus = stepClosed(holder, parms);
			else if (name.equals("setifchecked"))
				currentstatus = setIfChecked(holder, parms);
			else if (name.equals("firstdatered"))
				currentstatus = setFirstDate(holder, parms, true);
			else if (name.equals("firstdateyellow"))
				currentstatus = setFirstDate(holder, parms, false);
			else if (name.equals("ezcsign"))
				currentstatus = ezcSign(holder, parms);
			else if (name.equals("ezcverify"))
				currentstatus = ezcVerify(holder, parms);
			else if (name.equals("lastaction") || name.equals("firstaction") || name.equals("lastmessage")
					|| name.equals("firstmessage") || name.equals("lastsignmessage") || name.equals("firstsignmessage"))
				currentstatus = setActionDate(holder, parms, name);
			else if (name.equals("firstactiondatered"))
				currentstatus = setFirstDate(holder, parms, true);
			else if (name.equals("firstactiondateyellow"))
				currentstatus = setFirstDate(holder, parms, false);
			else if (name.equals("lastactiondate"))
				currentstatus = setLastActionDate(holder, parms);
			else if (name.equals("checknameunicity"))
				currentstatus = checkNameUnicity(holder, parms);
			else if (name.equals("generaterandomstring"))
				currentstatus = generateRandomString(holder, parms);
			else if (name.equals("hashstring"))
				currentstatus = hashString(holder, parms);
			else if (name.equals("markasdeleted"))
				currentstatus = markAsDeleted(holder, parms);
			else if (name.equals("allocateuserdrive"))
				return DriveActions.doNothing(holder, parms);
			else if (name.equals("updatedrive"))
				return DriveActions.autodeployUpdate(holder, parms);
			else if (name.equals("checkfornewusers"))
				return DriveActions.programUsers(holder, parms);
			else if (name.equals("resetkeypair"))
				return DriveActions.resetKeyPair(holder, parms);
			else if (name.equals("extractfileid"))
				return extractFileId(holder, parms);
			else if (name.equals("setfullheritedvalue"))
				return setFullHeritedValue(holder, parms);
			else if (name.equals("tolowercase"))
				return toLowerCaseField(holder, parms);
			else if (name.equals("generateunblocklink"))
				return generateUnblockLink(holder, parms);
			else {
				// An unrecognised name is logged and answered with -730, the same status used for
				// the withdrawn setconfigcode variants.
				holder.getContext().getLog().println("Invalid function in EzcDefaultProcessing Class: " + name);
				currentstatus = XmlResponse.applyStatus(holder, -730);
			}
		} catch (Throwable e) {
			// A caught Throwable yields a raw -999 without going through applyStatus, unlike the
			// failures the helpers report themselves.
			Log.logExceptionFor(e, holder.getRootPath());
			currentstatus = -999;
		}
		// Removes the context set at the start, so it does not leak into later calls on the same
		// holder.
		XmlResponse.clearErrorOf(holder);

		// Passes the helper's status through unchanged; every branch that reaches this point has
		// assigned currentstatus.
		return currentstatus;
	}

	/**
	 * public String describeAccess(DocumentAccess holder, String path, String
	 * defaultstring)
	 * 
	 * 
	 */
	@Override
	public String describeAccess(DocumentAccess holder, String path, String defaultstring) {
		// returnvalue stays empty when no marker matches, so an unknown non-empty path yields ""
		// rather than defaultstring.
		String inner = "";
		String returnvalue = "";
		// A null path is treated as empty, which lands in the branch that returns defaultstring.
		if (path == null)
			path = "";

		try {
			int pos = -1;
			// "#ref:" is searched anywhere in the path and tested first, so a path holding both it
			// and a later marker resolves as a reference. For example "x#ref:D0.main.title"
			// returns readJoined("D0.main.title").
			pos = path.indexOf("#ref:");
			if (pos >= 0) {
				inner = path.substring(pos + "#ref:".length());
				returnvalue = holder.readJoined(inner);
			} else if (path.equals("#now"))
				returnvalue = ConcernProcessor.currentTimestamp();
			else if ((pos = path.indexOf("#CONST:")) >= 0)
				returnvalue = path.substring(pos + "#CONST:".length());
			else if ((pos = path.indexOf("#refnonormalize:")) >= 0) {
				// Same as "#ref:" but read through readJoinedValue with false as its second
				// argument. "#CONST:" just above returns the literal remainder, so "#CONST:abc"
				// yields "abc".
				inner = path.substring(pos + "#refnonormalize:".length());
				returnvalue = holder.readJoinedValue(inner, false);
			} else if ((pos = path.indexOf("#name:")) >= 0) {
				// The joined value is parsed as an EmailAddress and its display name is returned
				// at once, bypassing returnvalue.
				inner = path.substring(pos + "#name:".length());
				returnvalue = holder.readJoined(inner);
				return new EmailAddress(returnvalue).getDisplayName();
			} else if (path.indexOf("#ISEMPTY:") == 0)
				returnvalue = isEmpty(holder, path.substring("#ISEMPTY:".length()));
			else if (path.equals(""))
				return defaultstring;
			else if (path.equals("#userid"))
				returnvalue = holder.settings.getUserId();
			else if ((pos = path.indexOf("#refarray:".toUpperCase())) >= 0) {
				// The search above uses the upper-case marker "#REFARRAY:". It has the same length
				// as the lower-case literal, so the substring offset is right. The remainder is
				// read with readJoinedAll.
				inner = path.substring(pos + "#refarray:".length());
				returnvalue = holder.readJoinedAll(inner);
			} else if (path.indexOf("#DATE:") == 0) {
				// Format is "#DATE:path" or "#DATE:path,pattern". The field is formatted with the
				// context's locale and time zone, and the text after the first comma is passed as
				// the pattern, or null when there is no comma.
				inner = path.substring("#DATE:".length());
				int pos2 = inner.indexOf(',');
				if (pos2 < 0)
					returnvalue = EzcUtils.formatDate(holder.readJoined(inner), holder.getContext().getLocale(),
							holder.getContext().getTimeZone(), null);
				else
					returnvalue = EzcUtils.formatDate(holder.readJoined(inner.substring(0, pos2)),
							holder.getContext().getLocale(), holder.getContext().getTimeZone(),
							inner.substring(pos2 + 1));
			} else if (path.indexOf("#OFFSET:") == 0) {
				// Format is "#OFFSET:path,n", which drops the first n characters of the field
				// value. For example a value "ABCDEF" with n=2 gives "CDEF", and any n at or
				// beyond the length gives "". A non-numeric n parses to 0 and keeps the whole
				// value. A negative n makes substring throw, and the outer catch then leaves "".
				inner = path.substring("#OFFSET:".length());
				int pos2 = inner.indexOf(',');
				if (pos2 < 0)
					returnvalue = holder.readJoined(inner);
				else {
					String value = holder.readJoined(inner.substring(0, pos2));
					int offs = 0;
					try {
						offs = Integer.parseInt(inner.substring(pos2 + 1));
					} catch (Throwable t) {
						offs = 0;
					}
					if (offs >= value.length())
						returnvalue = "";
					else
						returnvalue = value.substring(offs);
				}
			} else if (path.indexOf("#LASTACTION:") == 0) {
				// The LAST/FIRST ACTION getters search version history for an action name: LAST
				// walks from the newest version and FIRST from the oldest. An optional ";days"
				// suffix is parsed inside getActionDate.
				inner = path.substring("#LASTACTION:".length());
				returnvalue = getActionDate(holder, false, inner, null);
			} else if (path.indexOf("#FIRSTACTION:") == 0) {
				inner = path.substring("#FIRSTACTION:".length());
				returnvalue = getActionDate(holder, true, inner, null);
			} else if (path.indexOf("#LASTMESSAGE:") == 0) {
				// The MESSAGE getters pass no action, so getActionDate matches the message text
				// exactly, ignoring case.
				inner = path.substring("#LASTMESSAGE:".length());
				returnvalue = getActionDate(holder, false, null, inner);
			} else if (path.indexOf("#FIRSTMESSAGE:") == 0) {
				inner = path.substring("#FIRSTMESSAGE:".length());
				returnvalue = getActionDate(holder, true, null, inner);
			} else if (path.indexOf("#LASTSIGNMESSAGE:") == 0) {
				// The SIGN-MESSAGE getters fix the action to "SIGN" and pass the remainder as a
				// message, which getActionDate then matches as a prefix of the version message.
				inner = path.substring("#LASTSIGNMESSAGE:".length());
				returnvalue = getActionDate(holder, false, "SIGN", inner);
			} else if (path.indexOf("#FIRSTSIGNMESSAGE:") == 0) {
				inner = path.substring("#FIRSTSIGNMESSAGE:".length());
				returnvalue = getActionDate(holder, true, "SIGN", inner);
			} else if (path.indexOf("#CLOSEIFSIGNED") == 0)
				returnvalue = closeIfSigned(holder);
			else if (path.indexOf("#HASCHECKED:") == 0)
				returnvalue = hasChecked(holder, path.substring("#HASCHECKED:".length()));
			else if (path.indexOf("#HAVEFIELDSCHANGED:") == 0)
				returnvalue = haveFieldsChanged(holder, path.substring("#HAVEFIELDSCHANGED:".length()));
			else if (path.indexOf("#ACTIONIFTICKED:") == 0)
				returnvalue = getActionIfSigned(holder, path.substring("#ACTIONIFTICKED:".length()));

		} catch (Throwable tx) {
			// Failures are logged through the context when there is one, and whatever returnvalue
			// held when the exception was thrown, usually "", is returned.
			if (holder.getContext() != null)
				holder.getContext().logError(tx);
			else
				Log.logExceptionFor(tx, holder.getRootPath());
		}
		return returnvalue;
	}

	/**
	 * 
	 * public int copyField(DocumentAccess holder, String parms)
	 * 
	 * 
	 */

	public int copyField(DocumentAccess holder, String parms) {
		// Starts at -999 so that a path ending in the catch without assigning still reports
		// failure.
		int returnstatus = -999;
		try {
			// parms has the form "destination=source", split at the first '=' so the source part
			// may itself contain '='. For example "D0.main.a=D1.main.b" copies D1.main.b into
			// D0.main.a.
			int pos = parms.indexOf("=");
			if (pos < 0)
				return XmlResponse.applyStatus(holder, -740);
			// A trailing '=' such as "D0.main.a=" leaves no source path and is rejected with -740,
			// just like a missing '='.
			if (pos + 1 >= parms.length())
				return XmlResponse.applyStatus(holder, -740);

			String path1 = parms.substring(0, pos);
			String path2 = parms.substring(pos + 1);

			// The source is the right-hand side and the destination the left-hand side; both are
			// looked up through getElement.
			Element from = getElement(holder, path2);
			Element to = getElement(holder, path1);
			// When either element is missing this helper quietly returns 0. Most sibling copy
			// helpers return -750 in that case.
			if (from == null || to == null)
				return 0;
			// setContent replaces every child and text node of the destination with deep clones of
			// the source content, so later edits to one element do not touch the other.
			to.setContent(from.cloneContent());

			returnstatus = 0;
		} catch (Throwable tx) {
			Log.logExceptionFor(tx, holder.getRootPath());
			returnstatus = XmlResponse.applyStatus(holder, -999);
		}
		return returnstatus;
	}

	/**
	 * public int ensureRenameRight(DocumentAccess holder, String parms)
	 * 
	 * 
	 */

	public int ensureRenameRight(DocumentAccess holder, String parms) {
		// Grants rename to any member of "owner", and otherwise only to a holder that is both
		// "initiator" and "writer".
		int returnstatus = -999;
		try {
			// Check group owner for all cases
			if (holder.hasGroup("owner")) {
				returnstatus = 0;
				return returnstatus;
			}

			// Initiators who are also writers
			if (holder.hasGroup("initiator") && holder.hasGroup("writer")) {
				returnstatus = 0;
				return returnstatus;
			}

			// Any other combination of groups gets a raw -500, not passed through applyStatus.
			returnstatus = -500;
		} catch (Throwable tx) {
			Log.logExceptionFor(tx, holder.getRootPath());
			returnstatus = XmlResponse.applyStatus(holder, -999);
		}
		return returnstatus;
	}

	/**
	 * public int canAdd(DocumentAccess holder, String parms)
	 * 
	 * 
	 */

	public int canAdd(DocumentAccess holder, String parms) {
		// Returns 0 when the users listed in a field fit the drive's readers or writers quota, and
		// -735 when they do not.
		int returnstatus = -999;
		final int OP_READERS = 1;
		final int OP_WRITERS = 0;
		try {
			// parms must be "readers,fieldpath" or "writers,fieldpath"; anything else, including a
			// third element, yields a raw -740.
			if (parms == null || "".equals(parms))
				return -740;
			String params[] = EzcUtils.splitByDelimiter(parms, ",");
			if (params == null || params.length != 2)
				return -740;

			// Determine operation
			int operation = -1;
			if ("readers".equals(params[0]))
				operation = OP_READERS;
			else if ("writers".equals(params[0]))
				operation = OP_WRITERS;
			else
				return -740;

			// The second parameter names a field holding the candidate users. An empty or missing
			// value means no restriction was set up, so 0 is returned without any quota check.
			String value = holder.getValue(params[1]);
			// Not configured => all users can be added
			if (value == null || "".equals(value))
				return 0;

			// Convert to item list
			String users[] = EzcUtils.splitItems(value);
			int addedcount = 0;

			boolean ok = false;
			// Any operation other than writers, which here means readers, is checked against the
			// readers limit. The whole user list and the drive root path are passed, and a false
			// result becomes -735.
			if (operation != OP_WRITERS)
				ok = DriveQuota.checkReadersLimit(holder.getContext(), holder.getRootPath(), users);
			else
				ok = DriveQuota.checkWritersLimit(holder.getContext(), holder.getRootPath(), users);
			if (!ok)
				returnstatus = -735;
			else
				returnstatus = 0;

		} catch (Throwable tx) {
			Log.logExceptionFor(tx, holder.getRootPath());
			returnstatus = XmlResponse.applyStatus(holder, -999);
		}
		return returnstatus;
	}

	/**
	 * public int autoClean(DocumentAccess holder, String parms)
	 * 
	 * 
	 */

	public int autoClean(DocumentAccess holder, String parms) {
		// Filters the item list held in one element, keeping only entries that look like a single
		// e-mail address.
		int returnstatus = -999;
		try {
			if (parms == null || "".equals(parms))
				return -740;

			// parms is the path of the element holding the list; a missing element gives a raw
			// -750.
			Element vvar = holder.findElement(parms);
			if (vvar == null)
				return -750;
			String volatiles = vvar.getText();
			String items[] = EzcUtils.splitItems(volatiles);
			String newvolatiles = "";

			if (items != null) {
				for (String item : items) {
					// Keep only items containing exactly one '@'
					if (EzcUtils.countChar(item, '@') == 1)
						newvolatiles = EzcUtils.mergeItems(newvolatiles, item);
				}
			}
			// The text is replaced even when nothing was kept, which leaves the element empty.
			vvar.setText(newvolatiles);

			returnstatus = 0;
		} catch (Throwable tx) {
			Log.logExceptionFor(tx, holder.getRootPath());
			returnstatus = XmlResponse.applyStatus(holder, -999);
		}
		return returnstatus;
	}

	/**
	 * public int generateVoucher(DocumentAccess holder, String params)
	 * 
	 * 
	 */

	public int generateVoucher(DocumentAccess holder, String params) {
		// Creates a membership voucher for the drive tied to an e-mail address and stores it in a
		// field.
		int returnstatus = -999;
		try {
			if (params == null || "".equals(params))
				return -740;
			// Exactly four comma-separated parameters are needed: destination path, the number
			// string handed on as is, a day count, and the path of the field holding the e-mail
			// address.
			String[] prms = EzcUtils.splitByDelimiter(params, ",");
			if (prms == null || prms.length != 4)
				return -740;

			String dpath = prms[0];
			String snum = prms[1];
			String sdays = prms[2];
			String semail = prms[3];

			// A day count that is not an integer returns -740 before anything is read or written.
			int days = -1;
			try {
				days = Integer.parseInt(sdays);
			} catch (Exception xx) {
				return -740;
			}

			// The fourth parameter is a field path, not a literal address; an empty field value
			// gives -740.
			String email = holder.getValue(semail);
			if (email == null || "".equals(email))
				return -740;
			// The drive id comes from the e-mail address. An empty id, like a missing destination
			// element below, returns a raw -999.
			String docid = DriveManager.toDriveId(email);
			if (docid == null || "".equals(docid))
				return -999;

			Element vvar = holder.findElement(dpath);
			if (vvar == null)
				return -999;

			// The voucher string returned by VoucherService overwrites the destination text.
			String voucher = VoucherService.createMembershipVoucher(snum, days, docid);
			vvar.setText(voucher);
			returnstatus = 0;
		} catch (Throwable tx) {
			Log.logExceptionFor(tx, holder.getRootPath());
			returnstatus = XmlResponse.applyStatus(holder, -999);
		}
		return returnstatus;
	}

	/**
	 * 
	 * public int ensureDeleteRight(DocumentAccess holder, String parms)
	 * 
	 * 
	 */

	public int ensureDeleteRight(DocumentAccess holder, String parms) {
		// Grants delete to any member of "owner", and to initiators who are also writers only in
		// one release case.
		int returnstatus = -999;
		try {
			// Check group owner for all cases
			if (holder.hasGroup("owner")) {
				returnstatus = 0;
				return returnstatus;
			}

			// Initiators who are also writers
			if (holder.hasGroup("initiator") && holder.hasGroup("writer")) {
				// The release is read from the fixed field data.main.valrelease of the target
				// node. Only the exact text "0.0001" allows the delete, so "0.0002" or "0.00010"
				// fall through to -500.
				String valrelease = holder.targetNode.getFieldTextSafe(holder.getContext(), "data.main.valrelease");
				// Specific 0.0001 case
				if ("0.0001".equals(valrelease)) {
					returnstatus = 0;
					return returnstatus;
				}
			}

			returnstatus = -500;
		} catch (Throwable tx) {
			Log.logExceptionFor(tx, holder.getRootPath());
			returnstatus = XmlResponse.applyStatus(holder, -999);
		}
		return returnstatus;
	}

	/**
	 * 
	 * 
	 * public int setHistoryParam(DocumentAccess holder, String parms)
	 * 
	 * 
	 */

	public int setHistoryParam(DocumentAccess holder, String parms) {

		int returnstatus = -999;
		try {
			// parms is evaluated as an expression, and the resulting text becomes the history line param.
			String allparms = holder.readJoined(parms);
			// The evaluated expression is stored on the holder as its caption; no element of the
			// document is written here.
			holder.setCaption(allparms);

			returnstatus = 0;
		} catch (Throwable tx) {
			Log.logExceptionFor(tx, holder.getRootPath());
			returnstatus = XmlResponse.applyStatus(holder, -999);
		}
		return returnstatus;
	}

	/**
	 * public int setHistoryVisibility(DocumentAccess holder, String parms)
	 * 
	 * 
	 */

	public int setHistoryVisibility(DocumentAccess holder, String parms) {

		int returnstatus = -999;
		try {
			// parms is evaluated as a concatenation with readJoined before being stored, so it may
			// mix field paths and quoted literals.
			String allparms = holder.readJoined(parms);
			// The evaluated text becomes the visible attribute of the history line.
			holder.setHint(allparms);

			returnstatus = 0;
		} catch (Throwable tx) {
			Log.logExceptionFor(tx, holder.getRootPath());
			returnstatus = XmlResponse.applyStatus(holder, -999);
		}
		return returnstatus;
	}

	/**
	 * 
	 * public int toLowerCaseField(DocumentAccess holder, String parms)
	 * 
	 * 
	 */

	public int toLowerCaseField(DocumentAccess holder, String parms) {
		// Lower-cases the text of one element in place.
		int returnstatus = -999;
		try {
			// An empty or null path is rejected with -740, but a path that matches nothing returns
			// 0 and changes nothing.
			if (parms == null || "".equals(parms))
				return XmlResponse.applyStatus(holder, -740);

			Element e = getElement(holder, parms);
			if (e == null)
				return 0;
			String val = e.getText();
			// toLowerCase() uses the JVM default locale, so the result can depend on the server's
			// locale settings.
			if (val != null)
				e.setText(val.toLowerCase());
			returnstatus = 0;
		} catch (Throwable tx) {
			Log.logExceptionFor(tx, holder.getRootPath());
			returnstatus = XmlResponse.applyStatus(holder, -999);
		}
		return returnstatus;

	}

	/**
	 * 
	 * public int generateUnblockLink(DocumentAccess holder, String parms)
	 * 
	 * 
	 */
	public int generateUnblockLink(DocumentAccess holder, String parms) {
		// Asks AccountManager to send an account-unblock message to the address stored in a field.
		int returnstatus = -999;
		try {
			if (parms == null || "".equals(parms))
				return XmlResponse.applyStatus(holder, -740);

			// parms is the path of the field holding the address. An empty value returns 0 without
			// sending anything.
			String email = holder.getValue(parms);
			if (email == null || "".equals(email))
				return 0;
			// The status from sendAccountUnblock is returned as is, so a failure there becomes
			// this function's result.
			returnstatus = AccountManager.sendAccountUnblock(holder.getContext(), email);
		} catch (Throwable tx) {
			Log.logExceptionFor(tx, holder.getRootPath());
			returnstatus = XmlResponse.applyStatus(holder, -999);
		}
		return returnstatus;

	}

	/**
	 * 
	 * public int appendToField(DocumentAccess holder, String parms)
	 * 
	 * 
	 */

	public int appendToField(DocumentAccess holder, String parms) {
		// Merges the item list of the source element into the item list of the destination
		// element.
		int returnstatus = -999;
		try {
			int pos = parms.indexOf("=");
			if (pos < 0)
				return XmlResponse.applyStatus(holder, -740);
			if (pos + 1 >= parms.length())
				return XmlResponse.applyStatus(holder, -740);

			String path1 = parms.substring(0, pos);
			String path2 = parms.substring(pos + 1);

			// Either element missing gives -750 through applyStatus.
			Element from = getElement(holder, path2);
			Element to = getElement(holder, path1);
			if (from == null || to == null)
				return XmlResponse.applyStatus(holder, -750);
			// Both sides are read with getTextNormalize, so runs of whitespace collapse before the
			// lists are merged with mergeItems(dest, source).
			String source = from.getTextNormalize();
			if (source == null)
				source = "";
			String dest = to.getTextNormalize();
			if (dest == null)
				dest = "";
			to.setText(EzcUtils.mergeItems(dest, source));

			returnstatus = 0;
		} catch (Throwable tx) {
			Log.logExceptionFor(tx, holder.getRootPath());
			returnstatus = XmlResponse.applyStatus(holder, -999);
		}
		return returnstatus;
	}

	/**
	 * 
	 * public int removeFromField(DocumentAccess holder, String parms)
	 * 
	 * 
	 */

	public int removeFromField(DocumentAccess holder, String parms) {
		// Removes from the destination list every item that appears in the evaluated right-hand
		// side.
		int returnstatus = -999;
		try {
			int pos = parms.indexOf("=");
			if (pos < 0)
				return XmlResponse.applyStatus(holder, -740);
			if (pos + 1 >= parms.length())
				return XmlResponse.applyStatus(holder, -740);

			String path1 = parms.substring(0, pos);
			String path2 = parms.substring(pos + 1);

			// Unlike appendToField, the right-hand side is evaluated with readJoined as an
			// expression, not looked up as an element. It can therefore be a quoted literal or a
			// concatenation of fields.
			String items = holder.readJoined(path2);
			Element to = getElement(holder, path1);
			if (items == null || to == null)
				return XmlResponse.applyStatus(holder, -750);
			// The destination is trimmed but not whitespace-normalized before
			// removeItemsNormalized is applied with its flag set to true.
			String dest = to.getTextTrim();
			if (dest == null)
				dest = "";
			to.setText(EzcUtils.removeItemsNormalized(dest, items, true));

			returnstatus = 0;
		} catch (Throwable tx) {
			Log.logExceptionFor(tx, holder.getRootPath());
			returnstatus = XmlResponse.applyStatus(holder, -999);
		}
		return returnstatus;
	}

	/**
	 * 
	 * public int copyFieldIfEmpty(DocumentAccess holder, String parms)
	 * 
	 * 
	 */

	public int copyFieldIfEmpty(DocumentAccess holder, String parms) {
		// Copies the source content into the destination unless the destination already counts as
		// set.
		int returnstatus = -999;
		try {
			int pos = parms.indexOf("=");
			if (pos < 0)
				return XmlResponse.applyStatus(holder, -740);
			if (pos + 1 >= parms.length())
				return XmlResponse.applyStatus(holder, -740);

			String path1 = parms.substring(0, pos);
			String path2 = parms.substring(pos + 1);

			Element from = getElement(holder, path2);
			Element to = getElement(holder, path1);
			if (from == null || to == null)
				return XmlResponse.applyStatus(holder, -750);
			// The destination is judged by EzcUtils.isChecked, and the copy happens only when that
			// returns false; otherwise the destination keeps its content.
			if (!EzcUtils.isChecked(to))
				to.setContent(from.cloneContent());
			returnstatus = 0;
		} catch (Throwable tx) {
			Log.logExceptionFor(tx, holder.getRootPath());
			returnstatus = XmlResponse.applyStatus(holder, -999);
		}
		return returnstatus;
	}

	/**
	 * public int copyArray(DocumentAccess holder, String parms)
	 * 
	 * copyArray copies the items of a source array to a destination array.
	 * Source items are identified by their ids and not their position. Items
	 * with the same ids are replaced in the destination array; other items are
	 * inserted before the destination item.
	 */

	public int copyArray(DocumentAccess holder, String parms) {
		// Both paths have the form "tab.refs.rep", where the source rep selects all source items
		// whose idrep equals it. The destination rep names the anchor item that new items are
		// inserted before.
		int returnstatus = -999;
		try {
			int pos = parms.indexOf("=");
			if (pos < 0)
				return XmlResponse.applyStatus(holder, -740);
			if (pos + 1 >= parms.length())
				return XmlResponse.applyStatus(holder, -740);

			String path1 = parms.substring(0, pos);
			String path2 = parms.substring(pos + 1);

			// Check path
			String parts[] = Constants.DOT.split(path2);
			if (parts.length != 3)
				return XmlResponse.applyStatus(holder, -750,
						"copyarray", "wrong source path:" + path2);
			String parts2[] = Constants.DOT.split(path1);
			if (parts2.length != 3)
				return XmlResponse.applyStatus(holder, -750,
						"copyarray", "wrong destination path:" + path1);

			List destrefs = null;
			// Scan all items of source array
			List srcrefs = XPath.newInstance(
					"/concern/tab[@id='" + parts[0] + "']/refs[@id='" + parts[1] + "']/ref" + "[@idrep='" + parts[2] + "']")
					.selectNodes(holder.getTargetNode().document);
			// When no source item carries the requested idrep, nothing is copied and 0 is
			// returned.
			if (srcrefs != null && srcrefs.size() <= 0)
				return 0;
			// Rescan to add/replace items in destination
			for (Iterator it = srcrefs.iterator(); it.hasNext();) {
				// Each source ref is handled on its own, so one call can mix replacements and
				// insertions.
				Element srcref = (Element) it.next();
				// A destination item is matched by the id attribute alone, anywhere in the
				// destination refs and regardless of its idrep.
				String id = srcref.getAttributeValue("id");
				destrefs = XPath.newInstance(
						"/concern/tab[@id='" + parts2[0] + "']/refs[@id='" + parts2[1] + "']/ref" + "[@id='" + id + "']")
						.selectNodes(holder.getTargetNode().document);
				// An existing destination item keeps its position in the list, while its
				// attributes and child content become copies of the source.
				if (destrefs != null && destrefs.size() > 0) {
					// Already exists => just replace contents
					Element destref = (Element) destrefs.get(0);
					List<Attribute> attrs = new ArrayList<Attribute>();
					for (Attribute a : srcref.getAttributes())
						attrs.add(a.clone());
					destref.setAttributes(attrs);
					destref.removeContent();
					destref.addContent(srcref.cloneContent());
					destref.setAttribute("idrep", srcref.getAttributeValue("idrep"));
				} else {
					// New array item, must be inserted at correct position
					destrefs = XPath.newInstance(
							"/concern/tab[@id='" + parts2[0] + "']/refs[@id='" + parts2[1] + "']/ref" + "[@id='" + parts2[2] + "']")
							.selectNodes(holder.getTargetNode().document);
					// A new item needs the anchor, which is the ref whose id equals the third
					// destination part. A missing anchor aborts with -750, and items handled
					// earlier in the loop stay as they were written.
					if (destrefs == null || destrefs.size() <= 0)
						return XmlResponse.applyStatus(holder, -750,
								"copyarray", "destination path not found:" + path1);
					// Copy source item (keeps its id)
					Element destref = (Element) destrefs.get(0);
					// A clone is inserted because the source ref still has a parent, which JDOM
					// does not allow for addContent. Cloning also leaves the source list
					// untouched, and the clone's idrep is switched to the destination rep.
					srcref = (Element) srcref.clone();
					// Give it the destination rep
					srcref.setAttribute("idrep", parts2[2]);
					Element parentelem = destref.getParentElement();
					// The anchor index is looked up again for every new item, so new items keep
					// source order just before the anchor. For example, with the anchor at index
					// 4, the first new item goes to 4 and the anchor moves to 5, so the second new
					// item goes to 5.
					int position = parentelem.indexOf(destref);
					if (position < 0)
						return XmlResponse.applyStatus(holder, -999,
								"copyarray", "destination insertion index not found for:" + path1);
					parentelem.addContent(position, srcref);
				}
			}

			returnstatus = 0;
		} catch (Throwable tx) {
			Log.logExceptionFor(tx, holder.getRootPath());
			returnstatus = XmlResponse.applyStatus(holder, -999);
		}
		return returnstatus;
	}

	/**
	 * 
	 * public int transferTextField(DocumentAccess holder, String parms)
	 * 
	 * 
	 */

	public int transferTextField(DocumentAccess holder, String parms) {
		// Moves text from one field to another, clearing the source.
		int returnstatus = -999;
		try {
			int pos = parms.indexOf("=");
			if (pos < 0)
				return XmlResponse.applyStatus(holder, -740);
			if (pos + 1 >= parms.length())
				return XmlResponse.applyStatus(holder, -740);

			String path1 = parms.substring(0, pos);
			String path2 = parms.substring(pos + 1);

			// The source is looked up with holder.findElement directly and the destination through
			// getElement, which resolve paths the same way.
			Element from = holder.findElement(path2);
			Element to = getElement(holder, path1);
			if (from == null || to == null)
				return XmlResponse.applyStatus(holder, -750);
			// Non-empty normalized text is written to the destination and the source is cleared.
			// For example "  a  b " becomes "a b" in the destination, and an empty source leaves
			// both fields as they were.
			String val = from.getTextNormalize();
			if (!"".equals(val)) {
				to.setText(val);
				from.setText("");
			}
			returnstatus = 0;
		} catch (Throwable tx) {
			Log.logExceptionFor(tx, holder.getRootPath());
			returnstatus = XmlResponse.applyStatus(holder, -999);
		}
		return returnstatus;
	}

	/**
	 * 
	 * public int copyAreaField(DocumentAccess holder, String parms)
	 * 
	 * 
	 */

	public int copyAreaField(DocumentAccess holder, String parms) {
		// Copies a multi-line source into a single-line destination.
		int returnstatus = -999;
		try {
			int pos = parms.indexOf("=");
			if (pos < 0)
				return XmlResponse.applyStatus(holder, -740);
			if (pos + 1 >= parms.length())
				return XmlResponse.applyStatus(holder, -740);

			String path1 = parms.substring(0, pos);
			String path2 = parms.substring(pos + 1);

			Element from = holder.findElement(path2);
			Element to = getElement(holder, path1);
			if (from == null || to == null)
				return XmlResponse.applyStatus(holder, -750);
			// The text is trimmed and every "\n" removed, so "line1\nline2" becomes "line1line2"
			// while any "\r" stays. An empty source leaves the destination untouched.
			String val = from.getTextTrim();
			if (!"".equals(val)) {
				val = val.replace("\n", "");
				to.setText(val);
			}

			returnstatus = 0;
		} catch (Throwable tx) {
			Log.logExceptionFor(tx, holder.getRootPath());
			returnstatus = XmlResponse.applyStatus(holder, -999);
		}
		return returnstatus;
	}

	/**
	 * 
	 * public int stepClosed(DocumentAccess holder, String parms)
	 * 
	 * 
	 */

	public int stepClosed(DocumentAccess holder, String parms) {
		// Writes the source's normalized text into the destination, or "CLOSED" when the holder's
		// description is exactly "CLOSED".
		int returnstatus = -999;
		try {
			int pos = parms.indexOf("=");
			if (pos < 0)
				return XmlResponse.applyStatus(holder, -740);
			if (pos + 1 >= parms.length())
				return XmlResponse.applyStatus(holder, -740);

			String path1 = parms.substring(0, pos);
			String path2 = parms.substring(pos + 1);

			Element from = getElement(holder, path2);
			Element to = getElement(holder, path1);
			// A missing source or destination is logged with the raw parameters before returning
			// -750, which makes bad formula paths easy to find in the log.
			if (from == null || to == null) {
				holder.getContext().getLog()
						.println("Invalid path in EzcDefaultProcessing Class, function=stepclosed, pars=" + parms);

				return XmlResponse.applyStatus(holder, -750);
			}
			String val = from.getTextNormalize();
			if ("CLOSED".equals(holder.getDescription()))
				val = "CLOSED";
			to.setText(val);

			returnstatus = 0;
		} catch (Throwable tx) {
			Log.logExceptionFor(tx, holder.getRootPath());
			returnstatus = XmlResponse.applyStatus(holder, -999);
		}
		return returnstatus;
	}

	/**
	 * 
	 * public int copyFieldChecked(DocumentAccess holder, String parms)
	 * 
	 * 
	 */

	public int copyFieldChecked(DocumentAccess holder, String parms) {
		// Turns the source's checked state into "1" or "0" in the destination.
		int returnstatus = -999;
		try {
			int pos = parms.indexOf("=");
			if (pos < 0)
				return XmlResponse.applyStatus(holder, -740);
			if (pos + 1 >= parms.length())
				return XmlResponse.applyStatus(holder, -740);

			String path1 = parms.substring(0, pos);
			String path2 = parms.substring(pos + 1);

			Element from = getElement(holder, path2);
			Element to = getElement(holder, path1);
			if (from == null || to == null)
				return XmlResponse.applyStatus(holder, -750);
			String val = null;
			// A source without child elements is a plain value. Any non-empty text other than "0"
			// becomes "1", so "yes" gives "1", and "0" or empty give "0".
			if (from.getChildren().size() <= 0) {
				val = from.getTextNormalize();
				// Plain value: any non-empty value other than 0 counts as checked
				if (val != null && !"".equals(val) && !"0".equals(val))
					val = "1";
			} else
				// Structured value
				val = from.getChildTextNormalize("checked");

			// A source with children supplies the text of its "checked" child unchanged. A missing
			// child, like an empty text, is written as "0".
			if (val == null)
				val = "";
			to.setText("".equals(val) ? "0" : val);

			returnstatus = 0;
		} catch (Throwable tx) {
			Log.logExceptionFor(tx, holder.getRootPath());
			returnstatus = XmlResponse.applyStatus(holder, -999);
		}
		return returnstatus;
	}

	/**
	 * 
	 * public int setFullHeritedValue(DocumentAccess holder, String parms)
	 * 
	 */
	public int setFullHeritedValue(DocumentAccess holder, String parms) {

		// Builds a path-like string from the values of a field in each ancestor concern and stores
		// it in a target field.
		int returnstatus = -999;
		try {
			if (parms == null || "".equals(parms))
				return -740;

			// The format is "target=compfield,playfield", and each split must give exactly two
			// parts or a raw -740 is returned.
			String[] prt1 = Constants.EQUALS.split(parms);
			if (prt1.length != 2)
				return -740;

			String targetpath = prt1[0];
			String[] prt2 = Constants.COMMA.split(prt1[1]);
			if (prt2.length != 2)
				return -740;

			String compfield = prt2[0];
			String playfield = prt2[1];

			String sep = "/";
			String value = "";
			Concern cc;
			// The loop follows the chain of concern ids stored in playfield, starting from the
			// target node. It loads each concern and prepends that concern's compfield and "/".
			// For example, if the target links to c2 named "Docs" and c2 links to c1 named "Root"
			// with an empty link, the result is "Root/Docs/".
			for (String nextcon = holder.getTargetNode().getFieldTextSafe(holder.getContext(), playfield); nextcon != null
					&& !"".equals(nextcon); nextcon = cc.getFieldTextSafe(holder.getContext(), playfield)) {
				// Load next concern
				cc = ConcernStore.loadConcernPlain(holder.getContext(), nextcon);
				// The walk stops at the first empty link or the first concern that cannot be
				// loaded, keeping whatever was built so far.
				if (cc == null)
					break;
				value = cc.getFieldTextSafe(holder.getContext(), compfield) + sep + value;
			}

			// The target path is resolved on the target node itself; a missing target element
			// gives a raw -740.
			Element ezcnamefull = holder.getTargetNode().findElementByPath(holder.getContext(), targetpath);
			if (ezcnamefull == null)
				return -740;
			ezcnamefull.setText(value);

			returnstatus = 0;
		} catch (Throwable tx) {
			Log.logExceptionFor(tx, holder.getRootPath());
			returnstatus = XmlResponse.applyStatus(holder, -999);
		}
		return returnstatus;
	}

	/**
	 * 
	 * public int extractFileId(DocumentAccess holder, String parms)
	 * 
	 * 
	 */

	public int extractFileId(DocumentAccess holder, String parms) {
		int returnstatus = -999;
		try {
			if (parms == null || "".equals(parms))
				return -740;

			// The format is "path,label". The history line gets the id attribute of the element's
			// "file" child as fileid, and the label as visible.
			String[] pars = Constants.COMMA.split(parms);
			if (pars.length != 2)
				return -740;
			String path = pars[0];
			String label = pars[1];

			// A missing element gives -750. An element without a "file" child still succeeds, and
			// the holder's alias is then set to "".
			Element e = getElement(holder, path);
			if (e == null)
				return XmlResponse.applyStatus(holder, -750);

			String filetype = "";
			Element f = e.getChild("file");
			if (f != null)
				filetype = f.getAttributeValue("id");

			if (f != null)
				holder.setParsedElement(f.clone());
			holder.setAlias(filetype);
			holder.setHint(label);
			returnstatus = 0;
		} catch (Throwable tx) {
			Log.logExceptionFor(tx, holder.getRootPath());
			returnstatus = XmlResponse.applyStatus(holder, -999);
		}
		return returnstatus;

	}

	/**
	 * 
	 * public int setSha1(DocumentAccess holder, String parms)
	 * 
	 * 
	 */

	public int setSha1(DocumentAccess holder, String parms) {
		// Writes the SHA-1 hash of the source's normalized text into the destination.
		int returnstatus = -999;
		try {
			int pos = parms.indexOf("=");
			if (pos < 0)
				return XmlResponse.applyStatus(holder, -740);
			if (pos + 1 >= parms.length())
				return XmlResponse.applyStatus(holder, -740);

			String path1 = parms.substring(0, pos);
			String path2 = parms.substring(pos + 1);

			Element from = getElement(holder, path2);
			Element to = getElement(holder, path1);
			if (from == null || to == null)
				return XmlResponse.applyStatus(holder, -750);
			String val = from.getTextNormalize();

			if (val == null)
				val = "";
			// An empty source leaves the destination unchanged rather than storing the hash of an
			// empty string.
			if (!"".equals(val))
				to.setText(UserCredentials.hashSha1(val));

			returnstatus = 0;
		} catch (Throwable tx) {
			Log.logExceptionFor(tx, holder.getRootPath());
			returnstatus = XmlResponse.applyStatus(holder, -999);
		}
		return returnstatus;
	}

	/**
	 * Every element lookup in the helpers that use this method goes through holder.findElement, so
	 * path syntax and resolution rules are those of the holder.
	 */
	private Element getElement(DocumentAccess holder, String path) {
		Element e = holder.findElement(path);
		return e;
	}

	/**
	 * public int setText(DocumentAccess holder, String parms)
	 * 
	 * 
	 */
	public int setText(DocumentAccess holder, String parms) {
		int returnstatus = -999;
		try {
			// parms is "path=literal", split at the first '=', so "D0.main.a=x=y" stores "x=y".
			// Unlike the copy helpers, an empty right side is allowed and clears the field.
			int pos = parms.indexOf("=");
			if (pos < 0)
				return XmlResponse.applyStatus(holder, -740);

			String ezcpath = parms.substring(0, pos);
			String textToSet = "";
			if (pos + 1 < parms.length())
				textToSet = parms.substring(pos + 1);

			Element e = getElement(holder, ezcpath);
			if (e == null)
				return XmlResponse.applyStatus(holder, -750);
			// The text is stored literally; no field references are evaluated.
			e.setText(textToSet);
			returnstatus = 0;
		} catch (Throwable tx) {
			Log.logExceptionFor(tx, holder.getRootPath());
			returnstatus = XmlResponse.applyStatus(holder, -999);
		}
		return returnstatus;
	}

	/**
	 * public int setNodeId(DocumentAccess holder, String path)
	 * 
	 * 
	 */

	public int setNodeId(DocumentAccess holder, String path) {
		// The whole parameter string is the destination path, which receives the document's root
		// path.
		int returnstatus = -999;
		try {
			String ezcpath = path;

			Element e = getElement(holder, ezcpath);
			if (e == null)
				return XmlResponse.applyStatus(holder, -750);
			e.setText(holder.getRootPath());
			returnstatus = 0;
		} catch (Throwable tx) {
			Log.logExceptionFor(tx, holder.getRootPath());
			returnstatus = XmlResponse.applyStatus(holder, -999);
		}
		return returnstatus;
	}

	/**
	 * public int setCurrentUser(DocumentAccess holder, String path)
	 * 
	 * 
	 */

	public int setCurrentUser(DocumentAccess holder, String path) {
		int returnstatus = -999;
		try {
			String ezcpath = path;

			// The user comes from the holder's settings, so the value written is that of the user
			// running the formula.
			UserCredentials us = holder.getSettings();
			Element e = getElement(holder, ezcpath);
			if (e == null)
				return XmlResponse.applyStatus(holder, -750,
						"DefaultProcessingClass:setcurrentuser", "Wrong path:" + ezcpath);
			// Overwrites the field with the user's display name; appendCurrentUser below adds to
			// the list instead.
			e.setText(us.getDisplayName());
			returnstatus = 0;
		} catch (Throwable tx) {
			Log.logExceptionFor(tx, holder.getRootPath());
			if (holder.getContext() != null)
				holder.getContext().logError(tx);
			returnstatus = XmlResponse.applyStatus(holder, -999);
		}
		return returnstatus;
	}

	/**
	 * public int appendCurrentUser(DocumentAccess holder, String path)
	 * 
	 * 
	 */

	public int appendCurrentUser(DocumentAccess holder, String path) {
		int returnstatus = -999;
		try {
			String ezcpath = path;

			UserCredentials us = holder.getSettings();
			Element e = getElement(holder, ezcpath);
			if (e == null)
				return XmlResponse.applyStatus(holder, -750,
						"DefaultProcessingClass:setcurrentuser", "Wrong path:" + ezcpath);
			String value = us.getDisplayName();
			// addItem appends the display name to the field's normalized item list rather than
			// replacing it.
			e.setText(EzcUtils.addItem(e.getTextNormalize(), value));
			returnstatus = 0;
		} catch (Throwable tx) {
			Log.logExceptionFor(tx, holder.getRootPath());
			if (holder.getContext() != null)
				holder.getContext().logError(tx);
			returnstatus = XmlResponse.applyStatus(holder, -999);
		}
		return returnstatus;
	}

	/**
	 * public int setCurrentUserId(DocumentAccess holder, String path)
	 * 
	 * 
	 * 
	 */

	public int setCurrentUserId(DocumentAccess holder, String path) {
		int returnstatus = -999;
		try {
			String ezcpath = path;

			UserCredentials us = holder.getSettings();
			Element e = getElement(holder, ezcpath);
			if (e == null)
				return XmlResponse.applyStatus(holder, -750,
						"DefaultProcessingClass:setcurrentuser", "Wrong path:" + ezcpath);
			// Writes the user id instead of the display name used by setCurrentUser.
			e.setText(us.getUserId());
			returnstatus = 0;
		} catch (Throwable tx) {
			Log.logExceptionFor(tx, holder.getRootPath());
			if (holder.getContext() != null)
				holder.getContext().logError(tx);
			returnstatus = XmlResponse.applyStatus(holder, -999);
		}
		return returnstatus;
	}

	/**
	 * public int setTimestamp(DocumentAccess holder, String parms)
	 * 
	 * 
	 */
	public int setTimestamp(DocumentAccess holder, String parms) {

		// parms is "path" or "path,offset"; "path," with nothing after the comma keeps offset 0.
		int returnstatus = -999;
		try {
			String ezcpath = null;
			int offset = 0;
			int pos = parms.indexOf(',');
			if (pos < 0)
				ezcpath = parms;
			else {
				ezcpath = parms.substring(0, pos);
				if (parms.length() > pos + 1) {
					// A non-numeric offset throws NumberFormatException, which is caught and
					// returned as a raw -999.
					offset = Integer.parseInt(parms.substring(pos + 1));
				}
			}

			Element e = getElement(holder, ezcpath);
			if (e == null)
				return XmlResponse.applyStatus(holder, -750);
			// The offset is handed to ConcernProcessor.offsetTimestamp unchanged, and the
			// resulting string is stored.
			String date = ConcernProcessor.offsetTimestamp(offset);

			e.setText(date);
			returnstatus = 0;
		} catch (Throwable tx) {
			Log.logExceptionFor(tx, holder.getRootPath());
			returnstatus = -999;
		}
		return returnstatus;
	}

	/**
	 * public int setCounter(DocumentAccess holder, String parms)
	 * 
	 * 
	 */
	public int setCounter(DocumentAccess holder, String parms) {

		// Builds a running number per root path, formatted "prefix-NNN-YY", and saves the new
		// counter before writing the field.
		int returnstatus = -999;
		try {
			int pos = parms.indexOf("=");
			if (pos < 0)
				return XmlResponse.applyStatus(holder, -740);
			// A trailing '=' returns a raw -740 here, while a missing '=' goes through
			// applyStatus.
			if (pos + 1 >= parms.length())
				return -740;

			String path1 = parms.substring(0, pos);
			String path2 = parms.substring(pos + 1);

			// The right-hand side is evaluated as an expression and becomes the optional prefix.
			String initialval = holder.readJoined(path2);
			Element name = getElement(holder, path1);
			if (name == null)
				return XmlResponse.applyStatus(holder, -750, "setCounter custom function",
						"bad paths:source=" + path2 + ", destination=" + path1);
			// The stored counter has the form "count:yeartag". When ConfigCode has no value, the
			// text of the "counter" config element is used instead.
			String counterstr = ConfigCode.getCodeValue(holder.getRootPath(), "counter");
			if (counterstr == null) {
				Element config = ConfigCode.getElementByCode(holder.getRootPath(), "counter");
				counterstr = config.getTextNormalize();
			}
			if (counterstr == null)
				counterstr = "";
			// Reset counter at year change
			String[] counters = Constants.COLON.split(counterstr, 0);
			String counterval = null;
			String yearval = "";
			if (counters != null && counters.length >= 2) {
				counterval = counters[0];
				yearval = counters[1];
			} else {
				counterval = counterstr;
			}
			if (counterval == null)
				counterval = "";
			if (yearval == null)
				yearval = "";
			int countervalue = 0;
			// Characters 2–3 of the current timestamp act as the year tag. The stored count
			// continues only when its tag matches or is empty, so "041:24" with tag "24" gives 42,
			// while a stored "23" restarts at 1.
			String currentyear = ConcernProcessor.currentTimestamp().substring(2, 4);
			if ("".equals(yearval) || currentyear.equals(yearval)) {
				if (!"".equals(counterval))
					countervalue = Integer.parseInt(counterval);
			}
			countervalue++;
			counterstr = Integer.toString(countervalue);
			// Pre-fill counter with 0s
			while (counterstr.length() < 3) {
				counterstr = "0" + counterstr;
			}
			// The counter is saved before the field is written. A non-zero save status is returned
			// as is and leaves the field untouched.
			returnstatus = ConfigCode.saveCode(holder.getRootPath(), "counter",
					counterstr + ":" + currentyear);
			if (returnstatus != 0)
				return returnstatus;

			// With prefix "INV" the field receives "INV-042-24"; an empty prefix gives "042-24".
			String counter = "".equals(initialval) ? "" : initialval + '-';
			name.setText(counter + counterstr + "-" + currentyear);
		} catch (Throwable tx) {
			Log.logExceptionFor(tx, holder.getRootPath());
			returnstatus = -999;
		}
		return returnstatus;
	}

	/**
	 * public int getConfigCodeValue(DocumentAccess holder, String parms)
	 * 
	 * 
	 */

	public int getConfigCodeValue(DocumentAccess holder, String parms) {
		int returnstatus = -999;
		try {
			// The format is "path=codetype", split at the first '=' only.
			String params[] = Constants.EQUALS.split(parms, 2);
			if (params == null || params.length < 2)
				return -740;
			String ezcpath = params[0];
			String codetype = params[1];

			Element e = getElement(holder, ezcpath);
			if (e == null)
				return -750;
			// CodeCache.getCode is called with a null name and false, and its result becomes the
			// element text.
			String val = CodeCache.getCode(holder.getContext(), codetype, null,false);
			e.setText(val);
			returnstatus = 0;
		} catch (Throwable tx) {
			Log.logExceptionFor(tx, holder.getRootPath());
			if (holder.getContext() != null)
				holder.getContext().logError(tx);
			returnstatus = XmlResponse.applyStatus(holder, -999);
		}
		return returnstatus;
	}

	/**
	 * 
	 * public int setComputed(DocumentAccess holder, String parms)
	 * 
	 * 
	 */
	public int setComputed(DocumentAccess holder, String parms) {
		int returnstatus = -999;
		try {
			int pos = parms.indexOf("=");
			// The format is "target=expression", split at the first '=' so the expression may
			// contain '='.
			String params[] = Constants.EQUALS.split(parms, 2);
			if (params == null || params.length < 2) {
				XmlResponse holderctx = holder.getContext();
				if (holderctx != null)
					holderctx.getLog().println("setcomputed custom function should have the format:\n\r"
							+ "targetfield=" + "source_concatenation\n\r"
							+ "Example: D0.main.admin='#organisation.'+D0.main.organisation");
				return -740;
			}
			String ezcpath = params[0];
			// The right-hand side is evaluated with readJoined and trimmed. For example
			// "'#organisation.'+D0.main.organisation" joins the literal with the field value.
			String newval = holder.readJoined(params[1]).trim();

			Element e = getElement(holder, ezcpath);
			if (e == null)
				return XmlResponse.applyStatus(holder, -750, "setcomputed path error",
						"invalid ezcpath " + ezcpath);
			e.setText(newval);
			returnstatus = 0;
		} catch (Throwable tx) {
			Log.logExceptionFor(tx, holder.getRootPath());
			if (holder.getContext() != null)
				holder.getContext().logError(tx);
			returnstatus = XmlResponse.applyStatus(holder, -999);
		}
		return returnstatus;
	}

	/**
	 * Backs the "#ISEMPTY:" getter and returns "1" when the key's concatenated value on the target
	 * node is empty, otherwise "0".
	 */
	private String isEmpty(DocumentAccess holder, String key) {
		String returnvalue = "";
		try {
			Concern con = holder.getTargetNode();
			// Condition node is the target, not the primary node
			String value = con.getConcatenated(holder.getContext(), key);
			if (value.length() <= 0)
				returnvalue = "1";
			else
				returnvalue = "0";

		} catch (Throwable tx) {
			// On failure "" is returned and the error is reported under the label "#HASCHECKED".
			XmlResponse ctx = holder.getContext();
			if (ctx != null)
				ctx.reportError(-999, "#HASCHECKED", "Internal Error");
			else
				Log.logExceptionFor(tx, holder.getRootPath());
		}

		return returnvalue;

	}

	/**
	 * Backs "#HASCHECKED:" and returns "1" only when the key starts with "1" on both the target
	 * and the primary node.
	 */
	private String hasChecked(DocumentAccess holder, String key) {
		String returnvalue = "";
		try {
			// Condition node is the target, not the primary node
			Concern con = holder.getTargetNode();
			String targetvalue = con.getConcatenated(holder.getContext(), key);
			if (targetvalue == null)
				return "0";
			if (!targetvalue.startsWith("1"))
				return "0";

			// Then check the primary node
			con = holder.getPrimaryNode();
			String value = con.getConcatenatedQuiet(holder.getContext(), key);
			if (value == null)
				return "0";
			if (value.startsWith("1"))
				returnvalue = "1";
			else
				returnvalue = "0";

		} catch (Throwable tx) {
			XmlResponse ctx = holder.getContext();
			if (ctx != null)
				ctx.reportError(-999, "#HASCHECKED", "Internal Error");
			else
				Log.logExceptionFor(tx, holder.getRootPath());
		}

		return returnvalue;

	}

	/**
	 * Backs "#CLOSEIFSIGNED" and returns "ACTION:CLOSE" when every "ezcsignature" ref has a
	 * "checked" child equal to "1".
	 */
	private String closeIfSigned(DocumentAccess holder) {
		String returnvalue = "";
		try {
			List signatures = XPath.newInstance("/concern/tab/refs/ref[@type='ezcsignature']")
					.selectNodes(holder.getTargetNode().document);
			// A document with no signature refs returns "", so an empty signature list does not
			// close the concern.
			if (signatures != null && signatures.size() <= 0)
				return returnvalue;
			Iterator i = signatures.iterator();
			while (i.hasNext()) {
				Element sign = (Element) i.next();
				if (sign != null) {
					String str = sign.getChildTextNormalize("checked");
					// The first signature whose checked text is not exactly "1", including a
					// missing child, ends the scan with "".
					if (!"1".equals(str))
						return returnvalue;
				}
			}
			// All signatures checked
			returnvalue = "ACTION:CLOSE";

		} catch (Throwable tx) {
			XmlResponse ctx = holder.getContext();
			if (ctx != null)
				ctx.reportError(-999, "#CLOSEDIFSIGNED", "Internal Error");
			else
				Log.logExceptionFor(tx, holder.getRootPath());
		}

		return returnvalue;

	}

	/*
	 * format: actionifallchecked:actionotherwise;key1;key2;...
	 */
	private String getActionIfSigned(DocumentAccess holder, String prophash) {
		// Backs "#ACTIONIFTICKED:" and returns "ACTION:" plus the first action when all listed
		// keys equal "1", otherwise the bare fallback action.
		try {

			if (prophash == null || "".equals(prophash))
				return "";

			String params[] = Constants.SEMICOLON.split(prophash);
			if (params == null || params.length < 2)
				return "";

			// The part before the first ';' is split on ':'. For example "CLOSE:REOPEN;k1;k2"
			// gives "ACTION:CLOSE" when k1 and k2 are both "1", and "REOPEN" otherwise; a missing
			// fallback yields "".
			String params2[] = Constants.COLON.split(params[0], 0);
			String condition = "";
			String action = "";
			if (params2.length < 2) {
				condition = params2[0];
				action = "";
			} else {
				condition = params2[0];
				action = params2[1];
			}

			for (int i = 1; i < params.length; i++) {
				String key = params[i];
				// Condition node is the target, not the primary node
				String value = holder.getTargetNode().getConcatenatedQuiet(holder.getContext(), key);
				if (!"1".equals(value))
					return action;
			}

			return "ACTION:" + condition;

		} catch (Throwable tx) {
			XmlResponse ctx = holder.getContext();
			// The catch uses the context without a null test, unlike the other key getters.
			ctx.logError(tx);
			ctx.reportError(-999, "getActionIfSigned", "Internal Error");
			return "";
		}

	}

	/**
	 * Sorts one address into the recipient list or the invalid list. It is valid when the quoted
	 * form parses as an InternetAddress and contains '@'.
	 */
	public void addRecipient(DocumentAccess holder, ArrayList recipients, String email, ArrayList wrongEmails) {
		Boolean valid = false;
		try {
			String emailaddr = EmailAddress.toQuotedAddress(email.trim());
			new InternetAddress(emailaddr);
			if (emailaddr.indexOf("@") >= 0)
				valid = true;
		} catch (Throwable t) {
			valid = false;
		}
		// The original string is added, not its trimmed or quoted form.
		if (valid)
			recipients.add(email);
		else
			wrongEmails.add(email);
	}

	public int sendStdFormattedMail(DocumentAccess holder, String parms) {
		// Adds the fixed to/cc/bcc field paths of request.teamwork.mail to the caller's parameters
		// and stops processing on failure.
		String stdparms = parms + ",to=request.teamwork.mail.mailto,cc=request.teamwork.mail.mailcc,bcc=request.teamwork.mail.mailbcc";
		return sendFormattedMail(holder, stdparms, true);
	}

	public int sendStdFormattedMailNoStopOnError(DocumentAccess holder, String parms) {
		// Same standard recipients, but a failure does not stop processing.
		String stdparms = parms + ",to=request.teamwork.mail.mailto,cc=request.teamwork.mail.mailcc,bcc=request.teamwork.mail.mailbcc";
		return sendFormattedMail(holder, stdparms, false);
	}

	/*
	 * Stops operation only if stoponerror is true
	 */
	public int sendFormattedMail(DocumentAccess holder, String parms, boolean stoponerror) {
		int err = -999;
		String docpath = "";
		String mailtype = "";
		boolean smartfolders = false;

		try {
			// The format is "subject,body,docpath[,options]", where the options are TO=, CC=,
			// BCC=, TYPE=, SMARTFOLDERS and FORCELANG=. Fewer than three parts returns -740.
			String params[] = Constants.COMMA.split(parms);
			if (params == null || params.length < 3)
				return -740;

			// Subject and body are evaluated as concatenations and trimmed. The boolean flags
			// differ only in the second argument, which is true for the subject.
			String subject = holder.readJoinedValue(params[0], true, false).trim();
			String body = holder.readJoinedValue(params[1], false, false).trim();
			docpath = params[2];
			if (docpath == null)
				docpath = "";
			ArrayList dests = new ArrayList();
			ArrayList wrongEmails = new ArrayList();
			String slang = null;
			int i0 = 3;
			// All TO, CC and BCC addresses go into one dests list, so this path does not keep them
			// apart. Invalid addresses are gathered in wrongEmails but not reported here.
			for (int i = i0; i < params.length; i++) {
				String item = params[i];

				String ldestparm = item;
				if (ldestparm.toUpperCase().startsWith("TO=")) {
					ArrayList destinations = holder.findItems(item.substring("TO=".length()).trim());
					for (int j = 0; j < destinations.size(); j++) {
						if (((String) destinations.get(j)).trim().length() > 0)
							addRecipient(holder, dests, (String) destinations.get(j), wrongEmails);
					}
				} else if (ldestparm.toUpperCase().startsWith("CC=")) {
					ArrayList destinations = holder.findItems(item.substring("CC=".length()).trim());
					for (int j = 0; j < destinations.size(); j++) {
						if (((String) destinations.get(j)).trim().length() > 0)
							addRecipient(holder, dests, (String) destinations.get(j), wrongEmails);
					}
				} else if (ldestparm.toUpperCase().startsWith("BCC=")) {
					ArrayList destinations = holder.findItems(item.substring("BCC=".length()).trim());
					for (int j = 0; j < destinations.size(); j++)
						if (((String) destinations.get(j)).trim().length() > 0)
							addRecipient(holder, dests, (String) destinations.get(j), wrongEmails);

				} else if (item.toUpperCase().startsWith("TYPE=")) {
					mailtype = item.substring("TYPE=".length()).trim();
				} else if (item.toUpperCase().startsWith("SMARTFOLDERS")) {
					smartfolders = true;
				} else if (item.toUpperCase().startsWith("FORCELANG=")) {
					slang = item.substring("FORCELANG=".length()).trim();
				}

			}
			
			ConcernMacroExpander mailer = null;
			// SMARTFOLDERS builds the expander from the "yobidrivetemplate" template; otherwise it
			// uses the target node alone.
			if (smartfolders)
				mailer = new ConcernMacroExpander(holder.getContext(), holder.targetNode, TemplateLoader.loadTemplate("yobidrivetemplate"));
			else
				mailer = new ConcernMacroExpander(holder.getContext(), holder.targetNode);
			
			// The drive's mail policy is read after parsing. "none" returns 0 without sending
			// whatever stoponerror says, and "noname" adds "-noname" to every i18n key.
			String mailsend = DriveManager.getMailPolicy(holder.getRootPath());
			String mailsuffix = "";
			if ("none".equals(mailsend))
				return 0;
			else if ("noname".equals(mailsend))
				mailsuffix = "-noname";
			
			mailer.addRecipients(dests);
			
			//If i18n parameter, subject is a key, else subject is a free string
			String keys[] =  splitI18n(subject); 
			if (keys!=null && keys.length > 0) {
				subject = keys[0] + mailsuffix;
				if (keys.length > 1)
					mailer.setSubjectTemplate(subject, Arrays.copyOfRange(keys, 1, keys.length));
				else
					mailer.setSubjectTemplate(subject, (String[])null);
			}
			else
				mailer.setSubject(subject);
			
			//If i18n parameter, body is a key, else body is a free string
			keys =  splitI18n(body); 
			// The body follows the same i18n rule as the subject.
			if (keys!=null && keys.length > 0) {
				body = keys[0] + mailsuffix;
				if (keys.length > 1) {
					mailer.setBodyTemplate(body, Arrays.copyOfRange(keys, 1, keys.length));
					}
				else
					mailer.setBodyTemplate(body, (String[])null);
			}
			else
				mailer.setBody(body);

			// FORCELANG names a field whose value is passed to setDisplayName. A failure there is
			// logged and the mail is still sent.
			String forcedDisplayLang = slang;
			if (forcedDisplayLang != null && !"".equals(forcedDisplayLang)) {
				try{
					String locale = holder.getValue(forcedDisplayLang);
					if (locale!=null && !"".equals(locale))
						mailer.setDisplayName(locale);
				} catch (Exception xx) {
					Log.logError("Unable to determine lang code for email");
					Log.logException(xx);
				}
			}
			mailer.setGreetings(false);
			mailer.setFooter(true);
			mailer.setHtmlView(true);
			// In smart-folder mode, NOTIFICATION mails get an opt-out. Every type except SYSTEM
			// gets the workspace display name as sender, and the default templates are applied
			// last.
			if (smartfolders) {
				if ("NOTIFICATION".equalsIgnoreCase(mailtype)) {
					mailer.setOptOut(true);
				}
				
				if (!"SYSTEM".equalsIgnoreCase(mailtype))
					mailer.setFromAddress(holder.getContext().getWorkspace().getDisplayName());
				
				mailer.setDefaultTemplates();
			}
			
			// A TYPE option sets the template type in both modes.
			if (!mailtype.equals(""))
				mailer.setTemplateType(mailtype);

			mailer.send();
			// err becomes 0 only when send() returns without throwing.
			err = 0;
			
		} catch (Throwable tx) {
			Log.logExceptionFor(tx, holder.getRootPath());
			if (holder.getContext() != null)
				holder.getContext().logError(tx);
		}
		// With stoponerror the raw err is returned, which is -999 after an exception. Otherwise
		// applyStatus(holder, 0) is returned so the formula continues.
		if (stoponerror)
			return err;
		else
			return XmlResponse.applyStatus(holder, 0);	//Never stop process on error
	}
	
	/**
	 * Returns null unless the token starts with "i18n:", then splits the rest on ':' into the key
	 * followed by its arguments.
	 */
	private  String[] splitI18n(String token) {
		if (token == null || "".equals(token))
			return null;
		if (token.indexOf("i18n:") != 0 )
			return null;
		String keysstr = token.substring("i18n:".length());
		return EzcUtils.splitByDelimiter(keysstr, ":");
		
	}

	public int sendStdMail(DocumentAccess holder, String parms) {
		String stdparms = parms + ",to=request.teamwork.mail.mailto,cc=request.teamwork.mail.mailcc,bcc=request.teamwork.mail.mailbcc";
		return sendMailMessage(holder, stdparms, true);
	}

	public int sendStdMailNoStopOnError(DocumentAccess holder, String parms) {
		String stdparms = parms + ",to=request.teamwork.mail.mailto,cc=request.teamwork.mail.mailcc,bcc=request.teamwork.mail.mailbcc";
		return sendMailMessage(holder, stdparms, false);
	}

	public int sendMail(DocumentAccess holder, String parms) {
		// The plain sendmail name never stops processing on failure.
		return sendMailMessage(holder, parms, false);
	}

	public int sendMailMessage(DocumentAccess holder, String parms, Boolean stoponerror) {
		// Sends a plain HTML mail with separate to, cc and bcc lists, plus links to the document
		// and optionally to a PDF.
		int err = -999;
		String docpath = "";
		boolean withpdf = false;
		try {
			ArrayList mailto = new ArrayList();
			ArrayList mailcc = new ArrayList();
			ArrayList mailbcc = new ArrayList();
			ArrayList wrongEmails = new ArrayList();

			// The format is "subject,body,docpath[,TO=..|CC=..|BCC=..|WITHPDF]"; fewer than three
			// parts logs the expected format and returns -740.
			String params[] = Constants.COMMA.split(parms);
			if (params == null || params.length < 3) {
				XmlResponse holderctx = holder.getContext();
				if (holderctx != null)
					holderctx.getLog().println("sendmail custom function should have the format:\n\r"
							+ "subject_concatenation,body_concatenation,targetfield,to/cc/bcc=dest,to/cc...[,withpdf]\n\r"
							+ "Example: subject='[EZC] '+D0.main.title,D2.main.description,to=D1.main.admin,cc=D1.main.owner,withpdf");
				return -740;
			}

			String subject = holder.readJoinedValue(params[0], true, false).trim();
			String body = holder.readJoinedValue(params[1], false, false).trim();
			docpath = params[2];
			if (docpath == null)
				docpath = "";
			int i0 = 3;
			for (int i = i0; i < params.length; i++) {
				String item = params[i];

				String ldestparm = item;
				// Each TO, CC and BCC option names fields whose items are expanded by findItems.
				// Blank items are skipped, and each address is sorted by addRecipient.
				if (ldestparm.toUpperCase().startsWith("TO=")) {
					ArrayList destinations = holder.findItems(item.substring("TO=".length()).trim());
					for (int j = 0; j < destinations.size(); j++) {
						if (((String) destinations.get(j)).trim().length() > 0)
							addRecipient(holder, mailto, (String) destinations.get(j), wrongEmails);
					}
				} else if (ldestparm.toUpperCase().startsWith("CC=")) {
					ArrayList destinations = holder.findItems(item.substring("CC=".length()).trim());
					for (int j = 0; j < destinations.size(); j++) {
						if (((String) destinations.get(j)).trim().length() > 0)
							addRecipient(holder, mailcc, (String) destinations.get(j), wrongEmails);
					}
				} else if (ldestparm.toUpperCase().startsWith("BCC=")) {
					ArrayList destinations = holder.findItems(item.substring("BCC=".length()).trim());
					for (int j = 0; j < destinations.size(); j++)
						if (((String) destinations.get(j)).trim().length() > 0)
							addRecipient(holder, mailbcc, (String) destinations.get(j), wrongEmails);

				} else if ("WITHPDF".equalsIgnoreCase(item)) {
					withpdf = true;
				}
			}
			// Invalid addresses are joined as "a, b" and recorded as a SEND_MAIL history line,
			// while the valid ones are still mailed.
			if (wrongEmails.size() > 0) {

				String wrongs = "";
				for (int i = 0; i < wrongEmails.size(); i++) {
					wrongs = wrongs + ("".equals(wrongs) ? "" : ", ") + (String) wrongEmails.get(i);
				}
				ConcernProcessor.addHistoryLine(holder.getRootPath(), holder, "SEND_MAIL",
						"Wrong e-mail addresses: " + wrongs, false);

			}

			// With no valid recipient, a warning is logged and err is set to 0, so the call
			// succeeds without sending.
			if (mailto.size() <= 0 && mailcc.size() <= 0 && mailbcc.size() <= 0) {
				if (holder.getContext() != null)
					holder.getContext().getLog().println(
							"W:No recipients for message, cid=" + holder.getTargetName() + ", subject=" + subject);
				err = 0;
			} else {
				Mailer mailer = new Mailer(holder.getContext());

				// The link text comes from the mailconfig/opentext code, with an English fallback.
				String linktext = CodeCache.getDefaultCode(holder.getContext(), "mailconfig", "opentext");
				if (linktext == null || "".equals(linktext))
					linktext = "Click here to open Easy Concerns";
				// An empty docpath gives an empty link id; otherwise the id is the target name, a
				// '.', and the docpath.
				String linkcid = "".equals(docpath) ? "" : holder.getTargetName() + "." + docpath;

				String link = mailer.buildViewLink(linkcid, linktext);

				String printlink = "";
				// The PDF link uses the root element's "print" attribute and the evaluated
				// "printidfield" expression with spaces and underscores turned into '-'. For
				// example "Report 2_A" becomes "Report-2-A".
				if (withpdf) {
					String printtag = holder.getTargetNode().document.getRootElement()
							.getAttributeValue("print");
					if (printtag == null)
						printtag = "";
					String printidfield = holder.getTargetNode().document.getRootElement()
							.getAttributeValue("printidfield");
					if (printidfield == null)
						printidfield = "";
					if (!"".equals(printidfield))
						printidfield = holder.readJoined(printidfield);
					if (!"".equals(printidfield))
						printidfield = printidfield.replace(' ', '-').replace('_', '-');

					String printtext = CodeCache.getDefaultCode(holder.getContext(), "mailconfig", "openpdftext");
					if (printtext == null || "".equals(printtext))
						printtext = "Click here to generate a pdf";
					String printcid = holder.getTargetName();
					printlink = mailer.buildPdfLink(printcid, printtag, printidfield, printtext);
				}

				// The body is HTML-escaped first, and then each non-empty link is appended after
				// "<br/><br/>".
				err = mailer.sendMail(mailto, mailcc, mailbcc, subject,
						EzcUtils.escapeHtml(body, true)
								+ ("".equals(link) ? "" : "<br/><br/>" + link) + ("".equals(printlink) ? "" : "<br/><br/>" + printlink));
			}

		} catch (Throwable tx) {
			Log.logExceptionFor(tx, holder.getRootPath());
			if (holder.getContext() != null)
				holder.getContext().logError(tx);
		}
		// Any non-zero err adds a warning to the context in both modes, even when processing is
		// allowed to go on.
		if (err != 0 && holder.getContext() != null)
			holder.getContext().addWarning(err, "Mail message could not be sent");
		if (stoponerror)
			return err;
		else
			return XmlResponse.applyStatus(holder, 0);	//Never stop process on error
	}

	/**
	 * public int setIfChecked(DocumentAccess holder, String parms)
	 * 
	 * 
	 */

	public int setIfChecked(DocumentAccess holder, String parms) {
		// Sets a target field to an evaluated value only when a source control is checked;
		// otherwise it leaves the target untouched.
		int returnstatus = -999;
		try {
			int pos = parms.indexOf("=");
			String params[] = Constants.EQUALS.split(parms, 2);
			if (params == null || params.length < 2) {
				XmlResponse holderctx = holder.getContext();
				if (holderctx != null)
					holderctx.getLog()
							.println("setifchecked custom function should have the format:\n\r" + "targetfield="
									+ "sourcefield:value\n\r"
									+ "Example: D0.main.code=D0.main.securitycheck:'CHECKED'");
				return -740;
			}
			String ezcpath = params[0];
			String sourcevalue = params[1];

			// The part after '=' is split at its first ':', so the value expression may contain
			// further colons. For example "D0.main.code=D0.main.securitycheck:'CHECKED'".
			String values[] = Constants.COLON.split(sourcevalue, 2);
			if (values == null || values.length < 2) {
				XmlResponse holderctx = holder.getContext();
				if (holderctx != null)
					holderctx.getLog()
							.println("setifchecked custom function should have the format:\n\r" + "targetfield="
									+ "sourcefield:value\n\r"
									+ "Example: D0.main.code=D0.main.securitycheck:'CHECKED'");
				return -740;
			}
			String sourcepath = values[0];
			String value = values[1];

			Element sourceelem = getElement(holder, sourcepath);
			if (sourceelem == null) {
				XmlResponse holderctx = holder.getContext();
				if (holderctx != null)
					holderctx.getLog().println("setifchecked custom function: wrong source path " + sourcepath);

				return -750;
			}

			String val = null;
			// The checked test matches copyFieldChecked: a plain value counts when non-empty and
			// not "0", and a structured value when its "checked" child is "1".
			if (sourceelem.getChildren().size() <= 0) {
				val = sourceelem.getTextNormalize();
				if (val != null && !"".equals(val) && !"0".equals(val))
					val = "1";
			} else
				val = sourceelem.getChildTextNormalize("checked");

			if (val == null)
				val = "";
			boolean ischecked = "1".equals("".equals(val) ? "0" : val);

			// An unchecked source returns 0 before the value is evaluated, so the value expression
			// is never read in that case.
			if (!ischecked)
				return 0;

			val = holder.readJoined(value).trim();

			Element ezcelem = getElement(holder, ezcpath);
			if (ezcelem == null)
				return XmlResponse.applyStatus(holder, -750);
			ezcelem.setText(val);

			returnstatus = 0;
		} catch (Throwable tx) {
			Log.logExceptionFor(tx, holder.getRootPath());
			if (holder.getContext() != null)
				holder.getContext().logError(tx);
			returnstatus = XmlResponse.applyStatus(holder, -999);
		}
		return returnstatus;
	}

	/**
	 * setOnChecked is designed to implement the following formula:
	 * setOnChecked=target=source?value1:value2 where value1 is set on control
	 * checked and value2 when control unchecked
	 * 
	 * @param holder
	 * @param targetpath
	 *            format: targetpath=sourcepath?value1:value2
	 * @param signature
	 *            0 or 2: checked control, 1: value starting with 1
	 * @return status
	 */
	public int setOnChecked(DocumentAccess holder, String targetpath, int signature) {
		// The dispatcher passes 0 for setonchecked, 2 for setonsigned and 1 for setonticked.
		int returnstatus = -999;
		try {
			String parms[] = EzcUtils.splitByDelimiter(targetpath, "=");

			if (parms == null || parms.length < 2) {
				holder.getContext().getLog()
						.println("setonchecked custom function should have the format:\n\r" + "targetfield="
								+ "sourcefield" + "?" + "value_if_checked"
								+ ":" + "value_if_not_checkedn\r"
								+ "Example: D0.main.code=D0.main.securitycheck"
								+ "?" + "'CHECKED'" + ":"
								+ "''UNCHECKED'");

				return -740;
			}
			String ezcpath = parms[0];
			String sourcevalue = parms[1];

			// The right side is split on '?' before the values are split on ':', so the two
			// separators do not clash.
			String values[] = EzcUtils.splitByDelimiter(sourcevalue, "?");
			if (values == null || values.length < 2) {
				holder.getContext().getLog()
						.println("setonchecked custom function should have the format:\n\r" + "targetfield="
								+ "sourcefield" + "?" + "value_if_checked"
								+ ":" + "value_if_not_checkedn\r"
								+ "Example: D0.main.code=D0.main.securitycheck"
								+ "?" + "'CHECKED'" + ":"
								+ "''UNCHECKED'");

				return -740;
			}

			String sourcepath = values[0];
			Element sourceelem = holder.findElement(sourcepath);
			if (sourceelem == null) {
				holder.getContext().getLog().println("setonchecked custom function: wrong source path " + sourcepath);

				return -750;
			}

			String val = null;
			Boolean ischecked = false;
			// Signatures 0 and 2 use EzcUtils.isChecked. Signature 1 checks that the normalized
			// text starts with "1", so "10" counts as ticked.
			if (signature == 2 || signature == 0)
				ischecked = EzcUtils.isChecked(sourceelem);
			else {
				val = sourceelem.getTextNormalize();
				if (val == null)
					ischecked = false;
				else
					ischecked = val.startsWith("1");
			}

			String truevalue = "";
			String falsevalue = "";
			// Only the chosen branch is evaluated. For example
			// "D0.main.code=D0.main.sec?'CHECKED':'UNCHECKED'" writes CHECKED when checked, and a
			// missing second value writes "" when unchecked.
			String values2[] = EzcUtils.splitByDelimiter(values[1], ":");
			if (values2 != null && values2.length > 0) {
				if (ischecked)
					truevalue = holder.readJoined(values2[0]).trim();
				else if (values2.length > 1)
					falsevalue = holder.readJoined(values2[1]).trim();
			}

			// The target is looked up after the values are evaluated, so a bad target path is
			// found only at this point and gives -750.
			Element ezcelem = holder.findElement(ezcpath);
			if (ezcelem == null)
				return XmlResponse.applyStatus(holder, -750);
			ezcelem.setText(ischecked ? truevalue : falsevalue);

			returnstatus = 0;
		} catch (Throwable tx) {
			Log.logExceptionFor(tx, holder.getRootPath());
			if (holder.getContext() != null)
				holder.getContext().logError(tx);
			returnstatus = XmlResponse.applyStatus(holder, -999);
		}
		return returnstatus;
	}

	/**
	 * setOnConfigCode is designed to implement the following formula:
	 * setOnConfigCode=target=codeType:codeValue?value1:value2 where value1 is
	 * set when the config code value is 1
	 * 
	 * @param holder
	 * @param targetpath
	 *            format: targetpath=codeType:codeValue?value1:value2
	 * @return status
	 */
	public int setOnConfigCode(DocumentAccess holder, String targetpath) {
		int returnstatus = -999;
		try {
			String parms[] = EzcUtils.splitByDelimiter(targetpath, "=");

			if (parms == null || parms.length < 2) {
				return -740;

			}
			String ezcpath = parms[0];
			String sourcevalue = parms[1];

			String values[] = EzcUtils.splitByDelimiter(sourcevalue, "?");
			if (values == null || values.length < 2) {
				return -740;
			}

			String sourcepath = values[0];
			String codetype = null;
			String codename = null;
			// The source is "codeType" or "codeType:codeName". Any other number of parts leaves
			// both null before the lookup.
			String params[] = EzcUtils.splitByDelimiter(sourcepath, ":");
			if (params.length == 1) {
				codetype = params[0];
				codename = null;
			} else if (params.length == 2) {
				codetype = params[0];
				codename = params[1];
			}
			String value = ConfigCode.getCodeValue(holder.getContext(), codetype, codename, false);
			// Only the exact code value "1" selects the first value; anything else, including
			// null, selects the second.
			Boolean ischecked = "1".equals(value);

			String truevalue = "";
			String falsevalue = "";
			String values2[] = EzcUtils.splitByDelimiter(values[1], ":");
			if (values2 != null && values2.length > 0) {
				if (ischecked)
					truevalue = holder.readJoined(values2[0]).trim();
				else if (values2.length > 1)
					falsevalue = holder.readJoined(values2[1]).trim();
			}

			Element ezcelem = holder.findElement(ezcpath);
			if (ezcelem == null)
				return XmlResponse.applyStatus(holder, -750);
			ezcelem.setText(ischecked ? truevalue : falsevalue);

			returnstatus = 0;
		} catch (Throwable tx) {
			Log.logExceptionFor(tx, holder.getRootPath());
			if (holder.getContext() != null)
				holder.getContext().logError(tx);
			returnstatus = XmlResponse.applyStatus(holder, -999);
		}
		return returnstatus;
	}

	/**
	 * public int setConditionIfNotEmpty(DocumentAccess holder, String parms)
	 * 
	 * 
	 */

	public int setConditionIfNotEmpty(DocumentAccess holder, String parms) {
		// Stores a "CONDITION:<name>" attribute on the context: "1" when the source element is not
		// empty, else "0".
		int returnstatus = -999;
		try {

			String params[] = Constants.EQUALS.split(parms, 2);
			if (params == null || params.length < 2) {
				holder.getContext().getLog().println(
						"setconditionifnotempty custom function should have the format:\n\r" + "condition=sourcefield");

				return -740;
			}
			String condition = params[0];
			String sourcepath = params[1];

			Element sourceelem = getElement(holder, sourcepath);
			if (sourceelem == null) {
				holder.getContext().getLog()
						.println("setconditionifnotempty custom function: wrong source path " + sourcepath);

				return -750;
			}

			// An element counts as non-empty when it has child elements or non-blank normalized
			// text. An element holding only whitespace counts as empty.
			Boolean isempty = true;
			if (sourceelem.getChildren() != null && sourceelem.getChildren().size() > 0)
				isempty = false;
			else if (sourceelem.getTextNormalize() != null && sourceelem.getTextNormalize().length() > 0)
				isempty = false;

			holder.getContext().setAttribute("CONDITION:" + condition, (Object) (isempty ? "0" : "1"));

			returnstatus = 0;
		} catch (Throwable tx) {
			Log.logExceptionFor(tx, holder.getRootPath());
			if (holder.getContext() != null)
				holder.getContext().logError(tx);
			returnstatus = XmlResponse.applyStatus(holder, -999);
		}
		return returnstatus;
	}

	/**
	 * public int setConditionIfEmpty(DocumentAccess holder, String parms)
	 * 
	 * 
	 */

	public int setConditionIfEmpty(DocumentAccess holder, String parms) {
		// Same test as setConditionIfNotEmpty with the stored values reversed: "1" when the source
		// is empty.
		int returnstatus = -999;
		try {

			String params[] = Constants.EQUALS.split(parms, 2);
			if (params == null || params.length < 2) {
				holder.getContext().getLog().println(
						"setconditionifempty custom function should have the format:\n\r" + "condition=sourcefield");

				return -740;
			}
			String condition = params[0];
			String sourcepath = params[1];

			Element sourceelem = getElement(holder, sourcepath);
			if (sourceelem == null) {
				holder.getContext().getLog()
						.println("setconditionifnotempty custom function: wrong source path " + sourcepath);

				return -750;
			}

			Boolean isempty = true;
			if (sourceelem.getChildren() != null && sourceelem.getChildren().size() > 0)
				isempty = false;
			else if (sourceelem.getTextNormalize() != null && sourceelem.getTextNormalize().length() > 0)
				isempty = false;

			holder.getContext().setAttribute("CONDITION:" + condition, (Object) (isempty ? "1" : "0"));

			returnstatus = 0;
		} catch (Throwable tx) {
			Log.logExceptionFor(tx, holder.getRootPath());
			if (holder.getContext() != null)
				holder.getContext().logError(tx);
			returnstatus = XmlResponse.applyStatus(holder, -999);
		}
		return returnstatus;
	}

	/**
	 * private String getActionDate(DocumentAccess holder, Boolean isfirst,
	 * String action, String msg) action format = actionname or
	 * actionname;offsetdays msg format = msg or msg;offsetdays
	 * 
	 * 
	 */

	private String getActionDate(DocumentAccess holder, Boolean isfirst, String action, String msg) {
		// Finds the modification date of the first or last version whose action and message match,
		// and shifts it by an optional day offset.
		String returnvalue = "";
		int offset = 0;
		try {
			// The offset is parsed from the message when one is given, otherwise from the action.
			// For example "VALIDATE;7" gives the action VALIDATE and offset 7. A non-numeric
			// offset gives 0, and a leading ';' is not treated as a separator.
			if (msg != null) {
				int offsetpos = msg.indexOf(";");
				if (offsetpos > 0) {
					String offsetstr = msg.substring(offsetpos + 1);
					msg = msg.substring(0, offsetpos);
					try {
						offset = Integer.parseInt(offsetstr);
					} catch (Throwable xz) {
						offset = 0;
					}
				}
			} else if (action != null) {
				int offsetpos = action.indexOf(";");
				if (offsetpos > 0) {
					String offsetstr = action.substring(offsetpos + 1);
					action = action.substring(0, offsetpos);
					try {
						offset = Integer.parseInt(offsetstr);
					} catch (Throwable xz) {
						offset = 0;
					}
				}
			}

			// Versions are the children of the holder's version element, in stored order; an empty
			// list yields "".
			List versions = holder.getVersionHolder().getChildren();
			if (versions == null || versions.size() <= 0)
				return "";
			// First-searches walk up from index 0 to size and last-searches walk down from size-1
			// to -1, each stopping at the end value.
			int start = isfirst ? 0 : versions.size() - 1;
			int end = isfirst ? versions.size() : -1;
			for (int i = start;; i = isfirst ? i + 1 : i - 1) {
				if (i == end)
					break;
				Element version = (Element) versions.get(i);
				String actionid = version.getAttributeValue("actionid");
				if (actionid == null)
					actionid = "";
				String msgval = version.getAttributeValue("msg");
				if (msgval == null)
					msgval = "";

				String date = version.getAttributeValue("modifiedts");
				if (date == null)
					date = "";
				// The placeholder "**INSERTTS**" is replaced by the target node's modifiedts
				// field.
				if ("**INSERTTS**".equals(date))
					date = holder.getTargetNode().getField("modifiedts");
				Boolean actionequals = false;
				Boolean msgequals = false;
				// A null action matches every version. Otherwise the action id must equal the
				// action or "CANCEL " plus the action, ignoring case.
				if (action == null)
					actionequals = true;
				// Action or its cancellation
				else if (actionid.equalsIgnoreCase(action)
						|| actionid.equalsIgnoreCase("CANCEL " + action))
					actionequals = true;

				// A message alone must match exactly, ignoring case. Combined with an action, the
				// version message only needs to start with it, and that comparison is
				// case-sensitive.
				if (msg == null)
					msgequals = true;
				else if (action == null) // Exact equality on message only when used without action
				{
					if (msg.equalsIgnoreCase(msgval))
						msgequals = true;
				} else if (msgval.startsWith(msg)) // Start msg if used with action
					msgequals = true;

				// The first match in walking order decides the result.
				if (actionequals && msgequals) {
					// Last cancel action: do not take it into account
					if (!isfirst && action != null && actionid.startsWith("CANCEL"))
						return "";

					// A match with an empty date yields ""; otherwise the date is shifted by the
					// offset with addDays.
					return "".equals(date) ? "" : EzcUtils.addDays(date, offset);
				}
			}
		} catch (Throwable tx) {
			XmlResponse ctx = holder.getContext();
			if (ctx != null)
				ctx.reportError(-999, "ActionDateGetters:getActionDate", "Internal Error");
			else
				Log.logExceptionFor(tx, holder.getRootPath());
		}
		// When nothing matches, returnvalue is still empty, so "" is returned.
		return "".equals(returnvalue) ? "" : EzcUtils.addDays(returnvalue, offset);

	}

	/**
	 * public int ezcSign(DocumentAccess holder, String parms)
	 * 
	 * 
	 */

	public int ezcSign(DocumentAccess holder, String parms) {
		// Evaluates the right-hand side and stores it with EzcUtils.appendSignature applied.
		int returnstatus = -999;
		try {
			int pos = parms.indexOf("=");
			String params[] = Constants.EQUALS.split(parms, 2);
			if (params == null || params.length < 2) {
				XmlResponse holderctx = holder.getContext();
				if (holderctx != null)
					holderctx.getLog().println("ezcsign custom function should have the format:\n\r"
							+ "targetsignedfield=source_concatenation");

				return -740;
			}
			String ezcpath2 = params[0];
			// The expression is trimmed before signing, so the stored value never keeps leading or
			// trailing blanks.
			String val = holder.readJoined(params[1]).trim();
			if (val == null)
				val = "";

			Element e = holder.findElement(ezcpath2);
			if (e == null)
				return XmlResponse.applyStatus(holder, -750);
			e.setText(EzcUtils.appendSignature(val));

			returnstatus = 0;
		} catch (Throwable tx) {
			Log.logExceptionFor(tx, holder.getRootPath());
			if (holder.getContext() != null)
				holder.getContext().logError(tx);
			returnstatus = XmlResponse.applyStatus(holder, -999);
		}
		return returnstatus;
	}

	/**
	 * public int ezcVerify(DocumentAccess holder, String parms)
	 * 
	 * 
	 */

	public int ezcVerify(DocumentAccess holder, String parms) {
		// Reverse of ezcSign: stores EzcUtils.extractVerifiedPrefix of the evaluated signed value
		// in the target field.
		int returnstatus = -999;
		try {
			int pos = parms.indexOf("=");
			String params[] = Constants.EQUALS.split(parms, 2);
			if (params == null || params.length < 2) {
				XmlResponse holderctx = holder.getContext();
				if (holderctx != null)
					holderctx.getLog().println("ezcverify custom function should have the format:\n\r"
							+ "targetunsignedfield=source_signed_field");

				return -740;
			}
			String ezcpath2 = params[0];
			String val = holder.readJoined(params[1]).trim();
			if (val == null)
				val = "";

			Element e = holder.findElement(ezcpath2);
			if (e == null)
				return XmlResponse.applyStatus(holder, -750);
			e.setText(EzcUtils.extractVerifiedPrefix(val));

			returnstatus = 0;
		} catch (Throwable tx) {
			Log.logExceptionFor(tx, holder.getRootPath());
			if (holder.getContext() != null)
				holder.getContext().logError(tx);
			returnstatus = XmlResponse.applyStatus(holder, -999);
		}
		return returnstatus;
	}

	/**
	 * private int setActionDate(DocumentAccess holder, String parms, String
	 * action) parms format = targetpath=actionname or actionname;offsetdays
	 * 
	 * 
	 */

	private int setActionDate(DocumentAccess holder, String parms, String action) {
		int returnvalue = 0;
		String date = "";
		// The format is "target=spec", and malformed parameters are rejected before the target is
		// looked up.
		String params[] = Constants.EQUALS.split(parms, 2);
		if (params == null || params.length < 2) {
			XmlResponse ctx = holder.getContext();
			if (ctx != null) {
				ctx.getLog().println(
						"actionDateSetter (lastaction/firstaction/lastmessage/firstmessage/lastsignmessage/firstsignmessage) custom function should have the format:\n\r"
								+ "targetdatefield=message/action to find;offset_in_days");
			}
			return -740;
		}
		String value = params[1];
		String path = params[0];

		try {
			Element td = holder.findElement(path);
			if (td == null)
				return XmlResponse.applyStatus(holder, -750);

			// The dispatcher passes lower-case names. "lastaction" is compared after upper-casing
			// and the rest as given, so each recognised name picks its search mode here.
			if (action.toUpperCase().indexOf("LASTACTION") == 0)
				date = getActionDate(holder, false, value, null);
			else if (action.indexOf("firstaction") == 0)
				date = getActionDate(holder, true, value, null);
			else if (action.indexOf("lastmessage") == 0)
				date = getActionDate(holder, false, null, value);
			else if (action.indexOf("firstmessage") == 0)
				date = getActionDate(holder, true, null, value);
			else if (action.indexOf("lastsignmessage") == 0)
				date = getActionDate(holder, false, "SIGN", value);
			else if (action.indexOf("firstsignmessage") == 0)
				date = getActionDate(holder, true, "SIGN", value);
			else
				return XmlResponse.applyStatus(holder, -730);

			td.setText(date);
			returnvalue = 0;

		} catch (Throwable tx) {
			// A Throwable is logged and 0 is returned, since returnvalue starts at 0 and is not
			// reset in the catch.
			if (holder.getContext() == null)
				Log.logExceptionFor(tx, holder.getRootPath());
			else
				holder.getContext().logError(tx);
		}
		return returnvalue;
	}

	/**
	 * public int setFirstDate(DocumentAccess holder, String parms, Boolean red)
	 * 
	 * if red is true, red date else yellow date
	 * 
	 */

	public int setFirstDate(DocumentAccess holder, String parms, Boolean red) {
		int returnstatus = -999;
		try {
			// The format is "destinationPath;dayOffset", and a missing or non-numeric offset
			// counts as 0.
			String params[] = Constants.SEMICOLON.split(parms);
			if (params == null || params.length < 1)
				return XmlResponse.applyStatus(holder, -740, "ActionPlanDueDateCalculator2:firstdate",
						"Missing parameter in " + parms + ",  parameters should be: destinationPath;dayOffset");
			String datepath = params[0];
			if (datepath == null)
				datepath = "";

			int offset = 0;
			if (params.length >= 2) {
				String offsetstr = params[1];
				if (offsetstr == null)
					offsetstr = "0";
				try {
					offset = Integer.parseInt(offsetstr);
				} catch (Throwable x) {
					offset = 0;
				}
			}

			Element destdate = getElement(holder, datepath);
			if (destdate == null)
				return XmlResponse.applyStatus(holder, -750, "ActionPlanDueDateCalculator:firstdate",
						"Path " + parms + " not found");

			// Scans every "ezcaction" ref of the target document. Refs marked isverification="1"
			// are skipped.
			Iterator it = XPath.newInstance("/concern/tab/refs/ref[@type='ezcaction']")
					.selectNodes(holder.getTargetNode().document).iterator();
			String firstdate = "";
			while (it.hasNext()) {
				Element actionref = (Element) it.next();
				String verifattr = actionref.getAttributeValue("isverification");
				if ("1".equals(verifattr))
					continue;
				String status = actionref.getChildTextNormalize("status");
				if (status == null)
					status = "";
				String action = actionref.getChildTextNormalize("action");
				if (action == null)
					action = "";

				// Only refs with a non-empty action and status exactly "OPEN" count, using their
				// rdate child when red is true and ydate otherwise.
				if (!"".equals(action) && "OPEN".equals(status)) {
					String date = null;
					if (red)
						date = actionref.getChildTextNormalize("rdate");
					else
						date = actionref.getChildTextNormalize("ydate");
					if (date == null)
						date = "";
					// Dates are compared as strings, so the earliest is the smallest in string
					// order, and empty dates are ignored.
					if (!"".equals(date))
						firstdate = "".equals(firstdate) || date.compareTo(firstdate) < 0 ? date : firstdate;
				}
			}

			// The earliest date, shifted by the offset, overwrites the destination.
			destdate.setText(EzcUtils.addDays(firstdate, offset));
			returnstatus = 0;
		} catch (Throwable tx) {
			// On failure the error is reported and the status stays -999.
			XmlResponse ctx = holder.getContext();
			if (ctx != null)
				ctx.reportError(-999, "firstdate", "Internal Error");
			else
				Log.logExceptionFor(tx, holder.getRootPath());
		}
		return returnstatus;
	}

	/**
	 * public int setLastActionDate(DocumentAccess holder, String parms)
	 * 
	 * 
	 */

	public int setLastActionDate(DocumentAccess holder, String parms) {
		// Like setFirstDate but keeps the latest rdate, and it does not skip verification refs.
		int returnstatus = -999;
		try {
			String params[] = Constants.SEMICOLON.split(parms);
			if (params == null || params.length < 1)
				return XmlResponse.applyStatus(holder, -740, "firstdate",
						"Missing parameter in " + parms + ",  parameters should be: destinationPath;dayOffset");
			String datepath = params[0];
			if (datepath == null)
				datepath = "";

			int offset = 0;
			if (params.length >= 2) {
				String offsetstr = params[1];
				if (offsetstr == null)
					offsetstr = "0";
				try {
					offset = Integer.parseInt(offsetstr);
				} catch (Throwable x) {
					offset = 0;
				}
			}

			Element destdate = getElement(holder, datepath);
			if (destdate == null)
				return XmlResponse.applyStatus(holder, -750, "firstdate",
						"Path " + parms + " not found");

			Iterator it = XPath.newInstance("/concern/tab/refs/ref[@type='ezcaction']")
					.selectNodes(holder.getTargetNode().document).iterator();
			String lastdate = "";
			while (it.hasNext()) {
				Element actionref = (Element) it.next();
				String status = actionref.getChildTextNormalize("status");
				if (status == null)
					status = "";
				String action = actionref.getChildTextNormalize("action");
				if (action == null)
					action = "";

				if (!"".equals(action) && "OPEN".equals(status)) {
					String date = null;
					date = actionref.getChildTextNormalize("rdate");
					if (date == null)
						date = "";
					if (!"".equals(date))
						lastdate = "".equals(lastdate) || date.compareTo(lastdate) > 0 ? date : lastdate;
				}
			}

			destdate.setText(EzcUtils.addDays(lastdate, offset));
			returnstatus = 0;
		} catch (Throwable tx) {
			XmlResponse ctx = holder.getContext();
			if (ctx != null)
				ctx.reportError(-999, "ActionPlanDueDateCalculator:firstdate", "Internal Error");
			else
				Log.logExceptionFor(tx, holder.getRootPath());
		}
		return returnstatus;
	}

	/**
	 * public String haveFieldsChanged(DocumentAccess holder, String key)
	 * 
	 * Return "1" if one at least of the difference fields doesn't have the same
	 * value else "0"
	 * 
	 * 
	 */

	public String haveFieldsChanged(DocumentAccess holder, String key) {
		// Compares each semicolon-separated path between the snapshot node and the target node as
		// serialized XML.
		try {
			if (key == null || "".equals(key))
				return "0";

			String[] keys = Constants.SEMICOLON.split(key);
			XMLOutputter outputter = new XMLOutputter();

			for (int i = 0; i < keys.length; i++) {
				Element sourcefield = holder.getSnapshotNode().findElementByPath(holder.getContext(), keys[i]);
				Element targetfield = holder.getTargetNode().findElementByPath(holder.getContext(), keys[i]);
				if (targetfield == null)
					Log.logWithWriter(holder.getRootPath(),
							"Wrong path " + keys[i] + " in 'havefieldschanged' key getter", 0, null);
				// A path missing on one side serializes as "", so a field present on only one side
				// counts as changed, while one missing on both sides counts as unchanged.
				String source = sourcefield == null ? "" : outputter.outputString(sourcefield);
				String target = targetfield == null ? "" : outputter.outputString(targetfield);

				// Serialization includes attributes and child elements, so a change to an
				// attribute alone also returns "1". For example "D0.main.a;D0.main.b" returns at
				// the first path that differs.
				if (!source.equals(target))
					return "1";
			}
			return "0";
		} catch (Throwable x) {

			holder.getContext().logError(x);
		}

		return "0";
	}

	/**
	 * public int checkNameUnicity(DocumentAccess holder, String parms)
	 * 
	 * 
	 */
	public int checkNameUnicity(DocumentAccess holder, String parms) {
		// Returns -100 when an item with the given name already exists in the relevant index.
		int returnstatus = -999;
		try {
			String params[] = Constants.COMMA.split(parms);
			// Exactly three comma-separated parameters are needed: parent element path, name
			// expression and a third part.
			if (params.length != 3)
				return XmlResponse.applyStatus(holder, -740);

			int count = 0;
			String parentcid = "";
			String destpath = params[0];
			if (destpath == null)
				destpath = "";

			boolean isroot = false;
			// An empty destpath leaves parentcid "" for the index lookup; an element without a cid
			// is the drive root, whose items are indexed under the drive (node) id.
			if (!"".equals(destpath)) {
				Element elem = holder.findElement(destpath);
				if (elem != null)
					parentcid = elem.getChildTextNormalize("cid");
				if (parentcid == null || "".equals(parentcid))
					isroot = true;
			}
			// For a drive root the drive's node id stands in for the missing parent cid.
			if (isroot)
				parentcid = holder.targetNode.getNodeId();
			// The name is read with readValue and false as its second argument.
			String ezcname = holder.readValue(params[1], false);
			boolean exists = false;

			// First check for users
			String template = holder.targetNode.template;
			// User templates check account names and drive templates check the drive index. All
			// other templates look for an index entry under parentcid.
			if (template.equals("#TEMPLATE#EZCUSER")) {
				AccountManager ams = new AccountManager();
				exists = AccountManager.userExists(holder.getContext(), ezcname);
			} else if (template.equals("#TEMPLATE#EZCDRIVE")) {
				exists = DriveManager.isDriveIndexed(holder.getContext(), ezcname);
			} else {
				IndexCursor cursor = new IndexCursor();
				exists = cursor.existsEntry(holder.getContext(), null, parentcid, ezcname);
			}

			if (exists)
				return XmlResponse.applyStatus(holder, -100, "checkunicity",
						"Child with same value alredy found");
			else
				returnstatus = 0;
		} catch (Throwable tx) {
			Log.logExceptionFor(tx, holder.getRootPath());
			returnstatus = -999;
		}
		return returnstatus;
	}

	/**
	 * public int generateRandomString(DocumentAccess holder, String parms)
	 * 
	 */

	public int generateRandomString(DocumentAccess holder, String parms) {
		// Writes a string derived from the current millisecond timestamp into a field.
		int returnstatus = -999;
		try {
			if (parms == null)
				return -740;

			String params[] = Constants.COMMA.split(parms);

			// The format is "path[,length]" with a default length of 8; a non-numeric length falls
			// back to 8.
			int capacity = 8;
			String path = params[0];
			if (params.length > 1) {
				String capacitystr = params[1];
				try {
					capacity = Integer.parseInt(capacitystr);
				} catch (Exception xz) {
					capacity = 8;
				}
			}
			String value = EzcUtils.computeCid(EzcUtils.currentTimestampWithMillis(true));
			// The value is cut to the requested length; a length longer than the value keeps it
			// whole, and a negative one throws and gives -999.
			value = value.substring(0, capacity < value.length() ? capacity : value.length());

			Element destfield = holder.findElement(path);

			if (destfield == null)
				return -740;
			destfield.setText(value);

			returnstatus = 0;
		} catch (Throwable tx) {
			Log.logExceptionFor(tx, holder.getRootPath());
			returnstatus = -999;
		}
		return returnstatus;
	}

	/**
	 * public int hashString(DocumentAccess holder, String parms)
	 * 
	 */

	public int hashString(DocumentAccess holder, String parms) {
		int returnstatus = -999;
		try {
			if (parms == null)
				return -740;

			// The format is "target=source" with exactly one '=', and the source field value is
			// hashed with hashSha1.
			String params[] = Constants.EQUALS.split(parms);
			if (params.length != 2)
				return -740;
			String value = holder.getValue(params[1]);
			String path = params[0];
			value = UserCredentials.hashSha1(value);

			Element destfield = holder.findElement(path);

			if (destfield == null)
				return -740;
			destfield.setText(value);

			returnstatus = 0;
		} catch (Throwable tx) {
			Log.logExceptionFor(tx, holder.getRootPath());
			returnstatus = -999;
		}
		return returnstatus;
	}

	/**
	 * public int markAsDeleted(DocumentAccess holder, String parms)
	 * 
	 */

	public int markAsDeleted(DocumentAccess holder, String parms) {
		// Flags the holder as dirty and marks the target node deleted. There is no try block, so
		// any exception reaches the caller's catch.
		int returnstatus = 0;

		// Set document deleted
		holder.setDirty(true);
		holder.targetNode.markDeleted();

		return returnstatus;
	}

	/**
	 * public int setVersionId(DocumentAccess holder, String parms)
	 * 
	 * 
	 */

	public int setVersionId(DocumentAccess holder, String parms) {
		// Writes the holder's version string into the field named by parms.
		int returnstatus = -999;
		try {
			String ezcpath = parms;
			// An empty path and a path that matches nothing both give -750 with the same message.
			if (ezcpath == null || "".equals(ezcpath))
				return XmlResponse.applyStatus(holder, -750, "EzcAdvFunctions::setVersionId",
						"Bad or Missing destination path");

			Element destination = holder.findElement(ezcpath);
			if (destination == null)
				return XmlResponse.applyStatus(holder, -750, "EzcAdvFunctions::setVersionId",
						"Bad or Missing destination path");
			destination.setText(holder.getVersion());
			returnstatus = 0;
		} catch (Throwable t) {
			holder.getContext().logError(t);
			returnstatus = XmlResponse.applyStatus(holder, -999);
		}

		return returnstatus;
	}

}
