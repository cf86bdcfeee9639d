/*
 * Builds the userconfig XML element sent to a client, reading URLs and properties from ConfigCode,
 * session data from the XmlResponse and user data from the credentials. buildElement appends
 * children in a fixed order: user-specific entries only for non-anonymous, non-password-protected
 * access, then bot config, URL and property entries, plugin versions, a drive configuration block
 * when a safe manager is present, and finally client codes parsed from a stored string and
 * resolved through CodeCache. A Throwable raised on the way is logged against the concern id, and
 * the element built so far is still returned.
 */
import com.evdavo.ezcnet.EzcCustomSuperClass;
import com.evdavo.ezcnet.ConfigCode;
import com.evdavo.ezcnet.CodeCache;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.ImportHandler;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.PluginVersionCache;
import com.evdavo.ezcnet.UserCredentials;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.storage.billing.SubscriptionService;

import org.jdom2.Element;

/**
 * Supplies the default configuration element by overriding buildElement from EzcCustomSuperClass.
 */
public class EzcDefaultConfigServices extends EzcCustomSuperClass implements ImportHandler {
	/**
	 * Builds the configuration element.
	 * 
	 * @param response
	 *            the response
	 * @param user
	 *            the user credentials
	 * @param password
	 *            the password
	 * @param passwordProtected
	 *            the password protected flag
	 * @return the element
	 */
	@Override
	public Element buildElement(XmlResponse response, UserCredentials user, String password, boolean passwordProtected, boolean adminUser) {
		Element config = new Element("userconfig");

		String serverFiltering = null;
		try {
			// Host, addr, the user element and clientconfig are added only when the request is
			// neither password protected nor anonymous; the entries after this block are added
			// regardless.
			if (!passwordProtected && !user.isAnonymous()) {
				Element userDirectory = new Element("host");
				userDirectory.setText(response.getUserId());
				config.addContent(userDirectory);

				Element addr = new Element("addr");
				addr.setText(response.getSessionKey());
				config.addContent(addr);

				config.addContent(user.toElement());

				config.addContent(
						ConfigCode.getElementOrDefault(response.getConcernId(), "clientconfig", user.getUserId(), password));
			}
			// Bot configuration passes the fixed string botconfig as the tag and both credential
			// arguments, whereas clientconfig passes the user's id and password.
			config.addContent(ConfigCode.getElementOrDefault(response.getConcernId(), "botconfig", "botconfig", "botconfig"));
			// These URLs are read here but appended later, after the manager URL, so the child
			// order differs from the read order.
			String rssurl = ConfigCode.getRssUrl();
			String icalurl = ConfigCode.getIcalUrl();
			String webfolderurl = ConfigCode.getWebFolderUrl();
			String emaillinkurl = ConfigCode.getEmailLinkUrl();
			Element emaillinkElement = new Element("emaillinkurl");
			emaillinkElement.setText(emaillinkurl);
			config.addContent(emaillinkElement);

			String backendurl = ConfigCode.getBackendUrl();
			Element backendurlElement = new Element("backendurl");
			backendurlElement.setText(backendurl);
			config.addContent(backendurlElement);

			String resourceurl = ConfigCode.getResourceUrl();
			// An empty base is sent as empty; a non-empty base goes through
			// EzcUtils.addTrailingSlash and then gets desks/, the concern id or its default, and a
			// final slash appended.
			if (!"".equals(resourceurl)) {
				resourceurl = EzcUtils.addTrailingSlash(resourceurl) + "desks/" + response.getConcernIdOrDefault() + "/";
			}
			Element resourceurlElement = new Element("resourceurl");
			resourceurlElement.setText(resourceurl);
			config.addContent(resourceurlElement);

			String viewerurl = ConfigCode.getViewerUrl();
			Element viewerurlElement = new Element("viewerurl");
			viewerurlElement.setText(viewerurl);
			config.addContent(viewerurlElement);

			String manager = ConfigCode.getManagerUrl();
			Element managerUrlElement = new Element("managerurl");
			managerUrlElement.setText(manager);
			config.addContent(managerUrlElement);

			Element rssurlElement = new Element("rssurl");
			rssurlElement.setText(rssurl);
			config.addContent(rssurlElement);

			Element icalurlElement = new Element("icalurl");
			icalurlElement.setText(icalurl);
			config.addContent(icalurlElement);

			Element webfolderurlElement = new Element("webfolderurl");
			webfolderurlElement.setText(webfolderurl);
			config.addContent(webfolderurlElement);

			String emailIntegrationEnabled = ConfigCode.getProperty("emailintegration-enabled");
			// A missing property becomes an empty string, so the element is still emitted with
			// empty text; the next two properties are handled the same way.
			emailIntegrationEnabled = emailIntegrationEnabled == null ? "" : emailIntegrationEnabled;
			Element emailIntegrationStatutElement = new Element("emailintegration");
			emailIntegrationStatutElement.setText(emailIntegrationEnabled);
			config.addContent(emailIntegrationStatutElement);

			String emailIntegrationUser = ConfigCode.getProperty("emailintegration-user");
			emailIntegrationUser = emailIntegrationUser == null ? "" : emailIntegrationUser;
			Element emailIntegrationUserElement = new Element("emailintegrationuser");
			emailIntegrationUserElement.setText(emailIntegrationUser);
			config.addContent(emailIntegrationUserElement);

			String servicename = ConfigCode.getProperty("servicename");
			servicename = servicename == null ? "" : servicename;
			Element servicenameElement = new Element("servicename");
			servicenameElement.setText(servicename);
			config.addContent(servicenameElement);

			Element nodeIdElement = new Element("nodeid");
			nodeIdElement.setText(response.getConcernId());
			config.addContent(nodeIdElement);

			serverFiltering = "2";

			Element serverFilteringElement = new Element("serverfiltering");
			serverFilteringElement.setText(serverFiltering);
			config.addContent(serverFilteringElement);

			// PluginVersionCache writes its entries straight into config, so they sit between
			// serverfiltering and the drive block.
			PluginVersionCache.appendVersions(response, config);

			// Now Set Safes
			if (response.getSafeManager() != null) {
				// Children end up in the order isdriveblocked, maxspace (owners only),
				// issafeowner, issecured, haskey.
				Element driveConfig = new Element("driveconfiguration");
				Element safeOwner = new Element("issafeowner");
				Element issafe = new Element("issecured");
				Element haskey = new Element("haskey");
				Element isDriveBlocked = new Element("isdriveblocked");

				// Check for drive blockage
				boolean isDriveExpired = SubscriptionService.isSubscriptionExpired(response.getConcernId());
				// Flags use 1 and 0 as text; here 1 means the concern's subscription has expired.
				isDriveBlocked.setText(isDriveExpired ? "1" : "0");
				driveConfig.addContent(isDriveBlocked);

				haskey.setText(response.getSafeManager().isKeyAccessible(response.getSafeManager().getUserKeyId()) ? "1" : "0");
				// issecured is 1 for any safe lock value above zero, and 0 otherwise.
				issafe.setText(response.getSafeManager().getSafeLock() > 0 ? "1" : "0");

				if (response.getSafeManager().isOwner(response.getWorkspace())) {
					safeOwner.setText("1");

					Element maxSpaceElement = new Element("maxspace");
					maxSpaceElement.setText("2");
					driveConfig.addContent(maxSpaceElement);
				} else {
					safeOwner.setText("0");
				}
				driveConfig.addContent(safeOwner);
				driveConfig.addContent(issafe);
				driveConfig.addContent(haskey);

				config.addContent(driveConfig);
			}

			String clientCodesString = ConfigCode.getCodeValue(response.getConcernId(), "clientcodes", "n/a",
					Boolean.TRUE);
			// A null code value becomes empty and is trimmed, so the split yields only a blank
			// segment and an empty clientcodes element is added.
			clientCodesString = clientCodesString == null ? "" : clientCodesString;
			clientCodesString = clientCodesString.trim();
			
			Element clientCodesElement = new Element("clientcodes");
			// Example: <code id="a" key="b"/> splits into "" and ' id="a" key="b"/>'; the blank
			// part is skipped, id is a, key is b, and the child is named a-b with the text
			// CodeCache returns.
			String[] clientCodes = clientCodesString.split("<code");
			for (String codeDef : clientCodes) {
				if (!"".equals(codeDef.trim())) {
					String id = "";
					int idOffet = codeDef.indexOf("id=\"");
					// The offset must be above zero, so an id attribute at the very start of a
					// segment is not read and that segment is skipped as having no id.
					if (idOffet > 0) {
						id = codeDef.substring(idOffet + 4, codeDef.indexOf("\"", idOffet + 4));
					}
					if ("".equals(id)) {
						continue;
					}

					String key = "";
					int keyOffet = codeDef.indexOf("key=\"");
					// A missing key leaves key empty, giving an element name such as a- for id a.
					if (keyOffet > 0) {
						key = codeDef.substring(keyOffet + 5, codeDef.indexOf("\"", keyOffet + 5));
					}
					String code = CodeCache.getCode(response, id, key, false);
					Element clientCodeDef = new Element(id + "-" + key);
					clientCodeDef.setText(code);
					clientCodesElement.addContent(clientCodeDef);
				}
			}
			config.addContent(clientCodesElement);

		} catch (Throwable thr) {
			Log.logExceptionFor(thr, response.getConcernId());
		}
		return config;
	}
}
