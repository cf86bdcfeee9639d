/*
 * Stand-in for com.google.step2.openid.ui.UiMessageRequest (Google Step2 OpenID library, served by
 * no Maven registry): the OpenID User Interface extension request, as an openid4java MessageExtension.
 */
package com.google.step2.openid.ui;

import org.openid4java.message.MessageExtension;
import org.openid4java.message.Parameter;
import org.openid4java.message.ParameterList;

public class UiMessageRequest implements MessageExtension {
	public static final String OPENID_NS_UI = "http://specs.openid.net/extensions/ui/1.0";

	private ParameterList parameters = new ParameterList();

	public void setIconRequest(boolean iconRequest) {
		if (iconRequest)
			parameters.set(new Parameter("icon", "true"));
		else
			parameters.removeParameters("icon");
	}

	public String getTypeUri() {
		return OPENID_NS_UI;
	}

	public ParameterList getParameters() {
		return parameters;
	}

	public void setParameters(ParameterList params) {
		parameters = params;
	}

	public boolean providesIdentifier() {
		return false;
	}

	public boolean signRequired() {
		return false;
	}
}
