package com.evdavo.y3.smartfolders;

import com.evdavo.ezcnet.Base64Codec;
import com.evdavo.ezcnet.Concern;
import com.evdavo.ezcnet.ConcernProcessor;
import com.evdavo.ezcnet.ConfigCode;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.LicenceManager;
import com.evdavo.ezcnet.RoleVisibility;
import com.evdavo.ezcnet.UserCredentials;
import com.evdavo.ezcnet.XmlParser;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.ezcnet.auth.AuthResult;
import com.evdavo.ezcnet.auth.Authenticator;
import com.evdavo.ezcnet.auth.NameValue;
import com.evdavo.ezcnet.auth.PairingEntry;
import com.evdavo.ezcnet.commands.ApiCommands;
import com.evdavo.ezcnet.lock.MasterSafeManager;
import com.evdavo.ezcnet.lock.SafeManager;
import com.evdavo.storage.StorageFile;
import com.evdavo.storage.StorageTicket;
import com.evdavo.storage.account.AccountManager;
import com.evdavo.storage.account.Subscriber;
import com.evdavo.storage.billing.Subscription2;
import com.evdavo.storage.billing.SubscriptionService;
import com.evdavo.storage.concern.ConcernStore;
import com.evdavo.storage.concern.IndexCursor;
import com.evdavo.storage.counter.CounterStore;
import com.evdavo.storage.drive.DriveManager;
import com.evdavo.storage.kvstorage.Container;
import com.evdavo.storage.kvstorage.StorageLocator;
import com.evdavo.storage.kvstorage.StoreEntry;
import com.evdavo.storage.maillink.MailLink;
import com.evdavo.storage.maillink.MailLinks;
import com.evdavo.storage.pairing.PairingRequests;
import com.evdavo.storage.session.ExternalProviderPairing;
import com.evdavo.y3.dto.ElementHolder;
import com.evdavo.y3.dto.KeyPairData;
import com.evdavo.y3.dto.PairingRequest;
import com.evdavo.y3.exceptions.Y3Exception;
import com.evdavo.y3.v1.model.Access;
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
import com.evdavo.y3.v1.model.LeafContentMetadata;
import com.evdavo.y3.v1.model.ManageMemberResult;
import com.evdavo.y3.v1.model.Member;
import com.evdavo.y3.v1.model.Node;
import com.evdavo.y3.v1.model.RequestPairingResult;
import com.evdavo.y3.v1.model.Subscription;
import com.evdavo.y3.v1.model.SubscriptionUsage;
import com.evdavo.y3.v1.model.User;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.servlet.http.HttpServletResponse;

import org.jdom2.Element;
import org.jdom2.filter.Filters;
import org.jdom2.output.XMLOutputter;

/**
 * Server side engine of the Y3 REST API: each member does one job of a Y3 route through the
 * existing commands and stores (ApiCommands, Authenticator, safe managers, account, drive and
 * concern stores), and reports failures as Y3Exception with the Y3 error codes.
 */
public class SmartFoldersClient {

	/** Result holding an XML element the servlet writes back. */
	public static class XmlResult {
		public Element value;
		XmlResult(Element value) { this.value = value; }
	}

	/** Result holding the text the servlet writes back. */
	public static class TextResult {
		public String responseText;
	}

	// Internal return codes of the commands and stores, and the Y3 code each one is reported as.
	private static final int[][] CODE_MAP = { {-100, -650}, {-110, -760}, {-120, -740}, {-500, -600}, {-506, -530},
			{-507, -506}, {-700, -750}, {-760, -753} };

	private UserCredentials user = null;
	private String tokenId = null;
	private String origin = null;

	/**
	 * Session of a REST call: the user is restored from the token, and the safe secret of the
	 * y3-user-secret header is put back in the credentials domain where the safe managers read it.
	 */
	public SmartFoldersClient(String tokenId, String userSecret, String origin, String keySerial) {
		this(null, tokenId, UserCredentials.authenticateWithDefaults("DEFAULT", "#", null, tokenId, null, null, null), userSecret);
		this.origin = origin;
	}

	public SmartFoldersClient(String userId, String tokenId, UserCredentials credentials, String userSecret) {
		this.tokenId = tokenId;
		this.user = credentials;
		if (user != null && userSecret != null && !"".equals(userSecret))
			user.setDomain(userSecret);
	}

	/** Client without a session, for admin tools. */
	public SmartFoldersClient() {
	}

	// ===== Session =====

	public ElementHolder fetchChallenge(String userName) throws Y3Exception {
		Element challengeHolder = new Element("challengeholder");
		int code = ApiCommands.buildChallenge(request("email", userName), system(), challengeHolder);
		check(code == -110 ? -752 : code);
		ElementHolder holder = new ElementHolder();
		holder.element = challengeHolder.getChild("challenge").detach();
		return holder;
	}

	public XmlResult exchangeChallenge(Element challenge, String challengeResponse) throws Y3Exception {
		Element tokenHolder = new Element("tokenholder");
		check(ApiCommands.createToken(challengeRequest(challenge, challengeResponse), system(), tokenHolder));
		return new XmlResult(tokenHolder.getChild("token"));
	}

	public XmlResult requestTokenRefreshWithChallenge(Element challenge, String challengeResponse) throws Y3Exception {
		XmlResponse context = system();
		Element root = challengeRequest(challenge, challengeResponse);
		EzcUtils.addChildElement(root, "token", tokenId);
		check(ApiCommands.login(root, context));
		return new XmlResult(commandResponse(context, "token"));
	}

	public void requestTokenRefresh() throws Y3Exception {
		check(ApiCommands.login(request("token", tokenId), system()), -504);
	}

	/** The user's lock encrypted with the key of the given serial, "" when the drive is no safe. */
	public XmlResult fetchEncryptedSecret(String drive, String serial) throws Y3Exception {
		XmlResponse context = drive(drive);
		String lock = "";
		if (context.getSafeManager().isSafeLocked()) {
			lock = MasterSafeManager.create(context).getSafeState(serial);
			if (lock == null || "".equals(lock))
				throw new Y3Exception(-530);
		}
		return new XmlResult(new Element("encodeduserlock").setText(lock));
	}

	/** Opens the drive safe with the decrypted lock; the new safe secret comes back. */
	public XmlResult unlockSafe(String drive, String lockSecret, String serial) throws Y3Exception {
		XmlResponse context = drive(drive);
		check(MasterSafeManager.load(context).retrieveKeyWithSerial(context, context.getSafeManager(), lockSecret, serial), -521);
		return new XmlResult(new Element("usersecret").setText(user.getDomain()));
	}

	// ===== Pairing =====

	public RequestPairingResult requestDriveOpening(List<String> drives, String label) throws Y3Exception {
		return pairingResult(Authenticator.checkLockedUsers(account(), user.getUserId(), label, drives));
	}

	public RequestPairingResult requestAttachment(String label, String pem, boolean backup) throws Y3Exception {
		return pairingResult(Authenticator.requestPairing(account(), user.getUserId(), label, pem, null, backup));
	}

	public PairingRequest requestStrongAuthentication() throws Y3Exception {
		AuthResult result = Authenticator.getPairings(account(), user.getUserId());
		check(result.code);
		PairingRequest pairing = new PairingRequest();
		pairing.id = result.primary;
		pairing.securityCode = result.secondary;
		pairing.type = "auth";
		return pairing;
	}

