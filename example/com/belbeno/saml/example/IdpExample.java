/*
 * Builds an identity provider from one keystore credential, its own metadata and a metadata
 * manager for SP metadata, then runs a complete sign-on and SP-initiated logout against a loopback
 * SP. The constructor hands the same credential provider, IdpMetadata and CachingMetadataManager
 * to the response builder, the logout handler and IdpService, so signing and SP lookups all go
 * through shared objects. main calls init() before any other IdpService method, as the tests do.
 * It then registers the SP from its metadata URL, builds a signed response and posts it as a
 * browser would. Next it records the SP session in the IdP session and feeds the SP's logout
 * redirect to executeIdpLogout. postToSp and startSpLogout play the browser's part over real HTTP.
 */
package com.belbeno.saml.example;

import com.belbeno.saml.IdpService;
import com.belbeno.saml.idp.IdpConstants;
import com.belbeno.saml.idp.IdpCredentialProvider;
import com.belbeno.saml.idp.IdpMetadata;
import com.belbeno.saml.idp.IdpSamlResponseBuilder;
import com.belbeno.saml.idp.JSessionIDCookieFinder;
import com.belbeno.saml.idp.SpInitiatedSingleLogout;
import com.belbeno.saml.stub.StubServiceProvider;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.saml.key.EmptyKeyManager;
import org.springframework.security.saml.metadata.CachingMetadataManager;

/**
 * What a web application does with the IdP: wire it, start it, register an SP, sign a user in to
 * the SP and let the SP log the user out again. The SP is the stand-in from stubs/, and the servlet
 * container's request, response and session are spring-test's mock objects.
 */
public class IdpExample {
    public static final String IDP_ENTITY_ID = "http://localhost:8080/idp";
    /**
     * Set as the IdP's logout endpoint in its metadata and given to the SP as the target of its
     * redirect; nothing here listens on it, because startSpLogout reads the Location header
     * instead of following it.
     */
    public static final String IDP_LOGOUT_URL = "http://localhost:8080/idp/logout";

    /**
     * Public so that callers such as IdpServiceTest can read the IdP certificate and metadata, and
     * refresh the SP metadata manager, through the same objects that IdpService uses.
     */
    public final IdpCredentialProvider credentialProvider = new IdpCredentialProvider();
    public final IdpMetadata idpMetadata = new IdpMetadata();
    /**
     * Created with no metadata providers; the tests call refreshMetadata on it after a
     * registration before they look an SP up in it.
     */
    public final CachingMetadataManager spMetadataManager = new CachingMetadataManager(null);
    public final IdpService idpService = new IdpService();

    /** Wires the IdP with the test keystore, its SP registry kept in the given file. */
    public IdpExample(File spRegistryFile) throws Exception {
        // The keystore must be a plain file on the classpath: a missing resource gives a
        // NullPointerException at toURI, and a resource packed in a jar cannot be turned into a
        // File. The "idp" alias and the password must match the keystore's entry.
        credentialProvider.initialize("idp", new File(IdpExample.class.getResource("/idp.jks").toURI()),
                "changeit".toCharArray());
        idpMetadata.setIdpEntityId(IDP_ENTITY_ID);
        idpMetadata.setIdpLogoutEndpoint(IDP_LOGOUT_URL);
        idpMetadata.setIdpCredentialProvider(credentialProvider);
        // The manager gets an empty key manager, and its afterPropertiesSet is called by hand
        // because no Spring container manages it here.
        spMetadataManager.setKeyManager(new EmptyKeyManager());
        spMetadataManager.afterPropertiesSet();

        // The builder and the logout handler each get the same three shared objects, so responses
        // and logout messages are signed with one credential and resolve SPs from one metadata
        // manager.
        IdpSamlResponseBuilder responseBuilder = new IdpSamlResponseBuilder();
        responseBuilder.setSpMetadataManager(spMetadataManager);
        responseBuilder.setIdpMetadata(idpMetadata);
        responseBuilder.setIdpCredentialProvider(credentialProvider);
        SpInitiatedSingleLogout logout = new SpInitiatedSingleLogout();
        logout.setSpMetadataManager(spMetadataManager);
        logout.setIdpMetadata(idpMetadata);
        logout.setIdpCredentialProvider(credentialProvider);

        idpService.setIdpMetadata(idpMetadata);
        idpService.setSpMetadataManager(spMetadataManager);
        // Registrations are written to this file; a later IdpService built on the same file
        // reloads them in init(), as the restart test shows.
        idpService.setSpRegistryFile(spRegistryFile);
        idpService.setIdpSamlResponseBuilder(responseBuilder);
        idpService.setIdpLogout(logout);
    }

