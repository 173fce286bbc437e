/*
 * Checks Security.verifyPurchase against a fresh RSA key pair. The JSON is signed with
 * SHA1withRSA, and the signature and public key are Base64-encoded without line breaks. Only the
 * matching JSON, key and signature pass; changed JSON or an empty key or signature is refused,
 * while a key that decodes to bytes that aren't a public key throws IOException.
 */
package com.melteno.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {
    private static final String JSON = "{\"productId\":\"coins\",\"purchaseToken\":\"t\"}";

    @Test
    public void verifyPurchaseAcceptsOnlyTheSignedJsonUnderTheKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(JSON.getBytes());
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);

        assertTrue(Security.verifyPurchase(key, JSON, signature));
        // Changing one product id breaks the signature, so the altered JSON is refused.
        assertFalse(Security.verifyPurchase(key, JSON.replace("coins", "gems"), signature));
        assertFalse(Security.verifyPurchase("", JSON, signature));
        assertFalse(Security.verifyPurchase(key, JSON, ""));
    }

    @Test(expected = IOException.class)
    public void verifyPurchaseThrowsForAnUnreadableKey() throws Exception {
        Security.verifyPurchase(Base64.encodeToString("not a key".getBytes(), Base64.NO_WRAP), JSON, "c2ln");
    }
}
