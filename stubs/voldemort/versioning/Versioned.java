// Stand-in for the Voldemort client/server (voldemort.versioning.Versioned), which no registry serves.
package voldemort.versioning;

/**
 * A value with its version. A null version stands for the empty version.
 */
public class Versioned<T> {

	private final T value;
	private final Version version;

	public Versioned(T value, Version version) {
		this.value = value;
		this.version = version == null ? new VectorClock() : version;
	}

	public T getValue() {
		return value;
	}

	public Version getVersion() {
		return version;
	}
}
