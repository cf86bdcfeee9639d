/*
 * Authenticates users through external identity providers, maps each verified identity to a
 * pairing record, then redirects the browser to a configured web callback with the outcome in the
 * query string. doGet dispatches on request parameters to either a start method or a return
 * handler. A start method stores discovery or pending state (session attributes or the in-memory
 * request cache) and redirects to the provider. A return handler verifies the provider's answer
 * against that stored state, derives a hashed user id and hands it to completeLogin, which picks
 * one of the redirect helpers at the end. None of this works unless init has run without the
 * community licence, since init builds the consumer objects and the callback URLs.
 */
package com.evdavo.ezchttpnet;

import com.google.step2.AuthRequestHelper;
import com.google.step2.AuthResponseHelper;
import com.google.step2.ConsumerHelper;
import com.google.step2.Step2;
import com.google.step2.discovery.IdpIdentifier;
import com.google.step2.openid.ui.UiMessageRequest;
import com.evdavo.openid.ConsumerFactory;
import com.evdavo.ezcnet.ConcernProcessor;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.ezcnet.EmailAddress;
import com.evdavo.ezcnet.LicenceManager;
import com.evdavo.ezcnet.cache.LruCache;
import com.evdavo.ezcnet.ConfigCode;
import com.evdavo.ezcnet.CodeCache;
import com.evdavo.storage.maillink.MailLink;
import com.evdavo.storage.maillink.MailLinks;
import com.evdavo.storage.session.ExternalProviderPairing;
import com.evdavo.storage.session.PairingEntry;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.brickred.socialauth.AuthProvider;
import org.brickred.socialauth.Permission;
import org.brickred.socialauth.Profile;
import org.brickred.socialauth.SocialAuthConfig;
import org.brickred.socialauth.SocialAuthManager;
import org.brickred.socialauth.util.SocialAuthUtil;
import org.openid4java.OpenIDException;
import org.openid4java.consumer.ConsumerManager;
import org.openid4java.consumer.InMemoryConsumerAssociationStore;
import org.openid4java.consumer.VerificationResult;
import org.openid4java.discovery.DiscoveryInformation;
import org.openid4java.discovery.Identifier;
import org.openid4java.message.AuthRequest;
import org.openid4java.message.ParameterList;

/**
 * OpenID consumer servlet (based on OpenID4Java, Step2 and SocialAuth).
 * Flow:
 * - Provider (Google Apps domain, OpenID provider, LinkedIn or Facebook) redirects to this servlet after authentication.
 * - This servlet verifies the response, then interprets the result:
 *   1. Complete pairing: redirect with status=success, token, user and external service (user is logged in).
 *   2. Mail link already paired or not registrable: redirect with status=error and link info.
 *   3. New or incomplete pairing: redirect with status=success and UUID.
 */
public class EzcOpenIdConsumerServlet extends HttpServlet implements Servlet {
	/**
	 * Static, so the callback base URL resolved by the last init is shared by all instances; every
	 * redirect helper puts it in front of its query string.
	 */
	static String redirectBaseUrl = null;
	private String googleAppsRealm;
	private String appDirectRealm;
	private String appDirectOpenIdUrl;
	private ConsumerManager consumerManager;
	/**
	 * Keyed by the id generated in startSocialAuthLogin and read back in handleSocialAuthReturn;
	 * each value holds the SocialAuth manager plus the email and link of that attempt.
	 */
	LruCache pendingRequests;
	SocialAuthConfig socialAuthConfig;
	/**
	 * Callback that SocialAuth providers return to; startSocialAuthLogin appends the response,
	 * reqid and pvd parameters to it.
	 */
	String socialAuthSuccessUrl;

	/**
	 * Step2 helper used only by the Google Apps start and return methods; the other OpenID flows
	 * go through consumerManager.
	 */
	protected ConsumerHelper consumerHelper;

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// Returning here leaves every field unset; doGet and doPost test the same licence flag and
		// answer 501 before any field is used.
		if (LicenceManager.getInstance().isCommunity())
			return;

