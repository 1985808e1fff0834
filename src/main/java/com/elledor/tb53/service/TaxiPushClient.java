/*
 * Holds one XMPP connection that delivers push messages and forwards them to a TaxiPushListener.
 * The constructor connects, registers itself for connection events and chat messages, logs in with
 * the credentials from a registration reply, and only then reports online. Any failure along the
 * way throws before the listener hears anything. Afterwards, incoming chat bodies go to
 * handlePushMessage and a normal close reports offline, while the other connection events are only
 * logged.
 */
package com.elledor.tb53.service;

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

public class TaxiPushClient
    implements PacketListener, ConnectionListener
{
    interface TaxiPushListener
    {
        void handlePushMessage(String message);
        void handlePushConnectionEvent(boolean online);
    }
    
    private final XMPPConnection connection;
    private final TaxiPushListener listener;
    
    TaxiPushClient(TaxiButtonResponse.AndroidPushRegistrationData userData
                    , TaxiPushListener listener)
    throws XMPPException, InterruptedException
    {
        // Process-wide Smack setting, made before the connection object below is created.
        SmackConfiguration.setKeepAliveInterval(0);
        
        
        Log.d(TAG, "c'tor t=" + Thread.currentThread());
        Log.d(TAG, "getKeepAliveInterval=" + SmackConfiguration.getKeepAliveInterval());
        Log.d(TAG, "getPacketReplyTimeout=" + SmackConfiguration.getPacketReplyTimeout());
        Log.d(TAG, "getVersion=" + SmackConfiguration.getVersion());
        
        Log.d(TAG, "xmppserver=" + userData.xmppserver);
        Log.d(TAG, "xmpport=" + userData.xmpport);
        Log.d(TAG, "xmppservice=" + userData.xmppservice);
        Log.d(TAG, "xmppid=" + userData.xmppid);
        Log.d(TAG, "xmpppass=" + (userData.xmpppass == null ? null : "***"));
        
    	Log.d(TAG, "connection.login()");
    	// Assigned before connecting, so no callback registered below can see a null listener.
    	this.listener = listener;

        ConnectionConfiguration connConfig = new ConnectionConfiguration(
                userData.xmppserver, userData.xmpport, userData.xmppservice);
        connConfig.setDebuggerEnabled(true);
        Log.d(TAG, "setDebuggerEnabled");
        
        Log.d(TAG, "new XMPPConnection");
        this.connection = new XMPPConnection(connConfig);
        
        Log.d(TAG, "connection.connect()");
    	this.connection.connect();

    	Log.d(TAG, "connection.addConnectionListener");
    	// Registered only after connect returns, so events from that point on are reported.
    	this.connection.addConnectionListener(this);
    	
    	Log.d(TAG, "connection.addPacketListener");
    	// Only chat-type messages pass this filter, which is why processPacket can cast every
    	// packet to Message. It is in place before login, so messages sent right after login are
    	// not missed.
    	PacketFilter filter = new MessageTypeFilter(Message.Type.chat);
    	this.connection.addPacketListener(this, filter);
    	
    	this.connection.login(userData.xmppid, userData.xmpppass);
    	
    	// Reached only if connect and login both returned without throwing.
    	listener.handlePushConnectionEvent(true);
    }

    void disconnect()
    {
        Log.d(TAG, "disconnect()");
        
        if (this.connection != null)
        {
            this.connection.disconnect();
        }
    }

    /**
     * Returns false only when there is no connection object, and true otherwise.
     */
    boolean sendKeepAlive()
    {
        boolean rc = true;
        
        if (this.connection == null)
        {
            Log.d(TAG, "ignored sendKeepAlive -> this.connection==null");
            rc = false;
        }
        return rc;
    }

    //===============================================================================

    // from interface PacketListener.processPacket
    @Override
    public void processPacket(Packet packet)
    {
    	Message message = (Message) packet;
    	// The body is passed on unchanged, without any check.
    	this.listener.handlePushMessage(message.getBody());
    }

    // from interface ConnectionListener.connectionClosed
    @Override
    public void connectionClosed()
    {
        Log.d(TAG, "connectionClosed()");
        listener.handlePushConnectionEvent(false);
    }

    // from interface ConnectionListener.connectionClosedOnError
    @Override
    public void connectionClosedOnError(Exception arg0)
    {
        // Unlike connectionClosed, this does not notify the listener, so the listener gets no
        // offline event here.
        Log.d(TAG, "connectionClosedOnError()" + arg0);
    }

    // from interface ConnectionListener.reconnectingIn
    @Override
    public void reconnectingIn(int time)
    {
        Log.d(TAG, "reconnectingIn=" + time);
    }

    // from interface ConnectionListener.reconnectionFailed
    @Override
    public void reconnectionFailed(Exception exc)
    {
        Log.d(TAG, "reconnectionFailed()" + exc);
    }

    // from interface ConnectionListener.reconnectionSuccessful
    @Override
    public void reconnectionSuccessful()
    {
        Log.d(TAG, "reconnectionSuccessful()");
    }

    private static final String TAG = "Taxi-Push";
}
