/*
 * Shared string keys: HTTP session attribute names for the SP entity and session ids, plus a
 * NameID qualifier.
 */
package com.belbeno.saml.idp;

public class IdpConstants {
    public static final String SAML_SP_ENTITYID_ATTRIBUTE = "SAML_SP_ENTITY_ID";
    public static final String SAML_SP_SESSIONID_ATTRIBUTE = "SAML_SP_SESSION_ID";

    public static final String SAML_RAPID7_NAMEID_USERNAME_QUALIFIER = "com:rapid7:idp:username";
}
