package com.evdavo.y3.client;

import com.evdavo.y3.exceptions.Y3Exception;

import java.util.Properties;

/**
 * Base of all clients of a gateway
 */
public abstract class Y3Client {

	/**
	 * Initializes the client with the given configuration properties.
	 * @param configProperties configuration of the client
	 * @throws Y3Exception if the initialization fails
	 */
	public abstract void initialize(Properties configProperties ) throws Y3Exception;

}
