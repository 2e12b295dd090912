package com.fenreren.notify_client.example;

import com.fenreren.notify_client.NotifyClient;
import com.fenreren.notify_client.models.ClientEnvironment;

import java.io.IOException;

import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;

/**
 * Posts a session-key exchange to the DEV endpoint and prints the status and the decrypted body.
 * Arguments: the service's Base64 public key and a transaction id.
 */
public final class NotifyExample {

  public static void main(String[] args) throws IOException, ParseException {
    NotifyClient client = new NotifyClient(ClientEnvironment.DEV, args[0], args[1]);
    client.setTimeout(5);

    try (CloseableHttpResponse response = client.process()) {
      System.out.println(response.getCode());
      System.out.println(EntityUtils.toString(response.getEntity()));
    }
  }
}
