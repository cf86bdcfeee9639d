/*
 * Supplies a verification check that ignores its arguments and always returns zero.
 */
package com.evdavo.ezcnet.lock;

public class DefaultChecker {
	public static int alwaysSucceed(String lockCode, String contextId, String verificationCode) {
		return 0;
	}

}
