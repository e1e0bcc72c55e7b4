package com.belbeno.saml;

import java.security.SecureRandom;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.xml.namespace.QName;

import org.joda.time.DateTime;
import org.opensaml.Configuration;
import org.opensaml.common.SAMLObjectBuilder;
import org.opensaml.common.SAMLVersion;
import org.opensaml.common.SignableSAMLObject;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.Audience;
import org.opensaml.saml2.core.AudienceRestriction;
import org.opensaml.saml2.core.AuthnContext;
import org.opensaml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.saml2.core.LogoutResponse;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.SessionIndex;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.core.StatusMessage;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.SubjectConfirmationData;
import org.opensaml.saml2.metadata.AssertionIDRequestService;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml2.metadata.NameIDFormat;
import org.opensaml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml2.metadata.SingleLogoutService;
import org.opensaml.ws.soap.soap11.Body;
import org.opensaml.ws.soap.soap11.Envelope;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.XMLObjectBuilder;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.security.SecurityConfiguration;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.security.credential.UsageType;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.security.x509.X509KeyInfoGeneratorFactory;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.Signer;

/**
 * Static helpers that build OpenSAML 2 objects for an identity provider: responses, assertions,
 * logout messages, metadata elements and signatures. init must be called before any of them.
 */
public class SamlUtil {
	/**
	 * Shared by all callers. It is configured once in init.
	 */
	private static X509KeyInfoGeneratorFactory keyInfoGeneratorFactory = new X509KeyInfoGeneratorFactory();
	private static XMLObjectBuilderFactory xmlObjectBuilderFactory;
	/**
	 * SecureRandom is used so the generated request and response IDs cannot be predicted.
	 */
	private static Random randomNumGenerator = new SecureRandom();
	/**
	 * The name of the static field read by reflection on each SAML interface to find its default
	 * element QName.
	 */
	private static final String DEFAULT_ELEMENT_NAME = "DEFAULT_ELEMENT_NAME";

	/**
	 * Builds a SAML Response Object containing an assertion and signed by an X509 Certificate.
	 * @param assertion
	 * The SAML assertion included in the response object.
	 * @param destination
	 * The destination to which the response object is delivered.
	 * @param signingCredential
	 * The BasicX509Credential used to sign the response.
	 * @return
	 * A signed response object containing the provided assertion.
	 * @throws Exception
	 */
	public static Response signAssertion(Assertion assertion, String destination, BasicX509Credential signingCredential) throws Exception {
		// The signature is attached to the Response, not to the assertion. The assertion is a
		// child of the Response when it is marshalled, so the one signature covers it too.
		Signature signature = buildSignature(signingCredential);
		SecurityConfiguration secConfig = org.opensaml.Configuration.getGlobalSecurityConfiguration();
		// Fills in the signature and canonicalization algorithms and the KeyInfo from the global
		// security configuration for this credential. The null means no named KeyInfo generator is
		// requested. This must run before marshalling so the Signature element is built with these
		// values.
		SecurityHelper.prepareSignatureParams(signature, signingCredential, secConfig, null);

		Response resp = buildSAMLObjectWithDefaultName(Response.class);
		// The signature references the Response by this ID.
		resp.setID(buildRandomId());
		resp.getAssertions().add(assertion);
		resp.setSignature(signature);
		resp.setDestination(destination);
		Status status = buildSAMLObjectWithDefaultName(Status.class);
		StatusCode statusCode = buildSAMLObjectWithDefaultName(StatusCode.class);
		statusCode.setValue(StatusCode.SUCCESS_URI);
		status.setStatusCode(statusCode);
		resp.setStatus(status);
		// The issue instant is set before marshalling so it is part of the signed content.
		resp.setIssueInstant(new DateTime());

		// Marshalling must come after every field is set and before signObject. Signing works on
		// the DOM that marshalling builds, so anything changed on resp after this point is missing
		// from the DOM and not covered by the signature.
		org.opensaml.Configuration.getMarshallerFactory().getMarshaller(resp).marshall(resp);

		Signer.signObject(signature);
		return resp;
	}

