/*
 * Opens an XMPP connection with Smack from the push registration data, logs in, and passes chat
 * message bodies and connection state on to a TaxiPushListener. The constructor connects,
 * registers itself as connection and packet listener, and then logs in. If login fails, it
 * unregisters, disconnects and rethrows; if login succeeds, it reports connected=true. Afterwards
 * the connection callbacks only log, except connectionClosed, which reports false.
 */
package com.elledor.tb118.service;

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

	interface TaxiPushListener {
		void handlePushConnectionEvent(boolean connected);

		void handlePushMessage(String message);
	}

	private static final String TAG = "Taxi-Push";
	private final XMPPConnection connection;
	private final TaxiPushListener listener;

	TaxiPushClient(TaxiButtonResponse.AndroidPushRegistrationData userData, TaxiPushListener listener) throws XMPPException, InterruptedException {
		// This is a process-wide static Smack setting, so it affects every connection created in
		// the process, not only this one.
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
		Log.d(TAG, "xmpppass set=" + (userData.xmpppass != null));
		
		
		
		Log.d(TAG, "connection.login()");
		// The listener must be set before the packet listener is registered below, because
		// processPacket calls it as soon as chat messages arrive.
		this.listener = listener;

		ConnectionConfiguration config = new ConnectionConfiguration(userData.xmppserver, userData.xmpport, userData.xmppservice);
		config.setDebuggerEnabled(true);
		Log.d(TAG, "setDebuggerEnabled");
		Log.d(TAG, "new XMPPConnection");
		connection = new XMPPConnection(config);

		Log.d(TAG, "connection.connect()");

		connection.connect();
		Log.d(TAG, "connection.addConnectionListener");
		connection.addConnectionListener(this);
		Log.d(TAG, "connection.addPacketListener");
		// we are only interested in Chat-Messages (jabber to jabber)
		PacketFilter filter = new MessageTypeFilter(Message.Type.chat);
		// The filter lets only messages of type chat through, which is why processPacket can cast
		// every packet to Message.
		connection.addPacketListener(this, filter);

		try {
			// Login comes after both listeners are registered, so messages and close events from
			// the start of the session reach this object.
			connection.login(userData.xmppid, userData.xmpppass);
		} catch (XMPPException e) {
			connection.removeConnectionListener(this);
			connection.disconnect();
			throw e;
		}
		// Reached only after a successful login, so connected=true is reported once per
		// constructed client.
		listener.handlePushConnectionEvent(true);

	}

	void disconnect() {
		Log.d(TAG, "disconnect()");
		if (connection != null) {
			connection.disconnect();
		}

	}

	boolean sendKeepAlive() {
		boolean retval = true;
		// connection is final and set in the constructor, so this is false only if construction
		// did not complete. Otherwise it returns true without sending anything.
		if (connection == null) {
			Log.d(TAG, "ignored sendKeepAlive -> this.connection==null");
			retval = false;
		}
		return retval;
	}

	@Override
	public void processPacket(Packet packet) {
		Message message = (Message) packet;

		// getBody may be null for a chat message without a body, and the value is passed on as is.
		listener.handlePushMessage(message.getBody());

	}

	@Override
	public void connectionClosed() {
		Log.d(TAG, "connectionClosed()");
		// Only a normal close reports false. connectionClosedOnError below just logs, so the
		// listener is not told about closes caused by errors.
		listener.handlePushConnectionEvent(false);
	}

	@Override
	public void connectionClosedOnError(Exception e) {
		Log.d(TAG, "connectionClosedOnError()"+e);
	}

	@Override
	public void reconnectingIn(int time) {
		Log.d(TAG, "reconnectingIn="+time);
	}

	@Override
	public void reconnectionFailed(Exception e) {
		Log.d(TAG, "reconnectionFailed()"+e);
	}

	@Override
	public void reconnectionSuccessful() {
		Log.d(TAG, "reconnectionSuccessful()");
	}
}
