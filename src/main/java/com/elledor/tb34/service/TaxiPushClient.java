/*
 * Opens an XMPP connection from the push registration data and passes incoming chat message bodies
 * and connection-closed events to a TaxiPushListener. The constructor connects, registers this
 * object as connection and packet listener, logs in and only then reports "connected". A failed
 * login removes the connection listener and disconnects before rethrowing, so no half-open session
 * is left behind.
 */
package com.elledor.tb34.service;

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

	/**
	 * Callbacks run on whatever thread the connection delivers packets and events on, not
	 * necessarily the caller's thread.
	 */
	interface TaxiPushListener {

		void handlePushMessage(String message);

		void handlePushConnectionEvent(boolean connected);
	}

	/**
	 * ctor : connects and logins to the XMPP server
	 * 
	 * @param loginData
	 *            includes XMPP login data: address,port,serVicename,userid, pwd
	 * @throws XMPPException
	 * @throws InterruptedException
	 */
	TaxiPushClient(TaxiButtonResponse.AndroidPushRegistrationData loginData, final TaxiPushListener listener) throws XMPPException, InterruptedException {

		// Static, process-wide Smack setting; it is set before the connection is built so the new
		// connection picks it up.
		SmackConfiguration.setKeepAliveInterval(0);

		Log.d(TAG, "c'tor t=" + Thread.currentThread());
		Log.d(TAG, "getKeepAliveInterval=" + SmackConfiguration.getKeepAliveInterval());
		Log.d(TAG, "getPacketReplyTimeout=" + SmackConfiguration.getPacketReplyTimeout());
		Log.d(TAG, "getVersion=" + SmackConfiguration.getVersion());
		Log.d(TAG, "xmppserver=" + loginData.xmppserver);
		Log.d(TAG, "xmpport=" + loginData.xmpport);
		Log.d(TAG, "xmppservice=" + loginData.xmppservice);
		Log.d(TAG, "xmppid=" + loginData.xmppid);
		// Only whether a password exists is logged, never its value.
		Log.d(TAG, "xmpppass=" + (loginData.xmpppass != null ? "***" : null));

		Log.d(TAG, "connection.login()");
		this.listener = listener;

		ConnectionConfiguration connConfig = new ConnectionConfiguration(loginData.xmppserver, loginData.xmpport, loginData.xmppservice);

		connConfig.setDebuggerEnabled(true);
		Log.d(TAG, "setDebuggerEnabled");

		Log.d(TAG, "new XMPPConnection");
		this.connection = new XMPPConnection(connConfig);
		Log.d(TAG, "connection.connect()");
		this.connection.connect();
		Log.d(TAG, "connection.addConnectionListener");
		this.connection.addConnectionListener(this);

		Log.d(TAG, "connection.addPacketListener");
		// Only chat-type messages reach processPacket, which is what makes its cast to Message
		// hold.
		PacketFilter filter = new MessageTypeFilter(Message.Type.chat);
		this.connection.addPacketListener(this, filter);

		// Listeners are attached before login so that messages arriving right after login are not
		// missed.
		try {
			this.connection.login(loginData.xmppid, loginData.xmpppass);
		} catch (XMPPException e) {
			this.connection.removeConnectionListener(this);
			this.connection.disconnect();
			throw e;
		}
		// Reached only after a successful login; a failed connect() or login() throws before the
		// listener is told anything.
		this.listener.handlePushConnectionEvent(true);

	}

	void disconnect() {
		Log.d(TAG, "disconnect()");
		if (this.connection != null) {
			this.connection.disconnect();
		}
	}

	boolean sendKeepAlive() {
		// The field is final and set in the constructor, so this returns false only if no
		// connection object is held.
		if (connection == null) {
			Log.d(TAG, "ignored sendKeepAlive -> this.connection==null");
			return false;
		}else{
			return true;
		}
		
	}

	@Override
	public void processPacket(Packet packet) {
		Message message = (Message) packet;
		// The body is passed on unchanged and may be null for a message without a body.
		this.listener.handlePushMessage(message.getBody());
	}

	@Override
	public void connectionClosed() {
		Log.d(TAG, "connectionClosed()");
		listener.handlePushConnectionEvent(false);

	}

	@Override
	public void connectionClosedOnError(Exception e) {
		// Unlike connectionClosed, this only logs; the listener is not told that the connection
		// dropped.
		Log.d(TAG, "connectionClosedOnError()" + e);
	}

	@Override
	public void reconnectingIn(int seconds) {
		Log.d(TAG, "reconnectingIn=" + seconds);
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