    /** Posts a SAML response to the SP as the browser does, and gives the SP's Set-Cookie value. */
    public static List<String> postToSp(String assertionConsumerUrl, String samlResponse) throws Exception {
        // setDoOutput makes HttpURLConnection send a POST once the body is written. The body holds
        // only the URL-encoded SAMLResponse field and no Content-Type is set, which the loopback
        // SP accepts because it splits the raw body on '&'.
        HttpURLConnection post = (HttpURLConnection) new URL(assertionConsumerUrl).openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(("SAMLResponse=" + URLEncoder.encode(samlResponse, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        // getHeaderField gives one Set-Cookie value even if the SP sent several. The response code
        // is not checked, so an error answer without the header yields a one-element list holding
        // null.
        return Collections.singletonList(post.getHeaderField("Set-Cookie"));
    }

    /** Opens the SP's logout URL with its session cookie, and gives the IdP request it redirects to. */
    public static MockHttpServletRequest startSpLogout(String spLogoutUrl, String spSession) throws Exception {
        HttpURLConnection get = (HttpURLConnection) new URL(spLogoutUrl).openConnection();
        // Redirects must not be followed: the 302 points at IDP_LOGOUT_URL, which nothing serves,
        // and only its Location header is wanted.
        get.setInstanceFollowRedirects(false);
        // The SP finds the session to log out from this cookie. With an unknown value it answers
        // 500 without a Location header, and the split below then throws a NullPointerException.
        get.setRequestProperty("Cookie", "JSESSIONID=" + spSession);
        String location = get.getHeaderField("Location");
        // Only the method and path are set; the request carries no cookie or session of its own,
        // since the IdP session is passed to executeIdpLogout separately.
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/idp/logout");
        // The text after "SAMLRequest=" is URL-decoded once, because a servlet request holds
        // decoded parameters; e.g. a Location ending "?SAMLRequest=abc%3D" gives the parameter
        // "abc=". A Location without that text throws ArrayIndexOutOfBoundsException, and any
        // later query field would stay attached to the value.
        request.setParameter("SAMLRequest", URLDecoder.decode(location.split("SAMLRequest=")[1], "UTF-8"));
        return request;
    }

    public static void main(String[] args) throws Exception {
        // A relative path, so the registry lands in the working directory, next to the
        // "<alias>.sp" file that registration writes, as the tests check.
        IdpExample example = new IdpExample(new File("spregistry.json"));
        IdpService idp = example.idpService;
        idp.init();
        // Port 0 picks a free loopback port; the SP is given the IdP's signing certificate so it
        // can check the signatures on the response and on the logout answer.
        StubServiceProvider sp = new StubServiceProvider(0, IDP_LOGOUT_URL,
                example.credentialProvider.getIdpX509Credential().getEntityCertificate());
        try {
            // The alias names the SP's local files; the returned entity ID, read from the SP's
            // metadata, is the key for every later call.
            String spEntityId = idp.registerServiceProvider("example-sp", sp.getMetadataUrl());
            System.out.println("Registered SP: " + spEntityId);
            System.out.println("IdP metadata:\n" + idp.getIdpMetadata().getMetadata());

            MockHttpSession session = new MockHttpSession();
            // The principal's name becomes the assertion's NameID, as the tests check.
            Principal user = () -> "alice";
            Map<String, String> attributes = new LinkedHashMap<>();
            attributes.put("email", "alice@example.com");
            attributes.put("role", "admin");
            // The result is the base64 form of the signed Response XML, ready to post as the
            // SAMLResponse field.
            String samlResponse = idp.buildIdpSamlResponse(spEntityId, session, user, attributes);
            System.out.println("SAML response: " + samlResponse);

            List<String> cookies = postToSp(idp.getAssertionConsumerUrl(spEntityId), samlResponse);
            // Picks the JSESSIONID value out of the Set-Cookie strings, or null when none is
            // there.
            String spSession = new JSessionIDCookieFinder().findSessionIdFromCookies(cookies);
            System.out.println("SP session: " + spSession);
            // These two attributes tie the IdP session to the SP session; with them set, the
            // logout test sees the SP's session ended as well.
            session.setAttribute(IdpConstants.SAML_SP_ENTITYID_ATTRIBUTE, spEntityId);
            session.setAttribute(IdpConstants.SAML_SP_SESSIONID_ATTRIBUTE, spSession);

            MockHttpServletResponse response = new MockHttpServletResponse();
            // The SP's logout URL yields a redirect whose SAMLRequest becomes the IdP request; the
            // IdP invalidates the given session and redirects the browser, to /login.html in the
            // tests.
            idp.executeIdpLogout(startSpLogout(sp.getLogoutUrl(), spSession), response, user, session);
            System.out.println("Logout redirect: " + response.getRedirectedUrl());
            System.out.println("IdP session ended: " + session.isInvalid());
            System.out.println("SP session ended: " + !sp.getOpenSessions().contains(spSession));

            // Drops the SP from the metadata manager and from the registry file.
            idp.unRegisterServiceProvider(spEntityId);
            System.out.println("Unregistered SP: " + spEntityId);
        } finally {
            // Stopping the server frees the port even when a step above throws.
            sp.stop();
        }
    }
}
