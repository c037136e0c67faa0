/*
 * Stand-in for the app's backend, which can't be had here: a small in-memory replacement that
 * answers the app's REST routes as its code expects. Plain HTTP/1.1 on a loopback port over the
 * JDK's ServerSocket (the app reads custom reason phrases, which the JDK's HTTP server can't send).
 * Routes live in the *Routes classes beside this one; state lives in Store, seeded from
 * seed/*.json on the class path.
 */
package backend;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {

	/** Handles one matched request; params holds the {name} segments of the route. */
	public interface Handler {
		Response handle(Request req, Map<String, String> params) throws Exception;
	}

	private static class Route {
		final String method;
		final String[] parts;
		final Handler handler;

		Route(String method, String pattern, Handler handler) {
			this.method = method;
			this.parts = pattern.toLowerCase().split("/");
			this.handler = handler;
		}

		Map<String, String> match(Request req) {
			if (!method.equals(req.method)) {
				return null;
			}
			List<String> segs = req.segments;
			boolean rest = parts.length > 0 && parts[parts.length - 1].equals("**");
			int fixed = rest ? parts.length - 1 : parts.length;
			if (rest ? segs.size() < fixed : segs.size() != fixed) {
				return null;
			}
			Map<String, String> params = new LinkedHashMap<String, String>();
			for (int i = 0; i < fixed; i++) {
				String p = parts[i];
				if (p.startsWith("{") && p.endsWith("}")) {
					params.put(p.substring(1, p.length() - 1), segs.get(i));
				} else if (!p.equals(segs.get(i).toLowerCase())) {
					return null;
				}
			}
			if (rest) {
				StringBuilder sb = new StringBuilder();
				for (int i = fixed; i < segs.size(); i++) {
					sb.append(i > fixed ? "/" : "").append(segs.get(i));
				}
				params.put("rest", sb.toString());
			}
			return params;
		}
	}

	public final Store store = new Store();
	private final List<Route> routes = new ArrayList<Route>();
	private final List<Request> log = new ArrayList<Request>();
	private ServerSocket socket;
	private ExecutorService workers;

	public BackendServer() {
		SessionRoutes.register(this);
		MemberRoutes.register(this);
		PassionRoutes.register(this);
		WalletRoutes.register(this);
		InboxRoutes.register(this);
		CommunityRoutes.register(this);
		MerchantRoutes.register(this);
		InventoryRoutes.register(this);
		SettingsRoutes.register(this);
		BackgroundRoutes.register(this);
		SocialRoutes.register(this);
		StaticRoutes.register(this);
	}

	/**
	 * Adds a route. The pattern is the path from the service name on ("members.svc/login",
	 * "members.svc/{id}/profile"); a last part "**" takes any remaining segments as "rest".
	 * Matching ignores case.
	 */
	public void route(String method, String pattern, Handler handler) {
		routes.add(new Route(method, pattern, handler));
	}

	public BackendServer start() throws IOException {
		socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		store.baseUrl = url();
		workers = Executors.newCachedThreadPool();
		Thread acceptor = new Thread(new Runnable() {
			public void run() {
				while (!socket.isClosed()) {
					try {
						final Socket s = socket.accept();
						workers.execute(new Runnable() {
							public void run() {
								serve(s);
							}
						});
					} catch (IOException e) {
						return;
					}
				}
			}
		}, "backend-acceptor");
		acceptor.setDaemon(true);
		acceptor.start();
		return this;
	}

	public void stop() throws IOException {
		socket.close();
		workers.shutdownNow();
	}

	/** Root URL of this server, e.g. http://127.0.0.1:40123 */
	public String url() {
		return "http://127.0.0.1:" + socket.getLocalPort();
	}

	/** The value for the app's zallenix_server setting. */
	public String appBaseUrl() {
		return url() + "/Vendor.REST.Services";
	}

	/** Requests served so far, oldest first. */
	public List<Request> requests() {
		synchronized (log) {
			return new ArrayList<Request>(log);
		}
	}

	public void clearRequests() {
		synchronized (log) {
			log.clear();
		}
	}

	Response dispatch(Request req) {
		synchronized (log) {
			log.add(req);
		}
		for (Route r : routes) {
			Map<String, String> params = r.match(req);
			if (params != null) {
				try {
					synchronized (store) {
						return r.handler.handle(req, params);
					}
				} catch (Exception e) {
					e.printStackTrace();
					return Response.status(500, "Internal Server Error");
				}
			}
		}
		return Response.status(404, "Not Found");
	}

	private void serve(Socket s) {
		try {
			InputStream in = new BufferedInputStream(s.getInputStream());
			String requestLine = readLine(in);
			if (requestLine == null || requestLine.isEmpty()) {
				s.close();
				return;
			}
			Map<String, String> headers = new LinkedHashMap<String, String>();
			String line;
			while ((line = readLine(in)) != null && !line.isEmpty()) {
				int c = line.indexOf(':');
				if (c > 0) {
					headers.put(line.substring(0, c).trim().toLowerCase(), line.substring(c + 1).trim());
				}
			}
			byte[] body = new byte[0];
			if (headers.containsKey("content-length")) {
				int n = Integer.parseInt(headers.get("content-length"));
				body = new byte[n];
				int off = 0;
				while (off < n) {
					int r = in.read(body, off, n - off);
					if (r < 0) {
						break;
					}
					off += r;
				}
			}
			String[] rl = requestLine.split(" ");
			Request req = new Request(rl[0], rl[1], headers, body);
			Response resp = dispatch(req);
			OutputStream out = s.getOutputStream();
			String head = "HTTP/1.1 " + resp.status + " " + resp.reason + "\r\n"
					+ "Content-Type: " + resp.contentType + "\r\n"
					+ "Content-Length: " + resp.body.length + "\r\n";
			for (Map.Entry<String, String> h : resp.headers.entrySet()) {
				head += h.getKey() + ": " + h.getValue() + "\r\n";
			}
			head += "Connection: close\r\n\r\n";
			out.write(head.getBytes(StandardCharsets.ISO_8859_1));
			out.write(resp.body);
			out.flush();
			s.close();
		} catch (IOException e) {
			try {
				s.close();
			} catch (IOException ignored) {
			}
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0) {
			if (c == '\n') {
				break;
			}
			if (c != '\r') {
				b.write(c);
			}
		}
		if (c < 0 && b.size() == 0) {
			return null;
		}
		return new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
	}
}
