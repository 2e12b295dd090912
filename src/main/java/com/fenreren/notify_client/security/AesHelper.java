/*
 * Provides AES with 256-bit keys, by default in CBC mode with PKCS5 padding. Encryption lets the
 * cipher pick a random IV and puts it in front of the ciphertext. Decryption in CBC mode splits
 * those first 16 bytes off again, so cipher output can go straight to decipher with the same key,
 * mode and padding. The String overloads wrap the byte versions with UTF-8 and Base64.
 */
package com.fenreren.notify_client.security;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesHelper {

  private static final String ALGORITHM = "AES";
  private static final int LENGTH = 256;

  public static final String MODE = "CBC";
  public static final String PADDING = "PKCS5PADDING";

  public static byte[] genKey() throws NoSuchAlgorithmException {
    KeyGenerator keyGenerator = KeyGenerator.getInstance(ALGORITHM);

    keyGenerator.init(LENGTH);
    SecretKey secretKey = keyGenerator.generateKey();

    return secretKey.getEncoded();
  }

  
  /**
   * The IV-plus-ciphertext bytes come back as standard Base64.
   */
  public static String cipher(String message,byte[] key) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, IOException {
    
    byte[] encrypted = cipher(message.getBytes(StandardCharsets.UTF_8), key, MODE, PADDING);
    
    return Base64.getEncoder().encodeToString(encrypted);
  }
  
  /**
   * The key must be 16, 24 or 32 bytes, or init throws InvalidKeyException. For example, 20 bytes
   * of CBC plaintext pad to 32 bytes of ciphertext, and the 16-byte IV in front makes 48 bytes.
   */
  public static byte[] cipher(byte[] message, byte[] key, String mode, String padding) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, IOException {
    SecretKeySpec skeySpec = new SecretKeySpec(key, ALGORITHM);
    
    String transformation = loadTransformation(mode, padding);
    Cipher cipher = Cipher.getInstance(transformation);
    
    cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
     byte[] encrypted = cipher.doFinal(message);
    
    
    // output is the generated IV (if any) followed by the ciphertext
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    // In modes without an IV, such as ECB, getIV returns null and the output is the ciphertext
    // alone.
    if (cipher.getIV() != null) {
      outputStream.write(cipher.getIV());
    }
    outputStream.write(encrypted);
    
    encrypted = outputStream.toByteArray();
    outputStream.close();
    
    return encrypted;
    
  }

  /**
   * Both arguments are Base64. The result is the plaintext Base64-encoded again, returned as bytes
   * of Base64 text rather than the raw plaintext.
   */
  public static byte[] decipher(String base64CipherText, String base64Key) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
    Base64.Decoder decoder = Base64.getDecoder();
    
    byte[] rawMsg = decoder.decode(base64CipherText);
    byte[] rawKey = decoder.decode(base64Key);
    
    byte[] original = decipher(rawMsg, rawKey, MODE, PADDING);
    return Base64.getEncoder().encode(original);
     
  }
  
  public static byte[] decipher(byte[] cipherText,byte[] key, String mode, String padding) throws NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException, NoSuchPaddingException {
      
      SecretKeySpec secretkeySpec = new SecretKeySpec(key, ALGORITHM);
      
      String transformation = loadTransformation(mode, padding);
      
      byte[] initialData = cipherText;
      IvParameterSpec ivSpecs = null;
      
      // in CBC mode the first 16 bytes carry the IV
      if ("CBC".equalsIgnoreCase(mode)) {
        // For the 48-byte example, bytes 0 to 15 become the IV and bytes 16 to 47 the ciphertext.
        // Input shorter than 16 bytes makes the second copyOfRange throw IllegalArgumentException.
        byte[] iv = Arrays.copyOfRange(initialData, 0, 16);
        ivSpecs = new IvParameterSpec(iv); 
        initialData = Arrays.copyOfRange(initialData, 16, initialData.length);
      }
      
      Cipher cipher = Cipher.getInstance(transformation);

      // For modes other than CBC, ivSpecs stays null and the cipher is initialised without an IV.
      cipher.init(Cipher.DECRYPT_MODE, secretkeySpec, ivSpecs);

      return cipher.doFinal(initialData);
  }
  
  private static String loadTransformation(String mode, String padding) {
    // These asserts run only with assertions enabled; the result has the form
    // AES/CBC/PKCS5PADDING.
    assert (mode != null);
    assert (padding != null);

    String transformation = AesHelper.ALGORITHM;
    transformation += "/" + mode;
    transformation += "/" + padding;

    return transformation;
  }

}
