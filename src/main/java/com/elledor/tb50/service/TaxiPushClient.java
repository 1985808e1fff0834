/*
 * Holds one Smack XMPP connection that receives push messages. The constructor connects, registers
 * this object for connection events and chat messages, and logs in. Only then does it report
 * "connected" to the listener. If login throws, the connection is closed and the exception
 * propagates. Afterwards chat message bodies go to handlePushMessage, and every close, normal or
 * on error, reports false through handlePushConnectionEvent. The reconnection callbacks only log.
 */
package com.elledor.tb50.service;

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

public class TaxiPushClient  implements PacketListener, ConnectionListener {
	private static final String TAG = "Taxi-Push";
	/**
	 * Fixed at construction; receives every message and connection callback of this client.
	 */
	private final TaxiPushListener listener;
	
	interface TaxiPushListener
	{
		void handlePushMessage(String message);
		void handlePushConnectionEvent(boolean connected);
	}
	
	private final XMPPConnection connection;
	
	TaxiPushClient( final TaxiButtonResponse.AndroidPushRegistrationData userData, final TaxiPushListener listener ) throws XMPPException, InterruptedException
	{
		// A static Smack setting, so it applies to every connection in the process. It is set
		// before the connection below is created.
		SmackConfiguration.setKeepAliveInterval(0);
		
		Log.d(TAG, "c'tor t=" + Thread.currentThread());
		Log.d(TAG, "getKeepAliveInterval=" + SmackConfiguration.getKeepAliveInterval());
		Log.d(TAG, "getPacketReplyTimeout=" + SmackConfiguration.getPacketReplyTimeout());
		Log.d(TAG, "getVersion=" + SmackConfiguration.getVersion());
		Log.d(TAG, "xmppserver=" + userData.xmppserver);
		Log.d(TAG, "xmpport=" + userData.xmpport);
		Log.d(TAG, "xmppservice=" + userData.xmppservice);
		Log.d(TAG, "xmppid=" + userData.xmppid);
		Log.d(TAG, "xmpppass=" + (userData.xmpppass == null ? "null" : "***"));
		Log.d(TAG, "connection.login()");
		
		this.listener = listener;
		
		// Host, port and service come from the registration reply. The port is 0 when the reply
		// carried none.
		final ConnectionConfiguration connConfig = new ConnectionConfiguration(userData.xmppserver, userData.xmpport, userData.xmppservice);
		
		connConfig.setDebuggerEnabled(true);

		Log.d(TAG, "setDebuggerEnabled");
		Log.d(TAG, "new XMPPConnection");
		connection = new XMPPConnection(connConfig);

		Log.d(TAG, "connection.connect()");
		connection.connect();

		Log.d(TAG, "connection.addConnectionListener");
		// Both listeners are added before login, so messages and closes that follow login are not
		// missed.
		connection.addConnectionListener(this);

		Log.d(TAG, "connection.addPacketListener");
		// Lets through only chat-type messages, which is what makes the Message cast in
		// processPacket hold.
		final PacketFilter filter = new MessageTypeFilter(Message.Type.chat);
		connection.addPacketListener(this, filter);

		// The flag separates success from an exception, which the finally block must not swallow.
		// On failure it disconnects and the exception still reaches the caller.
		boolean loggedIn = false;
		try {
			connection.login(userData.xmppid, userData.xmpppass);
			loggedIn = true;
		} finally {
			if (!loggedIn) {
				connection.disconnect();
			}
		}
		// Reached only after a successful login.
		listener.handlePushConnectionEvent(true);
		
	}
	
	void disconnect() {
		Log.d(TAG, "disconnect()");
		if( connection != null ) {
			connection.disconnect();
		}
	}
	
	/**
	 * Returns false only when connection is null, and otherwise true with no further checks.
	 */
	boolean sendKeepAlive() {
		if (connection == null) {
			Log.d(TAG, "ignored sendKeepAlive -> this.connection==null");
			return false;
		}

		return true;
	}

	
	@Override
	public void processPacket(final Packet packet)
	{
		final Message message = (Message)packet;

		// The body may be null for a message without one, and it is passed on as is.
		listener.handlePushMessage(message.getBody());
	}

	@Override
	public void connectionClosed() {
		Log.d(TAG, "connectionClosed()");
		listener.handlePushConnectionEvent(false);
	}

	@Override
	public void connectionClosedOnError(final Exception exception) {
		Log.d(TAG, "connectionClosedOnError()" + exception);
		// Reports false exactly as a normal close does, so the listener cannot tell the two apart.
		listener.handlePushConnectionEvent(false);
	}

	@Override
	public void reconnectingIn(final int i) {
		// The listener is not told of reconnection attempts or their results. After a close
		// followed by a successful reconnect, the last state it saw is still false.
		Log.d(TAG, "reconnectingIn=" + i);
	}

	@Override
	public void reconnectionFailed(final Exception exception) {
		Log.d(TAG, "reconnectionFailed()" + exception);
	}

	@Override
	public void reconnectionSuccessful() {
		Log.d(TAG, "reconnectionSuccessful()");
	}
}
