/*
 * Serves a subscriber registration and payment flow as HTML pages built from template files.
 * handleRequest reads template names and resource keys from the config element, then branches on
 * the action string. requestform checks a signed, expiring token and pre-fills the form from the
 * stored profile. checkform validates the submitted fields, picks a VAT-dependent confirmation
 * template, creates a payment and updates the profile, while the two other actions render fixed
 * templates. Branches that pass their checks end in renderTemplate, which loads the file, swaps
 * **NAME** placeholders for values and URLs, and writes the page with caching disabled.
 */
import com.evdavo.ezcnet.EzcCustomSuperClass;
import com.evdavo.ezcnet.FileUtils;
import com.evdavo.ezcnet.Constants;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.Base64Codec;
import com.evdavo.ezcnet.ConfigCode;
import com.evdavo.ezcnet.ImportHandler;
import com.evdavo.ezcnet.cache.UrlUtils;
import com.evdavo.storage.account.AccountManager;
import com.evdavo.storage.account.Subscriber;
import com.evdavo.storage.payment.PaymentManager;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom2.Element;

/**
 * Keeps no per-request instance state; everything a request needs travels through method
 * parameters, so one instance can serve any request.
 */
public class EzcDefaultHttpProcessor extends EzcCustomSuperClass implements ImportHandler {
	/**
	 * Country names in the order the select list shows them; entries containing an ampersand are
	 * already written as &amp; so they can be inserted straight into HTML, and buildCountryOptions
	 * allows for that when marking the selected entry.
	 */
	private static String[] countryNames = {"Afganistan","Albania","Algeria","American Samoa","Andorra","Angola",
			"Anguilla","Antigua &amp; Barbuda","Argentina","Armenia","Aruba","Australia","Austria","Azerbaijan",
			"Bahamas","Bahrain","Bangladesh","Barbados","Belarus","Belgium","Belize","Benin","Bermuda","Bhutan",
			"Bolivia","Bonaire","Bosnia &amp; Herzegovina","Botswana","Brazil","British Indian Ocean Ter","Brunei",
			"Bulgaria","Burkina Faso","Burundi","Cambodia","Cameroon","Canada","Canary Islands","Cape Verde",
			"Cayman Islands","Central African Republic","Chad","Channel Islands","Chile","China","Christmas Island",
			"Cocos Island","Colombia","Comoros","Congo","Cook Islands","Costa Rica","Cote DIvoire","Croatia",
			"Cuba","Curaco","Cyprus","Czech Republic","Denmark","Djibouti","Dominica","Dominican Republic",
			"East Timor","Ecuador","Egypt","El Salvador","Equatorial Guinea","Eritrea","Estonia","Ethiopia",
			"Falkland Islands","Faroe Islands","Fiji","Finland","France","French Guiana","French Polynesia",
			"French Southern Ter","Gabon","Gambia","Georgia","Germany","Ghana","Gibraltar","Great Britain",
			"Greece","Greenland","Grenada","Guadeloupe","Guam","Guatemala","Guinea","Guyana","Haiti","Hawaii",
			"Honduras","Hong Kong","Hungary","Iceland","India","Indonesia","Iran","Iraq","Ireland","Isle of Man",
			"Israel","Italy","Jamaica","Japan","Jordan","Kazakhstan","Kenya","Kiribati","Korea North",
			"Korea Sout","Kuwait","Kyrgyzstan","Laos","Latvia","Lebanon","Lesotho","Liberia","Libya","Liechtenstein",
			"Lithuania","Luxembourg","Macau","Macedonia","Madagascar","Malaysia","Malawi","Maldives","Mali",
			"Malta","Marshall Islands","Martinique","Mauritania","Mauritius","Mayotte","Mexico","Midway Islands",
			"Moldova","Monaco","Mongolia","Montserrat","Morocco","Mozambique","Myanmar","Nambia","Nauru","Nepal",
			"Netherland Antilles","Netherlands","Nevis","New Caledonia","New Zealand","Nicaragua","Niger",
			"Nigeria","Niue","Norfolk Island","Norway","Oman","Pakistan","Palau Island","Palestine",
			"Panama","Papua New Guinea","Paraguay","Peru","Phillipines","Pitcairn Island","Poland","Portugal",
			"Puerto Rico","Qatar","Republic of Montenegro","Republic of Serbia","Reunion","Romania",
			"Russia","Rwanda","St Barthelemy","St Eustatius","St Helena","St Kitts-Nevis","St Lucia",
			"St Maarten","St Pierre &amp; Miquelon",
			"St Vincent &amp; Grenadines","Saipan","Samoa","Samoa American","San Marino","Sao Tome & Principe",
			"Saudi Arabia","Senegal","Seychelles","Sierra Leone","Singapore","Slovakia","Slovenia",
			"Solomon Islands","Somalia","South Africa","Spain","Sri Lanka","Sudan","Suriname","Swaziland",
			"Sweden","Switzerland","Syria","Tahiti","Taiwan","Tajikistan","Tanzania","Thailand","Togo",
			"Tokelau","Tonga","Trinidad &amp; Tobago","Tunisia","Turkey","Turkmenistan","Turks &amp; Caicos Is",
			"Tuvalu","Uganda","Ukraine","United Arab Erimates","United Kingdom","United States of America",
			"Uraguay","Uzbekistan","Vanuatu","Vatican City State","Venezuela","Vietnam","Virgin Islands (Brit)",
			"Virgin Islands (USA)","Wake Island","Wallis &amp; Futana Is","Yemen","Zaire","Zambia","Zimbabwe"};

