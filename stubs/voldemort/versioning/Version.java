// Stand-in for the Voldemort client/server (voldemort.versioning.Version), which no registry serves.
package voldemort.versioning;

/**
 * Version of a stored value. The only implementation is VectorClock.
 */
public interface Version {
}
