/*
 * Handles a logout at the identity provider, arriving either as an HTTP-Redirect SAML
 * LogoutRequest from a service provider or as a plain request. It decodes the message when one is
 * present and works out which SP and session are involved. When the requesting SP is the one
 * recorded in the HTTP session, it sends that SP a signed LogoutResponse over SOAP carrying the
 * SP's session cookie. The HTTP session is then invalidated and the browser redirected to the
 * login page. The setters must supply the metadata manager, the IDP metadata and the credential
 * provider before logout is called.
 */
package com.belbeno.saml.idp;

import com.belbeno.saml.SamlUtil;

import java.nio.charset.Charset;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.methods.PostMethod;
import org.opensaml.common.SAMLObject;
import org.opensaml.common.SignableSAMLObject;
import org.opensaml.common.binding.BasicSAMLMessageContext;
import org.opensaml.common.xml.SAMLConstants;
import org.opensaml.saml2.binding.decoding.HTTPRedirectDeflateDecoder;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.SessionIndex;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml2.metadata.SingleLogoutService;
import org.opensaml.ws.message.decoder.MessageDecodingException;
import org.opensaml.ws.soap.client.BasicSOAPMessageContext;
import org.opensaml.ws.soap.client.SOAPClientException;
import org.opensaml.ws.soap.client.http.HttpClientBuilder;
import org.opensaml.ws.soap.client.http.HttpSOAPClient;
import org.opensaml.ws.soap.client.http.HttpSOAPRequestParameters;
import org.opensaml.ws.soap.soap11.Envelope;
import org.opensaml.ws.transport.http.HttpServletRequestAdapter;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.parse.StaticBasicParserPool;
import org.opensaml.xml.parse.XMLParserException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.saml.metadata.CachingMetadataManager;

public class SpInitiatedSingleLogout {
    private CachingMetadataManager spMetadataManager;
    private IdpMetadata idpMetadata;
    private IdpCredentialProvider credentialProvider;
    /**
     * Parser pool shared by every decoder this instance creates; it can be used only after the
     * constructor's initialize call.
     */
    private StaticBasicParserPool parserPool = new StaticBasicParserPool();

    private static final Logger LOGGER = LoggerFactory
            .getLogger(SpInitiatedSingleLogout.class);

    public void setIdpMetadata(IdpMetadata idpMetadata) {
        this.idpMetadata = idpMetadata;
    }

    public void setIdpCredentialProvider(IdpCredentialProvider idpCredentialProvider) {
        credentialProvider = idpCredentialProvider;
    }

    public void setSpMetadataManager(CachingMetadataManager spMetadataManager) {
        this.spMetadataManager = spMetadataManager;
    }

    /**
     * Because the pool is initialized here, a parser setup failure surfaces when the object is
     * constructed rather than on the first logout.
     */
    public SpInitiatedSingleLogout() throws XMLParserException {
        parserPool.initialize();
    }

    public void logout(HttpSession httpSession, Principal principal, HttpServletRequest httpServletRequest,
            HttpServletResponse httpServletResponse)
            throws Exception {
        HttpServletRequestAdapter transport = new HttpServletRequestAdapter(httpServletRequest);
        try {
            // Without a SAMLRequest or SAMLResponse parameter the context comes back undecoded
            // with no inbound message, which sends the call to the non-SAML branch.
            BasicSAMLMessageContext messageContext = getDecodedMessageContext(transport);
            SAMLObject samlObject = messageContext.getInboundSAMLMessage();

            LogoutRequest request = null;
            String idpSession = null;
            String requestSpEntityId = null;
            // Only a LogoutRequest counts as SAML logout; a decoded LogoutResponse or any other
            // message is handled like a plain logout.
            if ((messageContext.getInboundSAMLMessage() != null)
                    && (messageContext.getInboundSAMLMessage() instanceof LogoutRequest)) {
                request = (LogoutRequest) samlObject;
                // The issuer value names the requesting SP and is later compared with the SP
                // entity id stored in the session.
                requestSpEntityId = request.getIssuer().getValue();
                // Only the first session index is used, and a request without one falls back to
                // the current HTTP session id.
                if ((request.getSessionIndexes() != null) && (request.getSessionIndexes().size() > 0)) {
                    SessionIndex sessionIndex = request.getSessionIndexes().get(0);
                    idpSession = sessionIndex.getSessionIndex();
                    LOGGER.info("SAML logout for idp session {} at sp {}.", idpSession, requestSpEntityId);
                } else {
                    idpSession = httpSession.getId();
                }

            } else {
                // requestSpEntityId stays null here, so the later comparison never matches and no
                // SOAP message is sent.
                idpSession = httpSession.getId();
                LOGGER.info("Non SAML logout for session {}.", idpSession);
            }

            if (idpSession != null) {
                // The SP session id attribute decides whether a SOAP message can be sent. Without
                // it only a warning is logged, but the session is still invalidated below.
                if (httpSession.getAttribute(IdpConstants.SAML_SP_SESSIONID_ATTRIBUTE) == null) {
                    LOGGER.warn("No sp session found for idp session of {}.", idpSession);
                } else {
                    String spSession = (String) httpSession.getAttribute(IdpConstants.SAML_SP_SESSIONID_ATTRIBUTE);
                    //if the initiating sp is the sp tied to the session being killed, build a
                    //logout response for it and send it to the sp over SOAP.
                    if (httpSession.getAttribute(IdpConstants.SAML_SP_ENTITYID_ATTRIBUTE)
                            .equals(requestSpEntityId)) {
                        LOGGER.info("Sending LogoutResponse to sp entity {}", requestSpEntityId);
                        EntityDescriptor spEntityDescriptor = spMetadataManager
                                .getEntityDescriptor(requestSpEntityId);
                        SPSSODescriptor spSSODescriptor = spEntityDescriptor
                                .getSPSSODescriptor(SAMLConstants.SAML20P_NS);
                        // The response answers the request's own ID with a success status and is
                        // issued under the IDP entity id. The stored SP session id is passed along
                        // for the cookie on the SOAP call.
                        sendSoapLogoutMessageToSp(SamlUtil.buildLogoutResponse(spSSODescriptor, request
                                .getID(), StatusCode.SUCCESS_URI, null, idpMetadata.getIdpEntityId()),
                                spSession, spSSODescriptor);
                    }
                }

                //invalidate the user's session
                httpSession.invalidate();
            }

        } catch (MessageDecodingException | org.opensaml.xml.security.SecurityException e) {
            // Decoding and security failures can only arise before any session handling, so they
            // are logged and rethrown with neither invalidation nor redirect.
            LOGGER.error("Unable to decode incoming Logout request.", e);
            throw e;
        }
        // The redirect is reached on every path that did not throw, including one where idpSession
        // was null and nothing was invalidated.
        httpServletResponse.sendRedirect("/login.html");
    }

