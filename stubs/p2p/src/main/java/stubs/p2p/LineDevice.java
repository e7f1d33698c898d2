/*
 * Stand-in for the device at the far end of the P2P tunnel demo (com.fenbevel.p2ptunnelv2): a plain line
 * server on 127.0.0.1 that answers each line it gets with "echo: " and that line. The shadow of
 * P2PTunnelAgent starts it on a free port when a connect names a DID set to "line".
 */
package stubs.p2p;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class LineDevice {

	private static ServerSocket server;

	private LineDevice() {
	}

	/** Starts the line server once and returns its port. */
	public static synchronized int start() throws IOException {
		if (server == null) {
			server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			run(LineDevice::accept);
		}
		return server.getLocalPort();
	}

	private static void accept() {
		try {
			while (true) {
				Socket socket = server.accept();
				run(() -> answer(socket));
			}
		} catch (IOException e) {
			// The server socket was closed.
		}
	}

	private static void answer(Socket socket) {
		try (Socket s = socket;
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8)) {
			for (String line; (line = in.readLine()) != null; ) {
				out.println("echo: " + line);
			}
		} catch (IOException e) {
			// The peer went away.
		}
	}

	private static void run(Runnable runnable) {
		Thread thread = new Thread(runnable, "line-device");
		thread.setDaemon(true);
		thread.start();
	}
}
