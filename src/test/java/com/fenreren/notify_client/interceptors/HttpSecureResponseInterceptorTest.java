/*
 * Tests HttpSecureResponseInterceptor directly, without a network: each test builds a 200 response
 * holding a JSON body and runs the interceptor on it with the session keys held in a fresh
 * MitStorage. Bodies are built like NotificationServer's replies, AES ciphertext of PLAIN under
 * aesCadResponse and a Base64 HMAC-SHA256 tag under hmacResponse, so single parts can be made
 * wrong.
 */
package com.fenreren.notify_client.interceptors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.fenreren.notify_client.exceptions.ClientException;
import com.fenreren.notify_client.models.MitStorage;
import com.fenreren.notify_client.security.AesHelper;
import com.fenreren.notify_client.security.HmacHelper;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.message.BasicClassicHttpResponse;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class HttpSecureResponseInterceptorTest {

  private static final String PLAIN = "{\"id\":\"tx-1\"}";

  private MitStorage mitStorage;

  private HttpSecureResponseInterceptor interceptor;

  @Before
  public void setUp() throws Exception {
    mitStorage = new MitStorage();
    mitStorage.setAes(AesHelper.genKey());
    mitStorage.setHmac(HmacHelper.genKey());
    // The interceptor reads the AES and HMAC keys from this storage, so both are set before it is
    // wired in.
    interceptor = new HttpSecureResponseInterceptor().withStore(mitStorage);
  }

  private ClassicHttpResponse intercept(String body) throws Exception {
    ClassicHttpResponse response = new BasicClassicHttpResponse(200);
    response.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
    // The null context is passed straight through; the interceptor changes the response in place,
    // so the same object is returned for the asserts.
    interceptor.process(response, response.getEntity(), null);
    return response;
  }

  private String encrypted(byte[] aesKey, String tag) throws Exception {
    JSONObject body = new JSONObject();
    body.put("aesCadResponse", AesHelper.cipher(PLAIN, aesKey));
    body.put("hmacResponse", tag);
    return body.toString();
  }

  private String tagOf(String plain) {
    // Tag over the UTF-8 bytes of the given text with the stored HMAC key, computed the same way
    // NotificationServer tags its plaintext.
    return Base64.getEncoder().encodeToString(
        HmacHelper.HmacSHA256(plain.getBytes(StandardCharsets.UTF_8), mitStorage.getHmac()));
  }

  @Test
  public void replacesMatchingBodyWithPlaintext() throws Exception {
    ClassicHttpResponse response = intercept(encrypted(mitStorage.getAes(), tagOf(PLAIN)));

    assertEquals(200, response.getCode());
    assertEquals(PLAIN, EntityUtils.toString(response.getEntity()));
  }

  @Test
  public void passesBodyWithoutBothFieldsOnAs400() throws Exception {
    String body = "{\"error\":\"bad request\"}";
    ClassicHttpResponse response = intercept(body);

    assertEquals(400, response.getCode());
    assertEquals(body, EntityUtils.toString(response.getEntity()));
  }

  @Test
  public void rejectsWrongTagAndForeignAesKey() throws Exception {
    // Right ciphertext but a tag over other text, and right tag but ciphertext under another AES
    // key: each must throw rather than yield a body.
    String wrongTag = encrypted(mitStorage.getAes(), tagOf("{\"id\":\"tx-2\"}"));
    String foreignKey = encrypted(AesHelper.genKey(), tagOf(PLAIN));

    assertThrows(ClientException.class, () -> intercept(wrongTag));
    assertThrows(ClientException.class, () -> intercept(foreignKey));
  }
}
