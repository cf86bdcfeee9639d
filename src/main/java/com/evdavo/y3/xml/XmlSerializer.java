/*
 * Turns service result objects into JDOM element trees with lowercase tag names, using only static
 * methods and keeping no state between calls. Apart from the two that pass a prebuilt element
 * through, each method creates a fresh root and appends children through EzcUtils.addChildElement,
 * so document order follows call order. Composite results reuse smaller converters: node and drive
 * details build members through memberToXml, and user configuration nests subscriptionToXml, which
 * in turn nests subscriptionUsageToXml. Booleans become the text true or false. Optional lists
 * become wrapper elements only when their array is non-null, and some methods also require it to
 * be non-empty.
 */
package com.evdavo.y3.xml;

import com.evdavo.ezcnet.EmailAddress;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.y3.dto.ElementHolder;
import com.evdavo.y3.dto.KeyPairData;
import com.evdavo.y3.dto.PairingRequest;
import com.evdavo.y3.v1.model.Access;
import com.evdavo.y3.v1.model.Action;
import com.evdavo.y3.v1.model.DeleteNodeResult;
import com.evdavo.y3.v1.model.Drive;
import com.evdavo.y3.v1.model.DriveSecret;
import com.evdavo.y3.v1.model.EKey;
import com.evdavo.y3.v1.model.FinalizePairingResult;
import com.evdavo.y3.v1.model.GetAttachedKeysListResult;
import com.evdavo.y3.v1.model.GetBrandingResult;
import com.evdavo.y3.v1.model.GetDriveDetailsResult;
import com.evdavo.y3.v1.model.GetDriveListResult;
import com.evdavo.y3.v1.model.GetEditionResult;
import com.evdavo.y3.v1.model.GetExternalAccountPairingResult;
import com.evdavo.y3.v1.model.GetItemLinkDetailsResult;
import com.evdavo.y3.v1.model.GetNodeContentResult;
import com.evdavo.y3.v1.model.GetNodeDetailsResult;
import com.evdavo.y3.v1.model.GetPairingStatusResult;
import com.evdavo.y3.v1.model.GetUserConfigurationResult;
import com.evdavo.y3.v1.model.GetUserListResult;
import com.evdavo.y3.v1.model.HistoryEntry;
import com.evdavo.y3.v1.model.KeyValue;
import com.evdavo.y3.v1.model.Leaf;
import com.evdavo.y3.v1.model.ManageMemberResult;
import com.evdavo.y3.v1.model.Member;
import com.evdavo.y3.v1.model.Node;
import com.evdavo.y3.v1.model.RequestPairingResult;
import com.evdavo.y3.v1.model.Subscription;
import com.evdavo.y3.v1.model.SubscriptionUsage;
import com.evdavo.y3.v1.model.User;

import org.jdom2.Element;

public class XmlSerializer {

	/**
	 * Returns the holder's own element rather than a copy, so later changes to the result also
	 * show in the holder, and a null holder throws NullPointerException. JDOM refuses to add an
	 * element that already has a parent, so an element attached elsewhere must be detached before
	 * a caller nests it.
	 */
	public static Element getElement(ElementHolder holder) {
		return holder.element;
	}

	/**
	 * The challenge element (username, realm, nonce, validity, signature) is built whole by the
	 * server and returned as is, as the root the client imports into its requesttoken.
	 */
	public static Element challengeToXml(ElementHolder challengeHolder) {
		// Delegates to getElement, so the same rules apply: no copy is made and a null holder
		// fails.
		return getElement(challengeHolder);
	}

	/**
	 * The drives array is read without a check, so it must be non-null, and so must each entry,
	 * which driveToXml dereferences. An empty array yields an empty getdrivelist root, and
	 * otherwise there is one drive child per entry in array order.
	 */
	public static Element driveListToXml(GetDriveListResult driveListResult) {
		Element result = new Element("getdrivelist");
		for (Drive drive : driveListResult.drives) {
			Element element = driveToXml(drive);
			result.addContent(element);
		}

		return result;

	}

	/**
	 * Writes five children in a fixed order; the customLogUrl field goes out under the tag
	 * customlogourl.
	 */
	public static Element driveToXml(Drive drive) {
		Element result = new Element("drive");
		EzcUtils.addChildElement(result, "id", drive.id);
		EzcUtils.addChildElement(result, "name", drive.name);
		EzcUtils.addChildElement(result, "status", drive.status);
		EzcUtils.addChildElement(result, "relation", drive.relation);
		EzcUtils.addChildElement(result, "customlogourl", drive.customLogUrl);
		return result;
	}