	/**
	 * Builds A SAML Logout Request
	 * @param nameId
	 * Name ID of the subject of the logout request
	 * @param sessionIndex
	 * Session Index of the logout request.
	 * @param spSSODescriptor
	 * Service Provider SSO Descriptor
	 * @param idpEntityId
	 * Identity Provider Entity ID
	 * @return
	 * SAML logout request object.
	 */
	public static LogoutRequest buildLogoutRequest(NameID nameId, String sessionIndex, SPSSODescriptor spSSODescriptor, String idpEntityId) {

		LogoutRequest logoutRequest = buildSAMLObjectWithDefaultName(LogoutRequest.class);
		logoutRequest.setID(buildRandomId());
		// The first SingleLogoutService with the SOAP binding wins. If the descriptor has none, no
		// Destination is set.
		for (SingleLogoutService sls : spSSODescriptor.getSingleLogoutServices()) {
			if (sls.getBinding().equals("urn:oasis:names:tc:SAML:2.0:bindings:SOAP")) {
				logoutRequest.setDestination(sls.getLocation());
				break;
			}
		}
		logoutRequest.setIssueInstant(new DateTime());
		Issuer issuer = buildSAMLObjectWithDefaultName(Issuer.class);
		// The Issuer of the logout request is given idpEntityId.
		issuer.setValue(idpEntityId);
		logoutRequest.setIssuer(issuer);

		SessionIndex sessionIndexElement = buildSAMLObjectWithDefaultName(SessionIndex.class);
		sessionIndexElement.setSessionIndex(sessionIndex);
		logoutRequest.getSessionIndexes().add(sessionIndexElement);

		logoutRequest.setNameID(nameId);
		return logoutRequest;
	}

	/**
	 * Builds A SAML Logout Response
	 * @param spSSODescriptor
	 * Service Provider SSO Descriptor
	 * @param inResponseTo
	 * The ID of the request this response answers
	 * @param statusCode
	 * The value of status code of the logout request (urn:oasis:names:tc:SAML:2.0:status:*)
	 * @param statusMessage
	 * The status code message
	 * @param idpIssuerId
	 * Identity Provider Issuer ID
	 * @return
	 * A logout response object 
	 */
	public static LogoutResponse buildLogoutResponse(SPSSODescriptor spSSODescriptor, String inResponseTo, 
			String statusCode, String statusMessage, String idpIssuerId ) {

		Issuer issuer = buildSAMLObjectWithDefaultName(Issuer.class);
		issuer.setValue(idpIssuerId);
		LogoutResponse logoutResponse = buildSAMLObjectWithDefaultName(LogoutResponse.class);
		logoutResponse.setID(buildRandomId());
		logoutResponse.setIssuer(issuer);
		logoutResponse.setVersion(SAMLVersion.VERSION_20);
		logoutResponse.setIssueInstant(new DateTime());
		logoutResponse.setInResponseTo(inResponseTo);
		StatusCode sc = buildSAMLObjectWithDefaultName(StatusCode.class);
		sc.setValue(statusCode);
		Status status = buildSAMLObjectWithDefaultName(Status.class);
		status.setStatusCode(sc);
		// StatusMessage is optional. A null message leaves the element out instead of writing an
		// empty one.
		if (statusMessage != null) {
			StatusMessage statusMessageObject = buildSAMLObjectWithDefaultName(StatusMessage.class);
			statusMessageObject.setMessage(statusMessage);
			status.setStatusMessage(statusMessageObject);
		}
		logoutResponse.setStatus(status);

		// Same rule as in buildLogoutRequest: the first SOAP-binding location becomes the
		// Destination, and none leaves it unset.
		for (SingleLogoutService sls : spSSODescriptor.getSingleLogoutServices()) {
			if (sls.getBinding().equals("urn:oasis:names:tc:SAML:2.0:bindings:SOAP")){
				logoutResponse.setDestination(sls.getLocation());
				break;
			}
		}
		return logoutResponse;
	}

