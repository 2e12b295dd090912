/*
 * Checks that HmacHelper.verifyHmac accepts a Base64 HMAC-SHA256 tag made with the same key, and
 * that it signals a wrong or missing tag by throwing ClientException rather than returning false.
 */
package com.fenreren.notify_client.security;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fenreren.notify_client.exceptions.ClientException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

public class HmacHelperTest {

  private static final byte[] MESSAGE = "notify me".getBytes(StandardCharsets.UTF_8);

  @Test
  public void acceptsTheTagOfHmacSha256() throws Exception {
    byte[] key = HmacHelper.genKey();
    String tag = Base64.getEncoder().encodeToString(HmacHelper.HmacSHA256(MESSAGE, key));

    assertTrue(HmacHelper.verifyHmac(key, MESSAGE, tag));
  }

  @Test
  public void rejectsWrongAndMissingTags() throws Exception {
    byte[] key = HmacHelper.genKey();
    // Same message under a different fresh key, so only the key differs from the accepted case.
    String otherKeysTag = Base64.getEncoder().encodeToString(HmacHelper.HmacSHA256(MESSAGE, HmacHelper.genKey()));

    assertThrows(ClientException.class, () -> HmacHelper.verifyHmac(key, MESSAGE, otherKeysTag));
    assertThrows(ClientException.class, () -> HmacHelper.verifyHmac(key, MESSAGE, null));
  }
}
