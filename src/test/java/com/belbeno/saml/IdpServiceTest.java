/*
 * Tests IdpService wired exactly as IdpExample wires it, each test with a new loopback SP on a
 * free port and a registry file named after a per-instance alias. The tests cover registration and
 * its persistence across a restart, refusal of bad aliases and unreachable metadata, and
 * unregistering. They also cover the signed IdP metadata, the signed SAML response, and the logout
 * paths with and without an SP session. restart() builds a fresh wiring on the same registry file
 * and replaces the wiring field, so later wiring.* calls reach the restarted objects. verified()
 * parses a message and checks its signature against the IdP certificate.
 */
package com.belbeno.saml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.belbeno.saml.example.IdpExample;
import com.belbeno.saml.idp.IdpConstants;
import com.belbeno.saml.idp.JSessionIDCookieFinder;
import com.belbeno.saml.stub.StubServiceProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.opensaml.Configuration;
import org.opensaml.common.SAMLObject;
import org.opensaml.common.SignableSAMLObject;
import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.binding.encoding.HTTPRedirectDeflateEncoder;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.security.credential.UsageType;
import org.opensaml.xml.security.keyinfo.KeyInfoHelper;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.SignatureValidator;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.w3c.dom.Element;

/** The IdP wired as the example wires it, with the stand-in SP on loopback. */
public class IdpServiceTest {
    /**
     * nanoTime makes the alias, and with it the ".sp" file and the registry file, differ between
     * test instances; JUnit 4 creates a new instance for each test method.
     */
    private final String alias = "sp-" + System.nanoTime();
    private final File registryFile = new File(alias + ".json");
    private final Principal user = () -> "alice";
    private IdpExample wiring;
    private IdpService idp;
    private StubServiceProvider sp;

    @Before
    public void start() throws Exception {
        wiring = new IdpExample(registryFile);
        idp = wiring.idpService;
        idp.init();
        sp = new StubServiceProvider(0, IdpExample.IDP_LOGOUT_URL, idpCertificate());
    }

    @After
    public void stop() {
        sp.stop();
    }

    @Test
    public void initStartsEmptyThenReloadsTheRegistryFromTheUrlOrTheBackupFile() throws Exception {
        // A registry file that does not exist yet means no SP is registered after init().
        assertNull(idp.getFirstRegisteredSpEntityId());
        idp.registerServiceProvider(alias, sp.getMetadataUrl());

        // The first restart reloads the SP while its metadata URL still answers.
        assertEquals(sp.getEntityId(), restart().getFirstRegisteredSpEntityId());
        // With the SP stopped, the second restart cannot fetch metadata, so the ACS URL can only
        // come from the copy saved at registration.
        sp.stop();
        IdpService restarted = restart();
        // wiring now refers to the restarted objects, so this refreshes the manager that restarted
        // uses.
        wiring.spMetadataManager.refreshMetadata();
        assertEquals(sp.getEntityId() + "/acs", restarted.getAssertionConsumerUrl(sp.getEntityId()));
    }

    @Test
    public void registerKeepsTheMetadataAndTheRegistryEntry() throws Exception {
        // The entity ID comes from the SP's metadata, not from the alias.
        String entityId = idp.registerServiceProvider(alias, sp.getMetadataUrl());
        wiring.spMetadataManager.refreshMetadata();

        assertEquals(sp.getEntityId(), entityId);
        // Registration writes the metadata to "<alias>.sp" in the working directory and the entity
        // ID to the registry file.
        assertTrue(new File(alias + ".sp").exists());
        assertTrue(read(registryFile).contains(entityId));
        assertEquals(entityId, idp.getFirstRegisteredSpEntityId());
        // "/acs" is the Location of the AssertionConsumerService in the SP's metadata.
        assertEquals(entityId + "/acs", idp.getAssertionConsumerUrl(entityId));
    }

    @Test
    public void registerRefusesAnAliasOutsideTheWorkingFolderAndAnUnreachableUrl() throws Exception {
        // An alias that leads out of the working folder is refused with IllegalArgumentException
        // even though the metadata URL still answers.
        assertThrows(IllegalArgumentException.class,
                () -> idp.registerServiceProvider("../" + alias, sp.getMetadataUrl()));
        sp.stop();
        // Once the SP is stopped, fetching its metadata fails with MetadataProviderException.
        assertThrows(MetadataProviderException.class,
                () -> idp.registerServiceProvider(alias, sp.getMetadataUrl()));
        // Neither failure may leave a metadata file, a registry file or a registered SP behind.
        assertFalse(new File(alias + ".sp").exists());
        assertFalse(registryFile.exists());
        assertNull(idp.getFirstRegisteredSpEntityId());
    }

    @Test
    public void unregisterDropsTheSpFromTheManagerAndTheRegistry() throws Exception {
        String entityId = idp.registerServiceProvider(alias, sp.getMetadataUrl());
        wiring.spMetadataManager.refreshMetadata();

        idp.unRegisterServiceProvider(entityId);
        // After unregistering, no SP is left and the registry file no longer names the entity ID.
        assertNull(idp.getFirstRegisteredSpEntityId());
        assertFalse(read(registryFile).contains(entityId));
    }