	/**
	 * Signs a SAML object
	 * @param samlObject
	 * The SAML object to sign
	 * @param signingCredential
	 * The BasicX509Credential used to sign the SAML object
	 * @throws Exception
	 */
	public static void signSignableSAMLObject(SignableSAMLObject samlObject, BasicX509Credential signingCredential) throws Exception {
		Signature signature = buildSAMLObjectWithDefaultName(Signature.class);
		signature.setSigningCredential(signingCredential);
		SecurityConfiguration secConfig = org.opensaml.Configuration.getGlobalSecurityConfiguration();
		SecurityHelper.prepareSignatureParams(signature, signingCredential, secConfig, null);
		samlObject.setSignature(signature);
		// Same order as in signAssertion: attach and prepare the signature, marshall to build the
		// DOM, then sign. Changes to samlObject after marshalling are not signed.
		org.opensaml.Configuration.getMarshallerFactory().getMarshaller(samlObject).marshall(samlObject);
		Signer.signObject(signature);
	}

	/**
	 * Encloses a SignableSAMLObject in a Body element and then wraps the body with an Envelope element
	 * @param samlObject
	 * The SAML Object to embed in Envelope/Body/ 
	 * @return
	 * An Envelope object containing the SAML object.
	 */
	public static Envelope buildEnvelope(SignableSAMLObject samlObject) {
		Body body = buildSAMLObjectWithDefaultName(Body.class);
		// A SOAP Body holds arbitrary children through its unknown-objects list. The SAML object
		// is placed there as the only child.
		body.getUnknownXMLObjects().add(samlObject);
		Envelope envelope = buildSAMLObjectWithDefaultName(Envelope.class);
		envelope.setBody(body);
		return envelope;
	}

	/**
	 * Build an Audience Restriction element 
	 * @param audienceUri
	 * The URI of the audience targeted
	 * @return
	 * An Audience Restriction object
	 */
	public static AudienceRestriction buildAudienceRestriction(String audienceUri) {
		Audience audience = buildSAMLObjectWithDefaultName(Audience.class);
		audience.setAudienceURI(audienceUri);
		AudienceRestriction restriction = buildSAMLObjectWithDefaultName(AudienceRestriction.class);
		restriction.getAudiences().add(audience);
		return restriction;
	}

	/**
	 * Build a subject element for an assertion
	 * @param nameId
	 * The name ID of the subject
	 * @param recipient
	 * The recipient URI for the audience of the assertion
	 * @return
	 * The subject element of the assertion
	 */
	public static Subject buildSubject(NameID nameId, String recipient) {
		SubjectConfirmationData confirmationData = buildSAMLObjectWithDefaultName(SubjectConfirmationData.class);
		DateTime now = new DateTime();
		// The bearer confirmation is accepted for two minutes from the time this is built. For
		// example, built at 10:00 it is not accepted at or after 10:02.
		confirmationData.setNotOnOrAfter(now.plusMinutes(2));
		confirmationData.setRecipient(recipient);

		SubjectConfirmation subjectConfirmation = buildSAMLObjectWithDefaultName(SubjectConfirmation.class);
		subjectConfirmation.setSubjectConfirmationData(confirmationData);
		// Bearer confirmation: whoever presents the assertion to the recipient within the time
		// window is treated as the subject.
		subjectConfirmation.setMethod(SubjectConfirmation.METHOD_BEARER);

		Subject subject = buildSAMLObjectWithDefaultName(Subject.class);
		subject.setNameID(nameId);
		subject.getSubjectConfirmations().add(subjectConfirmation);

		return subject;
	}

	/**
	 * Builds the Identity Provider SSO descriptor
	 * @param signAuthnRequest
	 * Whether or not authentication requests should be signed
	 * @return
	 * An IDPSSODescriptor object 
	 */
	public static IDPSSODescriptor buildIdpSsoDescriptor(boolean signAuthnRequest) {
		IDPSSODescriptor idpSSODescriptor = buildSAMLObjectWithDefaultName(IDPSSODescriptor.class);
		idpSSODescriptor.setWantAuthnRequestsSigned(signAuthnRequest);    
		return idpSSODescriptor;
	}

