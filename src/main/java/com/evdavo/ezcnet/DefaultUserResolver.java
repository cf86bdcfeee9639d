/*
 * Resolves who is making a request. A non-empty remote user set by the container is accepted as it
 * stands, and the password is not checked. Otherwise the login fields go to
 * UserCredentials.authenticate, and a null result falls back to a user called "anonymous". Every
 * branch returns a new object, so the result is never null. getInstance lazily creates one shared
 * instance.
 */
package com.evdavo.ezcnet;

import javax.servlet.http.HttpServletRequest;

import org.jdom2.Element;

public class DefaultUserResolver implements UserResolver {

    private static DefaultUserResolver instance = null;

    public static DefaultUserResolver getInstance() {
        if (instance == null)
            instance = new DefaultUserResolver();
        return instance;
    }

    @Override
    public UserCredentials resolveUser(HttpServletRequest request, String account, String user, String password, String domain, Element options, String mode, String sopt) {

        final String remoteUser = request.getRemoteUser();
        UserCredentials w = null;
        if (remoteUser != null && !"".equals(remoteUser)) {
            // Already handled at HTTP level (form or cookie identificied)
            w = new UserCredentials();
            w.setUserId(remoteUser);
        } else {
            // The client tag is built from the request's remote address, host and port in the form
            // "[ADDR:…] [HOST:…] [PORT:…]".
            w = UserCredentials.authenticate(account, user, password, domain, options, "[ADDR:" + request.getRemoteAddr() + "] [HOST:" + request.getRemoteHost() + "] [PORT:" + request.getRemotePort() + "]", mode, sopt);
            if (w == null) {
                w = new UserCredentials();
                w.setUserId("anonymous");
            }
        }
        return w;
    }

}
