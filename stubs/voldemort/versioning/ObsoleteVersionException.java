// Stand-in for the Voldemort client/server (voldemort.versioning.ObsoleteVersionException), which no registry serves.
package voldemort.versioning;

/**
 * A write carried a version older than the stored one.
 */
public class ObsoleteVersionException extends RuntimeException {

	public ObsoleteVersionException(String message) {
		super(message);
	}
}