	/** The open pairing request of the accounts the signed key opens, or null when there is none. */
	public PairingRequest createShare(String serial, List<String> accountIds) throws Y3Exception {
		List<UserCredentials> users = new ArrayList<UserCredentials>();
		for (String accountId : accountIds)
			users.add(XmlResponse.createFromKey(accountId).getWorkspace());
		AuthResult result = Authenticator.listPairings(serial, users);
		check(result.code);
		if (result.entries == null || result.entries.isEmpty())
			return null;
		PairingEntry entry = (PairingEntry) result.entries.get(0);
		PairingRequest pairing = new PairingRequest();
		pairing.id = entry.nonce;
		pairing.date = entry.timestamp;
		pairing.label = entry.client;
		pairing.parameters = entry.devices;
		pairing.challenge = entry.lockSecret;
		pairing.type = entry.action;
		pairing.securityCode = entry.pin;
		return pairing;
	}

	/** Answer of a paired key device: the decrypted lock and the key serial. */
	public TextResult resolvePairingCode(String requestId, String response, String serial, boolean isKey, String request) throws Y3Exception {
		AuthResult result = Authenticator.pairWithPin(requestId, response, serial, origin);
		check(result.code);
		TextResult text = new TextResult();
		text.responseText = result.extra;
		return text;
	}

	public FinalizePairingResult finalizePairing(String requestId, String pin) throws Y3Exception {
		AuthResult result = Authenticator.finishPairingWithDetails(account(), null, requestId, pin);
		check(result.code);
		FinalizePairingResult pairing = new FinalizePairingResult();
		pairing.secrets = new DriveSecret[result.pairs.length];
		for (int i = 0; i < result.pairs.length; i++) {
			NameValue pair = result.pairs[i];
			pairing.secrets[i] = new DriveSecret();
			pairing.secrets[i].driveId = pair.name;
			pairing.secrets[i].secret = pair.value;
		}
		return pairing;
	}

	/** The control code is stored with the key (it signs the requests of the key device). */
	public FinalizePairingResult finalizeAttachPairing(String code, String secret, String name, String controlCode) throws Y3Exception {
		AuthResult result = Authenticator.finishSoftPairing(code, secret, name, controlCode, controlCode);
		check(result.code);
		FinalizePairingResult pairing = new FinalizePairingResult();
		if (result.key != null) {
			pairing.secretBase64 = Base64Codec.encode(result.key.getEncoded());
			pairing.secretSerial = MasterSafeManager.encodeSecretKey(result.key);
		}
		return pairing;
	}

	public KeyPairData generateKeys(String keyLength) throws Y3Exception {
		SecretKey key = EzcUtils.generateSecretKey("AES", EzcUtils.parseIntOrDefault(keyLength, EzcUtils.maxKeySize));
		if (key == null)
			throw new Y3Exception(-740);
		KeyPairData keys = new KeyPairData();
		keys.secretBase64 = Base64Codec.encode(key.getEncoded());
		keys.serial = MasterSafeManager.encodeSecretKey(key);
		keys.controlCodeBase64 = Base64Codec.encode(EzcUtils.generateRandomDigits(16));
		return keys;
	}

	public GetPairingStatusResult getPairingStatus(String requestId, String securityCode) throws Y3Exception {
		com.evdavo.storage.pairing.PairingRequest request = PairingRequests.findUserSession(session(), requestId);
		if (request == null)
			throw new Y3Exception(-760);
		GetPairingStatusResult status = new GetPairingStatusResult();
		status.status = request.getState();
		status.remainingValidity = request.getRemainingTime();
		status.attachPin = request.getSecondary();
		return status;
	}

	// ===== Links =====

	public GetItemLinkDetailsResult getItemLinkDetails(String linkId, String email) throws Y3Exception {
		MailLink link = link(linkId);
		GetItemLinkDetailsResult details = new GetItemLinkDetailsResult();
		details.linkVersion = link.getVersion();
		details.createdTS = link.getCreatedAt();
		details.id = link.getId();
		details.userId = link.getTarget();
		details.drive = link.getDrive();
		details.uid = link.getFolder();
		details.itemType = link.getRecipient();
		details.validUntil = link.getExpiry();
		details.linkStatus = link.getExpiry().compareTo(EzcUtils.currentTimestamp()) < 0 ? "expired" : "valid";
		XmlResponse context = linkContext(link, email);
		Concern item = ConcernStore.loadConcernPlain(context, link.getFolder());
		if (item != null) {
			details.itemName = item.getFieldTextSafe(context, "info.main.title");
			details.parentUid = item.parentCid;
		}
		GetBrandingResult branding = getBrandingFor(null, DriveManager.getDriveOwnerId(link.getDrive()));
		details.bigLogoUrl = branding.bigLogoUrl;
		details.cssValues = branding.cssValues;
		return details;
	}

	public void downloadItemLink(OutputStream out, String linkId, String email, HttpServletResponse resp) throws Y3Exception {
		MailLink link = link(linkId);
		if (link.getExpiry().compareTo(EzcUtils.currentTimestamp()) < 0)
			throw new Y3Exception(-600);
		XmlResponse context = linkContext(link, email);
		String version = "**DL**".equals(link.getNote()) ? link.getTemplate() : null;
		streamLeaf(context, visible(context, ConcernStore.loadConcern(context, link.getFolder()), -760), version, out, resp);
	}

	/** A one minute link to the leaf version, opened with the caller's session and safe secret. */
	public String getDownloadLinkForUid(String drive, String uid, String version) throws Y3Exception {
		Concern leaf = nodeByUid(drive(drive), uid);
		String link = MailLinks.createDownloadLink(drive, leaf.getId(), version, user.getUserId(), user.getDomain(), user.getSessionId());
		if (link == null)
			throw new Y3Exception(-999);
		return link;
	}

	// ===== Account =====

	public void createUserAccount(String email, String firstName, String lastName, String passwordSha, String language) throws Y3Exception {
		createUserAccount(null, email, firstName, lastName, passwordSha, language);
	}

	public void createUserAccount(String linkId, String email, String firstName, String lastName, String passwordSha, String language) throws Y3Exception {
		Element root = request("email", email);
		EzcUtils.addChildElement(root, "password", passwordSha);
		EzcUtils.addChildElement(root, "firstname", firstName);
		EzcUtils.addChildElement(root, "lastname", lastName);
		EzcUtils.addChildElement(root, "language", language);
		EzcUtils.addChildElement(root, "linkid", linkId);
		check(ApiCommands.createUser(root, system()));
	}

	public void updateUserAccount(String firstName, String lastName, String passwordSha, String language, String company, String vatNumber,
			String address, String zip, String city, String country, String vatType, String rcsNumber) throws Y3Exception {
		session();
		if (passwordSha != null && !"".equals(passwordSha)) {
			Element root = request("token", tokenId);
			EzcUtils.addChildElement(root, "newpass", passwordSha);
			check(ApiCommands.changePassword(root, system()));
		}
		check(AccountManager.updateProfile(user.getEmail(), firstName, lastName, language, company, vatNumber, address, zip, city, country, vatType, rcsNumber));
	}

	public String paymentRequest() throws Y3Exception {
		XmlResponse context = account();
		check(ApiCommands.getPaymentRequest(null, context));
		return commandResponse(context, "paymentrequest").getText();
	}

