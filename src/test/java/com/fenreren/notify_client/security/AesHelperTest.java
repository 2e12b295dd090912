/*
 * Checks AesHelper's byte-array and Base64 forms with fresh keys.
 */
package com.fenreren.notify_client.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

public class AesHelperTest {

  @Test
  public void bytesRoundTripWithIvAhead() throws Exception {
    byte[] key = AesHelper.genKey();
    byte[] message = "notify me".getBytes(StandardCharsets.UTF_8);

    byte[] encrypted = AesHelper.cipher(message, key, AesHelper.MODE, AesHelper.PADDING);

    assertEquals(32, key.length);
    // The 16-byte IV comes first, then the 9-byte message padded to one 16-byte block, so 32 bytes
    // in all.
    assertEquals(16 + 16, encrypted.length);
    assertArrayEquals(message, AesHelper.decipher(encrypted, key, AesHelper.MODE, AesHelper.PADDING));
  }

  @Test
  public void base64DecipherReturnsPlaintextAsBase64() throws Exception {
    byte[] key = AesHelper.genKey();

    String encrypted = AesHelper.cipher("notify me", key);
    // This overload takes the key as Base64 and gives the plaintext back Base64-encoded, hence the
    // decode before comparing.
    byte[] plain = AesHelper.decipher(encrypted, Base64.getEncoder().encodeToString(key));

    assertEquals("notify me", new String(Base64.getDecoder().decode(plain), StandardCharsets.UTF_8));
  }
}
