/*
 * Loads the identity provider's certificate and private key from a keystore file once, then hands
 * the same credential to every caller; initialize must run before any getter call.
 */
package com.belbeno.saml.idp;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.opensaml.xml.security.x509.BasicX509Credential;

public class IdpCredentialProvider {
    private BasicX509Credential credential;

    public BasicX509Credential getIdpX509Credential() {
        if (credential == null) {
            throw new IllegalStateException("The credential provider was never initialized");
        }
        return credential;
    }

    /**
     * Only the first successful call loads anything, and later calls return at once even with a
     * different alias or file. A .p12 suffix selects PKCS12 and anything else selects JKS, and the
     * one password opens both the store and the key. On any failure the cause is rethrown wrapped
     * and the credential stays null, so the call can be retried.
     */
    public synchronized void initialize(String keyAlias, File keyStoreFile, char[] pw) {
        if (credential != null) {
            return;
        }
        String keyStoreType = "JKS";
        if (keyStoreFile.getName().endsWith(".p12")) {
            keyStoreType = "PKCS12";
        }
        try (InputStream in = new FileInputStream(keyStoreFile);) {
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            keyStore.load(in, pw);

            BasicX509Credential samlX509Credential = new BasicX509Credential();
            samlX509Credential.setEntityCertificate((X509Certificate) keyStore.getCertificate(keyAlias));
            samlX509Credential.setPrivateKey((PrivateKey) keyStore.getKey(keyAlias, pw));
            credential = samlX509Credential;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
