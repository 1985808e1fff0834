/*
 * Part of the stand-in for the taxi company's dispatch server (see TaxiServer): the XMPP side.
 * Makes each registered user's account on the local prosody by in-band registration and sends
 * the users chat messages from a dispatcher account of its own, with Smack 3.2.1 as the app
 * uses it. When prosody can't be reached this is logged and the HTTP side goes on working.
 */
package stubs.taxiserver;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;

final class PushDispatcher {
	final String host;
	final int port;
	final String service;

	private final String dispatcherName = "dispatch-" + TaxiServer.randomHex(8);
	private final String dispatcherPassword = TaxiServer.randomHex(16);
	private boolean dispatcherRegistered;
	private XMPPConnection dispatcher;

	/** One thread, so messages go out in the order the status changes happened. */
	private final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "taxiserver-push");
		t.setDaemon(true);
		return t;
	});

	PushDispatcher(String host, int port, String service) {
		this.host = host;
		this.port = port;
		this.service = service;
	}

	private XMPPConnection newConnection() {
		ConnectionConfiguration config = new ConnectionConfiguration(host, port, service);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		config.setDebuggerEnabled(false);
		config.setReconnectionAllowed(false);
		config.setRosterLoadedAtLogin(false);
		return new XMPPConnection(config);
	}

	/** In-band registration of user@service; false (and logged) when it could not be made. */
	boolean createAccount(String user, String password) {
		XMPPConnection connection = newConnection();
		try {
			connection.connect();
			connection.getAccountManager().createAccount(user, password);
			return true;
		} catch (XMPPException e) {
			TaxiServer.log("XMPP account " + user + "@" + service + " not made (" + host + ":" + port + "): " + e);
			return false;
		} finally {
			connection.disconnect();
		}
	}

	/** Queues a chat message to user@service; failures are only logged. */
	void send(final TaxiServer.User user, final String body) {
		sender.execute(() -> {
			try {
				if (!user.xmppAccountMade) {
					user.xmppAccountMade = createAccount(user.name, user.xmppPassword);
				}
				Message message = new Message(user.name + "@" + service, Message.Type.chat);
				message.setBody(body);
				loggedInDispatcher().sendPacket(message);
				TaxiServer.log("push to " + user.name + ": " + body);
			} catch (Exception e) {
				TaxiServer.log("push to " + user.name + " not sent: " + e);
			}
		});
	}

	private XMPPConnection loggedInDispatcher() throws XMPPException {
		if (dispatcher != null && dispatcher.isConnected() && dispatcher.isAuthenticated()) {
			return dispatcher;
		}
		if (dispatcher != null) {
			dispatcher.disconnect();
		}
		if (!dispatcherRegistered) {
			dispatcherRegistered = createAccount(dispatcherName, dispatcherPassword);
		}
		XMPPConnection connection = newConnection();
		try {
			connection.connect();
			connection.login(dispatcherName, dispatcherPassword, "dispatcher");
		} catch (XMPPException e) {
			connection.disconnect();
			dispatcherRegistered = false; // e.g. prosody was started afresh: register again next time
			throw e;
		}
		dispatcher = connection;
		return connection;
	}
}
