/*
 * Pairs each known failure with an HTTP status and a default message, and builds CustomException
 * instances from them. Callers can override the status, the message or both.
 */
package calbebex.comission.keycloakspi.exception;

import javax.ws.rs.core.Response;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum CustomError {
  FAILED_TO_AUTHENTICATE_USER(Response.Status.UNAUTHORIZED, "Failed to authenticate user"),
  FAILED_TO_GET_USER_PERMISSIONS(Response.Status.FORBIDDEN, "Failed to get user permissions");

  private final Response.Status status;
  private final String message;

  public CustomException toCustomException() {
    return new CustomException(status, message);
  }

  /**
   * Keeps this constant's status but replaces the default message, as the provider does with the
   * status text the security service returns.
   */
  public CustomException toCustomException(String message) {
    return new CustomException(status, message);
  }

  public CustomException toCustomException(Response.Status status) {
    return new CustomException(status, message);
  }

  public CustomException toCustomException(Response.Status status, String message) {
    return new CustomException(status, message);
  }

}