	/**
	 * Builds a request root with the pairing id, pin and security code. pairingStatusToXml uses
	 * the same root name, so a consumer cannot tell the two outputs apart by the root alone.
	 */
	public static Element requestPairingToXml(RequestPairingResult requestPairingResult) {
		Element result = new Element("request");
		EzcUtils.addChildElement(result, "id", requestPairingResult.requestId);
		EzcUtils.addChildElement(result, "pin", requestPairingResult.requestPin);
		EzcUtils.addChildElement(result, "securitycode", requestPairingResult.securityCode);
		return result;
	}

	public static Element deleteNodeResultToXml(DeleteNodeResult deleteNodeResult) {
		Element result = new Element("deletenoderesult");
		// A null result still yields an empty deletenoderesult element rather than null, so
		// callers can attach the return value without checking it.
		if (deleteNodeResult != null)
			EzcUtils.addChildElement(result, "count", deleteNodeResult.count);
		return result;
	}


	/**
	 * The remainingValidity field is written under the shorter tag validity, and attachPin under
	 * attachpin.
	 */
	public static Element pairingStatusToXml(GetPairingStatusResult requestPairingResult) {
		Element result = new Element("request");
		EzcUtils.addChildElement(result, "status", requestPairingResult.status);
		EzcUtils.addChildElement(result, "validity", requestPairingResult.remainingValidity);
		EzcUtils.addChildElement(result, "attachpin", requestPairingResult.attachPin);
		return result;
	}

	public static Element finalizePairingToXml(FinalizePairingResult result) {
		Element itemElement = new Element("finalize");
		// Both guards test result for null, so a null input yields an empty finalize element.
		// Drive secrets come first, one drivesecret per entry, and each entry must be non-null
		// because its fields are read directly.
		if ((result != null) && (result.secrets != null))
			for (DriveSecret secret : result.secrets) {
				Element driveSecretElement = new Element("drivesecret");
				EzcUtils.addChildElement(driveSecretElement, "driveid", secret.driveId);
				EzcUtils.addChildElement(driveSecretElement, "secret", secret.secret);
				itemElement.addContent(driveSecretElement);
			}
		// secretserial is written only together with secretbase64, and only secretBase64 is
		// tested, so secretSerial is passed on even when it is null. Example: two secrets plus a
		// secretBase64 give finalize with drivesecret, drivesecret, secretbase64 and secretserial,
		// in that order.
		if ((result != null) && (result.secretBase64 != null)) {
			EzcUtils.addChildElement(itemElement, "secretbase64", result.secretBase64);
			EzcUtils.addChildElement(itemElement, "secretserial", result.secretSerial);
		}

		return itemElement;
	}
	


	public static Element pairingRequestToXml(PairingRequest aPairingRequest) {

		// A null request, or a null or empty id, makes this return null instead of an element, so
		// callers must check the result before attaching it.
		if ((aPairingRequest == null) || (aPairingRequest.id == null) || ("".equals(aPairingRequest.id)))
			return null;

		Element itemElement = new Element("request");
		EzcUtils.addChildElement(itemElement, "id", aPairingRequest.id);
		EzcUtils.addChildElement(itemElement, "date", aPairingRequest.date);
		EzcUtils.addChildElement(itemElement, "label", aPairingRequest.label);
		EzcUtils.addChildElement(itemElement, "parameters", aPairingRequest.parameters);
		EzcUtils.addChildElement(itemElement, "challenge", aPairingRequest.challenge);
		EzcUtils.addChildElement(itemElement, "type", aPairingRequest.type);
		EzcUtils.addChildElement(itemElement, "securitycode", aPairingRequest.securityCode);
		return itemElement;
	}

