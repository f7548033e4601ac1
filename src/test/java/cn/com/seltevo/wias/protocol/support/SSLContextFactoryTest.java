/*
 * Checks that SSLContextFactory's server context (true) and client context (false) complete a TLS
 * handshake with each other over loopback. A server socket on a free port accepts on an executor
 * thread, and the client connects to it. The client must see a peer certificate whose subject
 * holds CN=localhost and must read the one byte that the server writes after its handshake.
 */
package cn.com.seltevo.wias.protocol.support;

import static org.junit.Assert.assertTrue;

import java.security.cert.X509Certificate;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.Test;

public class SSLContextFactoryTest {

	@Test
	public void serverAndClientContextsCompleteHandshake() throws Exception {
		final SSLServerSocket server = (SSLServerSocket) SSLContextFactory.getSSLContext(true)
				.getServerSocketFactory().createServerSocket(0);
		Future<?> accepted = Executors.newSingleThreadExecutor().submit(new Callable<Void>() {
			public Void call() throws Exception {
				SSLSocket socket = (SSLSocket) server.accept();
				socket.startHandshake();
				socket.getOutputStream().write(1);
				socket.close();
				return null;
			}
		});
		SSLSocket client = (SSLSocket) SSLContextFactory.getSSLContext(false).getSocketFactory()
				.createSocket("127.0.0.1", server.getLocalPort());
		client.startHandshake();
		X509Certificate peer = (X509Certificate) client.getSession().getPeerCertificates()[0];
		assertTrue(peer.getSubjectX500Principal().getName().contains("CN=localhost"));
		assertTrue(client.getInputStream().read() == 1);
		// Joining the server task makes an exception on the server's side fail the test.
		accepted.get();
		client.close();
		server.close();
	}
}
