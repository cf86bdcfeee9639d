package com.evdavo.storage;

import com.evdavo.ezcnet.XmlResponse;

/**
 * Caller implemented callback on file transfer.
 * By default, does nothing.
 *
 */
public class TransferCallback {

	XmlResponse node = null;
	public TransferCallback(XmlResponse node) {
		this.node = node;
	}
	
	/**
	 * Both hooks do nothing here; subclasses override the ones they need.
	 */
	public void onStart() {
		return;
	}
	public void onEnd() {
		return;
	}


}