	/**
	 * Builds the Key Descriptor element 
	 * @param signingCredential
	 * The BasicX509Credential whose key info is placed in the KeyDescriptor
	 * @param usageType
	 * The usage type of the KeyDescriptor
	 * @return
	 * A KeyDescriptor object
	 * @throws org.opensaml.xml.security.SecurityException
	 */
	public static KeyDescriptor buildKeyDescriptor(BasicX509Credential signingCredential, UsageType usageType) throws org.opensaml.xml.security.SecurityException {
		KeyDescriptor keyDescriptor = buildSAMLObjectWithDefaultName(KeyDescriptor.class);
		keyDescriptor.setUse(usageType);
		// A new generator is created per call from the shared factory. The KeyInfo comes from the
		// credential, and because of init it includes the certificate.
		keyDescriptor.setKeyInfo(keyInfoGeneratorFactory.newInstance().generate(signingCredential));
		return keyDescriptor;
	}

	/**
	 * Builds a Single Logout Service element
	 * @param logoutLocation
	 * The URI of the logout service 
	 * @param binding
	 * The binding of the Single Logout Service
	 * @return
	 * A SingleLogoutService object
	 */
	public static SingleLogoutService buildSingleLogoutService(String logoutLocation, String binding) {
		SingleLogoutService singleLogoutService = buildSAMLObjectWithDefaultName(SingleLogoutService.class);
		singleLogoutService.setBinding(binding);
		singleLogoutService.setLocation(logoutLocation);
		return singleLogoutService;
	}

	/**
	 * Builds an Assertion Id Request Service
	 * @param binding
	 * The binding of the assertion request ID service
	 * @return
	 * An AssertionIDRequestService object
	 */
	public static AssertionIDRequestService buildAssertionIDRequestService(String binding) {
		//TODO: AssertionIDRequests not yet implemented...This is a stub.
		AssertionIDRequestService assertionIdRequestService = buildSAMLObjectWithDefaultName(AssertionIDRequestService.class);
		assertionIdRequestService.setBinding(binding);
		assertionIdRequestService.setLocation(assertionIdRequestService.getLocation());
		return assertionIdRequestService;
	}

	/**
	 * Builds a Name ID Element
	 * @param nameIdType
	 * The format type of the name ID (urn:oasis.*)
	 * @param nameID
	 * The Name ID (an e-mail address)
	 * @param nameQualifier
	 * A name qualifer (a URI) 
	 * @return
	 * A NameID object 
	 */
	public static NameID buildNameID(String nameIdType, String nameID, String nameQualifier) {
		NameID nameId = buildSAMLObjectWithDefaultName(NameID.class);
		nameId.setValue(nameID);
		nameId.setNameQualifier(nameQualifier);
		nameId.setFormat(nameIdType);
		return nameId;
	}

	/**
	 * Builds a NameIDFormat object
	 * @param nameIdType
	 * The format of the type of Name ID
	 * @return
	 * A NameIDFormat object
	 */
	public static NameIDFormat buildNameIDFormat(String nameIdType) {
		NameIDFormat nameIDFormat = buildSAMLObjectWithDefaultName(NameIDFormat.class);
		nameIDFormat.setFormat(nameIdType);
		return nameIDFormat;
	}

	/**
	 * Builds an EntityDescriptor element
	 * @param entityId
	 * The entity ID of the entity descriptor object
	 * @return
	 * An EntityDescriptor object
	 */
	public static EntityDescriptor buildEntityDescriptor(String entityId) {
		EntityDescriptor entityDescriptor = buildSAMLObjectWithDefaultName(EntityDescriptor.class);
		entityDescriptor.setEntityID(entityId);
		return entityDescriptor;
	}

	/**
	 * Builds a Signature element
	 * @param signingCredential
	 * The Basic X509 Credential used to generate the signature
	 * @return
	 * A Signature Object
	 */
	public static Signature buildSignature(BasicX509Credential signingCredential) {
		Signature signature = buildSAMLObjectWithDefaultName(Signature.class);
		signature.setSigningCredential(signingCredential);
		return signature;
	}

