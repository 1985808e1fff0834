/*
 * Keeps one XMPP connection open to receive push messages and passes them on through
 * TaxiPushListener. The constructor does all setup in a fixed order: connect, register itself as
 * connection and chat-message listener, log in, then report connected. It throws if connecting or
 * logging in fails, so an instance exists only for a session that logged in. Incoming chat
 * messages reach the listener as their body text, and a normal close is reported as disconnected.
 */
package com.elledor.tb119.service;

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

public class TaxiPushClient  implements PacketListener,ConnectionListener
{
	

    /**
     * Implemented by the owner; handlePushConnectionEvent(true) comes once from the constructor
     * and false comes from connectionClosed.
     */
    interface  TaxiPushListener
	{
		void handlePushMessage(String p_Message);
		void handlePushConnectionEvent(boolean p_Connected);
	}
    
    
	
	private static final String TAG="Taxi-Push";
	private final TaxiPushListener listener;
	private final XMPPConnection connection;

	TaxiPushClient(TaxiButtonResponse.AndroidPushRegistrationData p_ConnectionData,TaxiPushListener p_Listener) throws XMPPException, InterruptedException
	{
		
		// Process-wide Smack setting, changed before the connection is built; it also affects
		// every connection made afterwards.
		SmackConfiguration.setKeepAliveInterval(0);
		
		Log.d(TAG,"c'tor t="+Thread.currentThread());
		Log.d(TAG,"getKeepAliveInterval="+SmackConfiguration.getKeepAliveInterval());;
		Log.d(TAG,"getPacketReplyTimeout="+SmackConfiguration.getPacketReplyTimeout());;
		Log.d(TAG,"getVersion="+SmackConfiguration.getVersion());
		Log.d(TAG,"xmppserver="+p_ConnectionData.xmppserver);
		Log.d(TAG,"xmpport="+p_ConnectionData.xmpport);
		Log.d(TAG,"xmppservice="+p_ConnectionData.xmppservice);
		Log.d(TAG,"xmppid="+p_ConnectionData.xmppid);
		// Passwort nicht im Klartext loggen
		Log.d(TAG,"xmpppass="+(p_ConnectionData.xmpppass!=null ? "***" : null));
		Log.d(TAG,"connection.login()");


		listener = p_Listener;
		ConnectionConfiguration connConfig = new  ConnectionConfiguration(p_ConnectionData.xmppserver, p_ConnectionData.xmpport, p_ConnectionData.xmppservice);
		connConfig.setDebuggerEnabled(true);
		Log.d(TAG,"setDebuggerEnabled");

		
		Log.d(TAG,"new XMPPConnection");
		connection = new XMPPConnection(connConfig);
		Log.d(TAG,"connection.connect()");
		connection.connect();
		Log.d(TAG,"connection.addConnectionListener");
		connection.addConnectionListener(this);
		
		
		Log.d(TAG,"connection.addPacketListener");
	    // Only chat-type messages pass this filter, which is what lets processPacket cast every
	    // packet it receives to Message.
	    PacketFilter filter = new MessageTypeFilter(Message.Type.chat);
		connection.addPacketListener(this, filter);
		
		try
		{
			connection.login(p_ConnectionData.xmppid, p_ConnectionData.xmpppass);
		}
		catch(XMPPException e)
		{
			// The connection listener is removed before disconnect, so connectionClosed does not
			// report false for a session that was never reported as connected; the original
			// exception is then rethrown.
			connection.removeConnectionListener(this);
			connection.disconnect();
			throw e;
		}
		listener.handlePushConnectionEvent(true);
		
	}

	void disconnect()
	{
		Log.d(TAG,"disconnect()");
		if(connection!=null)
		{
			connection.disconnect();
		}
	}
	
	
	
	/**
	 * Returns false only when there is no connection object; nothing is sent over the network
	 * here.
	 */
	boolean sendKeepAlive()
	{
		
		boolean ret=true;
		
		if(connection==null)
		{
			ret=false; //Connect needed
			Log.d(TAG,"ignored sendKeepAlive -> this.connection==null");
		}
		
		return ret;
	}

	
	
	@Override
	public void processPacket(Packet p_Packet)
	{
		
		Message msg=(Message)p_Packet; 
		
		listener.handlePushMessage(msg.getBody());
	}
	
	@Override
	public void connectionClosed()
	{
		Log.d(TAG,"connectionClosed()");
		// Only a normal close is passed on; connectionClosedOnError below just logs, so the
		// listener is not told about closes caused by errors.
		listener.handlePushConnectionEvent(false);
	}
	
	@Override
	public void connectionClosedOnError(Exception arg)
	{
		Log.d(TAG,"connectionClosedOnError()"+arg);
	}
	
	@Override
	public void reconnectingIn(int seconds)
	{
		Log.d(TAG,"reconnectingIn="+seconds);
	}
	
	@Override
	public void reconnectionFailed(Exception arg)
	{
		Log.d(TAG,"reconnectionFailed()"+arg);
	}
	
	@Override
	public void reconnectionSuccessful()
	{
		Log.d(TAG,"reconnectionSuccessful()");
	}

}
