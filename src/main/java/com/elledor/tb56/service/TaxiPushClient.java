/*
 * Opens one XMPP session from the push settings of a registration and forwards what arrives to a
 * TaxiPushListener. The constructor connects, registers itself as connection and chat-message
 * listener, logs in and then reports connected. If login fails, the connection is dropped and the
 * exception rethrown, so the listener hears true only after a successful login. After that, each
 * chat message body goes to handlePushMessage and each close, clean or on error, to
 * handlePushConnectionEvent(false), while reconnect callbacks are only logged.
 */
package com.elledor.tb56.service;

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
 * The XMPP push connection to the server.
 */
public class TaxiPushClient implements PacketListener, ConnectionListener {

    private static final String TAG = "Taxi-Push";

    /**
     * Both methods are invoked from this class's Smack callbacks, and handlePushConnectionEvent
     * also once from the constructor with true.
     */
    interface TaxiPushListener {
        void handlePushMessage(final String message);

        void handlePushConnectionEvent(boolean connected);
    }

    private final XMPPConnection xmppConnection;
    private final TaxiPushListener listener;


    // maintain the connections to the push service (if you need to reuse the connection):
    TaxiPushClient(final TaxiButtonResponse.AndroidPushRegistrationData pushSettings, final TaxiPushListener listener)
            throws XMPPException, InterruptedException {
        // This is a static Smack setting, so it applies to every connection created afterwards,
        // not just this one.
        SmackConfiguration.setKeepAliveInterval(0);

        Log.d(TAG, "c'tor t="+Thread.currentThread());
        Log.d(TAG, "getKeepAliveInterval="+SmackConfiguration.getKeepAliveInterval());
        Log.d(TAG, "getPacketReplyTimeout="+SmackConfiguration.getPacketReplyTimeout());
        Log.d(TAG, "getVersion="+SmackConfiguration.getVersion() );

        Log.d(TAG, "xmppserver="+pushSettings.xmppserver);
        Log.d(TAG, "xmpport="+pushSettings.xmpport);
        Log.d(TAG, "xmppservice="+pushSettings.xmppservice);
        Log.d(TAG, "xmppid="+pushSettings.xmppid);
        // The password is logged as *** when present, so only its presence shows in the log.
        Log.d(TAG, "xmpppass="+(pushSettings.xmpppass == null ? null : "***"));
        Log.d(TAG, "connection.login()");

        this.listener = listener;
        // Server, port and service come straight from the registration; a registration without
        // xmpport yields port 0 here.
        final ConnectionConfiguration connConfig = new ConnectionConfiguration(pushSettings.xmppserver, pushSettings.xmpport, pushSettings.xmppservice);
        connConfig.setDebuggerEnabled( true );
        Log.d(TAG, "setDebuggerEnabled");

        Log.d(TAG, "new XMPPConnection");
        xmppConnection = new XMPPConnection(connConfig);
        Log.d(TAG, "connection.connect()");
        // connect must come before login; the listeners are attached in between so close events
        // and chat messages are caught as soon as the session is authenticated.
        xmppConnection.connect();
        Log.d(TAG, "connection.addConnectionListener");
        xmppConnection.addConnectionListener(this);

        Log.d(TAG, "connection.addPacketListener");
        // Only chat-type messages reach processPacket, which is why the cast to Message there
        // holds.
        final PacketFilter filter = new MessageTypeFilter(Message.Type.chat);
        xmppConnection.addPacketListener(this, filter);
        try {
            xmppConnection.login(pushSettings.xmppid, pushSettings.xmpppass);
        } catch (XMPPException e) {
            // Closing here keeps a failed login from leaving the socket open; the caller still
            // receives the original XMPPException.
            xmppConnection.disconnect();
            throw e;
        }

        // send signedIn-message:
        listener.handlePushConnectionEvent(true);

    }

    void disconnect() {
        Log.d(TAG, "disconnect()");
        if (xmppConnection != null)
            xmppConnection.disconnect();
    }

    /**
     * Reports only whether a connection object exists; nothing is sent to the server here.
     */
    boolean sendKeepAlive() {
        if (xmppConnection == null) {
            Log.d(TAG, "ignored sendKeepAlive -> this.connection==null");
            return false;
        }
        return true;
    }

    //-------[ PacketListener:]-------------------------------------

    @Override
    public void processPacket(final Packet packet) {
        final Message message = (Message) packet;

        // Only the body is passed on; sender, type and any other message fields are dropped.
        listener.handlePushMessage(message.getBody());
    }

    //-------[ ConnectionListener:]-------------------------------------

    @Override
    public void connectionClosed() {
        Log.d(TAG, "connectionClosed()");
        // Reports disconnected, so the listener handles a clean close the same way as a close on
        // error.
        listener.handlePushConnectionEvent(false);
    }

    /*
    Called if the connection to the server is lost or the connection is closed by error
    param e - The exception
    */
    @Override
    public void connectionClosedOnError(final Exception e) {
        // Logged, and the listener hears false as it does from connectionClosed.
        Log.d(TAG, "connectionClosedOnError()"+e);
        listener.handlePushConnectionEvent(false);
    }

    @Override
    public void reconnectingIn(int time) {
        Log.d(TAG, "reconnectingIn=" + time);
    }

    @Override
    public void reconnectionFailed(Exception e) {
        Log.d(TAG, "reconnectionFailed()" + e);
    }

    @Override
    public void reconnectionSuccessful() {
        // Reconnection is only logged; the listener gets no true after a reconnect, so it keeps
        // the false from the close that came before.
        Log.d(TAG, "reconnectionSuccessful()");
    }

}
