import com.evdavo.ezcnet.ConcernProcessor;
import com.evdavo.ezcnet.EzcCustomSuperClass;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.ezcnet.XmlParser;
import com.evdavo.ezcnet.UserCredentials;
import com.evdavo.ezcnet.ImportHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom2.Element;

/**
 * Utility class to add basic http features to concern
 *
 */
public class EzcDefaultSmartFoldersHttpProcessor extends EzcCustomSuperClass implements ImportHandler {

	
	
	
	/**
	 * Handle an XML command posted over HTTP and write the response accordingly
	 * @param xmlResponse
	 * @param receivedCommand
	 * @param federationSignature
	 * @param request
	 * @param response
	 * @return the result code
	 */
	@Override
	public int handleRequest(XmlResponse xmlResponse, Element receivedCommand, String federationSignature, 
			HttpServletRequest request, HttpServletResponse response) {
		Element 	inputRoot;
		int			retCode = -999;

		try {
			inputRoot = XmlParser.parse(request.getInputStream()).getRootElement();

			if (inputRoot.getName().equals("requesttoken")
				|| inputRoot.getName().equals("requestchallenge")
				|| inputRoot.getName().equals("renewtoken")
				|| inputRoot.getName().equals("resetprivatekey")
				|| inputRoot.getName().equals("getdriveslist")
				|| inputRoot.getName().equals("resendcheckemail")
				|| inputRoot.getName().equals("resetuserpassword")
				|| inputRoot.getName().equals("changepassword")
				|| inputRoot.getName().equals("checkemailstatus")
				|| inputRoot.getName().equals("validateemail")
				|| inputRoot.getName().equals("requestsafechallenges")
				|| inputRoot.getName().equals("getlockpairingpin")
				|| inputRoot.getName().equals("getuserpublickey")) {
				// Set the workspace credentials before processing the command
        		xmlResponse.setWorkspace(UserCredentials.createAdmin());
				retCode = ConcernProcessor.processCommands (xmlResponse.getConcernId(), inputRoot, xmlResponse);
			} else if (inputRoot.getName().equals("ping")) {
				xmlResponse.addCommandResponse (new Element ("pong"));
				retCode = 0;
			} else {
				retCode = -730;
			}
		} catch (Throwable e) {
			Log.logException(e);
			retCode = -999;
		}
		try {
			// Output the response
			response.setContentType("text/xml;charset=UTF-8");
			xmlResponse.writeTo(response.getOutputStream(), retCode, "", "", "");
		} catch (Exception e) {
			Log.logException(e);
			retCode = -999;
		}
		return retCode;
	}

}