	/**
	 * The eight top-level fields are written first, then one child per node in array order. The
	 * nodes array is read without a check, so it must be non-null; an empty array leaves only the
	 * top-level fields.
	 */
	public static Element nodeContentToXml(GetNodeContentResult getNodeContentResult) {
		Element responseElement = new Element("getnodecontentresult");
		EzcUtils.addChildElement(responseElement, "from", getNodeContentResult.from);
		EzcUtils.addChildElement(responseElement, "limit", String.valueOf(getNodeContentResult.limit));
		EzcUtils.addChildElement(responseElement, "hasmore", getNodeContentResult.hasMore ? "true" : "false");
		EzcUtils.addChildElement(responseElement, "isesafe", getNodeContentResult.isEsafe ? "true" : "false");
		EzcUtils.addChildElement(responseElement, "isowner", getNodeContentResult.isOwner ? "true" : "false");
		EzcUtils.addChildElement(responseElement, "canpublish", getNodeContentResult.canPublish ? "true" : "false");
		EzcUtils.addChildElement(responseElement, "publishpolicy", getNodeContentResult.publishPolicy);
		EzcUtils.addChildElement(responseElement, "uid", EzcUtils.nullToEmpty(getNodeContentResult.uid));

		for (Node node : getNodeContentResult.nodes) {
			Element nodeElement = null;
			// The instanceof test picks the tag. A Leaf becomes a leaf element that also carries
			// version, size and lastmodified, while any other Node becomes a node element with
			// only uid and name. Example: a Leaf of size 1024 gives leaf with uid, name, version,
			// size 1024 and lastmodified, followed by the two counts.
			if (node instanceof Leaf) {
				nodeElement = new Element("leaf");
				EzcUtils.addChildElement(nodeElement, "uid", node.uid);
				EzcUtils.addChildElement(nodeElement, "name", node.name);
				EzcUtils.addChildElement(nodeElement, "version", ((Leaf) node).version);
				EzcUtils.addChildElement(nodeElement, "size", String.valueOf(((Leaf) node).size));
				EzcUtils.addChildElement(nodeElement, "lastmodified", ((Leaf) node).lastModified);
			} else {
				nodeElement = new Element("node");
				EzcUtils.addChildElement(nodeElement, "uid", node.uid);
				EzcUtils.addChildElement(nodeElement, "name", node.name);
			}
			// Both branches fall through to these two counts, so localreaderscount and
			// localwriterscount are always the last children of every node and leaf element.
			EzcUtils.addChildElement(nodeElement, "localreaderscount", node.localReadersCount);
			EzcUtils.addChildElement(nodeElement, "localwriterscount", node.localWritersCount);
			responseElement.addContent(nodeElement);
		}

		return responseElement;
	}

