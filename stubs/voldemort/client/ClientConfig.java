// Stand-in for the Voldemort client/server (voldemort.client.ClientConfig), which no registry serves.
package voldemort.client;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Client settings. The stand-in client uses the bootstrap URLs (tcp://host:port), the connection
 * timeout, the socket buffer size and the pool size; the other settings are kept only.
 */
public class ClientConfig {

	List<String> bootstrapUrls = new ArrayList<String>();
	int maxTotalConnections = 500;
	int maxConnectionsPerNode = 100;
	int maxThreads = 100;
	int selectors = 8;
	int connectionTimeoutMs = 60000;
	int socketBufferSize = 65536;

	public ClientConfig setBootstrapUrls(List<String> bootstrapUrls) {
		this.bootstrapUrls = new ArrayList<String>(bootstrapUrls);
		return this;
	}

	public ClientConfig setMaxTotalConnections(int maxTotalConnections) {
		this.maxTotalConnections = maxTotalConnections;
		return this;
	}

	public ClientConfig setMaxConnectionsPerNode(int maxConnectionsPerNode) {
		this.maxConnectionsPerNode = maxConnectionsPerNode;
		return this;
	}

	public ClientConfig setMaxThreads(int maxThreads) {
		this.maxThreads = maxThreads;
		return this;
	}

	public ClientConfig setConnectionTimeout(int timeout, TimeUnit unit) {
		this.connectionTimeoutMs = (int) unit.toMillis(timeout);
		return this;
	}

	public ClientConfig setSelectors(int selectors) {
		this.selectors = selectors;
		return this;
	}

	public ClientConfig setSocketBufferSize(int socketBufferSize) {
		this.socketBufferSize = socketBufferSize;
		return this;
	}
}
