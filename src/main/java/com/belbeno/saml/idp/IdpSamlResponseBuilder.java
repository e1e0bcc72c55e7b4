/*
 * Produces a signed, Base64-encoded SAML 2.0 Response that asserts an authenticated principal to a
 * service provider whose metadata the caching metadata manager holds. It resolves the SP's
 * assertion consumer URL, then assembles the assertion from the principal, the HTTP session and
 * the attribute map. The credential provider's credential signs it, and the result is serialized.
 * All three collaborators must be set before use.
 */
package com.belbeno.saml.idp;

import com.belbeno.saml.SamlUtil;

import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.NameIDType;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.impl.ResponseMarshaller;
import org.opensaml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.xml.util.XMLHelper;
import org.springframework.security.saml.metadata.CachingMetadataManager;
import org.w3c.dom.Element;

public class IdpSamlResponseBuilder {

    private CachingMetadataManager spMetadataManager;
    private IdpCredentialProvider credentialProvider;
    private IdpMetadata idpMetadata;

    public void setSpMetadataManager(CachingMetadataManager spMetadataManager) {
        this.spMetadataManager = spMetadataManager;
    }

    public void setIdpMetadata(IdpMetadata idpMetadata) {
        this.idpMetadata = idpMetadata;
    }

    public void setIdpCredentialProvider(IdpCredentialProvider idpCredentialProvider) {
        credentialProvider = idpCredentialProvider;
    }

    /**
     * Takes the first assertion consumer service in the SP's SAML 2.0 descriptor that has a
     * location, whatever its binding or index, and returns null when none has one.
     */
    public String getAssertionConsumerUrl(String spEntityId) throws MetadataProviderException {
        List<AssertionConsumerService> assertionConsumerServices = spMetadataManager.getEntityDescriptor(spEntityId)
                .getSPSSODescriptor(SAMLConstants.SAML20P_NS).getAssertionConsumerServices();

        String assertionConsumerUrl = null;

        for (AssertionConsumerService consumerService : assertionConsumerServices) {
            if (consumerService.getLocation() != null) {
                assertionConsumerUrl = consumerService.getLocation();
                break;
            }
        }
        return assertionConsumerUrl;
    }

    public String buildSAMLResponse(String spEntityId, HttpSession httpSession, Principal principal,
            Map<String, String> attributes) throws Exception {
        // An unknown SP triggers exactly one forced metadata refresh and a second lookup before
        // the method gives up.
        EntityDescriptor spEd = spMetadataManager.getEntityDescriptor(spEntityId);
        if (spEd == null) {
            spMetadataManager.setRefreshRequired(true);
            spMetadataManager.refreshMetadata();
            spEd = spMetadataManager.getEntityDescriptor(spEntityId);
            if (spEd == null) {
                throw new RuntimeException("No entity descriptor could be extracted for the metadata manager.");
            }
        }

        String assertionConsumerUrl = getAssertionConsumerUrl(spEntityId);
        if (assertionConsumerUrl == null) {
            throw new IllegalStateException("No assertion consumer url can be found for sp " + spEntityId);
        }

        // The NameID carries the principal's name with the unspecified format and the username
        // qualifier constant.
        NameID nameId = SamlUtil.buildNameID(NameIDType.UNSPECIFIED,
                principal.getName(), IdpConstants.SAML_RAPID7_NAMEID_USERNAME_QUALIFIER);

        // The session index is the SHA-256 hex digest of the HTTP session id, a 64-character
        // string, so the raw session id never appears in the assertion. A logout request that
        // echoes the index back carries this digest.
        AuthnStatement authnStatement = SamlUtil.buildAuthnStatement(DigestUtils.sha256Hex(httpSession.getId()), 15);
        Issuer issuer = SamlUtil.buildIssuer(idpMetadata.getIdpEntityId());
        Subject subject = SamlUtil.buildSubject(nameId, assertionConsumerUrl);
        AudienceRestriction audienceRestriction = SamlUtil.buildAudienceRestriction(spEntityId);
        AttributeStatement attrStmt = SamlUtil.buildAttributeStatement(attributes);

        Assertion assertion = SamlUtil.buildAssertion(authnStatement, issuer, subject, audienceRestriction, attrStmt);

        Response response = SamlUtil.signAssertion(assertion, assertionConsumerUrl,
                credentialProvider.getIdpX509Credential());

        ResponseMarshaller marshaller = new ResponseMarshaller();
        Element plaintextElement = marshaller.marshall(response);
        String xmlString = XMLHelper.nodeToString(plaintextElement);
        // Base64 output is pure ASCII, so building the String with the platform charset gives the
        // same text on any platform.
        byte[] bytesEncoded = Base64.encodeBase64(xmlString.getBytes(StandardCharsets.UTF_8));
        return new String(bytesEncoded);
    }
}
