import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

/** Starts the daemon as UploadDownloadWrapper does, on a free port of 127.0.0.1, once per test JVM. */
final class Daemon {

	private static int port;

	static synchronized int port() throws Exception {
		if (port == 0) {
			try (ServerSocket probe = new ServerSocket(0)) {
				port = probe.getLocalPort();
			}
			Thread daemon = new Thread(() -> new UploadDownloadComponent().startDaemon(port, "127.0.0.1"));
			daemon.setDaemon(true);
			daemon.start();
		}
		return port;
	}

	/** A connection to the daemon; each request is one line, each reply one line. */
	static final class Connection implements AutoCloseable {
		private final Socket socket;
		private final PrintStream out;
		private final BufferedReader in;

		Connection() throws Exception {
			Socket s = null;
			for (int tries = 0; s == null; tries++) {
				try {
					s = new Socket("127.0.0.1", port());
				} catch (java.net.ConnectException notYet) {
					if (tries > 50) throw notYet;
					Thread.sleep(100);
				}
			}
			socket = s;
			socket.setSoTimeout(120_000);
			out = new PrintStream(socket.getOutputStream(), true);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		}

		String send(String line) throws Exception {
			out.print(line + "\n");
			out.flush();
			return in.readLine();
		}

		public void close() throws Exception {
			socket.close();
		}
	}

	/** Sends one request on a new connection and answers the reply line. */
	static String request(String line) throws Exception {
		try (Connection c = new Connection()) {
			return c.send(line);
		}
	}
}
