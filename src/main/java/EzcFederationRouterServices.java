/*
 * Import handler whose importRecord returns -730 for every call without reading its arguments.
 */
import com.evdavo.ezcnet.EzcCustomSuperClass;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.ezcnet.ImportHandler;

import org.jdom2.Element;

public class EzcFederationRouterServices extends EzcCustomSuperClass implements ImportHandler {
	
	@Override
	public int importRecord(XmlResponse xmlr, String tableName, Element exportedConcerns) {
		return -730;
	}


	
}