	/**
	 * A country counts as listed here only on an exact, case-sensitive match in isEuCountry, so
	 * these spellings must match the option values in countryNames for the VAT choice in checkform
	 * to work.
	 */
	private static String[] euCountryNames = {"Germany","Austria","Belgium","Bulgaria","Cyprus","Denmark","Spain","Estonia","Finland","France","Greece",
										  "Hungary","Ireland","Italy","Latvia","Lithuania","Luxembourg","Malta","Netherlands","Poland","Portugal",
										  "Czech Republic","Romania","United Kingdom","Slovakia","Slovenia","Sweden"};
	
	/**
	 * Returns 0 once a page has been written, -500 after a 405 error was sent, -999 on failure or
	 * a thrown error, and -730 when the action matches none of the four branches.
	 */
	@Override
	public int handleRequest(XmlResponse xmlResponse, Element configElement, String _action, HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
		int resultCode = -999;
		
		String targetBackendUrl, targetFrontendUrl;
		try {
			// Every config value is read up front for all actions, and a missing child becomes "",
			// so later code only ever tests for the empty string, never null.
			targetBackendUrl = configElement.getChildTextNormalize("targetbackendurl");
			if (targetBackendUrl == null) targetBackendUrl = "";
			
			targetFrontendUrl = configElement.getChildTextNormalize("targetfrontendurl");
			if (targetFrontendUrl == null) targetFrontendUrl = "";
			
			String createPaymentResourceKey = configElement.getChildTextNormalize("createResourceKey");
			if (createPaymentResourceKey == null) createPaymentResourceKey = "";
			
			String requestResourceKey = configElement.getChildTextNormalize("requestResourceKey");
			if (requestResourceKey == null) requestResourceKey = "";

			String template = configElement.getChildTextNormalize("requestwrapper");
			if (template == null) template = "";

			String template_fr = configElement.getChildTextNormalize("requestwrapper_fr");
			if (template_fr == null) template_fr = "";
			
			String pricingdetailResourceKey = configElement.getChildTextNormalize("pricingdetailresourcekey");
			if (pricingdetailResourceKey == null) pricingdetailResourceKey = "";
			
			String ok_novat_template = configElement.getChildTextNormalize("oknovat");
			if (ok_novat_template == null) ok_novat_template = "";
			
			String ok_incvat_template = configElement.getChildTextNormalize("okincvat");
			if (ok_incvat_template == null) ok_incvat_template = "";
			
			String ok_novat_template_fr = configElement.getChildTextNormalize("oknovat_fr");
			if (ok_novat_template_fr == null) ok_novat_template_fr = "";
			
			String ok_incvat_template_fr = configElement.getChildTextNormalize("okincvat_fr");
			if (ok_incvat_template_fr == null) ok_incvat_template_fr = "";
				
			String message = "";
			String driveId, userId;
			//Form that is used to register the subscriber
			if ("requestform".equals(_action)) {
				// The rid token is mandatory for the request form; without it the caller gets a
				// 405 error and no form.
				String rid = httpRequest.getParameter("rid");
				if (rid == null) rid = "";

				if ("".equals(rid)) {
					// HTTP_BAD_METHOD is status 405; the method returns -500 without rendering any
					// page.
					httpResponse.sendError(HttpURLConnection.HTTP_BAD_METHOD, "Unable to process your request, if you are using an older EvdaVo client please consider upgrading.");
					return -500;
				} else {
					//Decode rid:
					String signatureParams, signedDriveId, signedUserId, signature;
					boolean validToken = false;
					signedDriveId = signedUserId = null;
					String date = null;
					
					// A rid that does not decode leaves validToken false, so the request is
					// refused below.
					String s = Base64Codec.decodeString(rid);
					if (s != null) {
						String params[] = Constants.SPECIAL_SEPARATOR.split(s);
						// Only a token that splits into exactly four parts is checked; any other
						// count leaves validToken false.
						if (params != null && params.length == 4) {
							//drive, user, date, sig
							signedDriveId = params[0];
							signedUserId = params[1];
							date = params[2];
							signature = params[3];
								
							// The signature covers drive id, user id and date joined with no
							// separator, and must equal the server-key signature of that text.
							signatureParams = signedDriveId + signedUserId + date;
							// The date doubles as an expiry: the token passes only while the
							// current timestamp string sorts lexicographically at or before it.
							if (EzcUtils.signWithServerKey(signatureParams).equals(signature) && EzcUtils.currentTimestamp().compareTo(date) <= 0) {
								validToken = true;
							}
						}
					}
					
					if (!validToken) {
						httpResponse.sendError(HttpURLConnection.HTTP_BAD_METHOD, "Unable to process your request due to an invalid parameter, if you are using an older EvdaVo client please consider upgrading.");
						return -500;
					}
				
					// In this branch the drive and user ids come only from the verified token,
					// never from plain request parameters.
					driveId = signedDriveId;
					userId = signedUserId;
				}
				
				// urlDecode already turns a missing parameter into "", and each field is further
				// normalised to "" here.
				String firstName = urlDecode(httpRequest.getParameter("subfirstname"));
				if (firstName == null) firstName = "";
				
				String lastName = urlDecode(httpRequest.getParameter("sublastname"));
				if (lastName == null) lastName = "";
				
				String address = urlDecode(httpRequest.getParameter("subaddress"));
				if (address == null) address = "";
				
				String zipCode = urlDecode(httpRequest.getParameter("subzipcode"));
				if (zipCode == null) zipCode = "";
				
				String city = urlDecode(httpRequest.getParameter("subcity"));
				if (city == null) city = "";
				
				String country = urlDecode(httpRequest.getParameter("subcountry"));
				if (country == null) country = "";
				
				String company = urlDecode(httpRequest.getParameter("subcompany"));
				if (company == null) company = "";
				
				String vateu = urlDecode(httpRequest.getParameter("subvatnumber"));
				if (vateu == null) vateu = "";
					
				String subRcsNumber = urlDecode(httpRequest.getParameter("subrcsnumber"));
				if (subRcsNumber == null) subRcsNumber = "";
					
				String subVatType = urlDecode(httpRequest.getParameter("subvattype"));
				if (subVatType == null) subVatType = "";
					
				String lang = urlDecode(httpRequest.getParameter("lang"));
				if (lang == null) lang = "";

				//Optionally load old data from profile:
				if (!"".equals(userId)) {
					Subscriber subscriber = AccountManager.getProfile(userId);
					if (subscriber != null) {
						//Only set params that are not filled in, yet:
						if ("".equals(firstName) && subscriber.firstname != null) {
							firstName = subscriber.firstname;
						}
						if ("".equals(lastName) && subscriber.lastname != null) {
							lastName = subscriber.lastname;
						}
						if ("".equals(address) && subscriber.address != null) {
							address = subscriber.address;
						}
						if ("".equals(zipCode) && subscriber.zipcode != null) {
							zipCode = subscriber.zipcode;
						}
						if ("".equals(city) && subscriber.city != null) {
							city = subscriber.city;
						}
						if ("".equals(country) && subscriber.country != null) {
							country = subscriber.country;
						}
						if ("".equals(company) && subscriber.company != null) {
							company = subscriber.company;
						}
						if ("".equals(vateu) && subscriber.vatNumber != null) {
							vateu = subscriber.vatNumber;
						}
						if ("".equals(subRcsNumber) && subscriber.rcsNumber != null) {
							subRcsNumber = subscriber.rcsNumber;
						}
						if ("".equals(subVatType) && subscriber.vatType != null) {
							subVatType = subscriber.vatType;
						}
					}
				}
					
				// The language test ignores case here, so "FR" also selects the French wrapper; an
				// empty wrapper name falls back to the default request form file.
				if ("fr".equalsIgnoreCase(lang)) {
					template = template_fr;
				}
				if ("".equals(template)) {
					template = "requestform.template.html";
				}

				// No payment exists yet at this stage, so the transaction id and message are
				// passed as empty strings.
				return renderTemplate(xmlResponse, configElement, template, httpRequest, httpResponse, firstName, lastName, address, zipCode, city, country, company, vateu, driveId, userId, "", "", requestResourceKey, pricingdetailResourceKey, lang,
						subVatType, subRcsNumber);
				
			} else if ("checkform".equals(_action)) {
				// In this branch the drive and user ids are taken from request parameters rather
				// than from a signed token.
				driveId = urlDecode(httpRequest.getParameter("driveid"));
				if (driveId == null) driveId = "";

				userId = urlDecode(httpRequest.getParameter("userid"));
				if (userId == null) userId = "";

				String firstName = urlDecode(httpRequest.getParameter("subfirstname"));
				if (firstName == null) firstName = "";
				
				String lastName = urlDecode(httpRequest.getParameter("sublastname"));
				if (lastName == null) lastName = "";
				
				String address = urlDecode(httpRequest.getParameter("subaddress"));
				if (address == null) address = "";
				
				String zipCode = urlDecode(httpRequest.getParameter("subzipcode"));
				if (zipCode == null) zipCode = "";
				
				String city = urlDecode(httpRequest.getParameter("subcity"));
				if (city == null) city = "";
				
				String country = urlDecode(httpRequest.getParameter("subcountry"));
				if (country == null) country = "";
				
				String company = urlDecode(httpRequest.getParameter("subcompany"));
				if (company == null) company = "";
				
				String vateu = urlDecode(httpRequest.getParameter("subvatnumber"));
				if (vateu == null) vateu = "";
					
				String subRcsNumber = urlDecode(httpRequest.getParameter("subrcsnumber"));
				if (subRcsNumber == null) subRcsNumber = "";
					
				String subVatType = urlDecode(httpRequest.getParameter("subvattype"));
				if (subVatType == null) subVatType = "";
				
				String lang = urlDecode(httpRequest.getParameter("lang"));
				if (lang == null) lang = "";

				String transactionId = "";
				boolean validationok = true;
				// Refuses with 405 when the drive id or either target URL is missing, before any
				// field is validated.
				if ("".equals(driveId) || "".equals(targetBackendUrl) || "".equals(targetFrontendUrl)) {
					httpResponse.sendError(HttpURLConnection.HTTP_BAD_METHOD, "Unable to process your request, if you are using an older EvdaVo client please consider upgrading.");
					return -500;
				}
				 
				//Field check:
				if ("".equals(firstName) || "".equals(lastName) || 
						"".equals(address) || "".equals(zipCode) ||
						"".equals(city) || "".equals(country) || "".equals(subVatType)) {
					message = "Please fill in all mandatory fields";
					validationok = false;
				}
				
				if (validationok) {
					// Company name and RCS number must be given together or both left out; either
					// one alone fails.
					if (!"".equals(company) && "".equals(subRcsNumber)) {
						message = "As a company you need to provide your RCS Number";
						validationok = false;
					} else if ("".equals(company) && !"".equals(subRcsNumber)) {
						message = "Please fill in the name of your company or remove the RCS Number";
						validationok = false;
					}
				}
				
				if (validationok) {
					// Only the "business" VAT type requires a VAT number; "private" or any other
					// value skips this check.
					if ("business".equals(subVatType)) {
						if ("".equals(vateu)) {
							message="Please fill in your VAT number";
							validationok = false;
						}
					}
				}
				
				// If validation failed, htmlFile stays the request form wrapper, French only when
				// lang is exactly "fr", so the form is shown again with the message and the values
				// already entered.
				String htmlFile = "fr".equals(lang) ? template_fr : template;
				if (validationok) {
					//Set VAT template:
					if (!isEuCountry(country)) htmlFile = "fr".equals(lang) ? ok_novat_template_fr : ok_novat_template;
					else {
						if ("Luxembourg".equals(country)) htmlFile = "fr".equals(lang) ? ok_incvat_template_fr : ok_incvat_template;
						else if ("private".equals(subVatType)) htmlFile = "fr".equals(lang) ? ok_incvat_template_fr : ok_incvat_template;
						else htmlFile = "fr".equals(lang) ? ok_novat_template_fr : ok_novat_template;
					}
					
					//Create the payment transaction shown in the form
					transactionId = PaymentManager.createPayment(firstName, lastName,
							address, zipCode, city, country, company, vateu, driveId);
					// A null id means no payment was created; the caller gets a 500 error and
					// -999, and the profile update below is skipped.
					if (transactionId == null) {
						message = "Please try again later";
						httpResponse.sendError(HttpURLConnection.HTTP_INTERNAL_ERROR, message);
						return -999;
					}
					
					//Update DB account:
					AccountManager.updateProfile(userId, firstName, lastName, null, company, vateu, address, zipCode, city, country, subVatType, subRcsNumber);
				}
				
				// Renders either the re-shown form with its message or the confirmation page
				// carrying the new transaction id.
				return renderTemplate(xmlResponse, configElement, htmlFile, httpRequest, httpResponse, firstName, lastName, address, zipCode, city, country, company, vateu, driveId, userId, transactionId, message, requestResourceKey, pricingdetailResourceKey, lang, subVatType, subRcsNumber);
			} else if ("thanksform".equals(_action)) {
				// The thanks page uses the requestwrapper config value when set, else a fixed file
				// name, and fills no subscriber fields.
				return renderTemplate(xmlResponse, configElement, "".equals(template) ? "thanksform.template.html" : template, httpRequest, httpResponse, "", "", "", "", "", "", "", "", "", "", "", "", requestResourceKey, pricingdetailResourceKey,	"", "", "");
			} else if ("pricingdetailform".equals(_action)) {
				// Same as the thanks page, with its own default file name when no wrapper is
				// configured.
				return renderTemplate(xmlResponse, configElement, "".equals(template) ? "pricingdetailform.template.html" : template, httpRequest, httpResponse, "", "", "", "", "", "", "", "", "", "", "", "", requestResourceKey, pricingdetailResourceKey, "", "", "");
			}
		} catch (Throwable t) {
			// Any error in any branch is logged and reported to the caller as -999; no error page
			// is sent from here.
			xmlResponse.logError(t);
			resultCode = -999;
			return resultCode;
		}
		// Reached only when the action matches none of the four names; nothing is written to the
		// response.
		return -730;
	}

