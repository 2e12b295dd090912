package com.fenreren.notify_client.exceptions;

/**
 * Unchecked failure reported to callers of the client and its security helpers.
 */
public class ClientException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public ClientException(String message) {
    super(message);
  }

  public ClientException(String message, Throwable cause) {
    super(message, cause);
  }
}
