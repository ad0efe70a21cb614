/*
 * The checked exception that ProbeSession.sendProbes throws for probe data it cannot frame.
 */
package unnamed;

final class ProbeException extends Exception {

	private static final long serialVersionUID = 1L;

	ProbeException(String message) {
		super(message);
	}
}
