/*
 * Contract for extracting a session id from raw cookie strings and naming the cookie key it reads.
 */
package com.belbeno.saml.idp;

import java.util.List;

public interface CookieSessionFinder {
	/**
	 * if the session can not be found in the cookies list it will return null.
	 */
	String findSessionIdFromCookies(List<String> cookies);

	String getCookieKey();
}
