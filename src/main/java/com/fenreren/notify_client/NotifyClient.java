/*
 * Sends one key-exchange POST for a transaction. process() checks the RSA public key, timeout and
 * URL, generates a fresh AES key and HMAC key, and records them with the transaction id in a
 * MitStorage. processTransaction() then RSA-encrypts both session keys, posts them as JSON, and
 * registers an HttpSecureResponseInterceptor that holds the same MitStorage, so the reply is
 * decrypted and HMAC-checked with the keys just made. Setters may change any field before
 * process() is called.
 */
package com.fenreren.notify_client;

import com.fenreren.notify_client.exceptions.ClientException;
import com.fenreren.notify_client.interceptors.HttpSecureResponseInterceptor;
import com.fenreren.notify_client.models.ClientEnvironment;
import com.fenreren.notify_client.models.MitStorage;
import com.fenreren.notify_client.security.AesHelper;
import com.fenreren.notify_client.security.HmacHelper;
import com.fenreren.notify_client.security.RsaHelper;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;
import org.apache.hc.client5.http.ConnectTimeoutException;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.message.BasicHeader;
import org.apache.hc.core5.util.Timeout;
import org.json.JSONObject;

public final class NotifyClient {

  /**
   * DER bytes of the RSA public key in X.509 form, decoded from the Base64 string passed to a
   * constructor.
   */
  private byte[] publicKey;
  
  private String transactionId;
  
  private String url;
  
  /**
   * Seconds; used for both the connection-request and connect timeouts.
   */
  private int timeout;
  
  /**
   * Content-Type and Accept from createHeaders come first, then any caller headers.
   */
  private List<Header> headers = new ArrayList<Header>();
  
  /**
   * Shared with the response interceptor, which reads the session keys that process() stores here.
   */
  private MitStorage mitStorage;
  
  /**
   * timeout stays 0 here, so setTimeout must be given a positive value before process(), or
   * process() throws.
   */
  public NotifyClient(ClientEnvironment env,String publicKey, String transactionId, ArrayList<Header> headers) {
    
    mitStorage = new MitStorage();
    
    this.transactionId = transactionId;
    this.publicKey = Base64.decodeBase64(publicKey);
    Properties props = env.getProperties();
    this.url = props.getProperty("notificator-url");
    // Defaults go in first, and processTransaction uses setHeader, so a caller header with the
    // same name, such as Content-Type, replaces the default.
    createHeaders();    
    this.headers.addAll(headers);
    
  }
  
  public NotifyClient(String url, String publicKey, String transactionId, ArrayList<Header> headers, int timeout) {
    
    mitStorage = new MitStorage();
    
    this.transactionId = transactionId;
    this.publicKey = Base64.decodeBase64(publicKey);
    this.url = url;
    this.timeout = timeout;
    createHeaders();    
    this.headers.addAll(headers);
    
  }
  
  public NotifyClient(ClientEnvironment env,String publicKey, String transactionId) {
    mitStorage = new MitStorage();
    
    this.transactionId = transactionId;
    this.publicKey = Base64.decodeBase64(publicKey);
    
    Properties props = env.getProperties();
    this.url = props.getProperty("notificator-url");
    
    createHeaders();    
  }
  
  /**
   * Leaves url null and timeout 0, so both setUrl and setTimeout are needed before process()
   * passes its checks.
   */
  public NotifyClient(String publicKey, String transactionId) {
    mitStorage = new MitStorage();
    
    this.transactionId = transactionId;
    this.publicKey = Base64.decodeBase64(publicKey);
    
    createHeaders();    
  }
  
  private void createHeaders() {
    headers.add(new BasicHeader("Content-Type", "application/json"));
    headers.add(new BasicHeader("Accept", "application/json"));
  }
  
