/*
 * Returns the value from the first cookie string containing JSESSIONID=value;, or null when no
 * string matches.
 */
package com.belbeno.saml.idp;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JSessionIDCookieFinder implements CookieSessionFinder {
	@Override
	public String findSessionIdFromCookies(List<String> cookies) {
		for (String cookie : cookies) {
			Matcher matcher = jSessionIdPattern.matcher(cookie);
			if (matcher.find()) {
				return matcher.group(1);
			}
		}
		return null;
	}

	@Override
	public String getCookieKey() {
		return "JSESSIONID";
	}

	/**
	 * Captures everything up to the next semicolon; a value with no semicolon after it does not
	 * match.
	 */
	private Pattern jSessionIdPattern = Pattern.compile("JSESSIONID=([^;]+);");
}
