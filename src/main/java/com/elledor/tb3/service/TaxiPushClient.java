/*
 * Holds one XMPP session that delivers push messages. The constructor configures and opens the
 * connection, registers this object for connection events and chat messages, then logs in,
 * blocking until done, and finally tells the listener it is connected. Incoming chat bodies and a
 * normal close are passed on to the listener; the other connection events are only logged.
 */
package com.elledor.tb3.service;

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

public class TaxiPushClient implements PacketListener, ConnectionListener 
{
	private static final String TAG = "Taxi-Push";
	private final TaxiPushListener listener;
	private final XMPPConnection connection;

	interface TaxiPushListener
	{
		void handlePushMessage (String msg);
		void handlePushConnectionEvent (boolean connected);
	}

	TaxiPushClient (TaxiButtonResponse.AndroidPushRegistrationData userData, TaxiPushListener listener) 
		throws XMPPException, InterruptedException
	{
		// A static Smack setting, so it applies to every connection created afterwards, not just
		// this one; it is set before the connection is built.
		SmackConfiguration.setKeepAliveInterval (0);

		Log.d (TAG, "c'tor t=" + Thread.currentThread());
		Log.d (TAG, "getKeepAliveInterval=" + SmackConfiguration.getKeepAliveInterval());
		Log.d (TAG, "getPacketReplyTimeout=" + SmackConfiguration.getPacketReplyTimeout());
		Log.d (TAG, "getVersion=" + SmackConfiguration.getVersion());

		Log.d (TAG, "xmppserver=" + userData.xmppserver);
		Log.d (TAG, "xmpport=" + userData.xmpport);
		Log.d (TAG, "xmppservice=" + userData.xmppservice);
		Log.d (TAG, "xmppid=" + userData.xmppid);
		Log.d (TAG, "xmpppass=REMOVED");

		Log.d (TAG, "connection.login()");

		this.listener = listener;

		ConnectionConfiguration config = new ConnectionConfiguration (
					userData.xmppserver, 
					userData.xmpport, 
					userData.xmppservice);
		config.setDebuggerEnabled (true);
		Log.d (TAG, "setDebuggerEnabled");

		Log.d (TAG, "new XMPPConnection");
		this.connection = new XMPPConnection (config);

		Log.d (TAG, "connection.connect()");
		connection.connect();

		Log.d (TAG, "connection.addConnectionListener");
		// Both listeners are added before login so that messages arriving as soon as the session
		// starts reach the listener.
		connection.addConnectionListener (this);

		Log.d (TAG, "connection.addPacketListener");
		// Only chat-type messages pass this filter, which is what lets processPacket cast every
		// packet it gets to Message.
		PacketFilter filter = new MessageTypeFilter (Message.Type.chat);
		connection.addPacketListener (this, filter);

		// If connect or login throws XMPPException, the constructor fails and
		// handlePushConnectionEvent(true) is never called.
		connection.login (userData.xmppid, userData.xmpppass); // blocking

		listener.handlePushConnectionEvent (true);
	}

	void disconnect()
	{
		Log.d (TAG, "disconnect()");

		if (connection != null)
			connection.disconnect();
	}

	boolean sendKeepAlive()
	{
		boolean res = true;

		if (connection == null)
		{
			Log.d (TAG, "ignored sendKeepAlive -> this.connection==null");
			res = false;
		}

		return res;
	}

	@Override
	public void processPacket (Packet packet) 
	{
		Message message = (Message)packet;
		// Only the body text goes to the listener; the sender and other packet data are dropped.
		listener.handlePushMessage (message.getBody());
	}

	@Override
	public void connectionClosed()
	{
		Log.d (TAG, "connectionClosed()");
		// The listener hears of a normal close only; connectionClosedOnError below logs without
		// calling it.
		listener.handlePushConnectionEvent (false);
	}

	@Override
	public void connectionClosedOnError (Exception e) 
	{
		Log.d (TAG, "connectionClosedOnError()" + e);
	}

	@Override
	public void reconnectingIn (int time) 
	{
		Log.d (TAG, "reconnectingIn=" + time);
	}

	@Override
	public void reconnectionFailed (Exception e) 
	{
		Log.d (TAG, "reconnectionFailed()" + e);
	}

	@Override
	public void reconnectionSuccessful() 
	{
		Log.d (TAG, "reconnectionSuccessful()");
	}
}
