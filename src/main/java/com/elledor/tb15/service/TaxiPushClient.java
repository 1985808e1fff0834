/*
 * Keeps an XMPP connection open to receive push messages and forwards them to a TaxiPushListener.
 * The constructor connects and logs in with server data from a registration response, registers
 * this object for connection events and chat messages, and reports a successful connect. The only
 * disconnect event passed on to the listener comes from connectionClosed; the other connection
 * callbacks just log.
 */
package com.elledor.tb15.service;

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

	private final XMPPConnection connection;
	private final TaxiPushListener listener;
	
	interface TaxiPushListener {
		void handlePushMessage(String message);
		
		void handlePushConnectionEvent(boolean isConnected);
	}
	
	TaxiPushClient(TaxiButtonResponse.AndroidPushRegistrationData userData,TaxiPushListener listener) throws XMPPException, InterruptedException {
		
		// This sets a process-wide Smack setting, so it affects every connection created
		// afterwards, not just this one.
		SmackConfiguration.setKeepAliveInterval(0);
		
		Log.d(TAG,"c'tor t="+Thread.currentThread());
		Log.d(TAG,"getKeepAliveInterval="+SmackConfiguration.getKeepAliveInterval());
		Log.d(TAG,"getPacketReplyTimeout="+SmackConfiguration.getPacketReplyTimeout());
		Log.d(TAG,"getVersion="+SmackConfiguration.getVersion());

		Log.d(TAG,"xmppserver="+userData.xmppserver);
		Log.d(TAG,"xmpport="+userData.xmpport);
		Log.d(TAG,"xmppservice="+userData.xmppservice);
		Log.d(TAG,"xmppid="+userData.xmppid);
		Log.d(TAG,"xmpppass set="+(userData.xmpppass!=null));
		
		Log.d(TAG,"connection.login()");
		this.listener=listener;
		final ConnectionConfiguration connConfig=new ConnectionConfiguration(userData.xmppserver,userData.xmpport,userData.xmppservice);
		connConfig.setDebuggerEnabled(true);
		
		Log.d(TAG,"setDebuggerEnabled");
		
		Log.d(TAG,"new XMPPConnection");
		connection=new XMPPConnection(connConfig);
		Log.d(TAG,"connection.connect()");
		connection.connect();
		Log.d(TAG,"connection.addConnectionListener");
		connection.addConnectionListener(this);
		Log.d(TAG,"connection.addPacketListener");
		// only chat messages are delivered to processPacket
		final PacketFilter filter = new MessageTypeFilter(Message.Type.chat);
		// Listeners are added before login so no message that arrives right after login is missed.
		connection.addPacketListener(this, filter);
		
		// If login throws, the finally block removes the listener and disconnects before the
		// exception propagates, so handlePushConnectionEvent is never called with true.
		boolean loggedIn=false;
		try {
			connection.login(userData.xmppid, userData.xmpppass);
			loggedIn=true;
		} finally {
			if(!loggedIn) {
				connection.removeConnectionListener(this);
				connection.disconnect();
			}
		}
		
		listener.handlePushConnectionEvent(true);
	}
	
	void disconnect() {
		Log.d(TAG,"disconnect()");
		if(connection!=null)
			connection.disconnect();
	}

	boolean sendKeepAlive() {
		if(connection==null) {
			Log.d(TAG,"ignored sendKeepAlive -> this.connection==null");
			return false;
		}
		
		
		return true;
	}

	@Override
	public void processPacket(Packet packet) {
		// The cast holds because the filter passed to addPacketListener lets only chat messages
		// through.
		final Message message=(Message) packet;
		
		listener.handlePushMessage(message.getBody());
	
	}

	@Override
	public void connectionClosed() {
		Log.d(TAG,"connectionClosed()");
		// The listener hears about the close only here; connectionClosedOnError and the reconnect
		// callbacks below do not notify it.
		listener.handlePushConnectionEvent(false);
	}

	@Override
	public void connectionClosedOnError(Exception e) {
		Log.d(TAG,"connectionClosedOnError()" + e);
	}

	@Override
	public void reconnectingIn(int i) {
		Log.d(TAG,"reconnectingIn="+i);
	}

	@Override
	public void reconnectionFailed(Exception e) {
		Log.d(TAG,"reconnectionFailed()" + e);
	}

	@Override
	public void reconnectionSuccessful() {

		Log.d(TAG,"reconnectionSuccessful()");
	}
}
