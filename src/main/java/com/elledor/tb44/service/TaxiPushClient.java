/*
 * Opens a push channel over XMPP, using the server, port, service, id and password that the
 * registration response supplies. The constructor connects, registers itself as connection
 * listener and chat-message listener, then logs in. Only after a successful login does it report a
 * connect event to the TaxiPushListener. Each incoming chat message body is passed to that
 * listener, and a close, normal or on error, reports a disconnect event; a failed login
 * disconnects and rethrows instead.
 */
package com.elledor.tb44.service;

import android.util.Log;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

public class TaxiPushClient implements PacketListener, ConnectionListener {
	private static final String TAG = "Taxi-Push";

	private final XMPPConnection connection;
	private final TaxiPushListener listener;

	TaxiPushClient(TaxiButtonResponse.AndroidPushRegistrationData userData, TaxiPushListener listener)
			throws XMPPException, InterruptedException {
		// Smack holds this as a static, process-wide setting, so the value 0 applies to every
		// connection created afterwards, not just this one.
		SmackConfiguration.setKeepAliveInterval(0);
		Log.d(TAG, "c'tor t=" + Thread.currentThread());
		Log.d(TAG, "getKeepAliveInterval=" + SmackConfiguration.getKeepAliveInterval());
		Log.d(TAG, "getPacketReplyTimeout=" + SmackConfiguration.getPacketReplyTimeout());
		Log.d(TAG, "getVersion=" + SmackConfiguration.getVersion());

		Log.d(TAG, "xmppserver=" + userData.xmppserver);
		Log.d(TAG, "xmpport=" + userData.xmpport);
		Log.d(TAG, "xmppservice=" + userData.xmppservice);
		Log.d(TAG, "xmppid=" + userData.xmppid);
		// Logs only whether a password is present, never its value.
		Log.d(TAG, "xmpppass=" + (userData.xmpppass != null ? "***" : null));

		Log.d(TAG, "connection.login()");
		this.listener = listener;

		// Create a connection
		final ConnectionConfiguration connConfig = new ConnectionConfiguration(userData.xmppserver,
				userData.xmpport, userData.xmppservice);
		connConfig.setDebuggerEnabled(false);
		Log.d(TAG, "setDebuggerEnabled");

		Log.d(TAG, "new XMPPConnection");
		this.connection = new XMPPConnection(connConfig);

		Log.d(TAG, "connection.connect()");
		this.connection.connect();

		Log.d(TAG, "connection.addConnectionListener");
		this.connection.addConnectionListener(this);

		Log.d(TAG, "connection.addPacketListener");
		// Only chat-type messages pass this filter, which is why the cast to Message in
		// processPacket holds.
		final PacketFilter filter = new MessageTypeFilter(Message.Type.chat);
		this.connection.addPacketListener(this, filter);

		try {
			this.connection.login(userData.xmppid,
					userData.xmpppass);
		} catch (final XMPPException e) {
			// The listener is removed before disconnecting, so a failed login reports no
			// disconnect event; the caller sees only the rethrown exception.
			this.connection.removeConnectionListener(this);
			this.connection.disconnect();
			throw e;
		}

		// Runs on the constructing thread, and only once login has succeeded.
		this.listener.handlePushConnectionEvent(true);

	}

	void disconnect() {
		Log.d(TAG, "disconnect()");
		if (this.connection != null) {
			this.connection.disconnect();
		}
	}

	/**
	 * Sends no packet; it returns false only when connection is null.
	 */
	boolean sendKeepAlive() {
		boolean alive = true;
		if (this.connection == null) {
			Log.d(TAG, "ignored sendKeepAlive -> this.connection==null");
			alive = false;
		}
		return alive;
	}

	interface TaxiPushListener {
		void handlePushMessage(String message);

		void handlePushConnectionEvent(boolean isConnectEvent);
	}

	@Override
	public void processPacket(final Packet packet) {
		final Message message = (Message) packet;
		this.listener.handlePushMessage(message.getBody());

	}

	@Override
	public void connectionClosed() {
		Log.d(TAG, "connectionClosed()");
		this.listener.handlePushConnectionEvent(false);
	}

	/**
	 * connectionClosed and connectionClosedOnError notify the listener; the reconnect callbacks just log.
	 */
	@Override
	public void connectionClosedOnError(final Exception e) {
		Log.d(TAG, "connectionClosedOnError()" + e);
		this.listener.handlePushConnectionEvent(false);
	}

	@Override
	public void reconnectingIn(final int time) {
		Log.d(TAG, "reconnectingIn=" + time);
	}

	@Override
	public void reconnectionFailed(final Exception e) {
		Log.d(TAG, "reconnectionFailed()" + e);
	}

	@Override
	public void reconnectionSuccessful() {
		Log.d(TAG, "reconnectionSuccessful()");
	}

}