	/**
	 * Scalar fields come first, then one optional wrapper per list in the fixed order writers,
	 * readers, owners, history, actions, accesses. Every text field except name and size passes
	 * through EzcUtils.escapeHtmlQuotes before it is added.
	 */
	public static Element nodeDetailsToXml(GetNodeDetailsResult nodeDetailsResult) {
		Element responseElement = new Element("getnodedetailsresult");
		EzcUtils.addChildElement(responseElement, "uid", EzcUtils.escapeHtmlQuotes(nodeDetailsResult.uid));
		EzcUtils.addChildElement(responseElement, "name", nodeDetailsResult.name);
		EzcUtils.addChildElement(responseElement, "type", EzcUtils.escapeHtmlQuotes(nodeDetailsResult.type));
		EzcUtils.addChildElement(responseElement, "description", EzcUtils.escapeHtmlQuotes(nodeDetailsResult.description));
		EzcUtils.addChildElement(responseElement, "keywords", EzcUtils.escapeHtmlQuotes(nodeDetailsResult.keywords));
		EzcUtils.addChildElement(responseElement, "createdby", EzcUtils.escapeHtmlQuotes(nodeDetailsResult.createdBy));
		EzcUtils.addChildElement(responseElement, "creationdate", EzcUtils.escapeHtmlQuotes(nodeDetailsResult.creationDate));
		EzcUtils.addChildElement(responseElement, "isvisiblewriters", (nodeDetailsResult.isVisibleWriters) ? "true" : "false");
		EzcUtils.addChildElement(responseElement, "isvisibleowners", (nodeDetailsResult.isVisibleOwners) ? "true" : "false");
		EzcUtils.addChildElement(responseElement, "isvisiblereaders", (nodeDetailsResult.isVisibleReaders) ? "true" : "false");
		EzcUtils.addChildElement(responseElement, "isvisibleactions", (nodeDetailsResult.isVisibleActions) ? "true" : "false");
		EzcUtils.addChildElement(responseElement, "isvisiblehistory", (nodeDetailsResult.isVisibleHistory) ? "true" : "false");
		EzcUtils.addChildElement(responseElement, "isvisibleaccesses", (nodeDetailsResult.isVisibleAccesses) ? "true" : "false");
		EzcUtils.addChildElement(responseElement, "ispayer", (nodeDetailsResult.isPayer) ? "true" : "false");
		EzcUtils.addChildElement(responseElement, "enableaudittrail", (nodeDetailsResult.enableAuditTrail) ? "true" : "false");
		EzcUtils.addChildElement(responseElement, "enablemanualpublish", (nodeDetailsResult.enableManualPublish) ? "true" : "false");
		EzcUtils.addChildElement(responseElement, "enablereaders", (nodeDetailsResult.enableReaders) ? "true" : "false");
		EzcUtils.addChildElement(responseElement, "enablewriters", (nodeDetailsResult.enableWriters) ? "true" : "false");
		EzcUtils.addChildElement(responseElement, "size", nodeDetailsResult.size);
		EzcUtils.addChildElement(responseElement, "version", EzcUtils.escapeHtmlQuotes(nodeDetailsResult.version));
		EzcUtils.addChildElement(responseElement, "lastmodified", EzcUtils.escapeHtmlQuotes(nodeDetailsResult.lastModified));
		EzcUtils.addChildElement(responseElement, "lastmodifier", EzcUtils.escapeHtmlQuotes(nodeDetailsResult.lastModifier));
		// A null list leaves out its wrapper, while an empty array still gives an empty wrapper
		// element. Entries are not null-checked here, unlike in driveDetailsToXml, so each entry
		// must be non-null for its converter.
		if (nodeDetailsResult.writers != null) {
			Element writersElement = new Element("writers");
			for (Member writer : nodeDetailsResult.writers) {
				writersElement.addContent(memberToXml(writer));
			}
			responseElement.addContent(writersElement);
		}
		if (nodeDetailsResult.readers != null) {
			Element readersElement = new Element("readers");
			for (Member reader : nodeDetailsResult.readers) {
				readersElement.addContent(memberToXml(reader));
			}
			responseElement.addContent(readersElement);
		}
		if (nodeDetailsResult.owners != null) {
			Element ownersElement = new Element("owners");
			for (Member owner : nodeDetailsResult.owners) {
				ownersElement.addContent(memberToXml(owner));
			}
			responseElement.addContent(ownersElement);
		}
		if (nodeDetailsResult.history != null) {
			Element historyElement = new Element("history");
			for (HistoryEntry historyEntry : nodeDetailsResult.history) {
				historyElement.addContent(historyEntryToXml(historyEntry));
			}
			responseElement.addContent(historyElement);
		}
		if (nodeDetailsResult.actions != null) {
			Element actionElement = new Element("actions");
			for (Action action : nodeDetailsResult.actions) {
				actionElement.addContent(actionToXml(action));
			}
			responseElement.addContent(actionElement);
		}
		if (nodeDetailsResult.accesses != null) {
			Element accessesElement = new Element("accesses");
			for (Access access : nodeDetailsResult.accesses) {
				accessesElement.addContent(accessToXml(access));
			}
			responseElement.addContent(accessesElement);
		}

		return responseElement;
	}

	/**
	 * The member must be non-null, since its email is read directly. The address written is
	 * whatever EmailAddress.getAddressOrEmail returns for that email, not the raw field.
	 */
	public static Element memberToXml(Member member) {
		Element memberElement = new Element("member");
		EzcUtils.addChildElement(memberElement, "email", new EmailAddress(member.email).getAddressOrEmail());
		EzcUtils.addChildElement(memberElement, "local", member.local);
		EzcUtils.addChildElement(memberElement, "status", member.status);
		return memberElement;
	}

	/**
	 * The access must be non-null; its three fields are written in the order user, version,
	 * timestamp.
	 */
	public static Element accessToXml(Access access) {
		Element accessElement = new Element("access");
		EzcUtils.addChildElement(accessElement, "user", access.user);
		EzcUtils.addChildElement(accessElement, "version", access.version);
		EzcUtils.addChildElement(accessElement, "timestamp", access.timestamp);
		return accessElement;
	}

	/**
	 * The entry must be non-null; its five fields are written in a fixed order under historyentry.
	 */
	public static Element historyEntryToXml(HistoryEntry historyEntry) {
		Element historyEntryElement = new Element("historyentry");
		EzcUtils.addChildElement(historyEntryElement, "timestamp", historyEntry.timestamp);
		EzcUtils.addChildElement(historyEntryElement, "issuer", historyEntry.issuer);
		EzcUtils.addChildElement(historyEntryElement, "version", historyEntry.version);
		EzcUtils.addChildElement(historyEntryElement, "actionid", historyEntry.actionId);
		EzcUtils.addChildElement(historyEntryElement, "details", historyEntry.details);
		return historyEntryElement;
	}

