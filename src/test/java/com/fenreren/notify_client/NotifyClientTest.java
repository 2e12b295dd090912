/*
 * Exercises NotifyClient end to end against a NotificationServer started once on a free localhost
 * port and shared by the tests, plus raw sockets where a test needs a port with no listener or a
 * hand-written reply. Every client comes from the client helper, so each request carries
 * transaction id tx-42 and no extra headers. The tests check the decrypted reply, the server's 400
 * error path, the ClientException messages for bad settings, connection release and the
 * environment URL.
 */
package com.fenreren.notify_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fenreren.notify_client.exceptions.ClientException;
import com.fenreren.notify_client.models.ClientEnvironment;
import com.fenreren.notify_client.security.RsaHelper;
import com.fenreren.notify_client.stubs.NotificationServer;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.FutureTask;

import org.apache.commons.codec.binary.Base64;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class NotifyClientTest {

  private static NotificationServer server;

  @BeforeClass
  public static void startServer() throws Exception {
    // Port 0 lets the system pick a free port; getUrl reads the bound port back, so no test
    // hard-codes it.
    server = new NotificationServer(0);
  }

  @AfterClass
  public static void stopServer() {
    server.stop();
  }

  private static NotifyClient client(String url, String publicKey, int timeout) {
    return new NotifyClient(url, publicKey, "tx-42", new ArrayList<Header>(), timeout);
  }

  @Test
  public void processReturnsDecryptedReplyWithTheId() throws Exception {
    try (CloseableHttpResponse response = client(server.getUrl(), server.getPublicKey(), 5).process()) {
      assertEquals(200, response.getCode());
      assertEquals("tx-42", new JSONObject(EntityUtils.toString(response.getEntity())).getString("id"));
    }
  }

  @Test
  public void foreignPublicKeyGetsTheServersError() throws Exception {
    // A fresh pair the server has never seen: the session keys are encrypted to it, so the
    // server's decipher step fails, its handler catches the exception and answers 400 with an
    // error field.
    String foreignKey = Base64.encodeBase64String(new RsaHelper(2048).genKeys().getPublic().getEncoded());

    try (CloseableHttpResponse response = client(server.getUrl(), foreignKey, 5).process()) {
      assertEquals(400, response.getCode());
      assertTrue(new JSONObject(EntityUtils.toString(response.getEntity())).has("error"));
    }
  }

  @Test
  public void rejectsUnusableSettingsBeforeSending() {
    String url = server.getUrl();
    String key = server.getPublicKey();

    assertEquals("Public Key can not be null",
        assertThrows(ClientException.class, () -> client(url, "", 5).process()).getMessage());
    assertEquals("timeout should be greater than 0",
        assertThrows(ClientException.class, () -> client(url, key, 0).process()).getMessage());
    assertEquals("url can not be null or empty",
        assertThrows(ClientException.class, () -> client(" ", key, 5).process()).getMessage());
    // Valid Base64 of three bytes, which cannot be an X.509-encoded RSA public key; only the
    // exception type is checked here.
    assertThrows(ClientException.class, () -> client(url, Base64.encodeBase64String(new byte[] {1, 2, 3}), 5).process());
  }

  @Test
  public void portWithNothingListeningThrows() throws Exception {
    int port;
    // Binding port 0 and closing the socket at once yields a port that, barring a race, has no
    // listener, so the connection attempt fails and process must report it as ClientException.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    NotifyClient client = client("http://localhost:" + port + "/notify", server.getPublicKey(), 1);

    assertThrows(ClientException.class, client::process);
  }

  @Test
  public void processLeavesNoConnectionOpen() throws Exception {
    try (ServerSocket listener = new ServerSocket(0)) {
      // Serves one canned 200 reply whose Content-Length of 2 matches the body {}, then reads
      // until EOF: true means the client closed the socket within the 3-second read timeout, false
      // means it left it open.
      FutureTask<Boolean> closedByClient = new FutureTask<>(() -> {
        try (Socket socket = listener.accept()) {
          socket.setSoTimeout(3000);
          socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\n"
              + "Content-Length: 2\r\n\r\n{}").getBytes(StandardCharsets.US_ASCII));
          while (socket.getInputStream().read() != -1) {
          }
          return true;
        } catch (SocketTimeoutException e) {
          return false;
        }
      });
      new Thread(closedByClient).start();

      // Closing the returned response must release the connection; get then waits for the server
      // thread's verdict.
      client("http://localhost:" + listener.getLocalPort() + "/notify", server.getPublicKey(), 5).process().close();
      assertTrue(closedByClient.get());
    }
  }

  @Test
  public void environmentFileGivesTheUrl() {
    for (ClientEnvironment env : ClientEnvironment.values()) {
      assertEquals("http://localhost:8080/notify", new NotifyClient(env, server.getPublicKey(), "tx-42").getUrl());
    }
  }
}
