/*
 * Keeps an XMPP connection open with Smack and forwards the body of each chat message to a
 * TaxiPushListener. The constructor connects, registers this object for connection events and chat
 * messages, and logs in with the credentials from registration. Only after a successful login does
 * it report "connected" to the listener. The listener next hears about the connection when it
 * closes normally, and message text is passed on unparsed.
 */
package com.elledor.tb121.service;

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

	private final static String TAG ="Taxi-Push";
	
	interface TaxiPushListener {
		void handlePushMessage(String xmlResponse);
		void handlePushConnectionEvent(boolean connected);
	}

	private final TaxiPushListener listener;
	private final XMPPConnection connection;
	
	/**
	 * Throws when connecting or logging in fails, and the caller then gets no instance.
	 */
	TaxiPushClient(TaxiButtonResponse.AndroidPushRegistrationData userData, TaxiPushListener _listener) throws XMPPException, InterruptedException
	{
		SmackConfiguration.setKeepAliveInterval(0);
		
		Log.d(TAG, "c'tor t=" + Thread.currentThread());
		Log.d(TAG, "getKeepAliveInterval=" + SmackConfiguration.getKeepAliveInterval());
		Log.d(TAG, "getPacketReplyTimeout=" + SmackConfiguration.getPacketReplyTimeout());
		Log.d(TAG, "getVersion=" + SmackConfiguration.getVersion());
		
		Log.d(TAG, "xmppserver=" + userData.xmppserver);
		Log.d(TAG, "xmpport=" + userData.xmpport);
		Log.d(TAG, "xmppservice=" + userData.xmppservice);
		Log.d(TAG, "xmppid=" + userData.xmppid);
		// The password is logged only as "***", or as null when it is absent.
		Log.d(TAG, "xmpppass=" + (userData.xmpppass != null ? "***" : null));
		Log.d(TAG, "connection.login()");
		
		listener = _listener;
		ConnectionConfiguration connConfig= new ConnectionConfiguration(userData.xmppserver, userData.xmpport, userData.xmppservice);
	    connConfig.setDebuggerEnabled(true);
		Log.d(TAG, "setDebuggerEnabled");

		Log.d(TAG, "new XMPPConnection");
        connection = new XMPPConnection(connConfig);
		Log.d(TAG, "connection.connect()");
        
        connection.connect();
        
        Log.d(TAG, "connection.addConnectionListener");
        connection.addConnectionListener(this);
        Log.d(TAG, "connection.addPacketListener");
        // The filter lets only chat messages reach processPacket, which is why that method can
        // cast every packet to Message.
        PacketFilter filter = new MessageTypeFilter(Message.Type.chat);
        connection.addPacketListener(this,filter);
        
        boolean loggedIn = false;
        try {
            connection.login(userData.xmppid, userData.xmpppass);
            loggedIn = true;
        } finally {
            if (!loggedIn) {
                connection.removeConnectionListener(this);
                connection.disconnect();
            }
        }
        listener.handlePushConnectionEvent(true);
	}
	
	void disconnect() {
		Log.d(TAG, "disconnect()");
		if(connection!=null)
			connection.disconnect();
	}

	// only checks for a connection; nothing is sent to the server
	boolean sendKeepAlive() {
		if(connection==null) {
			Log.d(TAG, "ignored sendKeepAlive -> this.connection==null");
			return false;
		}
		
		return true;
	}
	
	// Packet
	public void processPacket(Packet packet) {
		// Only the body text is forwarded; the sender and other packet details are dropped.
		Message message = (Message)packet;
		listener.handlePushMessage(message.getBody());
	}

	// ConnectionListener
	public void connectionClosed() {
		Log.d(TAG, "connectionClosed()");
		listener.handlePushConnectionEvent(false);
	}

	public void connectionClosedOnError(Exception e) {
		Log.d(TAG, "connectionClosedOnError()" + e);
	}

	public void reconnectingIn(int t) {
		Log.d(TAG, "reconnectingIn=" + t);
	}

	public void reconnectionFailed(Exception e) {
		Log.d(TAG, "reconnectionFailed()" + e);
	}

	public void reconnectionSuccessful() {
		Log.d(TAG, "reconnectionSuccessful()");
	}
}
