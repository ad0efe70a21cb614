/*
 * Checked IOException subtype for network failures, built with or without a message.
 */
package unnamed;

import java.io.IOException;

public final class NetworkException extends IOException {
  private static final long serialVersionUID = 4629109360550945761L;

  public NetworkException() {
    super();
  }

  public NetworkException(String message) {
    super(message);
  }
}
