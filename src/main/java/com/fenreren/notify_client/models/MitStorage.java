package com.fenreren.notify_client.models;

import java.security.PublicKey;

/**
 * Session state of one exchange: the AES and HMAC keys sent in the request, which the response
 * interceptor reads back, the service's public key and the transaction id.
 */
public class MitStorage {

  private byte[] aes;

  private byte[] hmac;

  private PublicKey publicKey;

  private String transactionId;

  public byte[] getAes() {
    return aes;
  }

  public void setAes(byte[] aes) {
    this.aes = aes;
  }

  public byte[] getHmac() {
    return hmac;
  }

  public void setHmac(byte[] hmac) {
    this.hmac = hmac;
  }

  public void setPublicKey(PublicKey publicKey) {
    this.publicKey = publicKey;
  }

  public void setTransactionId(String transactionId) {
    this.transactionId = transactionId;
  }
}