	public void useVoucher(String voucher, boolean trial) throws Y3Exception {
		int code = ApiCommands.activateDrive(new Element("voucher").setText(voucher), account());
		// -510: the voucher is redeemed already or meant for another drive
		check(code == -510 ? -542 : code);
		if (trial)
			check(ApiCommands.markTrialVoucher(user.getEmail()));
	}

	public void validateUserAccount(String email, String code) throws Y3Exception {
		Element root = request("email", email);
		EzcUtils.addChildElement(root, "code", code);
		check(ApiCommands.validateUser(root, system()), -740);
	}

	public void resentValidationEmail(String email, boolean external) throws Y3Exception {
		if (external)
			check(ExternalProviderPairing.resendValidation(email));
		else
			check(ApiCommands.resendActivation(request("email", email), system()));
	}

	public void resetPassword(String email) throws Y3Exception {
		check(ApiCommands.getAccountStatus(request("email", email), system()));
	}

	public void resetPassword(String uid, String passwordSha) throws Y3Exception {
		Element root = request("uid", uid);
		EzcUtils.addChildElement(root, "passwd", passwordSha);
		check(ApiCommands.resetPassword(root, system()));
	}

	public void unblockAccount(String email, String uid) throws Y3Exception {
		Element root = request("uid", uid);
		EzcUtils.addChildElement(root, "email", email);
		check(ApiCommands.unblockAccount(root, system()));
	}

	/** Moves the account's former RSA key (private key PEM given) into the master safe. */
	public void migratePEMKey(String privateKeyPem) throws Y3Exception {
		String publicKey = AccountManager.getPublicKey(session().getEmail());
		if (publicKey == null)
			throw new Y3Exception(-530);
		check(MasterSafeManager.unlockSafe(account(), privateKeyPem, publicKey, "PEM", false));
		check(AccountManager.clearPublicKey(user.getEmail()));
	}

	public GetUserConfigurationResult getUserConfiguration(boolean withUsage) throws Y3Exception {
		Subscriber profile = AccountManager.getProfile(session().getEmail());
		if (profile == null)
			throw new Y3Exception(-503);
		GetUserConfigurationResult config = new GetUserConfigurationResult();
		config.firstName = profile.firstname;
		config.lastName = profile.lastname;
		config.language = profile.language;
		config.address = profile.address;
		config.zip = profile.zipcode;
		config.city = profile.city;
		config.country = profile.country;
		config.company = profile.company;
		config.rcsnumber = profile.rcsNumber;
		config.vattype = profile.vatType;
		config.vatnumber = profile.vatNumber;
		config.complete = AccountManager.checkProfileComplete(user.getEmail(), false) == 0 ? "1" : "0";
		String master = DriveManager.toDriveId(user.getEmail());
		config.subscription = subscription(SubscriptionService.getCurrentSubscription(master), withUsage ? master : null);
		String[] next = EzcUtils.splitItems(SubscriptionService.getNextSubscription(master));
		config.nextSubscriptions = new Subscription[next == null ? 0 : next.length];
		for (int i = 0; i < config.nextSubscriptions.length; i++) {
			config.nextSubscriptions[i] = new Subscription();
			config.nextSubscriptions[i].subscriptionid = next[i];
		}
		return config;
	}

	public GetAttachedKeysListResult getAttachedKeysList() throws Y3Exception {
		Element grantedKeys = MasterSafeManager.load(account()).getGrantedKeys();
		if (grantedKeys == null)
			throw new Y3Exception(-999);
		List<Element> keys = grantedKeys.getChildren();
		GetAttachedKeysListResult result = new GetAttachedKeysListResult();
		result.keys = new EKey[keys.size()];
		for (int i = 0; i < keys.size(); i++) {
			result.keys[i] = new EKey();
			result.keys[i].serial = keys.get(i).getChildText("key");
			result.keys[i].name = keys.get(i).getChildText("keyname");
			result.keys[i].isBackup = keys.get(i).getChildText("isbackup");
		}
		return result;
	}

	public GetExternalAccountPairingResult getExternalAccountPairing(String uuid) throws Y3Exception {
		com.evdavo.storage.session.PairingEntry entry = ExternalProviderPairing.loadEntry(uuid == null ? "" : uuid.trim());
		if (entry == null)
			throw new Y3Exception(-760);
		GetExternalAccountPairingResult pairing = new GetExternalAccountPairingResult();
		pairing.state = entry.getStatus();
		pairing.email = entry.getEmail();
		pairing.firstName = entry.getFirstName();
		pairing.lastName = entry.getLastName();
		return pairing;
	}

	public void setExternalAccountPairing(String uuid, String email, String firstName, String lastName, String language) throws Y3Exception {
		check(ExternalProviderPairing.register(uuid, email, firstName, lastName, language));
	}

	/** Creates the account of an external user from its validation code; the account email comes back. */
	public String completeExternalAccountPairing(String uuid, String code) throws Y3Exception {
		check(ExternalProviderPairing.validate(new XmlResponse("SMARTFOLDERS"), uuid, code));
		return ExternalProviderPairing.loadEntry(uuid).getEmail();
	}

	// ===== Branding (codes of the account's master drive) =====

	public void setBrandingColor(KeyValue[] values) throws Y3Exception {
		Element css = new Element("customcss");
		for (KeyValue value : values) {
			Element entry = new Element("entry");
			EzcUtils.addChildElement(entry, "key", value.key);
			EzcUtils.addChildElement(entry, "value", value.value);
			css.addContent(entry);
		}
		check(ConfigCode.saveCode(master(), "brandingcss", "css", new XMLOutputter().outputString(css)));
	}

	/** The logo is kept base64 encoded with its content type; /logos/{master}/{type} serves it. */
	public void setBrandingLogo(InputStream logo, LeafContentMetadata metadata, String type) throws Y3Exception {
		try {
			check(ConfigCode.saveCode(master(), "brandinglogo", type, Base64Codec.encode(org.apache.commons.io.IOUtils.toByteArray(logo))));
		} catch (java.io.IOException e) {
			throw new Y3Exception(-999, "Unable to read logo", e);
		}
		check(ConfigCode.saveCode(master(), "brandinglogotype", type, metadata.contentType));
	}

	public void delBrandingLogo(String type) throws Y3Exception {
		check(ConfigCode.remove(master(), "codes", "brandinglogo", type));
	}

	/** Branding of the drive's owner. */
	public GetBrandingResult getBranding(String drive) throws Y3Exception {
		session();
		GetBrandingResult branding = getBrandingFor(null, DriveManager.getDriveOwnerId(drive));
		branding.id = drive;
		return branding;
	}

	public GetBrandingResult getBrandingFor(XmlResponse context, String masterId) throws Y3Exception {
		GetBrandingResult branding = new GetBrandingResult();
		branding.id = masterId;
		if (masterId == null)
			return branding;
		if (ConfigCode.getCodeValue(masterId, "brandinglogo", "big") != null)
			branding.bigLogoUrl = "logos/" + masterId + "/big";
		if (ConfigCode.getCodeValue(masterId, "brandinglogo", "small") != null)
			branding.smallLogoUrl = "logos/" + masterId + "/small";
		String css = ConfigCode.getCodeValue(masterId, "brandingcss", "css");
		if (css == null || "".equals(css))
			return branding;
		List<Element> entries = XmlParser.parse(new StringReader(css)).getRootElement().getChildren("entry");
		branding.cssValues = new KeyValue[entries.size()];
		for (int i = 0; i < entries.size(); i++) {
			branding.cssValues[i] = new KeyValue();
			branding.cssValues[i].key = entries.get(i).getChildText("key");
			branding.cssValues[i].value = entries.get(i).getChildText("value");
		}
		return branding;
	}

