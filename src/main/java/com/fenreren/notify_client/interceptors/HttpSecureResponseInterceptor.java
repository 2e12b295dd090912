/*
 * Unwraps the encrypted reply to the key exchange. The body is read as JSON, the Base64
 * aesCadResponse field is AES-CBC decrypted with the session AES key from the shared MitStorage,
 * and the plaintext is checked against hmacResponse with the session HMAC key. The entity is then
 * replaced with that plaintext. withStore must be called first, since decryption reads its keys
 * from the store.
 */
package com.fenreren.notify_client.interceptors;

import com.fenreren.notify_client.exceptions.ClientException;
import com.fenreren.notify_client.models.MitStorage;
import com.fenreren.notify_client.security.AesHelper;
import com.fenreren.notify_client.security.HmacHelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.binary.Base64;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.EntityDetails;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpEntityContainer;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.HttpResponseInterceptor;
import org.apache.hc.core5.http.ProtocolException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.json.JSONObject;

public final class HttpSecureResponseInterceptor implements HttpResponseInterceptor {

  private MitStorage mitStorage;
  
  public HttpSecureResponseInterceptor withStore(MitStorage tokenStore) {
    this.mitStorage = tokenStore;
    return this;
  }

  @Override
  public void process(HttpResponse response, EntityDetails entity, HttpContext context)
      throws HttpException, IOException {

    // Replies with no entity pass through unchanged.
    if (entity == null) {
      return ;
    }

    if (!(response instanceof HttpEntityContainer)) {
      return ;
    }

    HttpEntityContainer container = (HttpEntityContainer) response;
    HttpEntity httpEntity = container.getEntity();
    String body = null;

    try {
    	
      // Reading consumes the stream, so both non-empty paths below put a fresh StringEntity back
      // on the container.
      body = EntityUtils.toString(httpEntity);  
      
      if (body == null || body.isEmpty()) {
        return ;
      }
      JSONObject jsonBody = new JSONObject(body);
      // A reply lacking either field is not decrypted. Its raw text is kept as the entity and the
      // status is forced to 400, so the caller sees a failure.
      if (!jsonBody.has("aesCadResponse") || !jsonBody.has("hmacResponse")) {
        StringEntity se = new StringEntity(body, ContentType.TEXT_PLAIN);
        container.setEntity(se);
        response.setCode(400);
        return ;
      }
      String aesMessage = (String) jsonBody.get("aesCadResponse");
      String expectedHmac = (String) jsonBody.get("hmacResponse");
      byte[] bodyBytes = Base64.decodeBase64(aesMessage);

      // decrypt with the session AES key, then check integrity with the session HMAC key
      bodyBytes = AesHelper.decipher(bodyBytes, mitStorage.getAes(), "CBC", "PKCS5PADDING");
      // The HMAC is computed over the decrypted bytes, not the ciphertext. A mismatch throws
      // ClientException from HmacHelper rather than returning false.
      HmacHelper.verifyHmac(mitStorage.getHmac(), bodyBytes, expectedHmac);
  
      // Decoded as UTF-8, the charset AesHelper.cipher encodes with.
      body = new String(bodyBytes, StandardCharsets.UTF_8);

    } catch (ProtocolException | IOException e) {
      throw new ClientException(e.getMessage());
    } catch (BadPaddingException e) {
      throw new ClientException("Response Hmac not match");
    } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException e) {
       throw new IllegalStateException(e.getMessage());
    }

    StringEntity se = new StringEntity(body, ContentType.TEXT_PLAIN);
    container.setEntity(se);
  }
}
