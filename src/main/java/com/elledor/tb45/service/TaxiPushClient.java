/*
 * Keeps one XMPP connection open for push messages and forwards its traffic to a TaxiPushListener.
 * The constructor connects using the server, port and service from AndroidPushRegistrationData,
 * registers this object for connection events and chat messages, logs in, and only then reports
 * true to the listener. If login fails it unregisters, disconnects and rethrows. Afterwards each
 * chat message body goes to handlePushMessage, and each close, normal or on error, reports false.
 */
package com.elledor.tb45.service;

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
	interface TaxiPushListener{
		void handlePushMessage(String p_PushMessage);
        void handlePushConnectionEvent(boolean p_isConnected);
	}
	
	private final TaxiPushListener listener;
	private final XMPPConnection connection;
	
	TaxiPushClient(TaxiButtonResponse.AndroidPushRegistrationData p_AndroidPushRegistrationData,
            TaxiPushListener p_listener)
            throws XMPPException, InterruptedException {
        // A static Smack setting, so a keep-alive interval of 0 applies to connections created in
        // the whole process from now on, not just this one.
        SmackConfiguration.setKeepAliveInterval(0);
        Log.d(TAG, "c'tor t=" + Thread.currentThread());

        Log.d(TAG, "getKeepAliveInterval=" + SmackConfiguration.getKeepAliveInterval());
        Log.d(TAG, "getPacketReplyTimeout=" + SmackConfiguration.getPacketReplyTimeout());
        Log.d(TAG, "getVersion=" + SmackConfiguration.getVersion());

        Log.d(TAG, "xmppserver=" + p_AndroidPushRegistrationData.xmppserver);
        Log.d(TAG, "xmpport=" + p_AndroidPushRegistrationData.xmpport);
        Log.d(TAG, "xmppservice=" + p_AndroidPushRegistrationData.xmppservice);
        Log.d(TAG, "xmppid=" + p_AndroidPushRegistrationData.xmppid);
        // The password value itself is masked as "***"; only whether one exists shows in the log.
        Log.d(TAG, "xmpppass=" + (p_AndroidPushRegistrationData.xmpppass != null ? "***" : null));

        Log.d(TAG, "connection.login()");

        this.listener = p_listener;

        ConnectionConfiguration connConfig = new ConnectionConfiguration(
                p_AndroidPushRegistrationData.xmppserver, p_AndroidPushRegistrationData.xmpport,
                p_AndroidPushRegistrationData.xmppservice);
        connConfig.setDebuggerEnabled(true);
        Log.d(TAG, "setDebuggerEnabled");

        Log.d(TAG, "new XMPPConnection");
        this.connection = new XMPPConnection(connConfig);

        Log.d(TAG, "connection.connect()");
        connection.connect();
        Log.d(TAG, "connection.addConnectionListener");
        // Listeners are added after connect but before login, so a close during login already
        // reaches connectionClosed.
        connection.addConnectionListener(this);
        Log.d(TAG, "connection.addPacketListener");
        // Only messages of type chat pass this filter, which is what makes the cast to Message in
        // processPacket hold. Other message types and other packets never reach this object.
        PacketFilter filter = new MessageTypeFilter(Message.Type.chat);
        connection.addPacketListener(this, filter);

        try {
            connection.login(p_AndroidPushRegistrationData.xmppid,
                    p_AndroidPushRegistrationData.xmpppass);
        } catch (XMPPException e) {
            // The connection listener is removed before disconnect, so the failed attempt does not
            // report false to a listener that was never told true.
            connection.removeConnectionListener(this);
            connection.disconnect();
            throw e;
        }

        // Reached only after a successful login, so true is reported at most once per client.
        p_listener.handlePushConnectionEvent(true);

    }
	
	void disconnect()
	{
		Log.d(TAG, "disconnect()");
		if(connection!=null){
			connection.disconnect();
		}
	}
	
	/**
	 * Returns true whenever a connection object exists, whether or not it is still connected.
	 */
	boolean sendKeepAlive()
	{
		boolean result = false;
		
		if(connection == null){
			Log.d(TAG, "ignored sendKeepAlive -> this.connection==null");
            result = false;
        }
        else{
        	
            result = true;
        }
		
		
		return result;
	}

    /**
     * Called on a Smack thread, not the one that built this client. getBody() is null for a
     * message without a body, and the listener receives that null.
     */
    public void processPacket(final Packet p_packet) {

        Message m = (Message)p_packet;
        listener.handlePushMessage(m.getBody());
    }

	/**
	 * A normal close and a close on error report false to the listener. The reconnection
	 * callbacks below only log.
	 */
	public void connectionClosed() {
		Log.d(TAG, "connectionClosed()");
        listener.handlePushConnectionEvent(false);
	}

	public void connectionClosedOnError(Exception p_exception) {
		Log.d(TAG, "connectionClosedOnError()" + p_exception);
        listener.handlePushConnectionEvent(false);
	}

	public void reconnectingIn(final int p_seconds) {
		Log.d(TAG, "reconnectingIn=" + p_seconds);
	} 

	public void reconnectionFailed(Exception p_exception) {
		Log.d(TAG, "reconnectionFailed()" + p_exception);
	}

	public void reconnectionSuccessful() {
		Log.d(TAG, "reconnectionSuccessful()");
	}

	
}
