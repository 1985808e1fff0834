/*
 * Keeps an XMPP connection open to receive push messages for the app. The constructor connects
 * using the server, port and service from the registration data. It then registers itself for
 * connection events and chat messages, logs in with the XMPP id and password, and reports
 * availability to the listener. Each incoming chat body is handed to handlePushMessage, and a
 * normal close reports unavailability.
 */
package com.elledor.tb28.service;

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

    /**
     * Implemented by the owner of this client to receive message bodies and availability changes.
     */
    interface TaxiPushListener {
        void handlePushMessage (String pushMessage);
        void handlePushConnectionEvent (boolean isAvailable);
    }

    private final XMPPConnection connection;
    private final TaxiPushListener listener;


	TaxiPushClient(final TaxiButtonResponse.AndroidPushRegistrationData userData, final TaxiPushListener listener) throws XMPPException, InterruptedException
	{
		// This is a static Smack setting, so it applies to every connection created afterwards in
		// the process, not only this one.
		SmackConfiguration.setKeepAliveInterval (0);
		Log.d (TAG, "c'tor t=" + Thread.currentThread());
		Log.d (TAG, "getKeepAliveInterval=" + SmackConfiguration.getKeepAliveInterval());
		Log.d (TAG, "getPacketReplyTimeout=" + SmackConfiguration.getPacketReplyTimeout());
		Log.d (TAG, "getVersion=" + SmackConfiguration.getVersion());

		Log.d (TAG, "xmppserver=" + userData.xmppserver);
		Log.d (TAG, "xmpport=" + userData.xmpport);
		Log.d (TAG, "xmppservice=" + userData.xmppservice);
		Log.d (TAG, "xmppid=" + userData.xmppid);
		// Logs only whether a password is present, never its value.
		Log.d (TAG, "xmpppass=" + (userData.xmpppass != null ? "***" : null));

		Log.d (TAG, "connection.login()");
		this.listener = listener;
		final ConnectionConfiguration config = new ConnectionConfiguration (userData.xmppserver, userData.xmpport, userData.xmppservice);
		config.setDebuggerEnabled (true);
		Log.d (TAG, "setDebuggerEnabled");
		Log.d (TAG, "new XMPPConnection");
		this.connection = new XMPPConnection (config);
		Log.d (TAG, "connection.connect()");
		// Login requires an open connection, so connect must come before the listeners are added
		// and login is called.
		connection.connect();
		Log.d (TAG, "connection.addConnectionListener");
		connection.addConnectionListener (this);
		Log.d (TAG, "connection.addPacketListener");
		// Only chat messages reach processPacket, which is why it can cast every packet to
		// Message.
		final PacketFilter filter = new MessageTypeFilter (Message.Type.chat);
		connection.addPacketListener (this, filter);
		try
		{
			connection.login (userData.xmppid, userData.xmpppass);
		}
		catch (final XMPPException e)
		{
			// Removes this listener and closes the connection before rethrowing, so a failed login
			// leaves no open connection or registered callback behind.
			connection.removeConnectionListener (this);
			connection.disconnect();
			throw e;
		}
		// Reached only after a successful login.
		listener.handlePushConnectionEvent (true);
	}	
	
	void disconnect()
	{
		Log.d (TAG, "disconnect()");
		if (connection != null) connection.disconnect();
	}
	
	/**
	 * Reports whether a connection object exists. Since the constructor always assigns one, this
	 * returns true for any built client.
	 */
	boolean sendKeepAlive()
	{
		if (connection == null)
		{
			Log.d (TAG, "ignored sendKeepAlive -> this.connection==null");
			return false;
		}
		return true;
	}

	public void processPacket (final Packet packet)
	{
		final Message message = (Message) packet;
		// the complete body is passed on as message
		listener.handlePushMessage (message.getBody());
	}

	public void connectionClosed()
	{
		Log.d (TAG, "connectionClosed()");
        listener.handlePushConnectionEvent (false);
	}

	/**
	 * Only logs. The listener hears about unavailability from connectionClosed alone.
	 */
	public void connectionClosedOnError (final Exception e)
	{
		Log.d (TAG, "connectionClosedOnError()" + e);
	}

	public void reconnectingIn (final int time)
	{
		Log.d (TAG, "reconnectingIn=" + time);
	}

	public void reconnectionFailed (final Exception e)
	{
		Log.d (TAG, "reconnectionFailed()" + e);
	}

	public void reconnectionSuccessful()
	{
		Log.d (TAG, "reconnectionSuccessful()");
	}
}
