/*
 * Checks that each finder takes only the value of its own cookie, JSESSIONID or SESSIONID,
 * dropping the attributes after the semicolon and skipping other cookies, and gives null when no
 * cookie matches.
 */
package com.belbeno.saml.idp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class CookieSessionFinderTest {

    @Test
    public void findersGiveTheSessionIdAloneOrNullWhenTheCookieIsMissing() {
        assertEquals("ABC123", new JSessionIDCookieFinder()
                .findSessionIdFromCookies(Arrays.asList("lang=en; Path=/", "JSESSIONID=ABC123; Path=/sp; HttpOnly")));
        assertEquals("XYZ", new SessionIDCookieFinder()
                .findSessionIdFromCookies(Collections.singletonList("SESSIONID=XYZ; Path=/; Secure")));
        assertNull(new JSessionIDCookieFinder().findSessionIdFromCookies(Collections.singletonList("lang=en; Path=/")));
    }
}
