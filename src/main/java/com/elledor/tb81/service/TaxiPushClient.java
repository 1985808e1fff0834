/*
 * Receives push notifications over XMPP with Smack and passes them to a TaxiPushListener. The
 * constructor configures and opens the connection, registers this object for connection events and
 * for chat messages, then logs in. Only after a successful login does it tell the listener true;
 * if login throws, it unregisters, disconnects and lets the exception leave the constructor.
 * Afterwards, processPacket forwards each message body, and either closing callback reports false
 * to the same listener.
 */
package com.elledor.tb81.service;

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

	private static final String	TAG	= "Taxi-Push";

	interface TaxiPushListener {
		void handlePushMessage(String msg);
		void handlePushConnectionEvent(boolean isConnected);
	}

	private final XMPPConnection	connection;
	private final TaxiPushListener	listener;

	TaxiPushClient(TaxiButtonResponse.AndroidPushRegistrationData registrationData, TaxiPushListener pListener)
		throws XMPPException, InterruptedException {

		
		// This is a process-wide Smack setting, not one for this connection, and it is set before
		// the connection is created so that the connection picks it up.
		SmackConfiguration.setKeepAliveInterval(0);   // disable ping!!
		Log.d(TAG, "c'tor t=" + Thread.currentThread());
		Log.d(TAG, "getKeepAliveInterval=" + SmackConfiguration.getKeepAliveInterval());
		Log.d(TAG, "getPacketReplyTimeout=" + SmackConfiguration.getPacketReplyTimeout());
		Log.d(TAG, "getVersion=" + SmackConfiguration.getVersion());

		Log.d(TAG, "xmppserver=" + registrationData.xmppserver);
		Log.d(TAG, "xmpport=" + registrationData.xmpport);
		Log.d(TAG, "xmppservice=" + registrationData.xmppservice);
		Log.d(TAG, "xmppid=" + registrationData.xmppid);
		Log.d(TAG, "xmpppass=***");

		Log.d(TAG, "connection.login()");

		listener = pListener;

		ConnectionConfiguration cc;
		cc = new ConnectionConfiguration(
								registrationData.xmppserver,
								registrationData.xmpport,
								registrationData.xmppservice);
		cc.setDebuggerEnabled(true);
		Log.d(TAG, "setDebuggerEnabled");

		Log.d(TAG, "new XMPPConnection");
		connection = new XMPPConnection(cc);
		Log.d(TAG, "connection.connect()");
		connection.connect();
		Log.d(TAG, "connection.addConnectionListener");
		// The listeners are added after connect, so events from the connect attempt itself are not
		// delivered here.
		connection.addConnectionListener(this);

		Log.d(TAG, "connection.addPacketListener");
		// The filter lets only chat-type messages through, which is why processPacket can cast
		// each packet to Message.
		PacketFilter pf = new MessageTypeFilter(Message.Type.chat);
		connection.addPacketListener(this, pf);
		boolean loggedIn = false;
		try {
			// The loggedIn flag lets the finally block undo the setup only when login throws. In
			// that case the exception still propagates, and the listener never gets true.
			connection.login(registrationData.xmppid, registrationData.xmpppass);
			loggedIn = true;
		} finally {
			if (!loggedIn) {
				connection.removeConnectionListener(this);
				connection.disconnect();
			}
		}
		
		// connected
		listener.handlePushConnectionEvent(true);
	}
	
	
	void disconnect() {
		Log.d(TAG, "disconnect()");
		if (connection != null) connection.disconnect();
	}
	
	
	/**
	 * Nothing is sent here; the result only says whether a connection object exists.
	 */
	boolean sendKeepAlive() {
		boolean isConnected = true;
		if (connection == null) {
			Log.d(TAG, "ignored sendKeepAlive -> this.connection==null");
			isConnected = false;
		}
		return isConnected;
	}

	@Override
	public void processPacket(Packet packet) {

		Message message = (Message) packet;
		// The body text is handed on unchanged, and parsing it is up to the listener.
		listener.handlePushMessage(message.getBody());
	}

	@Override
	public void connectionClosed() {
		Log.d(TAG, "connectionClosed()");
		listener.handlePushConnectionEvent(false);
	}

	/**
	 * Closing on error logs and tells the listener false, as connectionClosed does.
	 */
	@Override
	public void connectionClosedOnError(Exception e) {
		Log.d(TAG, "connectionClosedOnError()" + e);
		listener.handlePushConnectionEvent(false);
	}

	@Override
	public void reconnectingIn(int time) {
		// Reconnection callbacks only log. The listener hears nothing from them, not even true
		// after a successful reconnect.
		Log.d(TAG, "reconnectingIn=" + time);
	}

	@Override
	public void reconnectionFailed(Exception e) {
		Log.d(TAG, "reconnectionFailed()" + e);
	}

	@Override
	public void reconnectionSuccessful() {
		Log.d(TAG, "reconnectionSuccessful()");
	}
}
