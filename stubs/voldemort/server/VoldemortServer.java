// Stand-in for the Voldemort client/server (voldemort.server.VoldemortServer), which no registry serves.
//
// Keeps one map per store name and persists each to an append-only file <home>/<store>.store
// (compacted at start), so data survives a restart. Listens on the loopback address, on the ports
// of the bootstrap URLs. Protocol (DataInput/DataOutputStream), one request after the other on a
// connection:
//   request:  byte op, UTF store, UTF key, then PUT: int len, bytes; PUT_IF: long version, int len,
//             bytes; DELETE_IF: long version
//   response: byte status (OK, or ERROR followed by UTF message), then GET: boolean found [long
//             version, long timestamp, int len, bytes]; PUT: long version, long timestamp;
//             PUT_IF, DELETE, DELETE_IF: boolean
// Versions are counters from one server-wide sequence, so a key re-created after a delete never
// gets back an older version.
package voldemort.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class VoldemortServer {

	public static final byte OP_GET = 1, OP_PUT = 2, OP_PUT_IF = 3, OP_DELETE = 4, OP_DELETE_IF = 5;
	public static final byte STATUS_OK = 0, STATUS_ERROR = 1;
	private static final byte REC_PUT = 1, REC_DELETE = 2;
	private static final String SUFFIX = ".store";

	private final VoldemortConfig config;
	private final File home;
	private final Map<String, Store> stores = new HashMap<String, Store>();
	private final AtomicLong sequence = new AtomicLong();
	private final List<ServerSocket> listeners = new ArrayList<ServerSocket>();
	private final List<Thread> acceptors = new ArrayList<Thread>();
	private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
	private volatile boolean running = false;

	public VoldemortServer(VoldemortConfig config) {
		this.config = config;
		this.home = new File(config.getVoldemortHome());
	}

	private static class Entry {
		long version;
		long timestamp;
		byte[] value;
	}

	/** One named store: its map and the file its changes are appended to. */
	private class Store {
		final File file;
		final Map<String, Entry> map = new HashMap<String, Entry>();
		DataOutputStream log;

		Store(File file) throws IOException {
			this.file = file;
			if (file.exists()) {
				try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
					while (true) {
						byte rec = in.readByte();
						String key = in.readUTF();
						if (rec == REC_DELETE) {
							map.remove(key);
							continue;
						}
						Entry e = new Entry();
						e.version = in.readLong();
						e.timestamp = in.readLong();
						e.value = new byte[in.readInt()];
						in.readFully(e.value);
						map.put(key, e);
						if (e.version > sequence.get())
							sequence.set(e.version);
					}
				} catch (EOFException end) {
					// End of file, or a record cut short by a crash: keep what was read
				}
			}
			// Compacts: rewrites the current values only, then appends from there
			File tmp = new File(file.getPath() + ".tmp");
			log = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
			for (Map.Entry<String, Entry> e : map.entrySet())
				append(REC_PUT, e.getKey(), e.getValue());
			log.close();
			Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			log = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file, true)));
		}

		void append(byte rec, String key, Entry e) throws IOException {
			log.writeByte(rec);
			log.writeUTF(key);
			if (rec == REC_PUT) {
				log.writeLong(e.version);
				log.writeLong(e.timestamp);
				log.writeInt(e.value.length);
				log.write(e.value);
			}
			log.flush();
		}

		synchronized Entry get(String key) {
			return map.get(key);
		}

		/** Writes when expected is null (unconditional) or descends from the stored version. */
		synchronized Entry put(String key, byte[] value, Long expected) throws IOException {
			Entry old = map.get(key);
			if (expected != null && old != null && expected < old.version)
				return null;
			Entry e = new Entry();
			e.version = sequence.incrementAndGet();
			e.timestamp = System.currentTimeMillis();
			e.value = value;
			append(REC_PUT, key, e);
			map.put(key, e);
			return e;
		}

		/** Removes when maxVersion is null or the stored version is not newer than it. */
		synchronized boolean delete(String key, Long maxVersion) throws IOException {
			Entry old = map.get(key);
			if (old == null || (maxVersion != null && old.version > maxVersion))
				return false;
			append(REC_DELETE, key, null);
			map.remove(key);
			return true;
		}
	}

	private Store store(String name) throws IOException {
		synchronized (stores) {
			Store s = stores.get(name);
			if (s == null) {
				s = new Store(new File(home, URLEncoder.encode(name, "UTF-8") + SUFFIX));
				stores.put(name, s);
			}
			return s;
		}
	}

	public void start() throws IOException {
		home.mkdirs();
		// Loads every store first, so the version sequence starts above all stored versions
		File[] files = home.listFiles((dir, n) -> n.endsWith(SUFFIX));
		for (File f : files == null ? new File[0] : files)
			store(decode(f.getName().substring(0, f.getName().length() - SUFFIX.length())));
		running = true;
		for (int port : config.getPorts()) {
			ServerSocket ss = new ServerSocket();
			ss.setReuseAddress(true);
			ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
			listeners.add(ss);
			acceptors.add(daemon(() -> accept(ss), "voldemort-accept-" + port));
		}
	}

	public void stop() {
		running = false;
		for (ServerSocket ss : listeners)
			try { ss.close(); } catch (IOException ignored) { }
		listeners.clear();
		// The port is free once the accepting threads have left accept()
		for (Thread t : acceptors)
			try { t.join(5000); } catch (InterruptedException ignored) { }
		acceptors.clear();
		for (Socket s : connections)
			try { s.close(); } catch (IOException ignored) { }
		synchronized (stores) {
			for (Store s : stores.values())
				synchronized (s) {
					try { s.log.close(); } catch (IOException ignored) { }
				}
			stores.clear();
		}
	}

	private static String decode(String name) throws UnsupportedEncodingException {
		return URLDecoder.decode(name, "UTF-8");
	}

	private static Thread daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
		return t;
	}

	private void accept(ServerSocket ss) {
		while (running) {
			try {
				Socket s = ss.accept();
				s.setTcpNoDelay(true);
				connections.add(s);
				daemon(() -> serve(s), "voldemort-conn");
			} catch (IOException e) {
				// Closed by stop()
			}
		}
	}

	private void serve(Socket socket) {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()))) {
			int op;
			while ((op = in.read()) >= 0) {
				String storeName = in.readUTF();
				String key = in.readUTF();
				Long version = (op == OP_PUT_IF || op == OP_DELETE_IF) ? Long.valueOf(in.readLong()) : null;
				byte[] value = null;
				if (op == OP_PUT || op == OP_PUT_IF) {
					value = new byte[in.readInt()];
					in.readFully(value);
				}
				try {
					Store store = store(storeName);
					if (op == OP_GET) {
						Entry e = store.get(key);
						out.writeByte(STATUS_OK);
						out.writeBoolean(e != null);
						if (e != null) {
							out.writeLong(e.version);
							out.writeLong(e.timestamp);
							out.writeInt(e.value.length);
							out.write(e.value);
						}
					} else if (op == OP_PUT) {
						Entry e = store.put(key, value, null);
						out.writeByte(STATUS_OK);
						out.writeLong(e.version);
						out.writeLong(e.timestamp);
					} else if (op == OP_PUT_IF) {
						boolean ok = store.put(key, value, version) != null;
						out.writeByte(STATUS_OK);
						out.writeBoolean(ok);
					} else if (op == OP_DELETE || op == OP_DELETE_IF) {
						boolean ok = store.delete(key, version);
						out.writeByte(STATUS_OK);
						out.writeBoolean(ok);
					} else {
						throw new IOException("Unknown operation " + op);
					}
				} catch (IOException | RuntimeException e) {
					out.writeByte(STATUS_ERROR);
					out.writeUTF(String.valueOf(e));
				}
				out.flush();
			}
		} catch (IOException e) {
			// Connection closed
		} finally {
			connections.remove(socket);
			try { socket.close(); } catch (IOException ignored) { }
		}
	}
}
