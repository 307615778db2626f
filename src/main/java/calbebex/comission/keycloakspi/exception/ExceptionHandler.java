/*
 * Turns any exception into a JAX-RS Response: a CustomException keeps its own status and message,
 * and anything else becomes a 500 with a fixed text.
 */
package calbebex.comission.keycloakspi.exception;

import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ExceptionHandler {

  public static Response handleException(Exception e) {
    if (e instanceof CustomException) {
      CustomException customException = (CustomException) e;
      log.error("CustomException occurred: Status: {}, Message: {}", customException.getStatus(), customException.getMessage());
      return Response.status(customException.getStatus())
        .entity(customException.getMessage())
        .build();
    } else {
      // The cause's message and stack trace are only logged and never put in the response body.
      log.error("An unexpected error occurred: {}", e.getMessage(), e);
      return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
        .entity("An unexpected error occurred.")
        .build();
    }
  }

}