	/**
	 * The nested child has the same name as its parent, giving an action element inside an action
	 * element.
	 */
	public static Element actionToXml(Action action) {
		Element actionElement = new Element("action");
		EzcUtils.addChildElement(actionElement, "action", action.action);
		return actionElement;
	}

	/**
	 * Scalar fields come first, then the four member lists in the order owners, programmed,
	 * readytoprogram, pending. Null entries inside each list are skipped, so an array holding only
	 * nulls gives an empty wrapper.
	 */
	public static Element driveDetailsToXml(GetDriveDetailsResult getDriveDetailsResult) {
		Element detailsElement = new Element("drivedetails");
		EzcUtils.addChildElement(detailsElement, "id", getDriveDetailsResult.id);
		EzcUtils.addChildElement(detailsElement, "name", getDriveDetailsResult.name);
		EzcUtils.addChildElement(detailsElement, "language", getDriveDetailsResult.language);
		EzcUtils.addChildElement(detailsElement, "mailpolicy", getDriveDetailsResult.mailpolicy);
		EzcUtils.addChildElement(detailsElement, "publishpolicy", getDriveDetailsResult.publishPolicy);
		EzcUtils.addChildElement(detailsElement, "downloadpolicy", getDriveDetailsResult.downloadPolicy);
		EzcUtils.addChildElement(detailsElement, "isesafe", (getDriveDetailsResult.isEsafe) ? "true" : "false");
		EzcUtils.addChildElement(detailsElement, "candelete", (getDriveDetailsResult.canDelete) ? "true" : "false");
		EzcUtils.addChildElement(detailsElement, "isempty", (getDriveDetailsResult.isEmpty) ? "true" : "false");
		EzcUtils.addChildElement(detailsElement, "ispayer", (getDriveDetailsResult.isPayer) ? "true" : "false");
		EzcUtils.addChildElement(detailsElement, "enablemanualpublish", (getDriveDetailsResult.enableManualPublish) ? "true" : "false");
		EzcUtils.addChildElement(detailsElement, "enableaudittrail", getDriveDetailsResult.enableAuditTrail ? "true" : "false");
		if (getDriveDetailsResult.owners != null) {
			Element ownersElement = new Element("owners");
			for (Member member : getDriveDetailsResult.owners) {
				if (member == null) {
					continue;
				}
				ownersElement.addContent(memberToXml(member));
			}
			detailsElement.addContent(ownersElement);
		}
		if (getDriveDetailsResult.programmed != null) {
			Element programmedElement = new Element("programmed");
			for (Member member : getDriveDetailsResult.programmed) {
				if (member == null) {
					continue;
				}
				programmedElement.addContent(memberToXml(member));
			}
			detailsElement.addContent(programmedElement);
		}
		// Unlike the other three lists, readytoprogram is emitted only when the array has at least
		// one slot. An empty readyToProgram array leaves it out, whereas an empty pending array
		// still produces an empty pending element.
		if ((getDriveDetailsResult.readyToProgram != null) && (getDriveDetailsResult.readyToProgram.length > 0)) {
			Element readyToProgramElement = new Element("readytoprogram");
			for (Member member : getDriveDetailsResult.readyToProgram) {
				if (member == null) {
					continue;
				}
				readyToProgramElement.addContent(memberToXml(member));
			}
			detailsElement.addContent(readyToProgramElement);
		}
		if (getDriveDetailsResult.pending != null) {
			Element pendingElement = new Element("pending");
			for (Member member : getDriveDetailsResult.pending) {
				if (member == null) {
					continue;
				}
				pendingElement.addContent(memberToXml(member));
			}
			detailsElement.addContent(pendingElement);
		}

		return detailsElement;
	}

	/**
	 * Members go straight under managemembers with no wrapper, and a null list gives an empty
	 * root. Entries are not skipped when null, so each must be non-null for memberToXml.
	 */
	public static Element manageMembersToXml(ManageMemberResult manageMemberResult) {
		Element memberListElement = new Element("managemembers");
		if (manageMemberResult.members != null) {
			for (Member member : manageMemberResult.members) {
				memberListElement.addContent(memberToXml(member));
			}
		}
		return memberListElement;
	}