    /**
     * Every exception is caught and logged here, so a failed SOAP call to the SP never interrupts
     * the IDP-side logout.
     */
    private void sendSoapLogoutMessageToSp(SignableSAMLObject samlObject, String spSession,
            SPSSODescriptor spSSODescriptor) {
        try {
            /*
             * if for some reason we end up passing this object into this method again, we need
             * to first detach the NameId, since that will already be attached from our first approach.
             */
            samlObject.getOrderedChildren().stream().filter(t -> t instanceof NameID).
                    forEach(b -> {
                        b.detach();
                    });

            /*
             * build an envelope for the soap call.
             */
            Envelope envelope = SamlUtil.buildEnvelope(samlObject);
            BasicSOAPMessageContext soapContext = new BasicSOAPMessageContext();
            soapContext.setOutboundMessage(envelope);

            // The SP session id recorded for this user goes out as a JSESSIONID cookie value, in
            // both a Cookie and a Set-Cookie request header.
            final String sessionCookie = "JSESSIONID=" + spSession + ";";
            Header header = new Header("Cookie", sessionCookie);
            final List<Header> headers = new ArrayList<>(Arrays.asList(header));
            headers.add(new Header("Set-Cookie", sessionCookie));
            HttpClientBuilder clientBuilder = new HttpClientBuilder();
            // The anonymous client replaces how the POST is built. Every request gets the captured
            // cookie headers, the envelope as a UTF-8 body, and a SOAPAction header when the
            // request parameters supply one.
            HttpSOAPClient soapClient = new HttpSOAPClient(clientBuilder.buildClient(), new BasicParserPool()) {
                protected PostMethod createPostMethod(String endpoint, HttpSOAPRequestParameters requestParams,
                        Envelope message) throws SOAPClientException {
                    LOGGER.debug("POSTing SAML SOAP message to {}", endpoint);
                    PostMethod post = new PostMethod(endpoint);
                    if ((headers != null) && (headers.size() > 0)) {
                        headers.stream().forEach(post::setRequestHeader);
                    }
                    post.setRequestEntity(createRequestEntity(message, Charset.forName("UTF-8")));
                    if ((requestParams != null) && (requestParams.getSoapAction() != null)) {
                        post.setRequestHeader("SOAPAction", requestParams.getSoapAction());
                    }
                    return post;
                }
            };

            String logoutUrl = null;
            // lookup the binding, logout service, and location
            for (SingleLogoutService sls : spSSODescriptor.getSingleLogoutServices()) {
                if (sls.getBinding().equals(SAMLConstants.SAML2_SOAP11_BINDING_URI)) {
                    logoutUrl = sls.getLocation();
                    break;
                }
            }
            // no SOAP logout service, nothing to send
            if (logoutUrl == null) {
                // Returning here skips both signing and sending when the SP offers no SOAP logout
                // endpoint.
                return;
            }

            // Sign the message
            SamlUtil.signSignableSAMLObject(samlObject, credentialProvider.getIdpX509Credential());

            // Send the message
            soapClient.send(logoutUrl, soapContext);
        } catch (Exception e) {
            LOGGER.error("exception sending logout message", e);
        }
    }

    /**
     * Decodes only the HTTP-Redirect binding with DEFLATE compression. The transport is attached
     * even when nothing is decoded, so callers always get a usable context.
     */
    private BasicSAMLMessageContext getDecodedMessageContext(HttpServletRequestAdapter transport)
            throws MessageDecodingException, org.opensaml.xml.security.SecurityException {

        HTTPRedirectDeflateDecoder decoder = new HTTPRedirectDeflateDecoder(parserPool);
        BasicSAMLMessageContext messageContext = new BasicSAMLMessageContext();
        messageContext.setInboundMessageTransport(transport);
        if (transport.getParameterValue("SAMLRequest") != null
                || transport.getParameterValue("SAMLResponse") != null) {
            decoder.decode(messageContext);
        }
        return messageContext;
    }

}