	/**
	 * Given an XMLObject Descriptor read its entityID.
	 * @param xmlObject
	 * The XMLObject containing the entity ID information (EntityDescriptor)
	 * @return
	 * The Entity ID
	 */
	public static String extractEntityId(XMLObject xmlObject) {
		// Returns null both for a null argument and for any object that is not an
		// EntityDescriptor.
		if (xmlObject == null)
			return null;

		else if (xmlObject instanceof EntityDescriptor) {
			EntityDescriptor descriptor = (EntityDescriptor) xmlObject; 
			return descriptor.getEntityID();
		}

		return null;
	}

	/**
	 * Builds an Authnstatement Object 
	 * @param sessionId
	 * The session identifier for the AuthnStatement
	 * @param maxSessionTimeoutInMinutes
	 * The maximum length of time a SAML session can last in minutes.
	 * @return
	 * The AuthnStatement Object
	 */
	public static AuthnStatement buildAuthnStatement(String sessionId, int maxSessionTimeoutInMinutes) {
		AuthnStatement authnStatement = buildSAMLObjectWithDefaultName(AuthnStatement.class);
		// The same instant is used for AuthnInstant and as the base for SessionNotOnOrAfter, so
		// the two stay consistent.
		DateTime now = new DateTime();
		authnStatement.setAuthnInstant(now);
		authnStatement.setSessionIndex(sessionId);
		// The session ends maxSessionTimeoutInMinutes after the authentication instant. For
		// example, 30 at 10:00 gives 10:30, and 0 makes the session end at the authentication
		// instant itself.
		authnStatement.setSessionNotOnOrAfter(now.plusMinutes(maxSessionTimeoutInMinutes));
		AuthnContext authnContext = buildSAMLObjectWithDefaultName(AuthnContext.class);
		AuthnContextClassRef authnContextClassRef = buildSAMLObjectWithDefaultName(AuthnContextClassRef.class);
		authnContextClassRef.setAuthnContextClassRef(AuthnContext.PASSWORD_AUTHN_CTX);
		authnContext.setAuthnContextClassRef(authnContextClassRef);
		authnStatement.setAuthnContext(authnContext);
		return authnStatement;
	}

	/**
	 * Builds an Issuer element
	 * @param issuerId
	 * The ID of the issuer
	 * @return
	 * The Issuer Object
	 */
	public static Issuer buildIssuer(String issuerId) {
		Issuer issuer = buildSAMLObjectWithDefaultName(Issuer.class);
		issuer.setValue(issuerId);
		return issuer;
	}

	/**
	 * Builds an AttributeStatement element
	 * @param attributes
	 * The AttributeMap of the SAML Response
	 * @return
	 * The AttributeStatement object 
	 * @throws ConfigurationException
	 */
	public static AttributeStatement buildAttributeStatement(Map<String,String> attributes) 
			throws ConfigurationException {
		AttributeStatement attrStatement = buildSAMLObjectWithDefaultName(AttributeStatement.class);
		// A null map yields an AttributeStatement with no attributes. Each map entry becomes one
		// single-valued Attribute, in the map's iteration order.
		if (attributes != null) {
			for (Map.Entry<String, String> entry : attributes.entrySet()) {

				Attribute attribute = buildAttribute(entry.getKey(), entry.getValue());
				attrStatement.getAttributes().add(attribute);
			}
		}

		return attrStatement;
	}