	/**
	 * The keys array and each of its entries must be non-null, since both are read without checks.
	 * Each key becomes one ekey child, and an empty array gives an empty root.
	 */
	public static Element attachedKeysListToXml(GetAttachedKeysListResult attachedKeysListResult) {
		Element responseElement = new Element("getattachedkeyslistresult");
		for (EKey key : attachedKeysListResult.keys) {
			Element keyElement = new Element("ekey");
			EzcUtils.addChildElement(keyElement, "serial", key.serial);
			EzcUtils.addChildElement(keyElement, "name", key.name);
			EzcUtils.addChildElement(keyElement, "isbackup", key.isBackup);
			responseElement.addContent(keyElement);
		}
		return responseElement;
	}

	/**
	 * The two base64 fields are written exactly as they are held, with no decoding or re-encoding
	 * here.
	 */
	public static Element keyPairsToXml(KeyPairData keyPairData) {
		Element keypairElement = new Element("keypairs");
		EzcUtils.addChildElement(keypairElement, "secretbase64", keyPairData.secretBase64);
		EzcUtils.addChildElement(keypairElement, "serial", keyPairData.serial);
		EzcUtils.addChildElement(keypairElement, "controlcodebase64", keyPairData.controlCodeBase64);
		return keypairElement;
	}
	
	/**
	 * Children appear in this order: the twelve scalar fields, then subscription if present, then
	 * nextsubscriptions, then the keyvalue entries.
	 */
	public static Element userConfigurationToXml(GetUserConfigurationResult getUserConfigurationResult) {
		Element userConfigurationElement = new Element("userconfiguration");
		EzcUtils.addChildElement(userConfigurationElement, "firstname", getUserConfigurationResult.firstName);
		EzcUtils.addChildElement(userConfigurationElement, "lastname", getUserConfigurationResult.lastName);
		EzcUtils.addChildElement(userConfigurationElement, "language", getUserConfigurationResult.language);
		EzcUtils.addChildElement(userConfigurationElement, "address", getUserConfigurationResult.address);
		EzcUtils.addChildElement(userConfigurationElement, "city", getUserConfigurationResult.city);
		EzcUtils.addChildElement(userConfigurationElement, "company", getUserConfigurationResult.company);
		EzcUtils.addChildElement(userConfigurationElement, "country", getUserConfigurationResult.country);
		EzcUtils.addChildElement(userConfigurationElement, "rcsnumber", getUserConfigurationResult.rcsnumber);
		EzcUtils.addChildElement(userConfigurationElement, "vatnumber", getUserConfigurationResult.vatnumber);
		EzcUtils.addChildElement(userConfigurationElement, "vattype", getUserConfigurationResult.vattype);
		EzcUtils.addChildElement(userConfigurationElement, "zip", getUserConfigurationResult.zip);
		EzcUtils.addChildElement(userConfigurationElement, "complete", getUserConfigurationResult.complete);
		if (getUserConfigurationResult.subscription != null)
			userConfigurationElement.addContent(subscriptionToXml(getUserConfigurationResult.subscription));
		// nextsubscriptions appears only when the array has at least one entry. Each entry goes
		// through subscriptionToXml, which reads it without a null check.
		if ((getUserConfigurationResult.nextSubscriptions != null) && (getUserConfigurationResult.nextSubscriptions.length > 0)) {
			Element nextSubscriptionsElement = new Element("nextsubscriptions");
			for (Subscription nextSubscription : getUserConfigurationResult.nextSubscriptions) {
				nextSubscriptionsElement.addContent(subscriptionToXml(nextSubscription));
			}
			userConfigurationElement.addContent(nextSubscriptionsElement);
		}
		
		// Key-value pairs are appended directly to the root as repeated keyvalue elements with no
		// wrapper, skipping null entries. A null or empty array adds nothing.
		if ((getUserConfigurationResult != null) && (getUserConfigurationResult.keyValues != null) && (getUserConfigurationResult.keyValues.length > 0)) {
	        for (KeyValue keyValue : getUserConfigurationResult.keyValues) {
	            if (keyValue == null) {
	                continue;
	            }
				Element keyValueElement = new Element("keyvalue");
				EzcUtils.addChildElement(keyValueElement, "key", keyValue.key);
				EzcUtils.addChildElement(keyValueElement, "value", keyValue.value);
				userConfigurationElement.addContent(keyValueElement);
			}
		}
		
		return userConfigurationElement;
	}

