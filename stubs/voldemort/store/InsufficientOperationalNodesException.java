// Stand-in for the Voldemort client/server (voldemort.store.InsufficientOperationalNodesException), which no registry serves.
package voldemort.store;

/**
 * No server of the bootstrap list could be reached.
 */
public class InsufficientOperationalNodesException extends RuntimeException {

	public InsufficientOperationalNodesException(String message, Throwable cause) {
		super(message, cause);
	}
}