	/** Streams a branding logo (path "big" or "small") of a master drive; no session needed. */
	public void getLeafContentForDrive(OutputStream out, String drive, String path, HttpServletResponse resp) throws Y3Exception {
		String logo = ConfigCode.getCodeValue(drive, "brandinglogo", path);
		if (logo == null || "".equals(logo))
			throw new Y3Exception(-720);
		byte[] content = Base64Codec.decode(logo);
		String contentType = ConfigCode.getCodeValue(drive, "brandinglogotype", path);
		resp.setContentType(contentType == null || "".equals(contentType) ? "application/octet-stream" : contentType);
		resp.setContentLength(content.length);
		try {
			out.write(content);
		} catch (java.io.IOException e) {
			throw new Y3Exception(-999, "Unable to send logo", e);
		}
	}

	// ===== Drives =====

	public String getPathFromUid(String drive, String uid) throws Y3Exception {
		XmlResponse context = drive(drive);
		check(ApiCommands.getRemotePath(new Element("getremotepath").setText(nodeByUid(context, uid).getId()), context));
		return commandResponse(context, "getremotepath").getChildText("readablepath");
	}

	public GetDriveDetailsResult getDriveDetails(String drive) throws Y3Exception {
		XmlResponse context = drive(drive);
		// An unknown drive has no payer (owner)
		if (DriveManager.getDrivePayer(drive) == null)
			throw new Y3Exception(-760);
		if (!user.isAdmin() && !context.getSafeManager().isOwner(user))
			throw new Y3Exception(-600);
		SafeManager safe = context.getSafeManager();
		GetDriveDetailsResult details = new GetDriveDetailsResult();
		details.id = drive;
		details.name = DriveManager.getDriveFriendlyName(drive);
		details.language = DriveManager.getDriveLanguage(drive);
		details.mailpolicy = DriveManager.getMailPolicy(drive);
		details.publishPolicy = DriveManager.getPublishPolicy(drive);
		details.downloadPolicy = DriveManager.getUnregisteredDlPolicy(drive);
		details.isEsafe = safe.isSafeLocked();
		details.canDelete = DriveManager.validateDriveDeletion(context, drive) == 0;
		details.isEmpty = DriveManager.isDriveEmpty(context, drive);
		details.isPayer = DriveManager.isDrivePayer(context, drive);
		details.owners = members(safe.getOwners(), "owner");
		details.readyToProgram = members(safe.getReadyKeys(drive), "ready");
		details.pending = members(safe.getPendingKeys(drive), "pending");
		Element granted = safe.getGrantedKeysElement();
		List<String> programmed = new ArrayList<String>();
		if (granted != null)
			for (Element key : granted.getChildren())
				programmed.add(key.getChildText("useremail"));
		details.programmed = members(programmed, "programmed");
		return details;
	}

	public GetDriveListResult getDriveList() throws Y3Exception {
		XmlResponse context = account();
		check(ApiCommands.getDrives(request("token", tokenId), context));
		List<Element> driveElements = commandResponse(context, "drives").getChildren("drive");
		String[] ownedDrives = DriveManager.getOwnedDrives(context, user.getEmail());
		List<String> owned = ownedDrives == null ? new ArrayList<String>() : java.util.Arrays.asList(ownedDrives);
		GetDriveListResult list = new GetDriveListResult();
		list.drives = new Drive[driveElements.size()];
		for (int i = 0; i < driveElements.size(); i++) {
			Drive drive = list.drives[i] = new Drive();
			drive.id = driveElements.get(i).getAttributeValue("node");
			drive.name = driveElements.get(i).getChild("info").getChildText("friendlyname");
			drive.relation = owned.contains(drive.id) ? "owner" : "member";
			drive.status = drive(drive.id).getSafeManager().isSafeLocked() ? "esafe" : "standard";
			drive.customLogUrl = getBrandingFor(null, DriveManager.getDriveOwnerId(drive.id)).bigLogoUrl;
		}
		return list;
	}

	public void createDrive(String driveId, String name, String language, String mailPolicy, String publishPolicy, boolean esafe) throws Y3Exception {
		Element root = request("driveid", driveId);
		EzcUtils.addChildElement(root, "displayname", name);
		EzcUtils.addChildElement(root, "preferedlanguage", language);
		EzcUtils.addChildElement(root, "mailpolicy", mailPolicy);
		EzcUtils.addChildElement(root, "publishpolicy", publishPolicy);
		EzcUtils.addChildElement(root, "isesafe", esafe ? "1" : "0");
		check(ApiCommands.createDrive(root, account()));
	}

	public ManageMemberResult addOwners(String drive, String[] emails) throws Y3Exception {
		return manageKeys(drive, emails, (safe, member) -> safe.makeOwner(member));
	}

	public ManageMemberResult removeOwners(String drive, String[] emails) throws Y3Exception {
		return manageKeys(drive, emails, (safe, member) -> safe.removeOwner(member));
	}

	/** Gives each user a key of the safe; a user without an account is left pending. */
	public ManageMemberResult programUserKey(String drive, String[] emails) throws Y3Exception {
		return manageKeys(drive, emails, (safe, member) -> safe.grantKeyAccess(member, true));
	}

	/** SafeManager.shareKey revokes the user's key. */
	public ManageMemberResult revokeUserKey(String drive, String[] emails) throws Y3Exception {
		return manageKeys(drive, emails, (safe, member) -> safe.shareKey(member));
	}

	public void activateSafe(String drive) throws Y3Exception {
		check(ownedDrive(drive).getSafeManager().sendActivationEmail(null, user.getEmail()));
	}

	public void updateDrive(String drive, String name, String language, String mailPolicy, String publishPolicy, String downloadPolicy) throws Y3Exception {
		XmlResponse context = ownedDrive(drive);
		if (name != null)
			check(DriveManager.setDriveFriendlyName(drive, name));
		if (language != null)
			check(DriveManager.setDriveLanguage(drive, language));
		if (mailPolicy != null)
			check(DriveManager.setMailPolicy(drive, mailPolicy));
		if (publishPolicy != null)
			check(DriveManager.setPublishPolicy(drive, publishPolicy));
		if (downloadPolicy != null)
			check(DriveManager.setUnregisteredDlPolicy(context, drive, downloadPolicy));
	}

	public void deleteDrive(String drive) throws Y3Exception {
		int code = DriveManager.deleteDrive(drive(drive), drive);
		check(code == -510 ? -660 : code);
	}

	// ===== Nodes =====

	public GetNodeDetailsResult getNodeDetails(String drive, String path) throws Y3Exception {
		XmlResponse context = drive(drive);
		return nodeDetails(context, node(context, drive, path));
	}

	public GetNodeDetailsResult getNodeDetailsByUid(String drive, String uid) throws Y3Exception {
		XmlResponse context = drive(drive);
		return nodeDetails(context, nodeByUid(context, uid));
	}

	public GetNodeContentResult getNodeContent(String drive, String path, String from, int limit, String order) throws Y3Exception {
		XmlResponse context = drive(drive);
		return nodeContent(context, node(context, drive, path), from, limit, order);
	}

