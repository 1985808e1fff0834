/*
 * Keeps one XMPP connection open for push messages and reports to a TaxiPushListener. The
 * constructor connects using the server, port and service from the registration data. It then
 * registers itself for connection events and for chat messages before logging in, so messages
 * arriving right after login already reach processPacket. Chat message bodies are passed on
 * through handlePushMessage. handlePushConnectionEvent gets true after a successful login and
 * false on a normal close, while the error and reconnection callbacks only log.
 */
package com.elledor.tb83.service;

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
	
	interface TaxiPushListener {

		void handlePushMessage(String xmlMessage);
		void handlePushConnectionEvent(boolean reconnect);
		
	}
	
	private final XMPPConnection connection;
	private final TaxiPushListener listener;
	
	TaxiPushClient(TaxiButtonResponse.AndroidPushRegistrationData userData, TaxiPushListener listener) throws XMPPException, InterruptedException {
		// The keep-alive interval is a static Smack setting, so this changes it for every
		// connection created afterwards in the process, not only this one.
		SmackConfiguration.setKeepAliveInterval(0);// disables Smack's own keep alive
		Log.d(TAG, "c'tor t=" + Thread.currentThread());
		Log.d(TAG, "getKeepAliveInterval=" + SmackConfiguration.getKeepAliveInterval());
		Log.d(TAG, "getPacketReplyTimeout=" + SmackConfiguration.getPacketReplyTimeout());
		Log.d(TAG, "getVersion=" + SmackConfiguration.getVersion());
		Log.d(TAG, "xmppserver=" + userData.xmppserver);
		Log.d(TAG, "xmpport=" + userData.xmpport);
		Log.d(TAG, "xmppservice=" + userData.xmppservice);
		Log.d(TAG, "xmppid=" + userData.xmppid);
		Log.d(TAG, "xmpppass set=" + (userData.xmpppass != null));

		
		Log.d(TAG, "connection.login()");
		{
			this.listener = listener;
			
			// The port is used as given; parseRegistration sets it to 0 when the reply has no
			// xmpport value.
			final ConnectionConfiguration cfg = new ConnectionConfiguration(userData.xmppserver, userData.xmpport, userData.xmppservice);
	        cfg.setDebuggerEnabled(true);
	        Log.d(TAG, "setDebuggerEnabled");
	        
			Log.d(TAG, "new XMPPConnection");
			connection = new XMPPConnection(cfg);
	
			Log.d(TAG, "connection.connect()");
			connection.connect();
	
			Log.d(TAG, "connection.addConnectionListener");
			connection.addConnectionListener(this);
	
			Log.d(TAG, "connection.addPacketListener");
			// Only messages of type chat reach processPacket; normal, groupchat and headline
			// messages are dropped by this filter.
			final PacketFilter filter = new MessageTypeFilter(Message.Type.chat ); 

			connection.addPacketListener(this, filter);
	
			// A failed login disconnects the connection opened by connect() and rethrows. No
			// client object is returned holding an open connection after a login failure.
			try {
				connection.login(userData.xmppid, userData.xmpppass);
			} catch (XMPPException e) {
				connection.disconnect();
				throw e;
			}
			
			listener.handlePushConnectionEvent(true);
		}
	}
	
	void disconnect() {
		Log.d(TAG, "disconnect()");
		if (connection!=null) {
			connection.disconnect();
		}
	}
	boolean sendKeepAlive() {
		if (connection==null) {
			Log.d(TAG, "ignored sendKeepAlive -> this.connection==null");
			return false;
		}
		return true;
	}
	
	
	///////////////////////////////////////////////////////////////
	// PacketListener
	///////////////////////////////////////////////////////////////

	@Override
	public void processPacket(Packet packet) {
		// The cast holds because the MessageTypeFilter given in the constructor admits only
		// Message packets.
		final Message message = (Message) packet;
		listener.handlePushMessage( message.getBody() );
	}

	///////////////////////////////////////////////////////////////
	// ConnectionListener
	///////////////////////////////////////////////////////////////

	@Override
	public void connectionClosed()
	{
		Log.d(TAG, "connectionClosed()");
		listener.handlePushConnectionEvent(false);
	}

	@Override
	public void connectionClosedOnError(Exception e)
	{
		// Unlike connectionClosed, this path does not notify the listener.
		Log.d(TAG, "connectionClosedOnError()" + e);
	}

	@Override
	public void reconnectingIn(int time)
	{
		Log.d(TAG, "reconnectingIn=" + time);
	}

	@Override
	public void reconnectionFailed(Exception e)
	{
		Log.d(TAG, "reconnectionFailed()" + e);
	}

	@Override
	public void reconnectionSuccessful()
	{
		Log.d(TAG, "reconnectionSuccessful()");
	}
	
}
