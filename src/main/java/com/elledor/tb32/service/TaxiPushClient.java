/*
 * Connects to an XMPP server with the credentials from a registration response and forwards chat
 * messages to a TaxiPushListener. The constructor does all the setup in order: it connects,
 * registers itself as connection and packet listener, logs in, and then reports true to the
 * listener. If login fails, it removes itself as connection listener, disconnects and rethrows.
 * Afterwards each chat message body goes to handlePushMessage, and either close callback reports
 * false.
 */
package com.elledor.tb32.service;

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
	private final XMPPConnection connection;
	private final TaxiPushListener listener;

	TaxiPushClient(final TaxiButtonResponse.AndroidPushRegistrationData userData,
		final TaxiPushListener listener) throws XMPPException,InterruptedException
	{
    	// This is a static Smack setting, so it applies to every connection created after this
    	// point, not only this one.
    	SmackConfiguration.setKeepAliveInterval(0);
		Log.d(TAG, "c'tor t=" + Thread.currentThread());
		Log.d(TAG,"getKeepAliveInterval="+SmackConfiguration.getKeepAliveInterval());
		Log.d(TAG,"getPacketReplyTimeout="+SmackConfiguration.getPacketReplyTimeout());
		Log.d(TAG,"getVersion="+SmackConfiguration.getVersion());
		Log.d(TAG, "xmppserver="+userData.xmppserver);
		Log.d(TAG, "xmpport="+userData.xmpport);
		Log.d(TAG, "xmppservice="+userData.xmppservice);
		Log.d(TAG, "xmppid="+userData.xmppid);
		// Only whether a password is present gets logged; its value is masked.
		Log.d(TAG, "xmpppass="+(userData.xmpppass != null ? "***" : null));
			
		Log.d(TAG,"connection.login()");
		this.listener = listener;
		final ConnectionConfiguration connConfig =
			new ConnectionConfiguration(userData.xmppserver,
										userData.xmpport,
										userData.xmppservice);
		connConfig.setDebuggerEnabled(false);
		Log.d(TAG,"setDebuggerEnabled");
		Log.d(TAG,"new XMPPConnection");
		connection = new XMPPConnection(connConfig);
		Log.d(TAG,"connection.connect()");
		connection.connect();
		Log.d(TAG,"connection.addConnectionListener");
		// The listeners are added before login, so chat messages that arrive as soon as login
		// completes are already caught.
		connection.addConnectionListener(this);
		Log.d(TAG,"connection.addPacketListener");
		PacketFilter filter = new MessageTypeFilter(Message.Type.chat);
		connection.addPacketListener(this, filter);
		try
		{
			connection.login(userData.xmppid, userData.xmpppass);
		}
		catch (XMPPException e)
		{
			// Removing the connection listener before disconnecting keeps this forced close from
			// reaching the listener, which was never told true.
			connection.removeConnectionListener(this);
			connection.disconnect();
			throw e;
		}
		listener.handlePushConnectionEvent(true);
	}
	
	void disconnect()
	{
		Log.d(TAG,"disconnect()");
		if (this.connection!=null)
		{
			this.connection.disconnect();
		}
	}

	/**
	 * Sends nothing over the connection; it only reports whether a connection object exists.
	 */
	boolean sendKeepAlive()
	{
		if (this.connection==null)
			Log.d(TAG,"ignored sendKeepAlive -> this.connection==null");
		return (this.connection!=null);
	}

	@Override
	public void processPacket(final Packet packet)
	{
		// The cast holds because the filter admits only Message packets of type chat. The body is
		// passed on as returned, even when it is null.
		final Message message = (Message) packet;
		listener.handlePushMessage(message.getBody());
	}

	@Override
	public void connectionClosed()
	{
		Log.d(TAG,"connectionClosed()");
		// A clean close and a close on error both report false to the listener.
		listener.handlePushConnectionEvent(false);
	}

	@Override
	public void connectionClosedOnError(Exception ex)
	{
		Log.d(TAG,"connectionClosedOnError()"+ex);
		listener.handlePushConnectionEvent(false);
	}

	/**
	 * Reconnection events are only logged. The listener hears true only from the constructor and
	 * false only from the two close callbacks.
	 */
	@Override
	public void reconnectingIn(int seconds)
	{
		Log.d(TAG,"reconnectingIn="+seconds);
	}

	@Override
	public void reconnectionFailed(Exception ex)
	{
		Log.d(TAG,"reconnectionFailed()"+ex);
	}

	@Override
	public void reconnectionSuccessful()
	{
		Log.d(TAG,"reconnectionSuccessful()");
	}


	/**
	 * back is true after a successful login and false whenever the connection closes, cleanly or
	 * on error.
	 */
	interface TaxiPushListener
	{
		void handlePushConnectionEvent(boolean back);
		void handlePushMessage(String message);
	}

}