	public GetNodeContentResult getNodeContentByUid(String drive, String uid, String from, int limit, String order) throws Y3Exception {
		XmlResponse context = drive(drive);
		return nodeContent(context, nodeByUid(context, uid), from, limit, order);
	}

	public void createNode(String drive, String path) throws Y3Exception {
		XmlResponse context = drive(drive);
		check(ConcernStore.createSmartFolder(context, name(path), writable(context, node(context, drive, parent(path))).getId()));
	}

	public void renameNode(String drive, String path, String newName) throws Y3Exception {
		XmlResponse context = drive(drive);
		check(Concern.rename(context, writable(context, node(context, drive, path)), newName));
	}

	public void renameNodeByUId(String drive, String uid, String newName) throws Y3Exception {
		XmlResponse context = drive(drive);
		check(Concern.rename(context, writable(context, nodeByUid(context, uid)), newName));
	}

	/** Shares the node with the recipients (a list of emails) as readers, with the message. */
	public void finalizeQuickSharing(String drive, String path, String timestamp, String recipients, String message) throws Y3Exception {
		XmlResponse context = drive(drive);
		check(Concern.addToAccess(context, node(context, drive, path), "readers", EzcUtils.splitItems(EzcUtils.normalizeEmailList(recipients)), message));
	}

	public ManageMemberResult addReaders(String drive, String path, String[] emails, String message) throws Y3Exception {
		XmlResponse context = drive(drive);
		return members(emails, Concern.addToAccess(context, node(context, drive, path), "readers", emails, message));
	}

	public ManageMemberResult addWriters(String drive, String path, String[] emails, String message) throws Y3Exception {
		XmlResponse context = drive(drive);
		return members(emails, Concern.addToAccess(context, node(context, drive, path), "writers", emails, message));
	}

	public ManageMemberResult addReadersByUId(String drive, String uid, String[] emails, String message) throws Y3Exception {
		XmlResponse context = drive(drive);
		return members(emails, Concern.addToAccess(context, nodeByUid(context, uid), "readers", emails, message));
	}

	public ManageMemberResult addWritersByUId(String drive, String uid, String[] emails, String message) throws Y3Exception {
		XmlResponse context = drive(drive);
		return members(emails, Concern.addToAccess(context, nodeByUid(context, uid), "writers", emails, message));
	}

	public ManageMemberResult removeReaders(String drive, String path, String[] emails) throws Y3Exception {
		XmlResponse context = drive(drive);
		return members(emails, Concern.removeFromAccess(context, node(context, drive, path), "readers", emails));
	}

	public ManageMemberResult removeWriters(String drive, String path, String[] emails) throws Y3Exception {
		XmlResponse context = drive(drive);
		return members(emails, Concern.removeFromAccess(context, node(context, drive, path), "writers", emails));
	}

	public ManageMemberResult removeReadersByUId(String drive, String uid, String[] emails) throws Y3Exception {
		XmlResponse context = drive(drive);
		return members(emails, Concern.removeFromAccess(context, nodeByUid(context, uid), "readers", emails));
	}

	public ManageMemberResult removeWritersByUId(String drive, String uid, String[] emails) throws Y3Exception {
		XmlResponse context = drive(drive);
		return members(emails, Concern.removeFromAccess(context, nodeByUid(context, uid), "writers", emails));
	}

	public DeleteNodeResult deleteNode(String drive, String path) throws Y3Exception {
		XmlResponse context = drive(drive);
		return deleteHierarchy(context, writable(context, node(context, drive, path)));
	}

	public DeleteNodeResult deleteNodeByUid(String drive, String uid) throws Y3Exception {
		XmlResponse context = drive(drive);
		return deleteHierarchy(context, writable(context, nodeByUid(context, uid)));
	}

	// ===== Leaves =====

	public void fetchLeafContent(OutputStream out, String drive, String path, HttpServletResponse resp, String version) throws Y3Exception {
		XmlResponse context = drive(drive);
		streamLeaf(context, node(context, drive, path), version, out, resp);
	}

	public void fetchLeafContentByUid(XmlResponse context, OutputStream out, String drive, String uid, HttpServletResponse resp, String version) throws Y3Exception {
		context = context != null ? context : drive(drive);
		streamLeaf(context, nodeByUid(context, uid), version, out, resp);
	}

	public LeafContentMetadata getLeafContentMetadata(String drive, String path, String version) throws Y3Exception {
		XmlResponse context = drive(drive);
		return metadata(node(context, drive, path), version, context);
	}

	public LeafContentMetadata getLeafContentMetadataByUid(String drive, String uid, String version) throws Y3Exception {
		XmlResponse context = drive(drive);
		return metadata(nodeByUid(context, uid), version, context);
	}

	public void assertCanSetLeafContent(String drive, String path, int size) throws Y3Exception {
		XmlResponse context = drive(drive);
		assertCanWrite(context, node(context, drive, parent(path)).getId(), name(path), size);
	}

	public void assertCanSetLeafContentByUid(String drive, String uid, int size) throws Y3Exception {
		XmlResponse context = drive(drive);
		Concern leaf = nodeByUid(context, uid);
		assertCanWrite(context, leaf.parentCid, leaf.getFieldTextSafe(context, "info.main.title"), size);
	}

	public void setLeafContent(InputStream in, LeafContentMetadata metadata, String drive, String path, String action, String actionParam) throws Y3Exception {
		XmlResponse context = drive(drive);
		storeLeaf(context, in, metadata, path, name(path), node(context, drive, parent(path)).getId(), action, actionParam, false);
	}

	public void setLeafContentByUid(InputStream in, LeafContentMetadata metadata, String drive, String uid, String action, String actionParam) throws Y3Exception {
		XmlResponse context = drive(drive);
		Concern leaf = nodeByUid(context, uid);
		storeLeaf(context, in, metadata, uid, leaf.getFieldTextSafe(context, "info.main.title"), leaf.parentCid, action, actionParam, true);
	}

	/** Opens a multipart upload; the upload id names its ticket, kept as for the S3 uploads. */
	public String beginUpload(XmlResponse context, LeafContentMetadata metadata, String drive, String path) throws Y3Exception {
		context = context != null ? context : drive(drive);
		return beginUploadIn(context, name(path), writable(context, node(context, drive, parent(path))).getId());
	}

	/** beginUpload for the leaf of that uid: its name, in its folder. */
	public String beginUploadByUid(XmlResponse context, LeafContentMetadata metadata, String drive, String uid) throws Y3Exception {
		context = context != null ? context : drive(drive);
		Concern leaf = writable(context, nodeByUid(context, uid));
		return beginUploadIn(context, leaf.getFieldTextSafe(context, "info.main.title"), leaf.parentCid);
	}

	private static String beginUploadIn(XmlResponse context, String name, String folderId) throws Y3Exception {
		String uploadId = ConcernProcessor.generateId();
		StorageTicket ticket = context.getSafeManager().buildTicket(uploadId);
		ticket.setCompression(name);
		ticket.setSourceNode(folderId);
		StoreEntry entry = new StoreEntry();
		entry.setKey("MPU:" + uploadId);
		entry.setData(ticket.encode());
		try {
			StorageLocator.getStorage().write(Container.SYSTEM, entry);
		} catch (Exception e) {
			throw new Y3Exception(-999, "Unable to store upload", e);
		}
		return uploadId;
	}