	static Random random = new Random();
	/**
	 * Returns 0 once the page is written, -999 if the resource file can't be resolved or anything
	 * throws; the string arguments map one-to-one onto template placeholders.
	 */
	private int renderTemplate(XmlResponse xmlResponse, Element configElement, String fileName, HttpServletRequest _httpRequest, HttpServletResponse httpResponse, String subFirstName,
			String subLastName, String subAddress, String subZipCode, String subCity,
			String subCountry, String subCompany, String subVatNumber,
			String driveId, String userId, String transactionId, String message, String requestResourceKey, String pricingDetailResourceKey, String lang, String subVatType, String subRcsNumber) {
		File resourceFile;
		String targetBackendUrl = null;
		
		// A null resource file returns -999 before any header is set, so the response stays
		// untouched.
		resourceFile = com.evdavo.ezcnet.FileUtils.resourceFile(xmlResponse, fileName);
		if (resourceFile == null) {
			return -999;
		}

		targetBackendUrl = configElement.getChildTextNormalize("targetbackendurl");
		if (targetBackendUrl == null) targetBackendUrl = "";
		String snode = ConfigCode.getBackendUrl();
		// The desk URL is the backend base from ConfigCode, given a trailing slash if it lacks
		// one, then "desks/" and the concern id.
		snode = EzcUtils.addTrailingSlash(snode) + "desks/" + xmlResponse.getConcernId();

		try {
			String contentType;
			httpResponse.setHeader("Content-Disposition", "inline");
			contentType = "text/html;charset=UTF-8";

		    httpResponse.setContentType(contentType);
		    httpResponse.setHeader("Cache-Control", "no-store, no-cache, must-revalidate, post-check=0, pre-check=0");
	        httpResponse.setHeader("Pragma","no-cache");
	        httpResponse.setDateHeader ("Expires", 0); 
		    
		    String htmlpage = "";
		    // A missing file or empty name still returns 0 with a short placeholder page naming
		    // the template, instead of an error status.
		    if (!resourceFile.exists() || fileName == null || "".equals(fileName)) {
		    	htmlpage = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /><title>Missing html template</title></head><body>" +
		    	"<p>Oops, it seems the html template " + fileName + "has not been installed!</p></body></html>";
		    } else {		    
		    	// The template is read as UTF-8, matching the charset declared in the content
		    	// type.
		    	htmlpage = new String(FileUtils.readFileBytes(resourceFile), "UTF-8");
		    	// The request URL points at EzcCommandLauncher under the backend URL from config,
		    	// with the node id appended as a parameter.
		    	String requestUrl = EzcUtils.addTrailingSlash(targetBackendUrl) + "EzcCommandLauncher";
		    	requestUrl = UrlUtils.appendParam(requestUrl, "nodeid", xmlResponse.getConcernId());
		   	
		    	// The pricing URL is branched off before the request resource key is added, so
		    	// each of the two URLs carries only its own resourcekey parameter.
		    	String pricingDetailUrl = UrlUtils.appendParam(requestUrl, "resourcekey", pricingDetailResourceKey);
		   
		    	requestUrl = UrlUtils.appendParam(requestUrl, "resourcekey", requestResourceKey);
		   
		    	// String.replace swaps every occurrence, so a template may use any placeholder
		    	// several times; placeholders not in the template are simply left alone.
		    	htmlpage = htmlpage.replace("**REQUESTURL**", requestUrl);
		    	htmlpage = htmlpage.replace("**PRICELISTURL**", pricingDetailUrl);
		    	htmlpage = htmlpage.replace("**SUBFIRSTNAME**", EzcUtils.escapeHtmlQuotes(subFirstName));
		    	htmlpage = htmlpage.replace("**SUBLASTNAME**", EzcUtils.escapeHtmlQuotes(subLastName));
		    	htmlpage = htmlpage.replace("**SUBADDRESS**", EzcUtils.escapeHtmlQuotes(subAddress));
		    	htmlpage = htmlpage.replace("**SUBZIPCODE**", EzcUtils.escapeHtmlQuotes(subZipCode));
		    	htmlpage = htmlpage.replace("**SUBCITY**", EzcUtils.escapeHtmlQuotes(subCity));
		    	htmlpage = htmlpage.replace("**SUBCOUNTRY**", EzcUtils.escapeHtmlQuotes(subCountry));
		    	htmlpage = htmlpage.replace("**SUBCOMPANY**", EzcUtils.escapeHtmlQuotes(subCompany));
		    	htmlpage = htmlpage.replace("**SUBVATNUMBER**", EzcUtils.escapeHtmlQuotes(subVatNumber));
		    	htmlpage = htmlpage.replace("**MESSAGE**", message);
		    	htmlpage = htmlpage.replace("**RESOURCEKEY**", requestResourceKey);
		    	htmlpage = htmlpage.replace("**NODEID**", xmlResponse.getConcernId());
		    	htmlpage = htmlpage.replace("**DRIVEID**", EzcUtils.escapeHtmlQuotes(driveId));
		    	htmlpage = htmlpage.replace("**TRANSACTIONID**", transactionId);
		    	htmlpage = htmlpage.replace("**USERID**", EzcUtils.escapeHtmlQuotes(userId));
		    	htmlpage = htmlpage.replace("**MESSAGE**", message);
		    	// The country list is rebuilt on each render so the subscriber's current country
		    	// comes out preselected.
		    	htmlpage = htmlpage.replace("**SUBCOUNTRYLIST**", buildCountryOptions(subCountry));
		    	htmlpage = htmlpage.replace("**DESKURL**", snode);
		    	htmlpage = htmlpage.replace("**LANG**", EzcUtils.escapeHtmlQuotes(lang));
		    	htmlpage = htmlpage.replace("**SUBVATTYPE**", EzcUtils.escapeHtmlQuotes(subVatType));
		    	htmlpage = htmlpage.replace("**SUBRCSNUMBER**", EzcUtils.escapeHtmlQuotes(subRcsNumber));
		    	// Fills the two radio-button flags: "business" or "private" checks the matching
		    	// one, and any other value, including "", leaves both unchecked.
		    	if ("business".equals(subVatType)) {
		    		htmlpage = htmlpage.replace("**SUBVATTYPEBUSINESS**", "checked");
		    		htmlpage = htmlpage.replace("**SUBVATTYPEPRIVATE**", "");
		    	} else if ("private".equals(subVatType)) {
		    		htmlpage = htmlpage.replace("**SUBVATTYPEBUSINESS**", "");
		    		htmlpage = htmlpage.replace("**SUBVATTYPEPRIVATE**", "checked");
		    	} else {
		    		htmlpage = htmlpage.replace("**SUBVATTYPEBUSINESS**", "");
		    		htmlpage = htmlpage.replace("**SUBVATTYPEPRIVATE**", "");
		    	}
		    }
		    // Content length is the UTF-8 byte count, not the character count; e.g. "é" is one
		    // char but two bytes.
		    byte[] htmlbytes = htmlpage.getBytes("UTF-8");
		    httpResponse.setContentLength(htmlbytes.length);
		    httpResponse.getOutputStream().write(htmlbytes, 0, htmlbytes.length);
		    
		    return 0;
		} catch (Throwable t) {
			xmlResponse.logError(t);
			return -999;
		}	
	}
	
