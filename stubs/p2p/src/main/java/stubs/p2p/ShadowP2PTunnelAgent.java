/*
 * Stands in for the native library libP2PTunnelAgent, which com.fenbevel.p2p.P2PTunnelAgent loads and
 * which cannot be had here: a Robolectric shadow whose methods run in place of the native ones.
 * Connect for a DID opens a TCP listener on 127.0.0.1 at the first local port of the pport list
 * (local,remote pairs) and forwards each accepted connection byte for byte to the device that the DID
 * names. The device of a DID is the system property p2p.device.<DID>, else the entry <DID> of
 * stubs/p2p/devices.properties: host:port, or "line" for the demo's line device (LineDevice).
 */
package stubs.p2p;

import com.fenbevel.p2p.P2PTunnelAgent;
import com.fenbevel.p2p.st_PPPP_NetInfo;
import com.fenbevel.p2p.st_PPPP_Session;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(P2PTunnelAgent.class)
public class ShadowP2PTunnelAgent {

	/** Failures that Connect returns: no device set for the DID, device not answering, local port taken. */
	private static final int ERROR_UNKNOWN_DID = -1, ERROR_DEVICE_UNREACHABLE = -2, ERROR_PORT_IN_USE = -3;

	private static final Map<String, Tunnel> TUNNELS = new ConcurrentHashMap<>();

	@Implementation
	protected int P2PTunnelAgent_Version(Integer pVer) {
		return 1;
	}

	@Implementation
	protected int P2PTunnelAgent_Connect(String username, String password, String did, String strInitString,
			String strAES128Key, int nWaitTimeS, int[] pPort) {
		String device = did == null ? null : System.getProperty("p2p.device." + did, devices().getProperty(did));
		if (device == null || pPort == null || pPort.length == 0) {
			return ERROR_UNKNOWN_DID;
		}
		disconnect(did);
		InetSocketAddress target;
		try {
			if ("line".equals(device.trim())) {
				target = new InetSocketAddress(InetAddress.getLoopbackAddress(), LineDevice.start());
			} else {
				int colon = device.lastIndexOf(':');
				target = new InetSocketAddress(device.substring(0, colon).trim(),
						Integer.parseInt(device.substring(colon + 1).trim()));
			}
			try (Socket probe = new Socket()) {
				probe.connect(target, Math.max(1, nWaitTimeS) * 1000);
			}
		} catch (IOException e) {
			return ERROR_DEVICE_UNREACHABLE;
		}
		try {
			ServerSocket listener = new ServerSocket();
			listener.setReuseAddress(true);
			listener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), pPort[0]));
			Tunnel tunnel = new Tunnel(target, listener);
			TUNNELS.put(did, tunnel);
			start(tunnel::accept);
			return 1;
		} catch (IOException e) {
			return ERROR_PORT_IN_USE;
		}
	}

	@Implementation
	protected int P2PTunnelAgent_Disconnect(String did) {
		return disconnect(did) ? 1 : ERROR_UNKNOWN_DID;
	}

	@Implementation
	protected int P2PTunnelAgent_State(String did, Integer connState) {
		Tunnel tunnel = did == null ? null : TUNNELS.get(did);
		setInteger(connState, tunnel != null && tunnel.alive ? 1 : -1);
		return 1;
	}

	@Implementation
	protected int P2PTunnelAgent_Check_Buffer(String did, Integer balanceWriteSize, Integer balanceReadSize) {
		// Bytes are handed on as they come, so nothing waits in a buffer: both stay 0.
		return did != null && TUNNELS.containsKey(did) ? 1 : ERROR_UNKNOWN_DID;
	}

	@Implementation
	protected int P2PTunnelAgent_NetworkDetect(String did, st_PPPP_NetInfo NetInfo, int TimeOut) {
		// There is no P2P server to detect the network against.
		return ERROR_UNKNOWN_DID;
	}

	@Implementation
	protected int P2PTunnelAgent_Check(String did, st_PPPP_Session SessionInfo) {
		Tunnel tunnel = did == null ? null : TUNNELS.get(did);
		if (tunnel == null || !tunnel.alive) {
			return ERROR_UNKNOWN_DID;
		}
		setField(SessionInfo, "DID", did);
		setField(SessionInfo, "Mode", 0);
		setField(SessionInfo, "CorD", 0);
		setField(SessionInfo, "RemoteIP", tunnel.target.getAddress().getHostAddress());
		setField(SessionInfo, "RemotePort", tunnel.target.getPort());
		setField(SessionInfo, "MyLocalIP", tunnel.listener.getInetAddress().getHostAddress());
		setField(SessionInfo, "MyLocalPort", tunnel.listener.getLocalPort());
		setField(SessionInfo, "ConnectTime", (int) ((System.currentTimeMillis() - tunnel.since) / 1000));
		return 1;
	}

	private static boolean disconnect(String did) {
		Tunnel tunnel = did == null ? null : TUNNELS.remove(did);
		if (tunnel != null) {
			tunnel.close();
		}
		return tunnel != null;
	}

	private static Properties devices() {
		Properties devices = new Properties();
		try (InputStream in = ShadowP2PTunnelAgent.class.getResourceAsStream("devices.properties")) {
			if (in != null) {
				devices.load(in);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return devices;
	}

	/** Writes an out-parameter, as the native code does; a cached Integer is shared, so it is left alone. */
	private static void setInteger(Integer out, int value) {
		if (out != null && out != Integer.valueOf(out.intValue())) {
			setField(out, "value", value);
		}
	}

	private static void setField(Object target, String name, Object value) {
		try {
			Field field = target.getClass().getDeclaredField(name);
			field.setAccessible(true);
			field.set(target, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Thread start(Runnable runnable) {
		Thread thread = new Thread(runnable, "p2p-tunnel");
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	private static final class Tunnel {
		final InetSocketAddress target;
		final ServerSocket listener;
		final long since = System.currentTimeMillis();
		final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
		/** False once closed, or once the device refuses a forwarded connection. */
		volatile boolean alive = true;

		Tunnel(InetSocketAddress target, ServerSocket listener) {
			this.target = target;
			this.listener = listener;
		}

		void accept() {
			try {
				while (true) {
					Socket client = listener.accept();
					sockets.add(client);
					start(() -> forward(client));
				}
			} catch (IOException e) {
				alive = false;
			}
		}

		void forward(Socket client) {
			Socket device = new Socket();
			sockets.add(device);
			try {
				device.connect(target, 5000);
			} catch (IOException e) {
				alive = false;
				close(client, device);
				return;
			}
			Thread up = start(() -> pump(client, device));
			pump(device, client);
			try {
				up.join();
			} catch (InterruptedException ignored) {
			}
			close(client, device);
		}

		/** Copies one direction until its end, then ends that direction; on an error closes both. */
		void pump(Socket from, Socket to) {
			byte[] buffer = new byte[8192];
			try {
				InputStream in = from.getInputStream();
				OutputStream out = to.getOutputStream();
				for (int n; (n = in.read(buffer)) >= 0; ) {
					out.write(buffer, 0, n);
					out.flush();
				}
				to.shutdownOutput();
			} catch (IOException e) {
				close(from, to);
			}
		}

		void close(Socket... ends) {
			for (Socket socket : ends) {
				sockets.remove(socket);
				try {
					socket.close();
				} catch (IOException ignored) {
				}
			}
		}

		void close() {
			alive = false;
			try {
				listener.close();
			} catch (IOException ignored) {
			}
			close(sockets.toArray(new Socket[0]));
		}
	}
}
