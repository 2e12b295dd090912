/*
 * Stand-in for the notification service, which cannot be had here. It is not part of the library:
 * it serves the exchange NotifyClient expects, on localhost only, for tests and the example.
 */
package com.fenreren.notify_client.stubs;

import com.fenreren.notify_client.security.AesHelper;
import com.fenreren.notify_client.security.HmacHelper;
import com.fenreren.notify_client.security.RsaHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Makes a 2048-bit RSA key pair at start. A POST to /notify has its session keys decrypted with
 * the private key and gets 200 with a reply computed from the request, encrypted and tagged under
 * those keys. A request it can't use gets 400 with a plain {"error": "..."}.
 */
public final class NotificationServer {

  private final RsaHelper rsaHelper = new RsaHelper(2048);

  private final HttpServer server;

  /**
   * Port 0 takes a free port.
   */
  public NotificationServer(int port) throws IOException {
    rsaHelper.setKeyPair(rsaHelper.genKeys());
    server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/notify", this::handle);
    server.start();
  }

  /**
   * Base64 of the X.509 encoding, the form NotifyClient takes.
   */
  public String getPublicKey() {
    return Base64.encodeBase64String(rsaHelper.getPublicKey().getEncoded());
  }

  public String getUrl() {
    return "http://localhost:" + server.getAddress().getPort() + "/notify";
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    int status = 200;
    JSONObject reply = new JSONObject();
    try {
      JSONObject request = new JSONObject(new JSONTokener(exchange.getRequestBody()));
      byte[] aesKey = rsaHelper.decipher(request.getString("aesKey"));
      byte[] hmacKey = rsaHelper.decipher(request.getString("hmacKey"));

      JSONObject answer = new JSONObject();
      answer.put("id", request.getString("id"));
      answer.put("aesKeyBits", aesKey.length * 8);
      answer.put("hmacKeyBits", hmacKey.length * 8);
      String plain = answer.toString();

      reply.put("aesCadResponse", AesHelper.cipher(plain, aesKey));
      reply.put("hmacResponse", Base64.encodeBase64String(
          HmacHelper.HmacSHA256(plain.getBytes(StandardCharsets.UTF_8), hmacKey)));
    } catch (RuntimeException | GeneralSecurityException e) {
      status = 400;
      reply = new JSONObject().put("error", "Request not usable: " + e.getMessage());
    }

    byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream os = exchange.getResponseBody()) {
      os.write(bytes);
    }
  }

  /**
   * Optional argument: the port, 8080 by default.
   */
  public static void main(String[] args) throws IOException {
    NotificationServer notificationServer = new NotificationServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    System.out.println("Public key: " + notificationServer.getPublicKey());
    System.out.println("Serving " + notificationServer.getUrl());
  }
}
