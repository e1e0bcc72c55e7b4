/*
 * A STAND-IN, not part of the library: a small SAML 2 service provider (SP) for the example and
 * the tests, since an SP is another program. It listens on loopback only, in the caller's JVM, where
 * IdpService.init() has bootstrapped OpenSAML. It serves its metadata, signs a user in from a signed
 * Response, starts a logout with an HTTP-Redirect LogoutRequest and ends the session when the IdP's
 * signed SOAP LogoutResponse answers that request.
 */
package com.belbeno.saml.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.xml.namespace.QName;

import org.apache.commons.codec.binary.Base64;
import org.joda.time.DateTime;
import org.opensaml.Configuration;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.saml2.core.LogoutResponse;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.SessionIndex;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.ws.soap.soap11.Envelope;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.SignatureValidator;
import org.opensaml.xml.util.XMLHelper;
import org.w3c.dom.Element;

/**
 * Keeps per-browser sign-in state in a concurrent map keyed by the JSESSIONID cookie value that
 * signIn issues, and the three handlers must run in order for one session: signIn stores the
 * subject's NameID and SessionIndex, startLogout reads them back and records the LogoutRequest ID,
 * and endLogout removes the entry only when the signed LogoutResponse has that ID as InResponseTo
 * and a Success status code; any other answer still gets the empty SOAP envelope back. Every
 * context goes through serve's wrapper, so any exception, such as startLogout on a missing session
 * or a failed signature check, turns into a 500 whose body is the exception text.
 */
public class StubServiceProvider {
    private static final Pattern SESSION_COOKIE = Pattern.compile("JSESSIONID=([^;]+)");
    private static final String METADATA = "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\""
            + " entityID=\"%1$s\"><md:SPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
            + "<md:SingleLogoutService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:SOAP\" Location=\"%1$s/slo\"/>"
            + "<md:AssertionConsumerService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\""
            + " Location=\"%1$s/acs\" index=\"0\"/></md:SPSSODescriptor></md:EntityDescriptor>";
    private static final String SOAP_ANSWER =
            "<soap11:Envelope xmlns:soap11=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap11:Body/></soap11:Envelope>";

    private final HttpServer server;
    private final String entityId;
    private final String idpLogoutUrl;
    private final SignatureValidator idpSignature;
    private final BasicParserPool parserPool = new BasicParserPool();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    private static class Session {
        String nameId;
        String sessionIndex;
        String logoutRequestId;
    }

    private interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    /**
     * @param port the loopback port, 0 for a free one.
     * @param idpLogoutUrl the IdP's HTTP-Redirect logout URL.
     * @param idpCertificate the certificate that the IdP signs with.
     */
    public StubServiceProvider(int port, String idpLogoutUrl, X509Certificate idpCertificate) throws IOException {
        this.idpLogoutUrl = idpLogoutUrl;
        BasicX509Credential idpCredential = new BasicX509Credential();
        idpCredential.setEntityCertificate(idpCertificate);
        idpSignature = new SignatureValidator(idpCredential);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        entityId = "http://127.0.0.1:" + server.getAddress().getPort() + "/sp";
        serve("metadata", exchange -> respond(exchange, 200, String.format(METADATA, entityId)));
        serve("acs", this::signIn);
        serve("logout", this::startLogout);
        serve("slo", this::endLogout);
        server.start();
    }

    public String getEntityId() {
        return entityId;
    }

    public String getMetadataUrl() {
        return entityId + "/metadata";
    }

    /** The URL a browser opens, with its session cookie, to log out. */
    public String getLogoutUrl() {
        return entityId + "/logout";
    }

    public Set<String> getOpenSessions() {
        return new HashSet<>(sessions.keySet());
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(String path, Handler handler) {
        server.createContext("/sp/" + path, exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                respond(exchange, 500, e.toString());
            }
        });
    }

    /** Takes a POSTed SAMLResponse signed by the IdP and opens a session for its subject. */
    private void signIn(HttpExchange exchange) throws Exception {
        String samlResponse = null;
        for (String field : new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8).split("&")) {
            if (field.startsWith("SAMLResponse=")) {
                samlResponse = URLDecoder.decode(field.substring("SAMLResponse=".length()), "UTF-8");
            }
        }
        Response response = (Response) unmarshall(Base64.decodeBase64(samlResponse));
        idpSignature.validate(response.getSignature());
        Assertion assertion = response.getAssertions().get(0);
        Session session = new Session();
        session.nameId = assertion.getSubject().getNameID().getValue();
        session.sessionIndex = assertion.getAuthnStatements().get(0).getSessionIndex();
        String sessionId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        sessions.put(sessionId, session);
        exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + sessionId + "; Path=/");
        respond(exchange, 200, "signed in as " + session.nameId);
    }

    /** Sends the browser to the IdP with an HTTP-Redirect LogoutRequest for its session. */
    private void startLogout(HttpExchange exchange) throws Exception {
        Session session = sessions.get(sessionId(exchange));
        LogoutRequest request = build(LogoutRequest.DEFAULT_ELEMENT_NAME);
        request.setID("_" + UUID.randomUUID());
        request.setIssueInstant(new DateTime());
        Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
        issuer.setValue(entityId);
        request.setIssuer(issuer);
        NameID nameId = build(NameID.DEFAULT_ELEMENT_NAME);
        nameId.setValue(session.nameId);
        request.setNameID(nameId);
        SessionIndex sessionIndex = build(SessionIndex.DEFAULT_ELEMENT_NAME);
        sessionIndex.setSessionIndex(session.sessionIndex);
        request.getSessionIndexes().add(sessionIndex);
        session.logoutRequestId = request.getID();

        Element element = Configuration.getMarshallerFactory().getMarshaller(request).marshall(request);
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflated, new Deflater(Deflater.DEFLATED, true))) {
            out.write(XMLHelper.nodeToString(element).getBytes(StandardCharsets.UTF_8));
        }
        String query = "?SAMLRequest=" + URLEncoder.encode(Base64.encodeBase64String(deflated.toByteArray()), "UTF-8");
        exchange.getResponseHeaders().add("Location", idpLogoutUrl + query);
        respond(exchange, 302, "");
    }

    /** Takes the IdP's SOAP LogoutResponse and ends the session that it answers. */
    private void endLogout(HttpExchange exchange) throws Exception {
        Envelope envelope = (Envelope) unmarshall(read(exchange.getRequestBody()));
        LogoutResponse response = (LogoutResponse) envelope.getBody().getUnknownXMLObjects().get(0);
        idpSignature.validate(response.getSignature());
        String sessionId = sessionId(exchange);
        Session session = sessions.get(sessionId);
        if (session != null && response.getInResponseTo().equals(session.logoutRequestId)
                && StatusCode.SUCCESS_URI.equals(response.getStatus().getStatusCode().getValue())) {
            sessions.remove(sessionId);
        }
        respond(exchange, 200, SOAP_ANSWER);
    }

    private XMLObject unmarshall(byte[] xml) throws Exception {
        Element element = parserPool.parse(new ByteArrayInputStream(xml)).getDocumentElement();
        return Configuration.getUnmarshallerFactory().getUnmarshaller(element).unmarshall(element);
    }

    @SuppressWarnings("unchecked")
    private static <T> T build(QName name) {
        return (T) Configuration.getBuilderFactory().getBuilder(name).buildObject(name);
    }

    private static String sessionId(HttpExchange exchange) {
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        Matcher matcher = SESSION_COOKIE.matcher(cookies == null ? "" : String.join(";", cookies));
        return matcher.find() ? matcher.group(1) : "";
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
