/*
 * Supplies the session token for requests made on the client's behalf, reading it from the Session
 * singleton on each call. A null or empty token is refused with the checked
 * NotAuthorizedException, which callers must handle or pass on. No server check happens here.
 */
package ru.zenrenix.taxophone.provider.auth_provider.internal;

import vf.Session;

/**
 * Authorization as the company server sees it: a request on the client's behalf carries the
 * session token.
 */
public class AuthManager {

    /**
     * The client is not authorized: there is no session token, or the server does not know it.
     */
    public static class NotAuthorizedException extends Exception {
        public NotAuthorizedException(String message) {
            super(message);
        }
    }

    /**
     * The session token; NotAuthorizedException before authorization.
     */
    public static String requireToken() throws NotAuthorizedException {
        String token = Session.getInstance().getToken();
        if (token == null || token.isEmpty()) {
            throw new NotAuthorizedException("not authorized");
        }
        return token;
    }
}
