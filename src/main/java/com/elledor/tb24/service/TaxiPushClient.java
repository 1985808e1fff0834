/*
 * Keeps an XMPP push channel open using the server, port, service and credentials from a
 * registration reply. The constructor does all the setup in order: it connects, registers itself
 * for connection events and chat messages, logs in and then tells the listener it is connected.
 * Any failure throws out of the constructor, so no client exists without a login. The body of each
 * chat message goes to the listener, and a normal close reports false.
 */
package com.elledor.tb24.service;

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

    /**
     * The callback receiving message bodies and connection state. It is called from the
     * constructor and from Smack callbacks.
     */
    interface TaxiPushListener {
        void handlePushMessage(String message);
        void handlePushConnectionEvent(boolean connected);
    }

    private final static String TAG = "Taxi-Push" ;
    private final XMPPConnection connection;
    private final TaxiPushListener listener;


    TaxiPushClient(TaxiButtonResponse.AndroidPushRegistrationData userData, TaxiPushListener listener) throws XMPPException, InterruptedException {

        // A static Smack setting, so it applies to every connection created afterwards in the
        // process, not only this one.
        SmackConfiguration.setKeepAliveInterval(0);

        Log.d(TAG,"c'tor t="+ Thread.currentThread());
        Log.d(TAG,"getKeepAliveInterval="+ SmackConfiguration.getKeepAliveInterval());
        Log.d(TAG,"getPacketReplyTimeout="+ SmackConfiguration.getPacketReplyTimeout());
        Log.d(TAG,"getVersion="+ SmackConfiguration.getVersion());

        Log.d(TAG,"xmppserver="+ userData.xmppserver);
        Log.d(TAG,"xmpport="+ userData.xmpport);
        Log.d(TAG,"xmppservice="+ userData.xmppservice);

        Log.d(TAG,"xmppid="+ userData.xmppid);
        Log.d(TAG,"xmpppass="+ (userData.xmpppass != null ? "***" : null));

        Log.d(TAG,"connection.login()");

        this.listener = listener;

        ConnectionConfiguration connConfig = new ConnectionConfiguration( userData.xmppserver,
                                                                          userData.xmpport,
                                                                          userData.xmppservice );

        connConfig.setDebuggerEnabled(true);
        Log.d(TAG,"setDebuggerEnabled");

        Log.d(TAG,"new XMPPConnection");
        connection = new XMPPConnection(connConfig);

        Log.d(TAG,"connection.connect()");
        // Connects before the listeners are added and before login. The packet listener is in
        // place before login, so chat messages arriving right after login reach the listener.
        connection.connect();

        Log.d(TAG,"connection.addConnectionListener");
        connection.addConnectionListener(this);

        Log.d(TAG,"connection.addPacketListener");
        // Only chat messages pass, so processPacket receives Message packets only.
        PacketFilter filter = new MessageTypeFilter(Message.Type.chat);
        connection.addPacketListener(this, filter);

        connection.login(userData.xmppid, userData.xmpppass);

        // Reached only when connect and login did not throw.
        listener.handlePushConnectionEvent(true);
    }


    void disconnect() {
        Log.d(TAG,"disconnect()");
        if(connection!=null) {
            connection.disconnect();
        }
    }


    /**
     * Sends nothing. It only reports whether a connection object exists, and that is true for any
     * constructed client because connection is final and set in the constructor.
     */
    boolean sendKeepAlive() {
        if(connection==null) {
            Log.d(TAG,"ignored sendKeepAlive -> this.connection==null");
            return false;
        }
        return true;
    }



    @Override
    public void processPacket(Packet packet) {
        final Message message = (Message) packet;
        // The body may be null for a message without a body, and it is passed on as it is.
        listener.handlePushMessage(   message.getBody()   );
    }


    //------------------- ConnectionListener
    @Override public void connectionClosed() {
        Log.d(TAG,"connectionClosed()");
        // Only a normal close reaches the listener. Error closes and reconnection events below are
        // only logged.
        listener.handlePushConnectionEvent(false);
    }

    @Override public void connectionClosedOnError(Exception e) {
        Log.d(TAG,"connectionClosedOnError()"+e);
    }

    @Override public void reconnectingIn(int time) {
        Log.d(TAG,"reconnectingIn="+time);
    }

    @Override public void reconnectionFailed(Exception e) {
        Log.d(TAG,"reconnectionFailed()"+e);
    }

    @Override public void reconnectionSuccessful() {
        Log.d(TAG,"reconnectionSuccessful()");
    }
}