	public void uploadPart(XmlResponse context, InputStream in, LeafContentMetadata metadata, String drive, String path, String uploadId, String partNumber) throws Y3Exception {
		context = context != null ? context : drive(drive);
		if (new StorageFile(context, uploadId, uploadTicket(uploadId)).upload(in, EzcUtils.parseIntOrDefault(partNumber, 1)) < 0)
			throw new Y3Exception(-999);
	}

	public void completeUpload(XmlResponse context, LeafContentMetadata metadata, String drive, String path, String uploadId, String action, String actionParam) throws Y3Exception {
		context = context != null ? context : drive(drive);
		String ticketData = uploadTicket(uploadId);
		if (metadata.contentLength < 0)
			throw new Y3Exception(-740);
		StorageFile file = new StorageFile(context, uploadId, ticketData);
		file.setModifiedTs(EzcUtils.currentTimestamp());
		file.setSize(metadata.contentLength);
		if (metadata.contentType != null)
			file.setContentType(metadata.contentType);
		if (metadata.contentMD5 != null && !"".equals(metadata.contentMD5)) {
			file.setFileMd5(metadata.contentMD5);
			file.setRawMd5(metadata.contentMD5);
		}
		StorageTicket ticket = new StorageTicket(context);
		ticket.parse(ticketData);
		if (ConcernStore.getSmartFileConcernFull(context, path, ticket.getCompression(), ticket.getSourceNode(), file.toElement(), action, actionParam, false, false) == null)
			throw new Y3Exception(-999);
		// Deletes the upload's ticket entry
		StorageLocator.getStorage().delete(Container.SYSTEM, "MPU:" + uploadId);
	}

	public void publishLeaf(String drive, String path, String message) throws Y3Exception {
		XmlResponse context = drive(drive);
		check(Concern.publish(context, node(context, drive, path), message));
	}

	public void publishLeafByUid(String drive, String uid, String message) throws Y3Exception {
		XmlResponse context = drive(drive);
		check(Concern.publish(context, nodeByUid(context, uid), message));
	}

	// ===== Admin =====

	public GetUserListResult getUserList(String from, int limit) throws Y3Exception {
		XmlResponse context = admin();
		List entries = new AccountManager().searchUsers(context, from == null ? "" : from, limit > 0 ? limit : Integer.MAX_VALUE);
		if (entries == null)
			throw new Y3Exception(-999);
		List<User> users = new ArrayList<User>();
		for (Object entry : entries) {
			String email = (String) ((Map.Entry) entry).getKey();
			Concern account = AccountManager.loadUser(context, email);
			if (account == null)
				continue;
			User item = new User();
			item.email = email;
			item.firstName = account.getFieldTextSafe(context, "user.user.firstname");
			item.lastName = account.getFieldTextSafe(context, "user.user.lastname");
			item.role = account.getFieldTextSafe(context, "user.user.roles");
			item.createdTs = account.createdTs;
			users.add(item);
		}
		GetUserListResult result = new GetUserListResult();
		result.users = users.toArray(new User[users.size()]);
		return result;
	}

	public void addUser(String email, String firstName, String lastName, String passwordSha, String role) throws Y3Exception {
		Element root = request("email", email);
		EzcUtils.addChildElement(root, "password", passwordSha);
		EzcUtils.addChildElement(root, "firstname", firstName);
		EzcUtils.addChildElement(root, "lastname", lastName);
		EzcUtils.addChildElement(root, "role", role);
		EzcUtils.addChildElement(root, "direct", "1");
		check(ApiCommands.createUser(root, admin()));
	}

	/** Same request as AccountManager.updateProfile sends, with the role added. */
	public void updUser(String email, String firstName, String lastName, String role) throws Y3Exception {
		Element root = request("y3mode", "1");
		EzcUtils.addChildElement(root, "email", email);
		String[][] fields = { {"firstname", firstName}, {"lastname", lastName}, {"role", role} };
		for (String[] field : fields)
			if (field[1] != null)
				EzcUtils.addChildElement(root, field[0], field[1]);
		check(ApiCommands.saveUserProfile(root, admin()));
	}

	public void delUser(String email) throws Y3Exception {
		admin();
		check(AccountManager.deleteUser(email), -760);
	}

	public GetEditionResult getEdition() throws Y3Exception {
		LicenceManager licence = LicenceManager.getInstance();
		GetEditionResult edition = new GetEditionResult();
		edition.editionName = licence.getLicenceId();
		edition.isEnterprise = !licence.isHosted();
		edition.esafeSupport = !"community".equals(licence.getLicenceId());
		edition.needInit = !licence.isFeatureAllowed();
		edition.installationId = licence.getInstallationId();
		return edition;
	}

	// ===== Helpers =====

	private static void check(int code) throws Y3Exception {
		if (code == 0)
			return;
		for (int[] pair : CODE_MAP)
			if (pair[0] == code)
				throw new Y3Exception(pair[1]);
		throw new Y3Exception(code >= -760 && code <= -400 ? code : -999);
	}

	private static void check(int code, int y3Code) throws Y3Exception {
		if (code != 0)
			throw new Y3Exception(y3Code);
	}

	private UserCredentials session() throws Y3Exception {
		if (user == null)
			throw new Y3Exception(-502);
		return user;
	}

	private static Element request(String name, String value) {
		Element root = new Element("request");
		EzcUtils.addChildElement(root, name, value);
		return root;
	}

	private static Element challengeRequest(Element challenge, String challengeResponse) {
		Element root = new Element("requesttoken");
		root.addContent(challenge.detach());
		EzcUtils.addChildElement(root, "challengeresponse", challengeResponse);
		return root;
	}

	private static Element commandResponse(XmlResponse context, String name) throws Y3Exception {
		Element responses = context.getRoot().getChild("commandresponse");
		Element response = responses == null ? null : responses.getChild(name);
		if (response == null)
			throw new Y3Exception(-999);
		return response;
	}

	private XmlResponse system() {
		XmlResponse context = new XmlResponse("SMARTFOLDERS");
		if (user != null)
			context.setWorkspace(user);
		return context;
	}

	private XmlResponse admin() throws Y3Exception {
		if (!session().isAdmin())
			throw new Y3Exception(-600);
		return system();
	}

	private String master() throws Y3Exception {
		return DriveManager.toDriveId(session().getEmail());
	}

	private XmlResponse account() throws Y3Exception {
		return drive(master());
	}

	private XmlResponse drive(String drive) throws Y3Exception {
		XmlResponse context = new XmlResponse(drive);
		context.setWorkspace(session());
		if (context.getSafeManager() == null)
			throw new Y3Exception(-999);
		return context;
	}

	private XmlResponse ownedDrive(String drive) throws Y3Exception {
		XmlResponse context = drive(drive);
		if (!context.getSafeManager().isOwner(user))
			throw new Y3Exception(-600);
		return context;
	}

	/** A safe operation on one member of a drive safe, returning its status code. */
	private interface KeyAction {
		int apply(SafeManager safe, UserCredentials member);
	}

	private ManageMemberResult manageKeys(String drive, String[] emails, KeyAction action) throws Y3Exception {
		SafeManager safe = ownedDrive(drive).getSafeManager();
		ManageMemberResult result = new ManageMemberResult();
		result.members = new Member[emails == null ? 0 : emails.length];
		for (int i = 0; i < result.members.length; i++)
			result.members[i] = member(emails[i], action.apply(safe, credentials(emails[i])));
		return result;
	}

