/*
 * Builds, signs and caches the identity provider's SAML 2.0 metadata as an XML string. Callers set
 * the entity id, the logout endpoint and an initialized credential provider. Either getter then
 * runs one generation that fills both the entity descriptor and the string. Later calls return the
 * cached values, so changing a setter afterwards has no effect on what is returned.
 */
package com.belbeno.saml.idp;

import com.belbeno.saml.SamlUtil;

import java.io.IOException;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.opensaml.Configuration;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.xml.io.Marshaller;
import org.opensaml.xml.io.MarshallingException;
import org.opensaml.xml.security.SecurityConfiguration;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.security.credential.UsageType;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureException;
import org.opensaml.xml.signature.Signer;
import org.w3c.dom.Document;

/**
 * Generates metadata for the IDP that can be consumed by an SP in order to use our IDP
 *
 */
public class IdpMetadata {
    /**
     * Cached serialized metadata, null until the first generation completes.
     */
    private String idpMetadata = null;
    /**
     * Assigned early in generation, so after a failed run it can be non-null while idpMetadata is
     * still null; the next getter call then regenerates.
     */
    private EntityDescriptor idpEntityDescriptor = null;
    private String idpEntityId = null;
    private String idpLogoutEndpoint = null;

    private IdpCredentialProvider idpCredentialProvider;

    public String getIdpEntityId() {
        return idpEntityId;
    }

    public void setIdpEntityId(String idpEntityId) {
        this.idpEntityId = idpEntityId;
    }

    public void setIdpLogoutEndpoint(String idpLogoutEndpoint) {
        this.idpLogoutEndpoint = idpLogoutEndpoint;
    }

    public void setIdpCredentialProvider(IdpCredentialProvider idpCredentialProvider) {
        this.idpCredentialProvider = idpCredentialProvider;
    }

    /**
     * Returns the cached descriptor, first generating both cached values if either is missing.
     */
    public EntityDescriptor getIdpEntity() throws org.opensaml.xml.security.SecurityException {
        if ((idpMetadata == null) || (idpEntityDescriptor == null)) {
            idpMetadata = generateMetadata();
        }
        return idpEntityDescriptor;
    }

    public String getMetadata() throws org.opensaml.xml.security.SecurityException {
        if ((idpMetadata == null) || (idpEntityDescriptor == null)) {
            idpMetadata = generateMetadata();
        }
        return idpMetadata;
    }

    /**
     * Describes one IDP SSO role. The same credential is published twice, once for encryption and
     * once for signing. The role also lists the transient NameID format, three assertion ID
     * request bindings and a redirect-bound single logout endpoint at idpLogoutEndpoint.
     */
    private String generateMetadata() throws org.opensaml.xml.security.SecurityException {
        idpEntityDescriptor = SamlUtil.buildEntityDescriptor(idpEntityId);
        IDPSSODescriptor idpSSODescriptor = SamlUtil.buildIdpSsoDescriptor(true);

        idpSSODescriptor.getKeyDescriptors()
                .add(SamlUtil.buildKeyDescriptor(idpCredentialProvider.getIdpX509Credential(),
                        UsageType.ENCRYPTION));
        idpSSODescriptor.getKeyDescriptors().add(SamlUtil.buildKeyDescriptor(idpCredentialProvider
                .getIdpX509Credential(), UsageType.SIGNING));
        idpSSODescriptor.getNameIDFormats().add(
                SamlUtil.buildNameIDFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:transient"));
        idpSSODescriptor.getAssertionIDRequestServices().add(
                SamlUtil.buildAssertionIDRequestService("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact"));
        idpSSODescriptor.getAssertionIDRequestServices().add(
                SamlUtil.buildAssertionIDRequestService("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST"));
        idpSSODescriptor.getAssertionIDRequestServices().add(
                SamlUtil.buildAssertionIDRequestService("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect"));

        idpSSODescriptor.addSupportedProtocol("urn:oasis:names:tc:SAML:2.0:protocol");
        idpSSODescriptor.getSingleLogoutServices().add(
                SamlUtil.buildSingleLogoutService(idpLogoutEndpoint,
                        "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect"));
        idpEntityDescriptor.getRoleDescriptors().add(idpSSODescriptor);

        // The signature object is created before marshalling so it can be attached to the
        // descriptor and show up in the DOM that gets signed.
        Signature signature = SamlUtil.buildSignature(idpCredentialProvider.getIdpX509Credential());
        /* Create the DocumentBuilder */
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try (StringWriter stringWriter = new StringWriter();) {
            // The signature must be attached and its parameters prepared before marshalling, so
            // that the marshalled DOM contains the signature element. Signer.signObject then works
            // on that marshalled DOM, so the order attach, prepare, marshall, sign must stay as it
            // is.
            idpEntityDescriptor.setSignature(signature);
            SecurityConfiguration secConfig = Configuration.getGlobalSecurityConfiguration();
            SecurityHelper.prepareSignatureParams(signature, idpCredentialProvider
                    .getIdpX509Credential(), secConfig, null);

            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.newDocument();
            /*
             * Create a DOM marshaller -- this converts the Java object into a DOM-backed XMLObject
             */
            Marshaller out = Configuration.getMarshallerFactory().getMarshaller(idpEntityDescriptor);
            out.marshall(idpEntityDescriptor, document);
            /*
             * Sign the marshalled object, then write the document out to the string writer.
             */
            Signer.signObject(signature);
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            StreamResult streamResult = new StreamResult(stringWriter);
            DOMSource source = new DOMSource(document);
            // Serializes the whole signed DOM document, not just the descriptor element, into the
            // writer.
            transformer.transform(source, streamResult);
            stringWriter.flush();
            return stringWriter.toString();
        } catch (SignatureException | TransformerException | MarshallingException | ParserConfigurationException
                | IOException e) {
            // Checked failures from parsing, marshalling, signing and serialization are rethrown
            // unchecked; a SecurityException from parameter preparation is declared instead and
            // passes through.
            throw new RuntimeException(e);
        }
    }
}