    @Test
    public void idpMetadataIsSignedAndCarriesTheCertificateAndLogoutEndpoint() throws Exception {
        // verified throws if the metadata's signature does not match the IdP certificate.
        verified(wiring.idpMetadata.getMetadata().getBytes(StandardCharsets.UTF_8));
        EntityDescriptor entity = wiring.idpMetadata.getIdpEntity();
        IDPSSODescriptor descriptor = entity.getIDPSSODescriptor(SAMLConstants.SAML20P_NS);

        assertEquals(IdpExample.IDP_ENTITY_ID, entity.getEntityID());
        // Both key descriptors carry the IdP certificate; encryption comes first and signing
        // second, and the checks below rely on that order.
        assertEquals(2, descriptor.getKeyDescriptors().size());
        for (KeyDescriptor key : descriptor.getKeyDescriptors()) {
            assertEquals(idpCertificate(), KeyInfoHelper.getCertificates(key.getKeyInfo()).get(0));
        }
        assertEquals(UsageType.ENCRYPTION, descriptor.getKeyDescriptors().get(0).getUse());
        assertEquals(UsageType.SIGNING, descriptor.getKeyDescriptors().get(1).getUse());
        // The logout endpoint is published with the HTTP-Redirect binding, which is how the SP
        // reaches it in the logout tests.
        assertEquals(SAMLConstants.SAML2_REDIRECT_BINDING_URI, descriptor.getSingleLogoutServices().get(0).getBinding());
        assertEquals(IdpExample.IDP_LOGOUT_URL, descriptor.getSingleLogoutServices().get(0).getLocation());
        assertEquals("urn:oasis:names:tc:SAML:2.0:nameid-format:transient",
                descriptor.getNameIDFormats().get(0).getFormat());
    }

    @Test
    public void samlResponseIsSignedForTheSpWithOneAssertionForTheUser() throws Exception {
        // No refreshMetadata here: building a response for a just-registered SP works without it.
        String entityId = idp.registerServiceProvider(alias, sp.getMetadataUrl());
        MockHttpSession session = new MockHttpSession();
        Map<String, String> attributes = new HashMap<>();
        attributes.put("email", "alice@example.com");
        attributes.put("role", "admin");

        // buildIdpSamlResponse gives base64, and decoding it yields the Response XML.
        byte[] xml = Base64.decodeBase64(idp.buildIdpSamlResponse(entityId, session, user, attributes));
        Response response = (Response) verified(xml);
        // The signature's reference URI is "#" plus the Response ID, so the signature covers the
        // whole Response, not only its assertion.
        assertTrue(new String(xml, StandardCharsets.UTF_8).contains("URI=\"#" + response.getID() + "\""));
        assertEquals(entityId + "/acs", response.getDestination());
        assertEquals(1, response.getAssertions().size());
        Assertion assertion = response.getAssertions().get(0);
        assertEquals(IdpExample.IDP_ENTITY_ID, assertion.getIssuer().getValue());
        assertEquals("alice", assertion.getSubject().getNameID().getValue());
        assertEquals(entityId,
                assertion.getConditions().getAudienceRestrictions().get(0).getAudiences().get(0).getAudienceURI());
        assertNotNull(assertion.getAuthnStatements().get(0).getSessionIndex());
        // A session index is set but differs from the HTTP session ID, so the container's session
        // ID is not what the SP receives.
        assertNotEquals(session.getId(), assertion.getAuthnStatements().get(0).getSessionIndex());
        // One attribute per map entry.
        assertEquals(2, assertion.getAttributeStatements().get(0).getAttributes().size());
    }

    @Test
    public void samlResponseRefusesANullArgumentAndAnUnknownSp() {
        Map<String, String> attributes = Collections.emptyMap();
        // A null session is refused with a NullPointerException carrying exactly this message.
        NullPointerException noSession = assertThrows(NullPointerException.class,
                () -> idp.buildIdpSamlResponse(sp.getEntityId(), null, user, attributes));
        assertEquals("A session must be given.", noSession.getMessage());
        // The SP is running but was never registered in this test, so its entity ID is unknown to
        // the IdP.
        assertThrows(RuntimeException.class,
                () -> idp.buildIdpSamlResponse(sp.getEntityId(), new MockHttpSession(), user, attributes));
    }

