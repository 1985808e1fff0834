/*
 * Connects to the XMPP push server named in the registration data, logs in with the server-issued
 * account and passes the body of each incoming chat message to a TaxiPushListener. The constructor
 * runs configuration, connect, listener registration and login in that order, and reports the
 * connection as up only once login succeeds. Connection and reconnection callbacks mostly just
 * log; only a normal close reports the connection as down.
 */
package com.elledor.tb54.service;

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
		void handlePushConnectionEvent(boolean connected);
		void handlePushMessage(String message);
	}
	
	private final TaxiPushListener listener;

	private final XMPPConnection connection;

	/**
	 * may throw!
	 * @throws InterruptedException 
	 */
	TaxiPushClient(TaxiButtonResponse.AndroidPushRegistrationData userData, TaxiPushListener listener) throws XMPPException, InterruptedException
	{
		//disable keep-alive pings
		SmackConfiguration.setKeepAliveInterval(0);
		
		Log.d("Taxi-Push","c'tor t=" + Thread.currentThread()); 
		Log.d("Taxi-Push","getKeepAliveInterval=" + SmackConfiguration.getKeepAliveInterval());
		Log.d("Taxi-Push","getPacketReplyTimeout=" + SmackConfiguration.getPacketReplyTimeout());
		Log.d("Taxi-Push","getVersion=" + SmackConfiguration.getVersion());
		
		
		Log.d(TAG,"xmppserver="+userData.xmppserver);
		Log.d(TAG,"xmpport="+userData.xmpport);
		Log.d(TAG,"xmppservice="+userData.xmppservice);
		
		Log.d(TAG,"xmppid="+userData.xmppid);
		Log.d(TAG,"xmpppass set="+(userData.xmpppass != null));
		
		Log.d(TAG,"connection.login()");
		
		// The listener is stored before the connection registers this object, because packet and
		// close callbacks read it.
		this.listener = listener;
		
		ConnectionConfiguration conf = new ConnectionConfiguration(userData.xmppserver,
				userData.xmpport,userData.xmppservice);
		conf.setDebuggerEnabled(true);
		Log.d(TAG,"setDebuggerEnabled");
		
		Log.d(TAG,"new XMPPConnection");
		this.connection = new XMPPConnection(conf);
		
		Log.d(TAG,"connection.connect()");
		// A failure here propagates before any listener is registered, so there is nothing to
		// undo.
		this.connection.connect();
		
		Log.d(TAG,"connection.addConnectionListener");
		this.connection.addConnectionListener(this);
		
		Log.d(TAG,"connection.addPacketListener");
        // Only chat-type messages reach processPacket, which is what makes the cast to Message
        // there hold.
        PacketFilter filter = new MessageTypeFilter(Message.Type.chat);
        this.connection.addPacketListener(this, filter);
      
        // On a failed login the connection listener is removed before disconnecting, so
        // connectionClosed does not report "down" for a connection that was never reported "up";
        // the exception is then rethrown.
        try {
            this.connection.login(userData.xmppid, userData.xmpppass);
        } catch (XMPPException e) {
            this.connection.removeConnectionListener(this);
            this.connection.disconnect();
            throw e;
        }
        listener.handlePushConnectionEvent(true);
	}
	
   void disconnect() {
	   
	   Log.d(TAG,"disconnect()");
	   
		if (this.connection != null) {
			this.connection.disconnect();
		}
		
	}
	
	/**
	 * Sends no packet; it returns false only when there is no connection object.
	 */
	boolean sendKeepAlive(){
		boolean useful = true;
		if (this.connection == null) {
			Log.d(TAG,"ignored sendKeepAlive -> this.connection==null");
			useful = false;
		}			
		return useful;
	}
	
	
	@Override
	public void processPacket(Packet packet)
	{
		
		Message msg = (Message) packet;
		listener.handlePushMessage(msg.getBody());
	}
	
	@Override
	public void connectionClosed()
	{		   
	   Log.d(TAG,"connectionClosed()");
	   listener.handlePushConnectionEvent(false);
	}
	
	@Override
	public void connectionClosedOnError(Exception e)
	{
	   // Unlike connectionClosed, this only logs and the listener is not notified.
	   Log.d(TAG,"connectionClosedOnError()"+e);
	   
	}

	@Override
	public void reconnectingIn(int arg0)
	{		   
	   Log.d(TAG,"reconnectingIn="+arg0);
	   
		
	}

	@Override
	public void reconnectionFailed(Exception e)
	{
	   Log.d(TAG,"reconnectionFailed()"+e);
	   
	}

	@Override
	public void reconnectionSuccessful()
	{		   
	   Log.d(TAG,"reconnectionSuccessful()");  
	   
		
	}
}
