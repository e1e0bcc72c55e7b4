/*
 * Returns the value from the first cookie string containing SESSIONID=value;, or null when no
 * string matches.
 */
package com.belbeno.saml.idp;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SessionIDCookieFinder implements CookieSessionFinder {
	@Override
	public String findSessionIdFromCookies(List<String> cookies) {
		for (String cookie : cookies) {
			Matcher matcher = sessionIdPattern.matcher(cookie);
			if (matcher.find()) {
				return matcher.group(1);
			}
		}
		return null;
	}

	@Override
	public String getCookieKey() {
		return "SESSIONID";
	}

	/**
	 * Captures everything up to the next semicolon; a value with no semicolon after it does not
	 * match.
	 */
	private Pattern sessionIdPattern = Pattern.compile("SESSIONID=([^;]+);");
}
