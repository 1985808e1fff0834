/*
 * Keeps an XMPP connection to the push server, using the credentials from a registration response,
 * and forwards what arrives to a TaxiPushListener. The constructor does the whole setup
 * synchronously and reports connected only after login succeeds; if connecting or login throws, no
 * client is created. Afterwards Smack calls processPacket for chat messages, whose body text is
 * passed on, and calls the connection callbacks, of which only connectionClosed reaches the
 * listener.
 */
package com.elledor.tb22.service;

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
	private final static String TAG="Taxi-Push";

	private final XMPPConnection connection;
	
	interface TaxiPushListener {
		void handlePushMessage(String xmlStringMessage);
		void handlePushConnectionEvent(boolean connected);
	}
	private final TaxiPushListener listener;
	
	
	TaxiPushClient (TaxiButtonResponse.AndroidPushRegistrationData userData, TaxiPushListener listener) throws XMPPException, InterruptedException {
		// Process-wide static Smack setting, applied before the connection is created so that it
		// holds for this connection.
		SmackConfiguration.setKeepAliveInterval(0);
		Log.d(TAG, "c'tor t="+Thread.currentThread());
		Log.d(TAG, "getKeepAliveInterval=" + SmackConfiguration.getKeepAliveInterval());
		Log.d(TAG, "getPacketReplyTimeout=" + SmackConfiguration.getPacketReplyTimeout());
		Log.d(TAG, "getVersion=" + SmackConfiguration.getVersion());

		Log.d(TAG, "xmppserver=" + userData.xmppserver);
		Log.d(TAG, "xmpport=" + userData.xmpport);
		Log.d(TAG, "xmppservice=" + userData.xmppservice);
		Log.d(TAG, "xmppid=" + userData.xmppid);
		// Only whether a password is present is logged, shown as *** or null.
		Log.d(TAG, "xmpppass=" + (userData.xmpppass != null ? "***" : null));
	
		// Create a connection
		Log.d(TAG, "connection.login()");
		this.listener = listener;
		final ConnectionConfiguration connConfig = new ConnectionConfiguration(userData.xmppserver, userData.xmpport, userData.xmppservice);			
		connConfig.setDebuggerEnabled(true);
		Log.d(TAG, "setDebuggerEnabled");
	
		Log.d(TAG, "new XMPPConnection");
		connection = new XMPPConnection(connConfig);

		Log.d(TAG, "connection.connect()");
		connection.connect();
		
		Log.d(TAG, "connection.addConnectionListener");
		// Listeners are registered after connect but before login, so messages delivered as soon
		// as the session starts are not missed.
		connection.addConnectionListener(this);
		
		Log.d(TAG, "connection.addPacketListener");
		// Only chat-type messages pass the filter, which is what makes the cast in processPacket
		// hold for every packet.
		final PacketFilter filter = new MessageTypeFilter(Message.Type.chat);
		connection.addPacketListener(this, filter);
		
		connection.login(userData.xmppid, userData.xmpppass);
		// Reached only when connect and login did not throw.
		listener.handlePushConnectionEvent(true);		
	}

	void disconnect ()
	{
		Log.d(TAG, "disconnect()");
		if (connection != null)
			connection.disconnect();
	}
	
	boolean sendKeepAlive ()
	{
		if (connection==null) {
			Log.d(TAG, "ignored sendKeepAlive -> this.connection==null");
			return false;
		} else {
			return true;
		}
	}
	
	@Override
	public void processPacket(Packet packet) {
		final Message message = (Message) packet;
		// A message without a body yields null here, which is forwarded unchanged.
		listener.handlePushMessage(message.getBody());
	}
	
	
	@Override
	public void connectionClosed() {
		Log.d(TAG, "connectionClosed()");
		listener.handlePushConnectionEvent(false);
	}

	@Override
	public void connectionClosedOnError(Exception e) {
		// Only logged; unlike connectionClosed, this does not tell the listener that the
		// connection dropped.
		Log.d(TAG, "connectionClosedOnError()" + e);
	}

	@Override
	public void reconnectingIn(int time) {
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