	private static UserCredentials credentials(String email) {
		return XmlResponse.createFromKey(email).getWorkspace();
	}

	private static Member member(String email, int code) {
		Member member = new Member();
		member.email = email;
		member.status = code == 0 ? "ok" : String.valueOf(code);
		return member;
	}

	private static Member[] members(List emails, String status) {
		if (emails == null)
			return null;
		Member[] members = new Member[emails.size()];
		for (int i = 0; i < members.length; i++) {
			members[i] = new Member();
			members[i].email = String.valueOf(emails.get(i));
			members[i].status = status;
		}
		return members;
	}

	private static ManageMemberResult members(String[] emails, int code) throws Y3Exception {
		check(code);
		ManageMemberResult result = new ManageMemberResult();
		result.members = new Member[emails == null ? 0 : emails.length];
		for (int i = 0; i < result.members.length; i++)
			result.members[i] = member(emails[i], code);
		return result;
	}

	private static RequestPairingResult pairingResult(AuthResult result) throws Y3Exception {
		check(result.code);
		RequestPairingResult pairing = new RequestPairingResult();
		pairing.requestId = result.primary;
		pairing.requestPin = result.secondary;
		pairing.securityCode = result.extra;
		return pairing;
	}

	private static MailLink link(String linkId) throws Y3Exception {
		MailLink link = MailLinks.findLink(linkId);
		if (link == null)
			throw new Y3Exception(-760);
		// A mail link (ConcernMacroExpander) holds the reader in drive, the drive in folder and the item in template: read it as a download link
		if (!"**DL**".equals(link.getNote())) {
			link.setTarget(link.getDrive());
			link.setDrive(link.getFolder());
			link.setFolder(link.getTemplate());
		}
		return link;
	}

	/** A download link carries the session and safe secret of its maker; a mail link names its reader. */
	private static XmlResponse linkContext(MailLink link, String email) {
		UserCredentials reader = null;
		if ("**DL**".equals(link.getNote())) {
			reader = UserCredentials.authenticateWithDefaults("DEFAULT", "#", null, link.getSecretB(), null, null, null);
			if (reader != null)
				reader.setDomain(link.getSecretA());
		}
		if (reader == null)
			reader = credentials(link.getTarget());
		XmlResponse context = new XmlResponse(link.getDrive());
		context.setWorkspace(reader);
		return context;
	}

	private static String parent(String path) {
		int slash = path == null ? -1 : path.lastIndexOf('/');
		return slash < 0 ? "" : path.substring(0, slash);
	}

	private static String name(String path) {
		return path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
	}

	private static Concern visible(XmlResponse context, Concern concern, int missingCode) throws Y3Exception {
		if (concern == null || concern.isDeleted() || "TRASHED".equals(concern.state))
			throw new Y3Exception(missingCode);
		if (concern.inheritAll(context) != 0)
			throw new Y3Exception(-999);
		// Read by the drive's owners, admins, and the readers and writers it is shared with
		RoleVisibility roles = new RoleVisibility(context, concern);
		if (!roles.isConcernVisible() || !roles.isAllowed("owner;readers;writers"))
			throw new Y3Exception(-600);
		return concern;
	}

	/** A node read with node or nodeByUid that the user also writes: owners, admins and writers. */
	private static Concern writable(XmlResponse context, Concern concern) throws Y3Exception {
		if (!new RoleVisibility(context, concern).isAllowed("owner;writers"))
			throw new Y3Exception(-600);
		return concern;
	}

	private static Concern node(XmlResponse context, String drive, String path) throws Y3Exception {
		// The index of a locked safe is read with the safe key
		unlock(context.getSafeManager());
		return visible(context, new IndexCursor().findByPath(context, drive, drive + "/" + (path == null ? "" : path)), -720);
	}

	private static Concern nodeByUid(XmlResponse context, String uid) throws Y3Exception {
		unlock(context.getSafeManager());
		return visible(context, ConcernStore.loadConcern(context, uid), -760);
	}

	private static boolean isLeaf(Concern concern) {
		return "#TEMPLATE#SMARTFILES".equals(concern.template);
	}

	private static int countItems(XmlResponse context, Concern concern, String field) {
		String[] items = EzcUtils.splitItems(concern.getFieldTextSafe(context, field));
		return items == null ? 0 : items.length;
	}

	private static Member[] accessMembers(XmlResponse context, Concern concern, String field, String status) {
		String[] emails = EzcUtils.splitItems(concern.getFieldTextSafe(context, field));
		return members(emails == null ? null : java.util.Arrays.asList(emails), status);
	}

	/** The file element of a leaf: the current one, or the one of the history entry of that version. */
	private static Element fileOf(XmlResponse context, Concern leaf, String version) throws Y3Exception {
		Element file = null;
		if (version == null || "".equals(version) || version.equals(leaf.getVersion())) {
			Element files = leaf.findElementByPath(context, "data.main.files");
			file = files == null ? null : files.getChild("file");
		} else {
			for (Element entry : leaf.getHistory().getDescendants(Filters.element()))
				if (version.equals(entry.getAttributeValue("version")) && entry.getDescendants(Filters.element("file")).hasNext())
					file = entry.getDescendants(Filters.element("file")).next();
		}
		if (file == null)
			throw new Y3Exception(-760);
		return file;
	}

	private static LeafContentMetadata metadata(Concern leaf, String version, XmlResponse context) throws Y3Exception {
		Element file = fileOf(context, leaf, version);
		LeafContentMetadata metadata = new LeafContentMetadata();
		metadata.contentType = file.getAttributeValue("contenttype");
		metadata.contentLength = EzcUtils.parseLongOrDefault(file.getAttributeValue("size"), -1L);
		metadata.contentMD5 = file.getAttributeValue("rawfilemd5");
		metadata.version = leaf.getVersion();
		return metadata;
	}

	private static void streamLeaf(XmlResponse context, Concern leaf, String version, OutputStream out, HttpServletResponse resp) throws Y3Exception {
		Element file = fileOf(context, leaf, version);
		SafeManager safe = context.getSafeManager();
		unlock(safe);
		StorageFile storage = new StorageFile(context, file.getAttributeValue("id"), safe.buildFileTicket(file).encode());
		String contentType = file.getAttributeValue("contenttype");
		resp.setContentType(contentType == null || "".equals(contentType) ? "application/octet-stream" : contentType);
		resp.setHeader("Content-Length", file.getAttributeValue("size"));
		resp.setHeader("Content-Disposition", "attachment; filename=\"" + file.getTextNormalize() + "\"");
		if (storage.download(out) != 0)
			throw new Y3Exception(-999);
		CounterStore.getInstance().addDelta(context.getConcernId(), "DLUNITS", 1L);
	}

	private static void unlock(SafeManager safe) throws Y3Exception {
		int code = safe.unlockWithSafeSecret();
		if (code != 0)
			throw new Y3Exception(code == -501 ? -520 : code == -503 ? -522 : -521);
	}

	private static void assertCanWrite(XmlResponse context, String folderId, String name, long size) throws Y3Exception {
		if (!new ConcernStore().isActionEnabled(context, folderId, name))
			throw new Y3Exception(-600);
		unlock(context.getSafeManager());
		StorageTicket ticket = context.getSafeManager().createTicket();
		if (ticket == null || (size >= 0 && size > ticket.getOffsetValue()))
			throw new Y3Exception(-540);
	}