  /**
   * A missing key is reported before a bad timeout or URL. Each call generates new session keys
   * and overwrites those in mitStorage, so each call is a separate exchange.
   */
  public CloseableHttpResponse process() {
    
    if (this.publicKey == null || this.publicKey.length <= 0) {
      throw new ClientException("Public Key can not be null");
    } else if (this.timeout <= 0) {
      throw new ClientException("timeout should be greater than 0");
    } else if(url == null || url.trim().isEmpty()) {
      throw new ClientException("url can not be null or empty");
    }
    
    try {
      byte[] aes = AesHelper.genKey();
      byte[] hmac = HmacHelper.genKey();
      
      mitStorage.setAes(aes);
      mitStorage.setHmac(hmac);

      // Parsing here turns malformed key bytes into a ClientException before any network work
      // starts.
      KeyFactory keyFactory = KeyFactory.getInstance("RSA");
      PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(this.publicKey));
      mitStorage.setPublicKey(publicKey);
      
      mitStorage.setTransactionId(transactionId);
      
      return processTransaction();
      
    } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
      throw new ClientException(e.getMessage());
    }
    
  }
  
  /**
   * The body is JSON with id, aesKey and hmacKey, with each key RSA-encrypted and Base64-encoded.
   * The interceptor is placed first in the chain, so execute returns a response whose entity it
   * has already rewritten.
   */
  private CloseableHttpResponse processTransaction() {

    RsaHelper rsaHelper = new RsaHelper();
    try {
      rsaHelper.setPublicKey(publicKey);
      
      HttpClientBuilder httpClientBuilder = HttpClients.custom();
      
      httpClientBuilder.addResponseInterceptorFirst(new HttpSecureResponseInterceptor().withStore(mitStorage));

      HttpPost httpPost = new HttpPost(getUrl());
      
      // The field is in seconds: a timeout of 5 gives 5000 ms for waiting on a pooled connection
      // and the same for opening the socket. No response timeout is set here.
      RequestConfig config = RequestConfig.custom().
                              setConnectionRequestTimeout(Timeout.ofMilliseconds(this.timeout * 1000)).
                              setConnectTimeout(Timeout.ofMilliseconds(this.timeout * 1000)).build();
       httpClientBuilder.setDefaultRequestConfig(config);
       
      for (int i=0; i<headers.size();i++) {
        Header header = headers.get(i);
        httpPost.setHeader(header);
      }

      // session keys are sent RSA-encrypted with the server's public key
      String aesEncrypted = rsaHelper.cipher(mitStorage.getAes());
      String hmacEncrypted = rsaHelper.cipher(mitStorage.getHmac());
      
      JSONObject body = new JSONObject();
      body.put("id", transactionId);
      body.put("aesKey",aesEncrypted);
      body.put("hmacKey", hmacEncrypted);

      StringEntity stringEntity = new StringEntity(body.toString());
      httpPost.setEntity(stringEntity);

      // The client is closed once the reply is in; the caller owns the returned response and must
      // close it.
      try (CloseableHttpClient httpClient = httpClientBuilder.build()) {
        return httpClient.execute(httpPost);
      }
      
    } catch (NoSuchAlgorithmException e) {
      throw new ClientException(e.getMessage());
    } catch (InvalidKeySpecException e) {
      throw new ClientException(e.getMessage());
    } catch (ConnectTimeoutException e) {
      throw new ClientException("Time Out Exception",e);
    } catch (IOException e) {
      throw new ClientException(e.getMessage());
    }
  }

    

  public byte[] getPublicKey() {
    return publicKey;
  }

  public void setPublicKey(byte[] publicKey) {
    this.publicKey = publicKey;
  }
  
  public String getTransactionId() {
    return transactionId;
  }

  public void setTransactionId(String transactionId) {
    this.transactionId = transactionId;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }
  
  public int getTimeout() {
    return timeout;
  }

  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  public List<Header> getHeaders() {
    return headers;
  }

  public void setHeaders(List<Header> headers) {
    this.headers = headers;
  }
}