	/**
	 * The subscription must be non-null. Its four fields are written first, then a usage wrapper
	 * only when the usage array has at least one entry, and each entry must be non-null.
	 */
	public static Element subscriptionToXml(Subscription subscription) {
		Element subscriptionElement = new Element("subscription");
		EzcUtils.addChildElement(subscriptionElement, "subscriptionid", subscription.subscriptionid);
		EzcUtils.addChildElement(subscriptionElement, "validityfrom", subscription.validityFrom);
		EzcUtils.addChildElement(subscriptionElement, "validityto", subscription.validityTo);
		EzcUtils.addChildElement(subscriptionElement, "istrial", subscription.isTrial ? "true" : "false");
		if ((subscription.usage != null) && (subscription.usage.length > 0)) {
			Element usageElement = new Element("usage");
			for (SubscriptionUsage usage : subscription.usage) {
				usageElement.addContent(subscriptionUsageToXml(usage));
			}
			subscriptionElement.addContent(usageElement);
		}
		return subscriptionElement;
	}

	public static Element subscriptionUsageToXml(SubscriptionUsage subscriptionUsage) {
		Element usageElement = new Element("subscriptionusage");
		// The key is lowercased with String.toLowerCase, which follows the JVM default locale, so
		// a key of STORAGE is written as storage. A null key throws NullPointerException.
		EzcUtils.addChildElement(usageElement, "key", subscriptionUsage.key.toLowerCase());
		EzcUtils.addChildElement(usageElement, "current", subscriptionUsage.current);
		EzcUtils.addChildElement(usageElement, "remaining", subscriptionUsage.remaining);
		EzcUtils.addChildElement(usageElement, "maximum", subscriptionUsage.maximum);
		return usageElement;
	}

	public static Element externalPairingToXml(GetExternalAccountPairingResult getExternalAccountPairingResult) {
		Element externalPairingElement = new Element("externalpairing");
		EzcUtils.addChildElement(externalPairingElement, "state", getExternalAccountPairingResult.state);
		EzcUtils.addChildElement(externalPairingElement, "email", getExternalAccountPairingResult.email);
		EzcUtils.addChildElement(externalPairingElement, "firstname", getExternalAccountPairingResult.firstName);
		EzcUtils.addChildElement(externalPairingElement, "lastname", getExternalAccountPairingResult.lastName);
		return externalPairingElement;
	}
	
	public static Element brandingToXml(GetBrandingResult getBrandingResult) {
		Element brandingElement = new Element("branding");
		EzcUtils.addChildElement(brandingElement, "id", getBrandingResult.id);
		EzcUtils.addChildElement(brandingElement, "biglogourl", getBrandingResult.bigLogoUrl);
		EzcUtils.addChildElement(brandingElement, "smalllogourl", getBrandingResult.smallLogoUrl);
		// customcss is added only for a non-empty cssValues array, with one entry element per
		// KeyValue in array order. Entries are not null-checked, so each must be non-null.
		if ((getBrandingResult != null) && (getBrandingResult.cssValues != null) && (getBrandingResult.cssValues.length > 0)) {
			Element customCssElement = new Element("customcss");
			for(KeyValue keyValue : getBrandingResult.cssValues) {
				Element entryElement = new Element("entry");
				EzcUtils.addChildElement(entryElement, "key", keyValue.key);
				EzcUtils.addChildElement(entryElement, "value", keyValue.value);
				customCssElement.addContent(entryElement);
			}
			brandingElement.addContent(customCssElement);
		}
		return brandingElement;
	}
	