    @Test
    public void spInitiatedLogoutAnswersTheSpAndEndsBothSessions() throws Exception {
        String entityId = idp.registerServiceProvider(alias, sp.getMetadataUrl());
        MockHttpSession session = new MockHttpSession();
        String samlResponse = idp.buildIdpSamlResponse(entityId, session, user, Collections.emptyMap());
        // Signs in at the SP over HTTP and takes the SP's session ID from its Set-Cookie header.
        String spSession = new JSessionIDCookieFinder()
                .findSessionIdFromCookies(IdpExample.postToSp(idp.getAssertionConsumerUrl(entityId), samlResponse));
        // These attributes link the IdP session to the SP session that the logout must end.
        session.setAttribute(IdpConstants.SAML_SP_ENTITYID_ATTRIBUTE, entityId);
        session.setAttribute(IdpConstants.SAML_SP_SESSIONID_ATTRIBUTE, spSession);
        MockHttpServletResponse response = new MockHttpServletResponse();

        // The SP drops its session only when a signed SOAP LogoutResponse sent to its "/slo"
        // answers its own request with Success, so the last assertion shows the IdP sent one
        // before redirecting to /login.html.
        idp.executeIdpLogout(IdpExample.startSpLogout(sp.getLogoutUrl(), spSession), response, user, session);
        assertEquals("/login.html", response.getRedirectedUrl());
        assertTrue(session.isInvalid());
        assertFalse(sp.getOpenSessions().contains(spSession));
    }

    @Test
    public void logoutWithoutASamlMessageOrASessionIndexEndsTheIdpSession() throws Exception {
        // A LogoutRequest with an issuer only: no ID, NameID or SessionIndex, and no signature.
        LogoutRequest withoutSessionIndex = (LogoutRequest) Configuration.getBuilderFactory()
                .getBuilder(LogoutRequest.DEFAULT_ELEMENT_NAME).buildObject(LogoutRequest.DEFAULT_ELEMENT_NAME);
        withoutSessionIndex.setIssuer(SamlUtil.buildIssuer(sp.getEntityId()));
        MockHttpServletRequest samlLogout = new MockHttpServletRequest("GET", "/idp/logout");
        // Deflated and base64-encoded as the HTTP-Redirect binding does, but not URL-encoded,
        // since setParameter takes the decoded value.
        samlLogout.setParameter("SAMLRequest", new RedirectEncoder().encode(withoutSessionIndex));

        // A request with no SAMLRequest at all, and one without a session index, must both end in
        // the same redirect and an invalidated session; the SP is not registered in this test.
        for (MockHttpServletRequest request : Arrays.asList(new MockHttpServletRequest(), samlLogout)) {
            MockHttpSession session = new MockHttpSession();
            MockHttpServletResponse response = new MockHttpServletResponse();
            idp.executeIdpLogout(request, response, user, session);
            assertEquals("/login.html", response.getRedirectedUrl());
            assertTrue(session.isInvalid());
        }
    }

    @Test
    public void logoutRequestForAnSpGoesToItsSoapLogoutService() throws Exception {
        String entityId = idp.registerServiceProvider(alias, sp.getMetadataUrl());
        wiring.spMetadataManager.refreshMetadata();
        // The SP's descriptor as read from its metadata, whose only SingleLogoutService uses the
        // SOAP binding at "/slo".
        SPSSODescriptor descriptor =
                wiring.spMetadataManager.getEntityDescriptor(entityId).getSPSSODescriptor(SAMLConstants.SAML20P_NS);

        LogoutRequest request = SamlUtil.buildLogoutRequest(SamlUtil.buildNameID(null, "alice", null), "42",
                descriptor, IdpExample.IDP_ENTITY_ID);
        // XML ID values may not start with a digit, so the generated ID is checked to begin with a
        // letter.
        assertTrue(Character.isLetter(request.getID().charAt(0)));
        // The destination is the SOAP logout location from the SP's metadata.
        assertEquals(entityId + "/slo", request.getDestination());
        assertEquals(IdpExample.IDP_ENTITY_ID, request.getIssuer().getValue());
        assertEquals("42", request.getSessionIndexes().get(0).getSessionIndex());
        assertEquals("alice", request.getNameID().getValue());
    }

    private IdpService restart() throws Exception {
        wiring = new IdpExample(registryFile);
        wiring.idpService.init();
        return wiring.idpService;
    }

    private X509Certificate idpCertificate() {
        return wiring.credentialProvider.getIdpX509Credential().getEntityCertificate();
    }

    /** Parses a SAML message and checks its signature against the IdP certificate. */
    private SignableSAMLObject verified(byte[] xml) throws Exception {
        Element element = new BasicParserPool().parse(new ByteArrayInputStream(xml)).getDocumentElement();
        SignableSAMLObject message =
                (SignableSAMLObject) Configuration.getUnmarshallerFactory().getUnmarshaller(element).unmarshall(element);
        BasicX509Credential credential = new BasicX509Credential();
        credential.setEntityCertificate(idpCertificate());
        // validate throws on a missing match with the IdP certificate, so the message is returned
        // only after its signature has passed.
        new SignatureValidator(credential).validate(message.getSignature());
        return message;
    }

    /** Gives a message as the SAMLRequest value of the HTTP-Redirect binding. */
    private static class RedirectEncoder extends HTTPRedirectDeflateEncoder {
        String encode(SAMLObject message) throws Exception {
            // deflateAndBase64Encode is protected in HTTPRedirectDeflateEncoder; this subclass
            // only makes it callable from the test.
            return deflateAndBase64Encode(message);
        }
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