	/**
	 * Builds an assertion element of the SAML Response
	 * @param authStatement
	 * The AuthnStatement element
	 * @param issuer
	 * The Issuer of the assertion
	 * @param subject
	 * The subject element of the assertion
	 * @param audienceRestriction
	 * The audience restriction on the assertions (optional)
	 * @param attributeStatement
	 * The AttributeStatement element for the assertion 
	 * @return
	 * An Assertion Object
	 */
	public static Assertion buildAssertion(AuthnStatement authStatement, Issuer issuer, 
			Subject subject, AudienceRestriction audienceRestriction, AttributeStatement attributeStatement) {

		Assertion assertion = buildSAMLObjectWithDefaultName(Assertion.class);
		// Each assertion gets a fresh random UUID as its ID.
		assertion.setID(UUID.randomUUID().toString());
		assertion.setIssuer(issuer);
		assertion.setIssueInstant(new DateTime());
		assertion.setVersion(SAMLVersion.VERSION_20);
		assertion.getAuthnStatements().add(authStatement);
		assertion.getAttributeStatements().add(attributeStatement);
		assertion.setSubject(subject);
		// Conditions is created only when an audience restriction is given. Passing null gives an
		// assertion with no Conditions element at all.
		if (audienceRestriction != null) {
			Conditions conditions = buildSAMLObjectWithDefaultName(Conditions.class);
			conditions.getAudienceRestrictions().add(audienceRestriction);
			assertion.setConditions(conditions);
		}
		return assertion;
	}

	/**
	 * Builds an Attribute element of the SAML assertion.
	 * @param name
	 * The name of the attribute
	 * @param value
	 * The value of the attribute
	 * @return
	 * An attribute for the assertion
	 * @throws ConfigurationException
	 */
	private static Attribute buildAttribute(String name, String value) throws ConfigurationException {
		// Built directly instead of through buildSAMLObjectWithDefaultName, because the value must
		// be an AttributeValue element typed as xs:string. That needs both the element name and
		// the type name.
		SAMLObjectBuilder<Attribute> attrBuilder = (SAMLObjectBuilder)xmlObjectBuilderFactory.getBuilder(Attribute.DEFAULT_ELEMENT_NAME);
		Attribute attribute = attrBuilder.buildObject();
		attribute.setName(name);

		XMLObjectBuilder<XSString> xmlObjectBuilder = xmlObjectBuilderFactory.getBuilder(XSString.TYPE_NAME);
		// The element name is AttributeValue and the schema type is XSString.TYPE_NAME, so the
		// value is written with an xs:string type.
		XSString attributeValue = xmlObjectBuilder.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
		attributeValue.setValue(value);
		attribute.getAttributeValues().add(attributeValue);
		return attribute;
	}

	/**
	 * Builds a random ID for a SAML message.
	 * @return
	 * The ID
	 */
	private static String buildRandomId() {
		// The ID starts with a letter because SAML IDs are xs:ID values, which may not begin with
		// a digit. The rest is a random long written in base 20. For example, 255 becomes "cf", so
		// the ID would be "acf".
		return "a" + Long.toString(Math.abs(randomNumGenerator.nextLong()), 20);
	}

	/**
	 * Given a class return an instance of the SAML object of that type
	 * @param clazz
	 * The class of the type of SAML Object to return
	 * @return
	 * A SAML object of the specified type.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T buildSAMLObjectWithDefaultName(Class<T> clazz) {
		try {
			// Reads the static DEFAULT_ELEMENT_NAME field by reflection, which is why get takes
			// null. getDeclaredField finds only fields declared on clazz itself. Any failure,
			// including calling this before init, is rethrown as an unchecked RuntimeException.
			QName defaultElementName = (QName) clazz.getDeclaredField(DEFAULT_ELEMENT_NAME).get(null);
			return (T) xmlObjectBuilderFactory.getBuilder(defaultElementName).buildObject(defaultElementName);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 *  Initialize the class.
	 */
	public static void init() {
		// This must run after the OpenSAML library has been bootstrapped, and before any build
		// method. Until then xmlObjectBuilderFactory is null and every build fails.
		xmlObjectBuilderFactory = org.opensaml.Configuration.getBuilderFactory();
		// Makes generated KeyInfo carry the entity certificate itself. This changes the shared
		// factory, so it applies to every later buildKeyDescriptor call.
		keyInfoGeneratorFactory.setEmitEntityCertificate(true);

	}

	/**
	 * Private constructor since this is a utility class.
	 */
	private SamlUtil() { }
}
