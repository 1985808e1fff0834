/*
 * Keeps an XMPP connection for push messages, built from the registration data returned by the
 * backend. The constructor does the whole setup in a blocking sequence: global Smack settings,
 * configuration, connect, listener registration, login, then a connection-up event. Afterwards
 * Smack calls back into this object: chat message bodies go to TaxiPushListener.handlePushMessage,
 * and a normal close reports false through handlePushConnectionEvent.
 */
package com.elledor.tb30.service;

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
	
	interface TaxiPushListener {
		void handlePushMessage(final String xmlString);		
		void handlePushConnectionEvent(boolean connectionUp);		
	}

	
	private final XMPPConnection connection;
	private final TaxiPushListener listener;	
	
	/**
	 * Throws XMPPException if connect or login fails; in that case the listener never receives the
	 * true event.
	 */
	TaxiPushClient(final TaxiButtonResponse.AndroidPushRegistrationData userData, final TaxiPushListener listener) throws XMPPException, InterruptedException
	{
		// This is a process-wide Smack setting that also applies to connections created later; 0
		// turns off Smack's own keep-alive pings.
		SmackConfiguration.setKeepAliveInterval(0);
		Log.d(TAG,"c'tor t="+Thread.currentThread());
		Log.d(TAG,"getKeepAliveInterval="+SmackConfiguration.getKeepAliveInterval());
		Log.d(TAG,"getPacketReplyTimeout="+SmackConfiguration.getPacketReplyTimeout());
		Log.d(TAG,"getVersion="+SmackConfiguration.getVersion());
		Log.d(TAG,"xmppserver="+userData.xmppserver);
		Log.d(TAG,"xmpport="+userData.xmpport);
		Log.d(TAG,"xmppservice="+userData.xmppservice);
		Log.d(TAG,"xmppid="+userData.xmppid);
		Log.d(TAG,"xmpppass=<hidden>");
		Log.d(TAG,"connection.login()");
		this.listener = listener;
		final ConnectionConfiguration connConfig = new ConnectionConfiguration(userData.xmppserver,userData.xmpport,userData.xmppservice);
		connConfig.setDebuggerEnabled(true);
		Log.d(TAG,"setDebuggerEnabled");
		Log.d(TAG,"new XMPPConnection");
		this.connection = new XMPPConnection(connConfig);
		Log.d(TAG,"connection.connect()");
		this.connection.connect();
		Log.d(TAG,"connection.addConnectionListener");
		// Listeners are attached after connect but before login, so messages that arrive right
		// after authentication are already delivered.
		this.connection.addConnectionListener(this);
		Log.d(TAG,"connection.addPacketListener");
		// Only Message packets of type chat pass this filter, which is what makes the cast in
		// processPacket hold.
		final PacketFilter filter = new MessageTypeFilter(Message.Type.chat);
		this.connection.addPacketListener(this, filter);
		this.connection.login(userData.xmppid, userData.xmpppass);
		// Signalled only after login returns without throwing.
		listener.handlePushConnectionEvent(true);
	}

	void disconnect()
	{
		Log.d(TAG,"disconnect()");
		if (this.connection != null)
			this.connection.disconnect();
	}
	
	// Only reports whether a connection exists; no packet is sent.
	boolean sendKeepAlive()
	{
		if (this.connection == null) {
			Log.d(TAG,"ignored sendKeepAlive "+"-> this.connection==null");
			return false;
		}
		return true;
	}
	
	@Override 
	public void processPacket(final Packet packet)
	{
		final Message message = (Message)packet;		
		// The body is forwarded as is and can be null for a message without a body.
		this.listener.handlePushMessage(message.getBody());        
	}

	@Override
	public void connectionClosed() 
	{
		Log.d(TAG,"connectionClosed()");		
		this.listener.handlePushConnectionEvent(false);        
	}

	@Override
	public void connectionClosedOnError(final Exception e) 
	{
		// Unlike connectionClosed this only logs, so the listener receives no false event when the
		// connection drops with an error.
		Log.d(TAG,"connectionClosedOnError()"+e);		
	}

	@Override
	public void reconnectingIn(final int time) 
	{
		Log.d(TAG,"reconnectingIn="+time);		
	}

	@Override
	public void reconnectionFailed(final Exception e) 
	{
		Log.d(TAG,"reconnectionFailed()"+e);
	}

	@Override
	public void reconnectionSuccessful()
	{
		Log.d(TAG,"reconnectionSuccessful()");		
	}
}
