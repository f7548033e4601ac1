/*
 * Stand-in for the portal, the authentication server that the app talks to and that can't be had
 * here. It serves GET /wf.do on its HTTP port (code=1 login, code=5 heartbeat, code=6 logout, the
 * session id as cookie JSESSIONID), keeps its sessions in memory, and answers discovery requests on
 * its XML stream port through the project's own XMLStreamMinaServer, with a pcwifi child when it
 * is started as a PC Wi-Fi share.
 *
 * Usage: PortalServer [--http PORT] [--xml PORT] [--pcwifi] user:password...
 */
package portal;

import cn.com.seltevo.wias.protocol.XMLStream;
import cn.com.seltevo.wias.protocol.XMLStreamConnection;
import cn.com.seltevo.wias.protocol.XMLStreamElement;
import cn.com.seltevo.wias.protocol.XMLStreamHandler;
import cn.com.seltevo.wias.protocol.support.XMLStreamConfig;
import cn.com.seltevo.wias.protocol.support.XMLStreamMinaServer;

import com.seltevo.portalclient2.element.PcwifiElement;
import com.seltevo.portalclient2.util.Config;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PortalServer {
	private final Map<String, String> accounts;
	/**
	 * Session id to username.
	 */
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	private final int xmlPort;
	private final boolean pcwifi;
	private final HttpServer http;
	private final XMLStreamMinaServer xmlStream;

	public PortalServer(Map<String, String> accounts, int httpPort, int xmlPort, boolean pcwifi) throws IOException {
		this.accounts = accounts;
		this.xmlPort = xmlPort;
		this.pcwifi = pcwifi;
		http = HttpServer.create(new InetSocketAddress(httpPort), 0);
		http.createContext("/wf.do", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		xmlStream = new XMLStreamMinaServer(new XMLStreamConfig("portal", "1.0", XMLStream.DEFAULT_LANGUAGE,
				XMLStream.Source.ReceivingEntity));
		xmlStream.setHandler(new DiscoveryHandler());
	}

	public void start() throws IOException {
		if (!xmlStream.startup(xmlPort)) {
			throw new IOException("XML stream port " + xmlPort + " is not free.");
		}
		http.start();
	}

	public void stop() {
		http.stop(0);
		xmlStream.shutdown();
	}

	private void answer(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String session = null;
		List<String> cookies = exchange.getRequestHeaders().get("Cookie");
		for (String cookie : cookies == null ? new String[0] : cookies.get(0).split(";")) {
			if (cookie.trim().startsWith("JSESSIONID=")) {
				session = cookie.trim().substring("JSESSIONID=".length());
			}
		}
		int status = 400;
		String body = "";
		String code = String.valueOf(query.get("code"));
		if (code.equals("1")) {
			String password = accounts.get(query.get("username"));
			status = 403;
			if (password != null && password.equals(query.get("password"))) {
				body = UUID.randomUUID().toString().replace("-", "");
				sessions.put(body, query.get("username"));
				status = 200;
			}
		} else if (code.equals("5")) {
			status = session != null && sessions.containsKey(session) ? 200 : 403;
		} else if (code.equals("6")) {
			if (session != null) {
				sessions.remove(session);
			}
			status = 200;
		}
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/**
	 * Answers a request that holds a discovery child with a response, which holds a pcwifi child
	 * on a PC Wi-Fi share.
	 */
	private class DiscoveryHandler implements XMLStreamHandler {
		@Override
		public void handleConnected(XMLStreamConnection connection) {
		}

		@Override
		public void handleElement(XMLStreamConnection connection, XMLStreamElement element) throws IOException {
			if (element.hasChild("discovery")) {
				XMLStreamElement response = connection.getReceivingStream().createResponse();
				if (pcwifi) {
					new PcwifiElement().getElement(response, new String[0]);
				}
				connection.getOutputStream().write(response);
			}
		}

		@Override
		public void handleDisconnected(XMLStreamConnection connection) {
		}
	}

	public static void main(String[] args) throws IOException {
		int httpPort = 8080;
		int xmlPort = Config.XML_STREAM_PORT;
		boolean pcwifi = false;
		Map<String, String> accounts = new HashMap<String, String>();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--http")) {
				httpPort = Integer.parseInt(args[++i]);
			} else if (args[i].equals("--xml")) {
				xmlPort = Integer.parseInt(args[++i]);
			} else if (args[i].equals("--pcwifi")) {
				pcwifi = true;
			} else if (args[i].indexOf(':') > 0) {
				accounts.put(args[i].substring(0, args[i].indexOf(':')), args[i].substring(args[i].indexOf(':') + 1));
			} else {
				System.err.println("Usage: PortalServer [--http PORT] [--xml PORT] [--pcwifi] user:password...");
				System.exit(2);
			}
		}
		new PortalServer(accounts, httpPort, xmlPort, pcwifi).start();
		System.out.println("portal stand-in: http://127.0.0.1:" + httpPort + "/wf.do, XML stream on port " + xmlPort
				+ (pcwifi ? ", PC Wi-Fi share" : "") + ", accounts " + accounts.keySet());
	}
}