	private static void storeLeaf(XmlResponse context, InputStream in, LeafContentMetadata metadata, String key, String name, String folderId,
			String action, String actionParam, boolean byUid) throws Y3Exception {
		assertCanWrite(context, folderId, name, metadata.contentLength);
		try {
			StorageFile file = new StorageFile(context, name, key, ConcernProcessor.currentTimestamp(), context.getSafeManager().createTicket().encode(),
					metadata.contentLength);
			if (metadata.contentType != null)
				file.setContentType(metadata.contentType);
			if (file.upload(in) < 0)
				throw new Y3Exception(-999);
			if (metadata.contentMD5 != null && !"".equals(metadata.contentMD5) && !metadata.contentMD5.equals(file.getRawMd5())) {
				file.discardChunks();
				throw new Y3Exception(-400);
			}
			if (ConcernStore.getSmartFileConcernFull(context, key, name, folderId, file.toElement(), action, actionParam, false, byUid) == null)
				throw new Y3Exception(-999);
		} catch (java.io.IOException e) {
			throw new Y3Exception(-999, "Unable to store leaf", e);
		}
		CounterStore.getInstance().addDelta(context.getConcernId(), "ULUNITS", 1L);
	}

	private static String uploadTicket(String uploadId) throws Y3Exception {
		StoreEntry entry = new StoreEntry();
		entry.setKey("MPU:" + uploadId);
		if (!StorageLocator.getStorage().get(Container.SYSTEM, entry) || entry.getData() == null)
			throw new Y3Exception(-740);
		return entry.getData();
	}

	private GetNodeContentResult nodeContent(XmlResponse context, Concern folder, String from, int limit, String order) {
		GetNodeContentResult result = new GetNodeContentResult();
		result.from = from;
		result.limit = limit;
		result.uid = folder.getId();
		result.isEsafe = context.getSafeManager().isSafeLocked();
		result.isOwner = context.getSafeManager().isOwner(user);
		result.canPublish = result.isOwner || Concern.isWriter(context, folder, user.getEmail());
		result.publishPolicy = DriveManager.getPublishPolicy(context.getConcernId());
		IndexCursor cursor = new IndexCursor();
		cursor.openIndexLimitedFlag(context, folder.getId(), from == null ? "" : from, limit > 0 ? limit + 1 : Integer.MAX_VALUE, "desc".equalsIgnoreCase(order));
		List<Node> nodes = new ArrayList<Node>();
		while (cursor.getInstance()) {
			Concern item = cursor.next();
			if (item == null || item.isDeleted() || "TRASHED".equals(item.state) || folder.pushInheritedFields(context, item) != 0
					|| !new RoleVisibility(context, item).isConcernVisible())
				continue;
			if (limit > 0 && nodes.size() == limit) {
				result.hasMore = true;
				break;
			}
			nodes.add(toNode(context, item));
		}
		result.nodes = nodes.toArray(new Node[nodes.size()]);
		return result;
	}

	private static Node toNode(XmlResponse context, Concern item) {
		Node node = new Node();
		if (isLeaf(item)) {
			Leaf leaf = new Leaf();
			Element files = item.findElementByPath(context, "data.main.files");
			Element file = files == null ? null : files.getChild("file");
			leaf.version = item.getVersion();
			leaf.lastModified = item.modifiedTs;
			leaf.size = file == null ? -1L : EzcUtils.parseLongOrDefault(file.getAttributeValue("size"), -1L);
			node = leaf;
		}
		node.uid = item.getId();
		node.name = item.getFieldTextSafe(context, "info.main.title");
		node.localReadersCount = countItems(context, item, "workflow.access.lreaders");
		node.localWritersCount = countItems(context, item, "workflow.access.lwriters");
		return node;
	}

	private GetNodeDetailsResult nodeDetails(XmlResponse context, Concern item) {
		GetNodeDetailsResult details = new GetNodeDetailsResult();
		details.uid = item.getId();
		details.name = item.getFieldTextSafe(context, "info.main.title");
		details.type = isLeaf(item) ? "leaf" : "node";
		details.description = item.description;
		details.keywords = item.keywords;
		details.createdBy = item.issuerBk;
		details.creationDate = item.createdTs;
		details.version = item.getVersion();
		details.lastModified = item.modifiedTs;
		details.isPayer = DriveManager.isDrivePayer(context, context.getConcernId());
		if (isLeaf(item)) {
			Element files = item.findElementByPath(context, "data.main.files");
			Element file = files == null ? null : files.getChild("file");
			details.size = file == null ? -1L : EzcUtils.parseLongOrDefault(file.getAttributeValue("size"), -1L);
			details.lastModifier = file == null ? null : file.getAttributeValue("username");
		}
		details.readers = accessMembers(context, item, "workflow.access.lreaders", "reader");
		details.writers = accessMembers(context, item, "workflow.access.lwriters", "writer");
		details.owners = members(context.getSafeManager().getOwners(), "owner");
		List<HistoryEntry> history = new ArrayList<HistoryEntry>();
		List<Access> accesses = new ArrayList<Access>();
		for (Element line : item.getHistory().getDescendants(Filters.element("hline"))) {
			HistoryEntry entry = new HistoryEntry();
			entry.actionId = line.getAttributeValue("actionid");
			entry.timestamp = line.getAttributeValue("modifiedts");
			entry.version = line.getAttributeValue("version");
			entry.issuer = line.getAttributeValue("desk");
			entry.details = line.getAttributeValue("msg");
			history.add(entry);
			if (line.getAttributeValue("fileid") != null) {
				Access access = new Access();
				access.user = entry.issuer;
				access.version = entry.version;
				access.timestamp = entry.timestamp;
				accesses.add(access);
			}
		}
		details.history = history.toArray(new HistoryEntry[history.size()]);
		details.accesses = accesses.toArray(new Access[accesses.size()]);
		return details;
	}

	private static DeleteNodeResult deleteHierarchy(XmlResponse context, Concern node) throws Y3Exception {
		check(ApiCommands.deleteHierarchy(new Element("deletehierarchy").setText(node.getId()), context, true));
		DeleteNodeResult result = new DeleteNodeResult();
		result.count = EzcUtils.parseIntOrDefault(commandResponse(context, "processednodes").getText(), 0);
		return result;
	}

	private static Subscription subscription(Subscription2 current, String usageDrive) {
		if (current == null)
			return null;
		Subscription subscription = new Subscription();
		subscription.subscriptionid = current.getId();
		subscription.validityFrom = current.getStartDate();
		subscription.validityTo = current.getEndDate();
		subscription.isTrial = current.isTrial();
		if (usageDrive == null)
			return subscription;
		List<SubscriptionUsage> usage = new ArrayList<SubscriptionUsage>();
		for (Object key : current.getParams().keySet()) {
			SubscriptionUsage item = new SubscriptionUsage();
			item.key = String.valueOf(key);
			long maximum = current.getLimit(item.key);
			long used = EzcUtils.parseLongOrDefault(CounterStore.readGlobalCounter(usageDrive, item.key.toUpperCase()), 0L);
			item.maximum = String.valueOf(maximum);
			item.current = String.valueOf(used);
			item.remaining = String.valueOf(Math.max(0L, maximum - used));
			usage.add(item);
		}
		subscription.usage = usage.toArray(new SubscriptionUsage[usage.size()]);
		return subscription;
	}
}
