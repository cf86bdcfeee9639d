package com.evdavo.storage;

import com.evdavo.ezcnet.ConfigCode;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.XmlResponse;

import java.util.Hashtable;

/**
 * Classe de gestion des préférences drive.<br>
 * Paramétrage disque max...<br>
 * Suivi de la quantité de données stockées
 */
public class DrivePreferences {

	/**
	 * Keyed by the concern id of the request, or its default; the table is created lazily on first
	 * use.
	 */
	private static Hashtable instances = null; // One instance per concern
	
	/**
	 * Return an instance for given request response.
	 * This way, user settings are centralized
	 * @param reqresp The XML response object.
	 * @return The instance for the concern of the request
	 */
	public static synchronized DrivePreferences getInstance(XmlResponse reqresp) {
		if(instances==null) {
			instances = new Hashtable();
		}
		// Requests with the same concern id share one instance, which keeps the XmlResponse it was
		// first created with.
		String concernId = reqresp.getConcernIdOrDefault();
		if(instances.containsKey(concernId)) {
			return (DrivePreferences)instances.get(concernId);
		}
		DrivePreferences instance = new DrivePreferences(reqresp);
		instances.put(concernId, instance);			
		return instance;			
	}
	

	/**
	 * Récupération instance pour une organisation. Paramètres utilisateur centralisés
	 * @param concernId The concern for which to get preferences
	 * @return The instance for the given concern, null if the id is null or empty
	 */
	public static DrivePreferences getInstanceFor(String concernId) {
        // Null or empty ids return null instead of creating an instance.
        if(concernId==null) { return null; }
        if("".equals(concernId)) { return null; }
        XmlResponse reqresp = new XmlResponse(concernId);
		return getInstance(reqresp);
	}	
	
	private XmlResponse drive = null;


	/**
	 * Chargement préférences drive
	 * @param reqresp
	 */
	public DrivePreferences(XmlResponse reqresp) {
		this.drive = reqresp;
	    loadPreferences(reqresp.getConcernId());
	}

    private void loadPreferences(String concernId) {
	}


	/**
	 * Enregistrement du récapitulatif d'occupation des volumes
	 */
	public void setCurrentSize(long newsize) {		
		// newsize is applied as a delta to the stored total, not as a replacement; zero is a
		// no-op.
		if(newsize==0) { return; }
		// Add the new amount
		ConfigCode.applyLongDelta(drive, "drivepref", "currentsize", newsize);
	}
	
	/**
	 * Enregistrement forcé de la taille courante
	 */
	public void saveCurrentSize(long newsize) {
		// This overwrites the stored total outright, unlike setCurrentSize.
		ConfigCode.saveCode(drive,drive.getConcernId(),"drivepref","currentsize", newsize+"");
	}
	
	/**
	 * @return Volume utilisé du drive en nombre de bytes
	 */
	public long getCurrentSize() {
	    String value="";
		try {
			// Read errors are swallowed, leaving the parse to fall back to 0.
			value=ConfigCode.getCodeValue(drive, "drivepref", "currentsize", false);
		} catch(Throwable t) {
		}
		return EzcUtils.parseLongOrDefault(value, 0);
	}		
	
	/**
	 * @return Capacité d'occupation actuelle de la partition de l'utilisateur (en nombre de bytes)
	 */
	public long getUsedBytes() {
		// Same value as getCurrentSize.
		long val = getCurrentSize();
		return val;
	}
	
	/**
	 * Limite d'occupation fixée pour le drive
	 * @return Limite occupation du drive (nombre de bytes)
	 */
	public long getMaxSize() {
	    String codeValue="";
	    try {
			codeValue = ConfigCode.getCodeValue(drive,"drivepref","maxsize",false);
		} catch(Throwable t) {
		}
		// The default limit is 100000000000 bytes, which is 100 GB in decimal units.
		return EzcUtils.parseLongOrDefault(codeValue, 100000000000L);
	}
	
	
	/**
	 * Limite d'occupation du drive en nombre de bytes
	 * @param newsize nouvelle limite, une valeur <= 0 supprime la limite enregistrée
	 */
	public void setMaxSize(long newsize) {
	    try {
	        // Zero or negative removes the stored limit, so getMaxSize falls back to its default.
	        if(newsize<=0) {
	             ConfigCode.remove(this.drive.getConcernId(), "codes", "drivepref", "maxsize");
	        }
	        else  {
	            int result = ConfigCode.saveCode(this.drive,this.drive.getConcernId(),"drivepref","maxsize", newsize+"");
	    	    // A nonzero result is only logged; the caller gets no error.
	    	    if(result!=0) {
	        	    Log.logMessageLevel(this.drive, "Could not set drive size", 0);
	    	    }
	        }
        }
        catch(Throwable t) {
            // Every exception is logged and never rethrown.
            Log.logExceptionFor(t, this.drive.getConcernId());
        }	    
	}
	
	/**
	 * Suppression des tailles enregistrées du drive et de son instance (suppression du drive)
	 */
	public void reset() {
		resetMaxSize();
		ConfigCode.remove(this.drive.getConcernId(), "codes", "drivepref", "currentsize");
		instances.remove(this.drive.getConcernIdOrDefault());
	}
	
	/**
	 * Suppression de la limite de taille enregistrée du drive (retour à la valeur par défaut)
	 * 
	 */
	public void resetMaxSize() {
        try {
            ConfigCode.remove(this.drive.getConcernId(), "codes", "drivepref", "maxsize");
        }
        catch(Throwable t) {
            Log.logExceptionFor(t, this.drive.getConcernId());
        }	    
	}
	
}
