/*
 * Keeps one XMPP connection for push messages. The constructor connects, registers this object as
 * connection and packet listener, logs in with the registration data and then reports connected to
 * the TaxiPushListener. Incoming chat messages and a normal close are forwarded to that listener,
 * while error and reconnect events are only logged. Construction blocks the calling thread and
 * throws XMPPException when connecting or logging in fails.
 */
package com.elledor.tb116.service;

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

/**
 * handles a push-client used by the Taxibutton.
 */
public class TaxiPushClient implements PacketListener, ConnectionListener {

    private static final String TAG = "Taxi-Push";

    /** interface for event handling. */
    @SuppressWarnings("UnusedDeclaration")
    interface TaxiPushListener {
        public void handlePushConnectionEvent(boolean connected);

        void handlePushMessage(String message);
    }

    private final TaxiPushListener listener;
    private final XMPPConnection connection;

    TaxiPushClient(TaxiButtonResponse.AndroidPushRegistrationData userData,
                   TaxiPushListener l) throws XMPPException, InterruptedException {
        // A static setting, so it applies to every Smack connection in the process, not just this
        // one.
        SmackConfiguration.setKeepAliveInterval(0); // client sends no keep-alive

        Log.d(TAG, "c'tor t=" + Thread.currentThread());
        Log.d(TAG, "getKeepAliveInterval=" + SmackConfiguration.getKeepAliveInterval());
        Log.d(TAG, "getPacketReplyTimeout=" + SmackConfiguration.getPacketReplyTimeout());
        Log.d(TAG, "getVersion=" + SmackConfiguration.getVersion());

        Log.d(TAG, "xmppserver=" + userData.xmppserver);
        Log.d(TAG, "xmpport=" + userData.xmpport);
        Log.d(TAG, "xmppservice=" + userData.xmppservice);
        Log.d(TAG, "xmppid=" + userData.xmppid);
        Log.d(TAG, "xmpppass=***");

        Log.d(TAG, "connection.login()");
        listener = l;
        final String xmppserver = userData.xmppserver;
        final int xmppserverport = userData.xmpport;
        final String xmppservicename = userData.xmppservice;
        final ConnectionConfiguration connConfig = new ConnectionConfiguration(xmppserver,
                xmppserverport, xmppservicename);
        connConfig.setDebuggerEnabled(true);
        Log.d(TAG, "setDebuggerEnabled");

        Log.d(TAG, "new XMPPConnection");
        connection = new XMPPConnection(connConfig);

        Log.d(TAG, "connection.connect()");

        connection.connect();
        Log.d(TAG, "connection.addConnectionListener");
        // The listeners are added before login, so a chat message delivered right after
        // authentication is not missed.
        connection.addConnectionListener(this);
        Log.d(TAG, "connection.addPacketListener");
        // Only chat-type messages pass this filter, which is what lets processPacket cast every
        // packet to Message.
        final PacketFilter filter = new MessageTypeFilter(Message.Type.chat);
        connection.addPacketListener(this, filter);
        connection.login(userData.xmppid, userData.xmpppass);

        // Reached only when both connect and login succeeded, since either failure throws first.
        listener.handlePushConnectionEvent(true);
    }

    void disconnect() {
        Log.d(TAG, "disconnect()");
        if (connection != null)
            connection.disconnect();
    }

    /**
     * Reports only whether a connection object exists; nothing goes over the network.
     */
    boolean sendKeepAlive() {
        final boolean exists = this.connection != null;
        if (!exists) {
            Log.d(TAG, "ignored sendKeepAlive -> this.connection==null");
        } else {
            // the keep-alive is not sent by the push-client
        }
        return exists;
    }

    @Override
    public void processPacket(Packet packet) {
        final Message message = (Message) packet;
        // getBody() can be null for a message without a body, and that null is passed to the
        // listener unchanged.
        listener.handlePushMessage(message.getBody());
    }

    @Override
    public void connectionClosed() {
        Log.d(TAG, "connectionClosed()");
        listener.handlePushConnectionEvent(false);
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        // Unlike connectionClosed, a close caused by an error does not notify the listener.
        Log.d(TAG, "connectionClosedOnError()" + e);
    }

    @Override
    public void reconnectingIn(int seconds) {
        Log.d(TAG, "reconnectingIn=" + seconds);
    }

    @Override
    public void reconnectionFailed(Exception e) {
        Log.d(TAG, "reconnectionFailed()" + e);
    }

    @Override
    public void reconnectionSuccessful() {
        Log.d(TAG, "reconnectionSuccessful()");
    }
}
