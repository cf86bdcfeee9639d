/*
 * Passes token verification straight through to OathToken.verifyToken, after an initialization
 * hook whose body is empty.
 */
package com.evdavo.ezcnet.oath;

import com.evdavo.ezcnet.XmlResponse;

public class OathTokenVerifier {

    private static void ensureInitialized() {
    }

    public static int verifyToken(XmlResponse session, String tokenName, String computeInfo) {
        ensureInitialized();
        return OathToken.verifyToken(session, tokenName, computeInfo);
    }
}
