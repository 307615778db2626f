package calbebex.comission.keycloakspi.exception;

import javax.ws.rs.core.Response;

import lombok.Getter;

/**
 * An expected failure that carries the HTTP status and message sent back to the client.
 */
@Getter
public class CustomException extends RuntimeException {

  private final Response.Status status;

  public CustomException(Response.Status status, String message) {
    super(message);
    this.status = status;
  }

}