		// init openid consumer manager
		try {
			this.consumerManager = new ConsumerManager();
		} catch (Exception ex) {
			// A failure here is only logged, and consumerManager stays null.
			Log.logException(ex);
		}
		try {
			// A thrown lookup and an empty value both end at the same fixed default below.
			redirectBaseUrl = ConfigCode.getCodeValue2("SMARTFOLDERS", "yobidrivewebopenidurl");
		} catch (Exception ex) {
			Log.logError("OPENID-CONSUMER-SERVLET -> No web callback url defined, using default localhost:9000");
			redirectBaseUrl = null;
		}
		if (redirectBaseUrl == null || "".equals(redirectBaseUrl)) {
			redirectBaseUrl = "http://localhost:9000/openid-connect";
		}

		// Cache for pending social-auth attempts, created with a size of 1000.
		pendingRequests = new LruCache(1000);
		this.socialAuthConfig = SocialAuthConfig.getDefault();
		try {
			java.util.Properties properties = new java.util.Properties();
			// LinkedIn and Facebook keys and secrets come from the code cache. They are loaded
			// into the default SocialAuth config that every manager this servlet creates is given.
			properties.put("api.linkedin.com.consumer_key",
					CodeCache.getCodeWithFallback("SMARTFOLDERS", "oauthlinkedin", "key", false));
			properties.put("api.linkedin.com.consumer_secret",
					CodeCache.getCodeWithFallback("SMARTFOLDERS", "oauthlinkedin", "secret", false));
			properties.put("graph.facebook.com.consumer_key",
					CodeCache.getCodeWithFallback("SMARTFOLDERS", "oauthfacebook", "key", false));
			properties.put("graph.facebook.com.consumer_secret",
					CodeCache.getCodeWithFallback("SMARTFOLDERS", "oauthfacebook", "secret", false));
			this.socialAuthConfig.load(properties);
			SocialAuthManager manager = new SocialAuthManager();
			manager.setSocialAuthConfig(this.socialAuthConfig);
			try {
				// Any exception from this trial call with a placeholder callback is ignored, so
				// init goes on whatever the call reports.
				manager.getAuthenticationUrl("linkedin", "dummyurl", Permission.AUTHENTICATE_ONLY);
			} catch (Exception e) {
				// dummy test of throwing correct exception
			}
			this.socialAuthSuccessUrl = CodeCache.getCodeWithFallback("SMARTFOLDERS", "socialauth", "successurl",
					false);
			if (this.socialAuthSuccessUrl == null || "".equals(this.socialAuthSuccessUrl)) {
				Log.logError("OPENID-CONSUMER-SERVLET -> No socialauth success callback url defined, using default localhost");
				this.socialAuthSuccessUrl = "http://local.appserver.example:8080/proxy/openid-consumer";
			}
		} catch (Exception e) {
			// Any failure while loading the SocialAuth settings aborts servlet start-up.
			throw new ServletException("Unable to initialize openId servlet");
		}
		// Realm sent with Google Apps requests; it falls back to a fixed default when unset or
		// empty.
		googleAppsRealm = CodeCache.getCodeWithFallback("SMARTFOLDERS", "googleappsrealm", null, false);
		if (googleAppsRealm == null || "".equals(googleAppsRealm)) {
			googleAppsRealm = "http://local.appserver.example:8080";
		}
		// The AppDirect realm and OpenID URL have no defaults; a null or empty URL makes the
		// AppDirect start branch in doGet unreachable.
		appDirectRealm = CodeCache.getCodeWithFallback("SMARTFOLDERS", "appdirectrealm", null, false);
		appDirectOpenIdUrl = CodeCache.getCodeWithFallback("SMARTFOLDERS", "appdirectopenidurl", null, false);
		// The association store is in memory, so Step2 associations last only as long as this
		// instance.
		this.consumerHelper = new ConsumerFactory(new InMemoryConsumerAssociationStore()).createConsumerHelper();
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		if (LicenceManager.getInstance().isCommunity()) {
			response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
			return;
		}
		// Order of tests matters: a domain parameter, or open_id_url=googleapps, starts Google
		// Apps login whatever else is present, and a provider=googleapps return is handled before
		// the generic routing.
		String domain = request.getParameter("domain");
		String openIdUrl = request.getParameter("open_id_url");
		if (domain != null || "googleapps".equals(openIdUrl)) {
			startGoogleAppsLogin(domain, request, response);
			return;
		}
		String provider = request.getParameter("provider");
		if ("googleapps".equals(provider)) {
			handleGoogleAppsReturn(request, response);
			return;
		}
		Log.logWithWriter("SMARTFOLDERS",
				"openIdUrl=" + openIdUrl + ", provider=" + provider, 0, null);
		// No open_id_url means a provider return. response=1 marks the SocialAuth callback built
		// in startSocialAuthLogin, provider=appdirect marks an AppDirect return, and anything else
		// is treated as a generic OpenID return.
		if (openIdUrl == null || "".equals(openIdUrl)) {
			if ("1".equals(request.getParameter("response"))) {
				handleSocialAuthReturn(request, response);
			} else if ("appdirect".equals(provider)) {
				handleAppDirectReturn(request, response);
			} else {
				handleOpenIdReturn(request, response);
			}
			return;
		}
		// Matched ignoring case and passed on unchanged as the SocialAuth provider id.
		if ("linkedin".equalsIgnoreCase(openIdUrl) || "facebook".equalsIgnoreCase(openIdUrl)) {
			startSocialAuthLogin(request, response, openIdUrl);
			return;
		}
		// Only these two fixed provider URLs, or a URL starting with the configured AppDirect URL
		// when provider=appdirect, start an OpenID login; any other open_id_url ends in an error
		// redirect.
		if ("https://www.google.com/accounts/o8/id".equals(openIdUrl)
				|| "http://me.yahoo.com/".equals(openIdUrl) || ("appdirect".equals(provider)
						&& appDirectOpenIdUrl != null && !"".equals(appDirectOpenIdUrl) && openIdUrl.startsWith(appDirectOpenIdUrl))) {
			if ("appdirect".equals(provider)) {
				startAppDirectLogin(request, response, openIdUrl, appDirectRealm);
			} else {
				startOpenIdLogin(request, response, openIdUrl);
			}
			return;
		}
		redirectWithError(response);
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		if (LicenceManager.getInstance().isCommunity()) {
			response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
			return;
		}
		// POST accepts only the Google Apps return, since the provider may deliver its assertion
		// by form post.
		String provider = request.getParameter("provider");
		if ("googleapps".equals(provider)) {
			handleGoogleAppsReturn(request, response);
			return;
		}
		redirectWithError(response);
	}

	/**
	 * Start OpenID login with an OpenID provider URL.
	 */
	private void startOpenIdLogin(HttpServletRequest request, HttpServletResponse response,
			String userSuppliedString) throws IOException {
		// Passes a null realm, so no realm override is applied to the request.
		startOpenIdLoginWithRealm(request, response, userSuppliedString, null);
	}

	/**
	 * Start OpenID login with an OpenID provider URL, optionally using a Realm.
	 * Stores requested email and mail link UID in the session for later association.
	 */
	private void startOpenIdLoginWithRealm(HttpServletRequest request, HttpServletResponse response,
			String userSuppliedString, String realm) throws IOException {
		try {
			String provider = request.getParameter("provider");
			if (provider == null) {
				provider = "externalprovider";
			}
			// The provider parameter rides on the return URL so it comes back among the response
			// parameters; e.g. with no provider parameter the return URL ends in
			// ?provider=externalprovider.
			String returnToUrl = request.getRequestURL().toString() + "?provider=" + URLEncoder.encode(provider, "UTF-8");
			String email = request.getParameter("email");
			if (email == null) {
				email = "";
			}
			String link = request.getParameter("link");
			if (link == null) {
				link = "";
			}
			// These attributes tie the optional email and mail link to this attempt. Removing them
			// when absent stops values from an earlier attempt in the same session from reaching
			// the return handler.
			if (email != null && !"".equals(email)) {
				request.getSession().setAttribute("openid-link-email", email);
			} else {
				request.getSession().removeAttribute("openid-link-email");
			}
			if (link != null && !"".equals(link)) {
				request.getSession().setAttribute("openid-link-uid", link);
			} else {
				request.getSession().removeAttribute("openid-link-uid");
			}

			// Perform discovery on the user-supplied identifier
			@SuppressWarnings("unchecked")
			List<DiscoveryInformation> discoveries = consumerManager.discover(userSuppliedString);

			// Attempt to associate with the OpenID provider
			DiscoveryInformation discovered = consumerManager.associate(discoveries);

			// Store the discovery information in the user's session
			request.getSession().setAttribute("openid-disc", discovered);

			// Obtain a AuthRequest message to be sent to the OpenID provider
			AuthRequest authReq = consumerManager.authenticate(discovered, returnToUrl);

			if (realm != null) {
				authReq.setRealm(realm);
			}

			// Redirect user (GET method)
			response.sendRedirect(authReq.getDestinationUrl(true));

		} catch (OpenIDException e) {
			// Discovery, association and authentication failures all become a plain error
			// redirect.
			redirectWithError(response);
		}
	}

	/**
	 * Start AppDirect OpenID login, optionally using a Realm.
	 */
	private void startAppDirectLogin(HttpServletRequest request, HttpServletResponse response,
			String userSuppliedString, String realm) throws IOException {
		try {
			String provider = "appdirect";
			String returnToUrl = request.getRequestURL().toString() + "?provider=" + URLEncoder.encode(provider, "UTF-8");
			// Clearing both attributes means an AppDirect return always reaches completeLogin with
			// no email or link.
			request.getSession().removeAttribute("openid-link-email");
			request.getSession().removeAttribute("openid-link-uid");

			// Discover AppDirect OpenID endpoint
			@SuppressWarnings("unchecked")
			List<DiscoveryInformation> discoveries = consumerManager.discover(userSuppliedString);
			DiscoveryInformation discovered = consumerManager.associate(discoveries);
			// Same session key as the generic flow; handleAppDirectReturn reads it back from
			// there.
			request.getSession().setAttribute("openid-disc", discovered);

			AuthRequest authReq = consumerManager.authenticate(discovered, returnToUrl);

			if (realm != null) {
				authReq.setRealm(realm);
			}

			response.sendRedirect(authReq.getDestinationUrl(true));

		} catch (OpenIDException e) {
			redirectWithError(response);
		}
	}

	/**
	 * Handle AppDirect (OpenID 2.0) return.
	 * Verifies the response and completes the login with the email and mail link kept in the session.
	 */
	private void handleAppDirectReturn(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		try {
			ParameterList responselist = new ParameterList(request.getParameterMap());
			DiscoveryInformation discovered = (DiscoveryInformation) request.getSession().getAttribute("openid-disc");

			// Verification compares the receiving URL with the return URL sent out, so the query
			// string is appended unchanged.
			StringBuffer receivingURL = request.getRequestURL();
			String queryString = request.getQueryString();
			if (queryString != null && queryString.length() > 0) {
				receivingURL.append("?").append(request.getQueryString());
			}

			// Verify the response; ConsumerManager needs to be the same
			// instance used to place the authentication request
			VerificationResult verification = consumerManager.verify(receivingURL.toString(),
					responselist, discovered);

			Identifier verified = verification.getVerifiedId();
			if (verified != null) {
				// The provider value is the one placed on the return URL by startAppDirectLogin; a
				// missing parameter becomes an empty string.
				String provider = "";
				if (responselist.getParameter("provider") != null) {
					provider = responselist.getParameter("provider").getValue();
					if (provider == null) {
						provider = "";
					}
				}
				String requestedEmail = (String) request.getSession().getAttribute("openid-link-email");
				String requestedLink = (String) request.getSession().getAttribute("openid-link-uid");
				String firstName = null;
				String lastName = null;
				// The identifier is hashed together with the fixed provider name, whereas the
				// generic flow hashes the identifier alone. Names stay null because none are
				// requested.
				String userId = makeExternalUserId("appdirect", verified.getIdentifier());
				Log.logWithWriter("SMARTFOLDERS", "OpenIdAppDirect: identifier=" + verified.getIdentifier(),
						0, null);
				completeLogin(request, response, userId, provider, requestedEmail, requestedLink, firstName,
						lastName, false);
			} else {
				redirectWithError(response);
			}

		} catch (OpenIDException e) {
			redirectWithError(response);
		}
	}

	/**
	 * Handle generic OpenID return (non-AppDirect).
	 */
	private void handleOpenIdReturn(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		try {
			ParameterList response_ = new ParameterList(request.getParameterMap());
			DiscoveryInformation discovered = (DiscoveryInformation) request.getSession().getAttribute("openid-disc");

			StringBuffer receivingURL = request.getRequestURL();
			String queryString = request.getQueryString();
			if (queryString != null && queryString.length() > 0) {
				receivingURL.append("?").append(request.getQueryString());
			}

			VerificationResult verification = consumerManager.verify(receivingURL.toString(), response_,
					discovered);

			Identifier verified = verification.getVerifiedId();
			if (verified != null) {
				String provider = "";
				if (response_.getParameter("provider") != null) {
					provider = response_.getParameter("provider").getValue();
					if (provider == null) {
						provider = "";
					}
				}
				String requestedEmail = (String) request.getSession().getAttribute("openid-link-email");
				String requestedLink = (String) request.getSession().getAttribute("openid-link-uid");
				// Hashes the identifier alone, so the same identifier maps to the same key
				// whatever provider value came back.
				String userId = getIdentityKey(verified);
				completeLogin(request, response, userId, provider, requestedEmail, requestedLink, null,
						null, false);
			} else {
				redirectWithError(response);
			}

		} catch (OpenIDException e) {
			redirectWithError(response);
		}
	}

	/**
	 * Chooses the final redirect from the pairing stored for userId. With no pairing it creates a
	 * pending one and may register directly. With a pairing that is not complete it reports the
	 * uuid. With a complete one it resolves the user token. allowLink is true only on the Google
	 * Apps return, where the email comes from the provider.
	 */
	private void completeLogin(HttpServletRequest request, HttpServletResponse response, String userId,
			String externalProvider, String requestedEmail, String link, String firstName, String lastName,
			boolean allowLink) throws IOException {
		// Nulls become empty strings, so the email-and-link tests below only need to compare with
		// "".
		if (requestedEmail == null) {
			requestedEmail = "";
		}
		if (link == null) {
			link = "";
		}
		Object entry = null;
		try {
			// A lookup failure ends in an error redirect instead of being treated as a new user.
			entry = (entry = ExternalProviderPairing.loadEntry(userId));
		} catch (Exception e1) {
			redirectWithError(response);
			return;
		}
		if (entry == null) {
			try {
				// The remote address and host fill the session key and user id of the response
				// context that registerDirect and lookupPairing receive.
				XmlResponse xml = new XmlResponse("SMARTFOLDERS");
				xml.setSessionKey(request.getRemoteAddr());
				xml.setUserId(request.getRemoteHost());
				// The pending pairing is created before any branch, so even the plain
				// redirectSuccess case leaves a record for the next login to find.
				ExternalProviderPairing.createPending(userId, externalProvider);
				// Direct registration: a nonzero result, or no user found afterwards, ends in an
				// error redirect; otherwise the user is logged in under the provider's email.
				if (allowLink && requestedEmail != null && !"".equals(requestedEmail)) {
					int res = ExternalProviderPairing.registerDirect(xml, userId, requestedEmail, firstName,
							lastName);
					if (res != 0) {
						redirectWithError(response);
						return;
					}
					String linkedUser = ExternalProviderPairing.findUser(userId);
					if (linkedUser == null) {
						redirectWithError(response);
						return;
					}
					redirectLoggedIn(response, linkedUser, requestedEmail, externalProvider);
					return;
				}
				// Names are stored only when the provider supplied at least one of them.
				if (firstName != null || lastName != null) {
					ExternalProviderPairing.updateNames(userId, firstName, lastName);
				}
				if (link != null && !"".equals(link) && requestedEmail != null
						&& !"".equals(requestedEmail)) {
					// The mail link counts only if it exists and its drive equals the requested
					// email; otherwise control falls through to redirectSuccess.
					MailLink mailLink = MailLinks.findLink(link);
					if (mailLink != null && requestedEmail.equals(mailLink.getDrive())) {
						new EmailAddress(requestedEmail);
						// An existing pairing for the email leads to the link prompt instead of a
						// second registration. registerWithUrl returning 0 means success; any
						// other value also leads to the prompt.
						if (ExternalProviderPairing.lookupPairing(xml, requestedEmail) != null) {
							redirectLinkPrompt(response, requestedEmail, link);
							return;
						}
						int res = ExternalProviderPairing.registerWithUrl(userId, requestedEmail, "",
								"", "", link);
						if (res == 0) {
							redirectSuccessWithEmail(response, userId, requestedEmail, link);
						} else {
							redirectLinkPrompt(response, requestedEmail, link);
						}
						return;
					}
				}
			} catch (Exception e1) {
				redirectWithError(response);
				return;
			}
			// Reached when no registration happened; only the hashed id is returned, as uuid.
			redirectSuccess(response, userId);
			return;
		}
		{
			// TODO: Update and/or do verify associated email
			if (!"complete".equals(((PairingEntry) entry).getStatus())) {
				if (link != null && !"".equals(link) && requestedEmail != null
						&& !"".equals(requestedEmail)) {
					redirectSuccessWithEmail(response, userId, requestedEmail, link);
				} else {
					redirectSuccess(response, userId);
				}
				return;
			}

			// Registered with openid
			String userAndAuth = "";
			try {
				// For a complete pairing, findUser yields the token that the logged-in redirects
				// send; a lookup failure ends in an error redirect.
				userAndAuth = ExternalProviderPairing.findUser(userId);
			} catch (Exception e) {
				redirectWithError(response);
				return;
			}
			// With no user behind a complete pairing, a request that came with both email and link
			// gets the link prompt; anything else gets an error.
			if (userAndAuth == null) {
				// Strange
				if (link != null && !"".equals(link) && requestedEmail != null
						&& !"".equals(requestedEmail)) {
					redirectLinkPrompt(response, requestedEmail, link);
				} else {
					redirectWithError(response);
				}

			} else {
				if (link != null && !"".equals(link) && requestedEmail != null
						&& !"".equals(requestedEmail)) {
					// The user value is the email stored on the pairing, while the requested email
					// and link are echoed as separate parameters.
					redirectLoggedInWithEmail(response, userAndAuth, ((PairingEntry) entry).getEmail(),
							requestedEmail, link, externalProvider);
				} else {
					redirectLoggedIn(response, userAndAuth, ((PairingEntry) entry).getEmail(),
							externalProvider);
				}
			}
		}

	}

	/**
	 * Keeps the return-leg state in pendingRequests instead of the session. The generated id
	 * travels in the callback URL as reqid, and the provider travels as pvd. The email and link
	 * request parameters are kept in the providerId and callbackUrl fields of the cached object.
	 */
	private void startSocialAuthLogin(HttpServletRequest request, HttpServletResponse response, String providerId)
			throws IOException {
		try {
			SocialAuthManager manager = new SocialAuthManager();
			manager.setSocialAuthConfig(this.socialAuthConfig);
			String requestId = ConcernProcessor.generateId();
			String authenticationUrl = manager.getAuthenticationUrl(providerId,
					this.socialAuthSuccessUrl + "?response=1&reqid=" + requestId + "&pvd=" + providerId,
					Permission.AUTHENTICATE_ONLY);
			SocialAuthSession authSession = new SocialAuthSession(this);
			authSession.providerId = request.getParameter("email");
			authSession.callbackUrl = request.getParameter("link");
			authSession.authManager = manager;
			pendingRequests.put(requestId, authSession);
			response.sendRedirect(authenticationUrl);
			return;
		} catch (Exception e) {
		}
		// Reached only when an exception was swallowed above, since a successful redirect returns
		// first.
		redirectWithError(response);
	}

	private void handleSocialAuthReturn(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		try {
			String requestId = request.getParameter("reqid");
			// An unknown or missing reqid leaves authSession null; the resulting
			// NullPointerException is caught below and ends in an error redirect.
			SocialAuthSession authSession = (SocialAuthSession) pendingRequests.get(requestId);
			AuthProvider provider = authSession.authManager.connect(SocialAuthUtil.getRequestParametersMap(request));
			Profile profile = provider.getUserProfile();
			// pvd must match the profile's provider ignoring case; e.g. pvd=linkedin with a
			// profile from facebook ends in an error. Without pvd, the profile's own provider is
			// used.
			String overrideProviderId = request.getParameter("pvd");
			if (overrideProviderId == null) {
				overrideProviderId = profile.getProviderId();
			} else if (!overrideProviderId.equalsIgnoreCase(profile.getProviderId())) {
				redirectWithError(response);
				return;
			}
			// Hashed together with the provider name, as in the AppDirect and Google Apps flows.
			String userId = makeExternalUserId(overrideProviderId, profile.getValidatedId());
			System.out.println(overrideProviderId + "-" + profile.getValidatedId());
			// allowLink is false, so social logins never take the direct registration path; the
			// email and link saved at start are passed as the requested values.
			completeLogin(request, response, userId, overrideProviderId, authSession.providerId,
					authSession.callbackUrl, profile.getFirstName(), profile.getLastName(), false);
			return;
		} catch (Exception e) {
		}
		redirectWithError(response);
	}

	/**
	 * Used only by the generic OpenID return.
	 */
	private String getIdentityKey(org.openid4java.discovery.Identifier verified) {
		return ExternalProviderPairing.hashId(verified.getIdentifier());
	}

	/**
	 * Used by the AppDirect, Google Apps and SocialAuth returns.
	 */
	private String makeExternalUserId(String provider, String remoteId) {
		return ExternalProviderPairing.hashPair(provider, remoteId);
	}

	/**
	 * Discovers the identity provider for the domain through Step2 and requests email and name
	 * attributes plus an icon UI extension. It stores the discovery under the session key
	 * "discovered" and redirects to the provider. Any failure is printed and turned into an error
	 * redirect, and a failure of that redirect is itself ignored.
	 */
	void startGoogleAppsLogin(String domain, HttpServletRequest req, HttpServletResponse resp) {
		try {
			IdpIdentifier userSuppliedIdentifier = new IdpIdentifier(domain);
			String realm = googleAppsRealm;
			// provider=googleapps on the return URL is what routes the provider's GET or POST back
			// to handleGoogleAppsReturn.
			String returnUrl = req.getRequestURL().toString() + "?provider=googleapps";

			HttpSession session = req.getSession();
			AuthRequestHelper helper = consumerHelper.getAuthRequestHelper(userSuppliedIdentifier, returnUrl);
			requestAxAttributes(helper);
			AuthRequest authReq = helper.generateRequest();
			// The realm is always set from configuration here, unlike the generic flow.
			authReq.setRealm(realm);

			// Add extension to request icon
			UiMessageRequest uiReq = new UiMessageRequest();
			uiReq.setIconRequest(true);
			authReq.addExtension(uiReq);

			// Get the discovery info and store it
			session.setAttribute("discovered", helper.getDiscoveryInformation());

			// Send the authentication request to the Idp
			resp.sendRedirect(authReq.getDestinationUrl(true));
		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				redirectWithError(resp);
			} catch (Exception ignLast) {
			}
		}

		return;
	}

	void requestAxAttributes(AuthRequestHelper authRequestHelper) {
		// All three attributes are marked required; handleGoogleAppsReturn reads the same three
		// from the verified response.
		authRequestHelper.requestAxAttribute(Step2.AxSchema.EMAIL, true)
				.requestAxAttribute(Step2.AxSchema.FIRST_NAME, true)
				.requestAxAttribute(Step2.AxSchema.LAST_NAME, true);
	}

	/**
	 * Verifies the response against the discovery that startGoogleAppsLogin stored in this
	 * session. It then completes login with the claimed id hashed with "googleapps". allowLink is
	 * true, so a new user whose email came back is registered directly; no mail link is ever
	 * passed.
	 */
	void handleGoogleAppsReturn(HttpServletRequest req, HttpServletResponse resp) {
		try {
			HttpSession session = req.getSession();

			ParameterList openIdResp = Step2.getParameterList(req);

			String receivingUrl = getRequestUrlWithQuery(req);

			DiscoveryInformation discovered = (DiscoveryInformation) session.getAttribute("discovered");
			AuthResponseHelper helper = consumerHelper.verify(receivingUrl, openIdResp, discovered);
			if (helper.getAuthResultType() == AuthResponseHelper.ResultType.AUTH_SUCCESS) {
				String id = helper.getClaimedId().toString();
				String email = helper.getAxFetchAttributeValue(Step2.AxSchema.EMAIL);
				String firstName = helper.getAxFetchAttributeValue(Step2.AxSchema.FIRST_NAME);
				String lastName = helper.getAxFetchAttributeValue(Step2.AxSchema.LAST_NAME);

				completeLogin(req, resp, makeExternalUserId("googleapps", id), "googleapps", email,
						null, // No link
						firstName, lastName, true);
			} else {
				redirectWithError(resp);
			}
		} catch (Exception ex) {
			try {
				redirectWithError(resp);
			} catch (Exception ignLast) {
			}
		}
		return;
	}

	// Receiving URL including the query string, as needed for verification
	String getRequestUrlWithQuery(HttpServletRequest req) {
		return Step2.getUrlWithQueryString(req);
	}

	/**
	 * Bare error redirect, used for every failure that carries no email or link.
	 */
	private void redirectWithError(HttpServletResponse response) throws IOException {
		response.sendRedirect(redirectBaseUrl +
				"?" + "status" + "=" + "error");
	}

	private void redirectLinkPrompt(HttpServletResponse response, String email, String link) throws IOException {
		// Shares status=error with redirectWithError but adds the email and link, both
		// URL-encoded; e.g. an email of "a b+c" becomes "a+b%2Bc".
		response.sendRedirect(redirectBaseUrl +
				"?" + "status" + "=" + "error" + "&" + "email" + "=" + URLEncoder.encode(email, "UTF-8") + "&"
				+ "link" + "=" + URLEncoder.encode(link, "UTF-8"));
	}

	private void redirectLoggedIn(HttpServletResponse response, String userAndAuth, String email, String externalProvider)
			throws IOException {
		// The token, email and provider are appended as given, without the URL encoding that
		// redirectLoggedInWithEmail applies to its email values.
		response.sendRedirect(redirectBaseUrl +
				"?" + "status" + "=" + "success" + "&" + "token" + "=" + userAndAuth + "&"
				+ "user" + "=" + email + "&" + "extsvc" + "=" + externalProvider);
	}

	private void redirectLoggedInWithEmail(HttpServletResponse response, String userAndAuth, String email,
			String requestedEmail, String link, String externalProvider) throws IOException {
		response.sendRedirect(redirectBaseUrl +
				"?" + "status" + "=" + "success" + "&" + "token" + "=" + userAndAuth + "&"
				+ "user" + "=" + URLEncoder.encode(email, "UTF-8") + "&" + "email" + "=" + URLEncoder.encode(requestedEmail, "UTF-8") + "&" + "link" + "="
				+ URLEncoder.encode(link, "UTF-8") + "&" + "extsvc" + "=" + externalProvider);
	}

	private void redirectSuccess(HttpServletResponse response, String userId) throws IOException {
		// The hashed id is appended as is; e.g. userId abc gives the base URL followed by
		// ?status=success&uuid=abc.
		response.sendRedirect(redirectBaseUrl +
				"?" + "status" + "=" + "success" + "&" + "uuid" + "=" + userId);
	}

	private void redirectSuccessWithEmail(HttpServletResponse response, String userId, String requestedEmail,
			String link) throws IOException {
		// Same as redirectSuccess, with the requested email and link added in URL-encoded form.
		response.sendRedirect(redirectBaseUrl +
				"?" + "status" + "=" + "success" + "&" + "uuid" + "=" + userId + "&" + "email" + "="
				+ URLEncoder.encode(requestedEmail, "UTF-8") + "&" + "link" + "=" + URLEncoder.encode(link, "UTF-8"));
	}
}
