/*
 * Queues a file for deletion by adding a concernId;fileName item to the deletefid queue, and uses
 * UNDEFINED when no concern id is given. It returns -999 for a null or empty file name or for any
 * throwable, and otherwise the result of enqueueTimestamp.
 */
package com.evdavo.ezcnet;

import com.evdavo.storage.queue.QueueBase;

public class FidDeleter {

	static public int deleteFid(XmlResponse response, String fileName, String fromConcernId) {
		try {
			if (fromConcernId==null)
				fromConcernId="UNDEFINED";
			if (fileName==null || "".equals(fileName))
				return -999;
			else
				return QueueBase.enqueueTimestamp(response, "deletefid", fromConcernId+";"+fileName);
		} catch (Throwable th) {
			response.logError(th);
			return -999;
		}
	}


}
