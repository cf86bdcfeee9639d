/*
 * Commons Pool factory that creates the SAXBuilders lent out by SaxBuilderPool. Each builder
 * reuses its parser between builds. External general and parameter entities are turned off, and
 * external DTDs are not loaded.
 */
package com.evdavo.ezcnet;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.jdom2.input.SAXBuilder;

class SaxBuilderFactory extends BasePoolableObjectFactory{

	public Object makeObject() {
		// Returns a new reusable builder.
		SAXBuilder builder = new SAXBuilder();
		builder.setReuseParser( true );
		builder.setFastReconfigure(true);
		// Refuse external entities and external DTDs
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// These settings live on the builder itself, so they stay in force each time the pool
		// lends it out again.
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

		return builder;
	}

}
