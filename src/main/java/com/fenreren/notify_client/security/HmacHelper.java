/*
 * Computes and checks HMAC-SHA256 tags and generates fresh 128-bit HMAC keys.
 */
package com.fenreren.notify_client.security;

import com.fenreren.notify_client.exceptions.ClientException;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class HmacHelper {

  private static final String ALGORITHM = "HmacSHA256";
  private static final int LENGTH = 128;

  public static byte[] HmacSHA256(byte[] data, byte[] key) {

    Mac mac;
    try {
      mac = Mac.getInstance(HmacHelper.ALGORITHM);
      // A key the Mac rejects becomes a ClientException; a missing HmacSHA256 provider becomes an
      // IllegalStateException.
      mac.init(new SecretKeySpec(key, HmacHelper.ALGORITHM));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e.getMessage());
    } catch (InvalidKeyException e) {
      throw new ClientException(e.getMessage());
    }
    return mac.doFinal(data);
  }

  /**
   * The 32-byte tag is Base64-encoded to 44 characters and compared with expectedHmac in constant
   * time by MessageDigest.isEqual. A null or different value throws ClientException, so a normal
   * return is always true.
   */
  public static boolean verifyHmac(byte[] hmacKey, byte[] message, String expectedHmac) {
    byte[] hmacBytes = HmacSHA256(message, hmacKey);
    String msgHmac = Base64.encodeBase64String(hmacBytes);
    if (expectedHmac == null
        || !MessageDigest.isEqual(msgHmac.getBytes(StandardCharsets.UTF_8), expectedHmac.getBytes(StandardCharsets.UTF_8))) {
      throw new ClientException("Response Hmac not match");
    }
    return true;
  }

  public static byte[] genKey() throws NoSuchAlgorithmException {
    KeyGenerator keyGenerator = KeyGenerator.getInstance(HmacHelper.ALGORITHM);

    // 128 bits gives a 16-byte key.
    keyGenerator.init(LENGTH);
    SecretKey secretKey = keyGenerator.generateKey();

    return secretKey.getEncoded();
  }

}
