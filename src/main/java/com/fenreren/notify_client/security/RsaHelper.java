/*
 * Wraps RSA/ECB/PKCS1Padding encryption with a loaded public key and decryption with a loaded
 * private key, with Base64 text on the ciphertext side. Keys come from X.509 or PKCS#8 bytes, from
 * setKeyPair, or from genKeys, whose pair must then be passed to setKeyPair. cipher needs the
 * public key, and decipher the private key, set beforehand.
 */
package com.fenreren.notify_client.security;

import com.fenreren.notify_client.exceptions.ClientException;

import java.awt.geom.IllegalPathStateException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.binary.Base64;

public class RsaHelper {

  private static final String ALGORITHM = "RSA";
  private static final String ENCODING = "UTF-8";

  public static final String MODE = "ECB";
  public static final String PADDING = "PKCS1Padding";

  private KeyPair keyPair;
  private PublicKey publicKey;
  private PrivateKey privateKey;
  private int length;

  public RsaHelper(int length) {
    this.length = length;
  }

  public RsaHelper() {
   
  }
  
  
  /**
   * PKCS#1 v1.5 padding caps input at the key size in bytes minus 11, so 245 bytes for a 2048-bit
   * key, and a 32-byte AES key fits. Longer input fails with IllegalBlockSizeException, rethrown
   * here unchecked. The random padding makes each result differ even for the same input.
   */
  public String cipher(byte[] clearText) {
    if (clearText == null)
      throw new IllegalArgumentException("clearText is null");

    byte[] cipherText = null;
    final String rsaMode = loadTransformation(MODE, PADDING);
    try {
      // get an RSA cipher object
      final Cipher cipher = Cipher.getInstance(rsaMode);
      cipher.init(Cipher.ENCRYPT_MODE, this.getPublicKey());

      cipherText = cipher.doFinal(clearText);
    } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException e) {
      throw new IllegalPathStateException(e.getMessage());
    } catch (BadPaddingException e) {
      throw new ClientException(e.getMessage());
    }

    return Base64.encodeBase64String(cipherText);
  }

  public byte[] decipher(String cipherText) {
    if (cipherText == null)
      throw new IllegalArgumentException("cipherText is null");

    // Reverses cipher by turning the Base64 text back into raw bytes before RSA decryption.
    byte[] textRaw = Base64.decodeBase64(cipherText);

    String rsaMode = loadTransformation(MODE, PADDING);
    try {
      final Cipher cipher = Cipher.getInstance(rsaMode);
      cipher.init(Cipher.DECRYPT_MODE, this.getPrivate());

      return cipher.doFinal(textRaw);
    } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException e) {
      throw new IllegalStateException(e.getMessage());
    } catch (BadPaddingException e) {
      throw new ClientException(e.getMessage());
    }

  }

  private static String loadTransformation(String mode, String padding) {
    String transformation = ALGORITHM;

    // Called here only with MODE and PADDING, which gives RSA/ECB/PKCS1Padding.
    transformation += mode == null ? MODE : ("/" + mode);
    transformation += padding == null ? ("/" + PADDING) : ("/" + padding);

    return transformation;
  }

  /**
   * Generate a public/private keyPair.
   * 
   * @return KeyPair
   * 
   */
  public KeyPair genKeys() {
    // Key size is read from length, which is set by the int constructor or setLength. The
    // generated pair is returned but not stored, so pass it to setKeyPair before cipher or
    // decipher.
    KeyPairGenerator kpg = null;

    try {
      kpg = KeyPairGenerator.getInstance(ALGORITHM);

      kpg.initialize(getLength());
    } catch (NoSuchAlgorithmException e) {
			new IllegalStateException(e.getMessage());
    }

    return kpg.generateKeyPair();
  }

  public int getLength() {
    return length;
  }

  public void setLength(int length) {
    this.length = length;
  }

  /**
   * Replaces both keys at once, so a later decipher uses this pair's private key even if
   * setPrivateKey was called earlier.
   */
  public void setKeyPair(KeyPair keyPair) {
    this.keyPair = keyPair;
    this.publicKey = keyPair.getPublic();
    this.privateKey = keyPair.getPrivate();
  }

  public void setPublicKey(byte [] publicKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
   
    // Expects DER bytes of an X.509 SubjectPublicKeyInfo; other input throws
    // InvalidKeySpecException.
    PublicKey pkey = KeyFactory.getInstance(ALGORITHM).generatePublic(new X509EncodedKeySpec(publicKey));
    this.publicKey = pkey;

  }

  /**
   * Expects DER bytes of a PKCS#8 private key; other input throws InvalidKeySpecException.
   */
  public void setPrivateKey(byte[] privateKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
    // Generate Private Key from byte Array
    PrivateKey prkey = KeyFactory.getInstance(ALGORITHM).generatePrivate(new PKCS8EncodedKeySpec(privateKey));

    this.privateKey = prkey;
  }

  public PublicKey getPublicKey() {
    return publicKey;
  }

  public PrivateKey getPrivate() {
    return privateKey;
  }

}
