package com.evdavo.openid;

import com.google.step2.ConsumerHelper;

import org.openid4java.consumer.ConsumerAssociationStore;
import org.openid4java.consumer.ConsumerException;
import org.openid4java.consumer.ConsumerManager;

/**
 * Builds the OpenID consumer (an openid4java ConsumerManager keeping its associations in the given
 * store) used for Google Apps logins.
 */
public class ConsumerFactory {
	private final ConsumerAssociationStore associationStore;

	public ConsumerFactory(ConsumerAssociationStore associationStore) {
		this.associationStore = associationStore;
	}

	public ConsumerHelper createConsumerHelper() {
		ConsumerManager consumerManager;
		try {
			consumerManager = new ConsumerManager();
		} catch (ConsumerException e) {
			throw new IllegalStateException("Unable to create the OpenID consumer", e);
		}
		consumerManager.setAssociations(associationStore);
		return new ConsumerHelper(consumerManager);
	}
}
