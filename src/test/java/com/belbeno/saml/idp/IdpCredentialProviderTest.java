/*
 * Checks that IdpCredentialProvider throws IllegalStateException when asked for a credential
 * before initialize, and that reading the "idp" entry from a JKS and from a PKCS#12 keystore with
 * one password gives an equal certificate and private key.
 */
package com.belbeno.saml.idp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;

import org.junit.Test;
import org.opensaml.xml.security.x509.BasicX509Credential;

public class IdpCredentialProviderTest {

    @Test
    public void credentialIsRefusedBeforeInitializeAndReadFromJksOrPkcs12() throws Exception {
        IdpCredentialProvider jks = new IdpCredentialProvider();
        assertThrows(IllegalStateException.class, jks::getIdpX509Credential);
        jks.initialize("idp", keyStore("/idp.jks"), "changeit".toCharArray());
        IdpCredentialProvider pkcs12 = new IdpCredentialProvider();
        pkcs12.initialize("idp", keyStore("/idp.p12"), "changeit".toCharArray());

        BasicX509Credential fromJks = jks.getIdpX509Credential();
        BasicX509Credential fromPkcs12 = pkcs12.getIdpX509Credential();
        // These equalities hold only while both keystore resources hold the same key pair under
        // that alias.
        assertEquals(fromJks.getEntityCertificate(), fromPkcs12.getEntityCertificate());
        assertEquals(fromJks.getPrivateKey(), fromPkcs12.getPrivateKey());
    }

    private static File keyStore(String name) throws Exception {
        return new File(IdpCredentialProviderTest.class.getResource(name).toURI());
    }
}
