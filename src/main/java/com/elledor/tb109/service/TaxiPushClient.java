package com.elledor.tb109.service;

import android.util.Log;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

/**
 * XMPP push client connection to the push server.
 */
public class TaxiPushClient implements PacketListener, ConnectionListener {

	/**
	 * the tag which is used for logging.
	 */
	private static final String TAG = "Taxi-Push";

	/**
	 * xmpp connection.
	 */
	private final XMPPConnection connection;

	/**
	 * Callback interface for receiving messages and connection events
	 * from the push server.
	 */
	interface TaxiPushListener {
		/**
		 * Callback interface for incoming messages.
		 * @param message the received message
		 */
		void handlePushMessage(String message);

		void handlePushConnectionEvent(boolean connected);
	}

	/**
	 * the listener, which is called when an push message was received.
	 */
	private final TaxiPushListener listener;


	/**
	 * Connects, registers both listeners, then logs in, all on the calling thread. Listeners are
	 * added before login so no chat message after login is missed. Any failure throws before
	 * handlePushConnectionEvent(true) is called.
	 */
	TaxiPushClient(TaxiButtonResponse.AndroidPushRegistrationData androidPushRegistrationData, TaxiPushListener listener)
			throws XMPPException, InterruptedException {
		// A static Smack setting, so it applies to every connection created afterwards in the
		// process.
		SmackConfiguration.setKeepAliveInterval(0);

		Log.d(TAG, "c'tor t=" + Thread.currentThread());
		Log.d(TAG,"getKeepAliveInterval=" + SmackConfiguration.getKeepAliveInterval());
		Log.d(TAG,"getPacketReplyTimeout=" + SmackConfiguration.getPacketReplyTimeout());
		Log.d(TAG,"getVersion=" + SmackConfiguration.getVersion());
		Log.d(TAG,"xmppserver=" + androidPushRegistrationData.xmppserver);
		Log.d(TAG,"xmpport=" + androidPushRegistrationData.xmpport);
		Log.d(TAG,"xmppservice=" + androidPushRegistrationData.xmppservice);
		Log.d(TAG,"xmppid=" + androidPushRegistrationData.xmppid);
		Log.d(TAG,"xmpppass=" + (androidPushRegistrationData.xmpppass != null ? "***" : null));
		Log.d(TAG,"connection.login()");

		this.listener = listener;

		ConnectionConfiguration conn = new ConnectionConfiguration(
				androidPushRegistrationData.xmppserver, androidPushRegistrationData.xmpport, androidPushRegistrationData.xmppservice);
		conn.setDebuggerEnabled(true);
		Log.d(TAG,"setDebuggerEnabled");
		Log.d(TAG,"new XMPPConnection");
		this.connection = new XMPPConnection(conn);

		Log.d(TAG,"connection.connect()");
		this.connection.connect();
		Log.d(TAG,"connection.addConnectionListener");
		connection.addConnectionListener(this);

		Log.d(TAG,"connection.addPacketListener");
		// Only chat-type messages reach processPacket, which is why the cast to Message there
		// holds.
		connection.addPacketListener(this, new MessageTypeFilter(Message.Type.chat));

		try {
			connection.login(androidPushRegistrationData.xmppid, androidPushRegistrationData.xmpppass);
		} catch (XMPPException e) {
			this.connection.disconnect();
			throw e;
		}

		this.listener.handlePushConnectionEvent(true);
	}

	/**
	 * Shutdown, disconnect from push server.
	 */
	void disconnect() {
		Log.d(TAG, "disconnect()");

		if (this.connection != null) {
			this.connection.disconnect();
		}
	}

	/**
	 * Keep alive check; nothing is sent.
 	 * @return true if a connection exists, false otherwise.
	 */
	boolean sendKeepAlive() {
		boolean result;
		if (this.connection == null) {
			Log.d(TAG,"ignored sendKeepAlive -> this.connection==null");
			result = false;
		}
		else {
			result = true;
		}

		return result;
	}

	@Override
	public void processPacket(Packet packet) {
		final Message message = (Message)packet;

		// The body is passed on unchanged, including null for a message without a body.
		this.listener.handlePushMessage(message.getBody());
	}

	@Override
	public void connectionClosed() {
		Log.d(TAG, "connectionClosed()");
		// A normal close and a close on error report false to the listener; a successful
		// reconnection reports true. Other reconnection events are only logged.
		this.listener.handlePushConnectionEvent(false);
	}

	@Override
	public void connectionClosedOnError(Exception e) {
		Log.d(TAG, "connectionClosedOnError()"+e);
		this.listener.handlePushConnectionEvent(false);
	}

	@Override
	public void reconnectingIn(int i) {
		Log.d(TAG, "reconnectingIn="+i);
	}

	@Override
	public void reconnectionFailed(Exception e) {
		Log.d(TAG, "reconnectionFailed()"+e);
	}

	@Override
	public void reconnectionSuccessful() {
		Log.d(TAG, "reconnectionSuccessful()");
		this.listener.handlePushConnectionEvent(true);
	}
}
