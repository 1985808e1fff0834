/*
 * Connects to an XMPP server with the push data from a registration response and logs in. It then
 * forwards the body of each incoming chat message to a TaxiPushListener. The listener also gets
 * true once login succeeds, and false when the connection closes normally or on error. The
 * constructor connects and logs in on the calling thread and throws if either step fails, so a
 * constructed client has passed login.
 */
package com.elledor.tb93.service;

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
 * XMPP client that receives push messages and passes them to a listener
 */
public class TaxiPushClient implements PacketListener, ConnectionListener {

    private static final String TAG = "Taxi-Push";
    private final TaxiPushListener listener;
    private final XMPPConnection connection;

    TaxiPushClient(
            TaxiButtonResponse.AndroidPushRegistrationData userData,
            TaxiPushListener listener)
            throws XMPPException, InterruptedException {
        // SmackConfiguration is static, so this interval of 0 applies to every connection created
        // afterwards in the process, not only this one.
        SmackConfiguration.setKeepAliveInterval(0);
        Log.d(TAG, "c'tor t=" + Thread.currentThread());
        Log.d(TAG, "getKeepAliveInterval=" + SmackConfiguration.getKeepAliveInterval());
        Log.d(TAG, "getPacketReplyTimeout=" + SmackConfiguration.getPacketReplyTimeout());
        Log.d(TAG, "getVersion=" + SmackConfiguration.getVersion());
        Log.d(TAG, "xmppserver=" + userData.xmppserver);
        Log.d(TAG, "xmpport=" + userData.xmpport);
        Log.d(TAG, "xmppservice=" + userData.xmppservice);
        Log.d(TAG, "xmppid=" + userData.xmppid);
        // The password is logged as "***" when present, and as null otherwise.
        Log.d(TAG, "xmpppass=" + (userData.xmpppass != null ? "***" : null));
        Log.d(TAG, "connection.login()");
        this.listener = listener;
        final ConnectionConfiguration connConfig = new ConnectionConfiguration(userData.xmppserver, userData.xmpport, userData.xmppservice);
        connConfig.setDebuggerEnabled(true);
        Log.d(TAG, "setDebuggerEnabled");
        Log.d(TAG, "new XMPPConnection");
        this.connection = new XMPPConnection(connConfig);
        Log.d(TAG, "connection.connect()");
        // If connect throws, the exception leaves the constructor before any listener is
        // registered.
        connection.connect();

        Log.d(TAG, "connection.addConnectionListener");
        // Both listeners are registered before login, so chat messages arriving as soon as the
        // session starts already reach processPacket.
        connection.addConnectionListener(this);

        Log.d(TAG, "connection.addPacketListener");
        // Only messages of type chat pass the filter, so other message types and other packets
        // never reach processPacket.
        final PacketFilter filter = new MessageTypeFilter(Message.Type.chat);
        connection.addPacketListener(this, filter);

        try {
            connection.login(userData.xmppid, userData.xmpppass);
        } catch (XMPPException e) {
            // The connection listener is removed before disconnecting, so connectionClosed does
            // not send false to a listener that never received true. The original exception is
            // then rethrown.
            connection.removeConnectionListener(this);
            connection.disconnect();
            throw e;
        }

        // The connected event is sent on the constructing thread, after login has succeeded.
        listener.handlePushConnectionEvent(true);

    }

    void disconnect() {
        Log.d(TAG, "disconnect()");
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * The result only shows whether a connection object exists. No packet is sent here.
     */
    boolean sendKeepAlive() {
        if (connection == null) {
            Log.d(TAG, "ignored sendKeepAlive -> this.connection==null");
            return false;
        }

        return true;
    }

    public void processPacket(final Packet in) {
        // The cast holds because of the chat filter. getBody can be null for a message without a
        // body, and that null is passed on.
        final Message msg = (Message) in;
        listener.handlePushMessage(msg.getBody());
    }

    /**
     * A normal close and a close on error report disconnected. The reconnect callbacks below only log.
     */
    public void connectionClosed() {
        Log.d(TAG, "connectionClosed()");
        listener.handlePushConnectionEvent(false);
    }

    public void connectionClosedOnError(final Exception e) {
        Log.d(TAG, "connectionClosedOnError()" + e);
        listener.handlePushConnectionEvent(false);
    }

    public void reconnectingIn(final int i) {
        Log.d(TAG, "reconnectingIn=" + i);
    }

    public void reconnectionFailed(final Exception e) {
        Log.d(TAG, "reconnectionFailed()" + e);
    }

    public void reconnectionSuccessful() {
        Log.d(TAG, "reconnectionSuccessful()");
    }

    /**
     * handlePushConnectionEvent(true) runs on the thread that constructs the client. The remaining
     * calls come from the connection's own callbacks.
     */
    interface TaxiPushListener {
        /**
         * true after a successful login, false after a normal close or a close on error.
         */
        void handlePushConnectionEvent(boolean connectedOrDisconnected);

        void handlePushMessage(String msg);

    }
}
