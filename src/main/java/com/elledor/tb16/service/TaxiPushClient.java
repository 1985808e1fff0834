/*
 * Keeps one XMPP connection open to receive push messages and passes them, along with the online
 * state, to a TaxiPushListener. The constructor connects, registers itself for connection events
 * and chat messages, then logs in. Only after a successful login does it report online; on a
 * failed login it unregisters and disconnects before rethrowing. A close, whether normal or on
 * error, reports offline.
 */
package com.elledor.tb16.service;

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
    private final TaxiPushListener listener;
    private final XMPPConnection connection;

    TaxiPushClient(TaxiButtonResponse.AndroidPushRegistrationData userData,
                   TaxiPushListener listener)
            throws XMPPException, InterruptedException {

        // Set on the static SmackConfiguration before the connection is built, so it applies to
        // every connection created afterwards, not only this one.
        SmackConfiguration.setKeepAliveInterval(0);

        Log.d(TAG, "c'tor t=" + Thread.currentThread());
        Log.d(TAG, "getKeepAliveInterval=" + SmackConfiguration.getKeepAliveInterval());
        Log.d(TAG, "getPacketReplyTimeout=" + SmackConfiguration.getPacketReplyTimeout());
        Log.d(TAG, "getVersion=" + SmackConfiguration.getVersion());

        Log.d(TAG, "xmppserver=" + userData.xmppserver);
        Log.d(TAG, "xmpport=" + userData.xmpport);
        Log.d(TAG, "xmppservice=" + userData.xmppservice);

        Log.d(TAG, "xmppid=" + userData.xmppid);
        // Logs only whether a password exists, masked as stars.
        Log.d(TAG, "xmpppass=" + (userData.xmpppass != null ? "***" : null));

        Log.d(TAG, "connection.login()");

        this.listener = listener;

        ConnectionConfiguration connConfig = new ConnectionConfiguration(
                userData.xmppserver,
                userData.xmpport,
                userData.xmppservice);

        connConfig.setDebuggerEnabled(true);
        Log.d(TAG, "setDebuggerEnabled");

        Log.d(TAG, "new XMPPConnection");

        this.connection = new XMPPConnection(connConfig);
        Log.d(TAG, "connection.connect()");
        this.connection.connect();

        Log.d(TAG, "connection.addConnectionListener");
        this.connection.addConnectionListener(this);

        Log.d(TAG, "connection.addPacketListener");
        PacketFilter filter = new MessageTypeFilter(Message.Type.chat);
        this.connection.addPacketListener(this, filter);

        // Listeners are registered before login, so they are already in place when the first
        // packets after login arrive.
        try {
            this.connection.login(userData.xmppid, userData.xmpppass);
        } catch (XMPPException e) {
            // The connection listener is removed first, so this disconnect does not call
            // connectionClosed and report offline for a client that never came online.
            this.connection.removeConnectionListener(this);
            this.connection.disconnect();
            throw e;
        }

        listener.handlePushConnectionEvent(true);
    }

    void disconnect() {
        Log.d(TAG, "disconnect()");
        if (this.connection != null) {
            this.connection.disconnect();
        }
    }

    /**
     * Only checks that a connection object exists; nothing is sent here, so true does not mean the
     * server was reached.
     */
    boolean sendKeepAlive() {
        boolean rv;

        if(this.connection == null) {
            rv = false;
            Log.d(TAG, "ignored sendKeepAlive -> this.connection==null");
        } else {
            rv = true;
        }

        return rv;
    }

    @Override
    public void processPacket(Packet packet) {

        // The cast holds because the MessageTypeFilter passes only chat messages; the body goes to
        // the listener unchanged.
        Message message = (Message) packet;
        listener.handlePushMessage(message.getBody());
    }

    @Override
    public void connectionClosed() {
        Log.d(TAG, "connectionClosed()");
        listener.handlePushConnectionEvent(false);
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        // Both connectionClosed and an error close report offline to the listener. The reconnect
        // callbacks just log.
        Log.d(TAG, "connectionClosedOnError()" + e);
        listener.handlePushConnectionEvent(false);
    }

    @Override
    public void reconnectingIn(int i) {
        Log.d(TAG, "reconnectingIn=" + i);
    }

    @Override
    public void reconnectionFailed(Exception e) {
        Log.d(TAG, "reconnectionFailed()" + e);
    }

    @Override
    public void reconnectionSuccessful() {
        Log.d(TAG, "reconnectionSuccessful()");
    }

    /**
     * Receives message bodies and the online state: handlePushConnectionEvent(true) comes from the
     * constructor, and false comes from either close callback.
     */
    interface TaxiPushListener {
        void handlePushMessage(String message);
        void handlePushConnectionEvent(boolean isOnline);
    }
}
