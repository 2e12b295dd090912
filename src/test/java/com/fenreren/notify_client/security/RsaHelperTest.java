/*
 * Checks RsaHelper round trips, once with a generated pair held by one helper and once split
 * between a helper holding only the public key and another holding only the private key.
 */
package com.fenreren.notify_client.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;

import org.junit.Test;

public class RsaHelperTest {

  private static final byte[] SECRET = {1, 2, 3, 4, 5, 6, 7, 8};

  @Test
  public void generatedPairRoundTrips() {
    RsaHelper rsaHelper = new RsaHelper(1024);
    KeyPair keyPair = rsaHelper.genKeys();
    rsaHelper.setKeyPair(keyPair);

    assertEquals(1024, ((RSAPublicKey) keyPair.getPublic()).getModulus().bitLength());
    assertArrayEquals(SECRET, rsaHelper.decipher(rsaHelper.cipher(SECRET)));
  }

  @Test
  public void encodedPublicKeyEncryptsForEncodedPrivateKey() throws Exception {
    KeyPair keyPair = new RsaHelper(1024).genKeys();
    RsaHelper sender = new RsaHelper();
    sender.setPublicKey(keyPair.getPublic().getEncoded());
    RsaHelper receiver = new RsaHelper();
    // getEncoded gives X.509 bytes for the public key and PKCS#8 bytes for the private key, and
    // the setters accept those forms.
    receiver.setPrivateKey(keyPair.getPrivate().getEncoded());

    assertArrayEquals(SECRET, receiver.decipher(sender.cipher(SECRET)));
  }
}