	/**
	 * Builds one option line per countryNames entry, in list order, marking at most the matching
	 * entry as selected. E.g. subCountry "Antigua & Barbuda" selects the entry "Antigua &amp;
	 * Barbuda", because the test also compares the name with &amp; turned back into &.
	 */
	private static String buildCountryOptions(String subCountry) {
		StringBuffer result = new StringBuffer();
		for (String country : countryNames) {
			result.append(
					"<option value=\"" + country + "\" " 
					+ (country.equals(subCountry) || country.replace("&amp;", "&").equals(subCountry) ? " selected=\"selected\" " : "") 
					+ ">" + country + "</option>"
			).append("\n");
		}
		return result.toString();
	}
	
	/**
	 * Linear scan over euCountryNames; an empty or unknown country returns false and so gets the
	 * no-VAT template in checkform.
	 */
	private boolean isEuCountry(String subCountry) {
		for (String country : euCountryNames) {
			if (country.equals(subCountry))
				return true;
		}
		return false;
	}

	/**
	 * Decodes form-encoded text: "+" becomes a space, each %XX becomes one byte value, and byte
	 * sequences are assembled as UTF-8 into characters. A null input returns "".
	 */
	private static String urlDecode(String v) {
	    if (v == null)
	        return "";
	        
	    StringBuffer result = new StringBuffer();
	        
	    // ix counts the continuation bytes still expected for the current UTF-8 sequence, and
	    // accum collects its payload bits.
	    int ix = -1;
	    int accum = 0;
	        
	    for (int i = 0, ilim = v.length(); i < ilim; i++) {
	        char c = v.charAt(i);
	        switch (c) {
	            case '+':
	              c = ' ';
	              break;
	            case '%':
	              // A % with fewer than two characters after it is kept as a literal '%', e.g.
	              // "%4" at the end of the input.
	              if (i + 2 >= ilim) break;
	              char c1 = v.charAt(++i);
	              // A hex digit is either a decimal digit or a letter taken case-insensitively
	              // from 'a'; masking with 0xF keeps only the low four bits for each nibble.
	              int d1 = Character.isDigit(c1) ? c1 - '0'
	                : 10 + Character.toLowerCase(c1) - 'a';
	              char c2 = v.charAt(++i);
	              int d2 = Character.isDigit(c2) ? c2 - '0'
	               : 10 + Character.toLowerCase(c2) - 'a';
	              c = (char)(((d1 & 0xF) << 4) | (d2 & 0xF));
	            break;
	        }
	        
	        // A continuation byte (10xxxxxx) adds six payload bits; the character is emitted once
	        // the expected count reaches zero. E.g. "%C3%A9": C3 sets ix=1 and accum=0x03, then A9
	        // gives (0x03<<6)|0x29 = 0xE9, "é".
	        if ((c & 0xC0) == 0x80) {
	            // UTF-8 continuation byte
	            accum = (accum << 6) | (int)(c & 0x3F);
	        
	            if (--ix == 0) {
	                result.append((char)accum);
	            }
	        } else if ((c & 0x80) == 0x00) {
	            result.append(c);
	        } else if ((c & 0xE0) == 0xC0) {
	            // A lead byte sets how many continuation bytes follow and keeps its own payload
	            // bits: 110xxxxx expects one, 1110xxxx two, 11110xxxx three.
	            ix = 1; accum = (int)(c & 0x1F);
	        } else if ((c & 0xF0) == 0xE0) {
	            ix = 2; accum = (int)(c & 0x0F);
	        } else if ((c & 0xF8) == 0xF0) {
	            ix = 3; accum = (int)(c & 0x07);
	        } else if ((c & 0XFC) == 0xF8) {
	            ix = 4; accum = (int)(c & 0x03);
	        } else {
	            ix = 5; accum = (int)(c & 0x01);
	        }
	    }
	    return result.toString();
	}

}
