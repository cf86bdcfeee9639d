// Stand-in for the Voldemort client/server (voldemort.client.SocketStoreClientFactory), which no registry serves.
// Talks to the stand-in voldemort.server.VoldemortServer over a socket with DataInput/DataOutputStream
// framing (see VoldemortServer for the protocol).
package voldemort.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.concurrent.ConcurrentLinkedDeque;

import voldemort.server.VoldemortServer;
import voldemort.store.InsufficientOperationalNodesException;
import voldemort.versioning.VectorClock;
import voldemort.versioning.Version;
import voldemort.versioning.Versioned;

public class SocketStoreClientFactory implements StoreClientFactory {

	private final ClientConfig config;
	private final ConcurrentLinkedDeque<Connection> pool = new ConcurrentLinkedDeque<Connection>();

	public SocketStoreClientFactory(ClientConfig config) {
		this.config = config;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <K, V> StoreClient<K, V> getStoreClient(String storeName) {
		return (StoreClient<K, V>) new SocketStoreClient(storeName);
	}

	/** One request: writes its arguments and reads its answer. */
	private interface Exchange<T> {
		T run(DataOutputStream out, DataInputStream in) throws IOException;
	}

	private static class Connection {
		Socket socket;
		DataInputStream in;
		DataOutputStream out;
	}

	private Connection open() throws IOException {
		IOException last = new IOException("No bootstrap url");
		for (String url : config.bootstrapUrls) {
			Socket socket = new Socket();
			try {
				URI uri = new URI(url.trim());
				socket.setReceiveBufferSize(config.socketBufferSize);
				socket.setSendBufferSize(config.socketBufferSize);
				// Each request is written at once: without this, a value larger than the buffer waits ~40 ms for an ACK (Nagle)
				socket.setTcpNoDelay(true);
				socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), config.connectionTimeoutMs);
				Connection c = new Connection();
				c.socket = socket;
				c.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				c.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
				return c;
			} catch (Exception e) {
				socket.close();
				last = e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}
		throw last;
	}

	/**
	 * Runs the exchange on a pooled connection. A pooled connection that fails (closed by the
	 * server) is dropped and the exchange runs once more on a new one.
	 */
	private <T> T call(String store, byte op, String key, Exchange<T> exchange) {
		while (true) {
			Connection c = pool.pollFirst();
			boolean pooled = c != null;
			try {
				if (c == null)
					c = open();
				c.out.writeByte(op);
				c.out.writeUTF(store);
				c.out.writeUTF(key);
				T result = exchange.run(c.out, c.in);
				if (pool.size() < config.maxConnectionsPerNode)
					pool.addFirst(c);
				else
					c.socket.close();
				return result;
			} catch (IOException e) {
				if (c != null)
					try { c.socket.close(); } catch (IOException ignored) { }
				if (!pooled)
					throw new InsufficientOperationalNodesException("Store " + store + " unreachable at " + config.bootstrapUrls, e);
			} catch (RuntimeException e) {
				if (c != null)
					try { c.socket.close(); } catch (IOException ignored) { }
				throw e;
			}
		}
	}

	private static void checkStatus(DataInputStream in) throws IOException {
		if (in.readByte() != VoldemortServer.STATUS_OK)
			throw new IllegalStateException("Server error: " + in.readUTF());
	}

	private static long counterOf(Version version) {
		return version == null ? 0L : ((VectorClock) version).getCounter();
	}

	private class SocketStoreClient implements StoreClient<String, byte[]> {

		private final String store;

		SocketStoreClient(String store) {
			this.store = store;
		}

		@Override
		public Versioned<byte[]> get(String key) {
			return call(store, VoldemortServer.OP_GET, key, (out, in) -> {
				out.flush();
				checkStatus(in);
				if (!in.readBoolean())
					return null;
				VectorClock version = new VectorClock(in.readLong(), in.readLong());
				byte[] value = new byte[in.readInt()];
				in.readFully(value);
				return new Versioned<byte[]>(value, version);
			});
		}

		@Override
		public Version put(String key, byte[] value) {
			return call(store, VoldemortServer.OP_PUT, key, (out, in) -> {
				out.writeInt(value.length);
				out.write(value);
				out.flush();
				checkStatus(in);
				return new VectorClock(in.readLong(), in.readLong());
			});
		}

		@Override
		public boolean putIfNotObsolete(String key, Versioned<byte[]> versioned) {
			return call(store, VoldemortServer.OP_PUT_IF, key, (out, in) -> {
				out.writeLong(counterOf(versioned.getVersion()));
				out.writeInt(versioned.getValue().length);
				out.write(versioned.getValue());
				out.flush();
				checkStatus(in);
				return in.readBoolean();
			});
		}

		@Override
		public boolean delete(String key) {
			return call(store, VoldemortServer.OP_DELETE, key, (out, in) -> {
				out.flush();
				checkStatus(in);
				return in.readBoolean();
			});
		}

		@Override
		public boolean delete(String key, Version version) {
			return call(store, VoldemortServer.OP_DELETE_IF, key, (out, in) -> {
				out.writeLong(counterOf(version));
				out.flush();
				checkStatus(in);
				return in.readBoolean();
			});
		}

		@Override
		public String toString() {
			return "StoreClient(" + store + "@" + config.bootstrapUrls + ")";
		}
	}
}
