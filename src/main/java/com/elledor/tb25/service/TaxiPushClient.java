/*
 * Keeps one XMPP connection over which the server pushes chat messages to the app. The constructor
 * connects, registers itself as connection listener and chat-message listener, logs in with the
 * data from a registration response, and reports success to the TaxiPushListener. After that, chat
 * message bodies flow to handlePushMessage, and any closing of the connection is reported as
 * handlePushConnectionEvent(false). A failed login disconnects before the exception is rethrown,
 * so no connected but unauthenticated connection is left behind.
 */
package com.elledor.tb25.service;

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

    TaxiPushClient(final TaxiButtonResponse.AndroidPushRegistrationData userData, TaxiPushListener listener) throws XMPPException, InterruptedException
    {
        // SmackConfiguration is static, so this keep-alive setting applies to every connection
        // created afterwards in the process, not just this one.
        SmackConfiguration.setKeepAliveInterval(0);
        Log.d(TAG, "c'tor t=" + Thread.currentThread());
        Log.d(TAG, "getKeepAliveInterval=" + SmackConfiguration.getKeepAliveInterval());
        Log.d(TAG, "getPacketReplyTimeout=" + SmackConfiguration.getPacketReplyTimeout());
        Log.d(TAG, "getVersion=" + SmackConfiguration.getVersion());

        Log.d(TAG, "xmppserver=" + userData.xmppserver);
        Log.d(TAG, "xmpport=" + userData.xmpport);
        Log.d(TAG, "xmppservice=" + userData.xmppservice);
        Log.d(TAG, "xmppid=" + userData.xmppid);
        // the password itself is not logged
        Log.d(TAG, "xmpppass=" + (userData.xmpppass == null ? null : "***"));

        Log.d(TAG, "connection.login()");
        this.listener = listener;
        final ConnectionConfiguration connConfig = new ConnectionConfiguration(userData.xmppserver, userData.xmpport, userData.xmppservice);
        connConfig.setDebuggerEnabled(true);
        Log.d(TAG, "setDebuggerEnabled");
        Log.d(TAG, "new XMPPConnection");
        connection = new XMPPConnection(connConfig);
        Log.d(TAG, "connection.connect()");
        connection.connect();
        Log.d(TAG, "connection.addConnectionListener");
        // Listeners are added after connect but before login, so messages delivered right after
        // login already reach processPacket.
        connection.addConnectionListener(this);
        Log.d(TAG, "connection.addPacketListener");
        // Only messages of type chat pass this filter, which is what lets processPacket cast every
        // packet to Message.
        PacketFilter filter = new MessageTypeFilter(Message.Type.chat);
        connection.addPacketListener(this, filter);
        try
        {
            connection.login(userData.xmppid, userData.xmpppass);
        }
        catch (XMPPException e)
        {
            connection.disconnect();
            throw e;
        }
        // Reached only after a successful login, so true is reported once per constructed client.
        listener.handlePushConnectionEvent(true);
    }

    void disconnect()
    {
        Log.d(TAG, "disconnect()");
        if (connection != null)
        {
            connection.disconnect();
        }
    }

    /**
     * Returns false only when connection is null. connection is final and assigned before the
     * constructor can finish, so any constructed client returns true.
     */
    boolean sendKeepAlive()
    {
        if (connection == null)
        {
            Log.d(TAG, "ignored sendKeepAlive -> this.connection==null");
            return false;
        }
        return true;
    }

    public void processPacket(Packet packet)
    {
        final Message message = (Message) packet;
        // A message without a body gives a null body, which is passed on unchanged.
        listener.handlePushMessage(message.getBody());
    }

    public void connectionClosed()
    {
        Log.d(TAG, "connectionClosed()");
        listener.handlePushConnectionEvent(false);
    }

    /**
     * A normal close and an error close both report false, so the listener sees the same event
     * either way; the reconnect callbacks below only log.
     */
    public void connectionClosedOnError(Exception e)
    {
        Log.d(TAG, "connectionClosedOnError()" + e);
        listener.handlePushConnectionEvent(false);
    }

    public void reconnectingIn(int time)
    {
        Log.d(TAG, "reconnectingIn=" + time);
    }

    public void reconnectionFailed(Exception e)
    {
        Log.d(TAG, "reconnectionFailed()" + e);
    }

    public void reconnectionSuccessful()
    {
        Log.d(TAG, "reconnectionSuccessful()");
    }

    /**
     * handlePushConnectionEvent receives true after login and false when the connection closes.
     */
    interface TaxiPushListener
    {
        public abstract void handlePushMessage(String message);

        public abstract void handlePushConnectionEvent(boolean b);
    }
}