	/**
	 * Only fields declared on GetItemLinkDetailsResult are read, so passing an ItemLink writes
	 * none of its url, link, item, expired or token fields. The fixed list of fields is followed
	 * by an optional customcss block, built the same way as in brandingToXml.
	 */
	public static Element itemLinkToXml(GetItemLinkDetailsResult aGetItemLinkDetailsResult) {
		Element itemLinkElement = new Element("link");
		EzcUtils.addChildElement(itemLinkElement, "linkversion", aGetItemLinkDetailsResult.linkVersion);
		EzcUtils.addChildElement(itemLinkElement, "createdts", aGetItemLinkDetailsResult.createdTS);
		EzcUtils.addChildElement(itemLinkElement, "id", aGetItemLinkDetailsResult.id);
		EzcUtils.addChildElement(itemLinkElement, "userid", aGetItemLinkDetailsResult.userId);
		EzcUtils.addChildElement(itemLinkElement, "drive", aGetItemLinkDetailsResult.drive);
		EzcUtils.addChildElement(itemLinkElement, "drivetype", aGetItemLinkDetailsResult.driveType);
		EzcUtils.addChildElement(itemLinkElement, "uid", aGetItemLinkDetailsResult.uid);
		EzcUtils.addChildElement(itemLinkElement, "version", aGetItemLinkDetailsResult.version);
		EzcUtils.addChildElement(itemLinkElement, "itemtype", aGetItemLinkDetailsResult.itemType);
		EzcUtils.addChildElement(itemLinkElement, "validuntil", aGetItemLinkDetailsResult.validUntil);
		EzcUtils.addChildElement(itemLinkElement, "itemname", aGetItemLinkDetailsResult.itemName);
		EzcUtils.addChildElement(itemLinkElement, "sender", aGetItemLinkDetailsResult.sender);
		EzcUtils.addChildElement(itemLinkElement, "itemsize", aGetItemLinkDetailsResult.itemSize);
		EzcUtils.addChildElement(itemLinkElement, "parentuid", aGetItemLinkDetailsResult.parentUid);		
		EzcUtils.addChildElement(itemLinkElement, "linkstatus", aGetItemLinkDetailsResult.linkStatus);
		EzcUtils.addChildElement(itemLinkElement, "userstatus", aGetItemLinkDetailsResult.userStatus);
		EzcUtils.addChildElement(itemLinkElement, "biglogourl", aGetItemLinkDetailsResult.bigLogoUrl);
		EzcUtils.addChildElement(itemLinkElement, "userprovider", aGetItemLinkDetailsResult.userProvider);
		EzcUtils.addChildElement(itemLinkElement, "userrights", aGetItemLinkDetailsResult.userRights);
		
		if ((aGetItemLinkDetailsResult != null) && (aGetItemLinkDetailsResult.cssValues != null) && (aGetItemLinkDetailsResult.cssValues.length > 0)) {
			Element customCssElement = new Element("customcss");
			for(KeyValue keyValue : aGetItemLinkDetailsResult.cssValues) {
				Element entryElement = new Element("entry");
				EzcUtils.addChildElement(entryElement, "key", keyValue.key);
				EzcUtils.addChildElement(entryElement, "value", keyValue.value);
				customCssElement.addContent(entryElement);
			}
			itemLinkElement.addContent(customCssElement);
		}
		
		return itemLinkElement;
	}
	
	/**
	 * The users array must be non-null. Each user becomes one user child directly under
	 * getuserlist in array order, and an empty array gives an empty root.
	 */
	public static Element userListToXml(GetUserListResult getUserListResult) {

		Element itemElement = new Element("getuserlist");

		for (User user : getUserListResult.users)
			itemElement.addContent(userToXml(user));
		return itemElement;
	}
	
	/**
	 * The user must be non-null; createdTs is written under the tag createdts.
	 */
	public static Element userToXml(User user) {
		
	    Element itemElement = new Element("user");
		EzcUtils.addChildElement(itemElement, "email", user.email);
		EzcUtils.addChildElement(itemElement, "firstname", user.firstName);
		EzcUtils.addChildElement(itemElement, "lastname", user.lastName);
		EzcUtils.addChildElement(itemElement, "role", user.role);
		EzcUtils.addChildElement(itemElement, "createdts", user.createdTs);
		return itemElement;
	}
	
	/**
	 * The three flags are written as the text true or false, between editionname and
	 * installationid.
	 */
	public static Element editionToXml(GetEditionResult editionResult) {
		Element itemElement = new Element("getedition");
		EzcUtils.addChildElement(itemElement, "editionname", editionResult.editionName);
		EzcUtils.addChildElement(itemElement, "isenterprise", editionResult.isEnterprise ? "true" : "false");
		EzcUtils.addChildElement(itemElement, "esafesupport", editionResult.esafeSupport ? "true" : "false");
		EzcUtils.addChildElement(itemElement, "needinit", editionResult.needInit ? "true" : "false");
		EzcUtils.addChildElement(itemElement, "installationid", editionResult.installationId);
		return itemElement;
	}
	
}
