/*
 * Runs a blocking TCP accept loop on one port, wrapping each accepted socket in a TCPClient that
 * is stored by its socket GUID and run on its own thread. All clients share one message callback,
 * which either relays each message to the other clients through broadcastMessage or hands it,
 * trimmed, to the server's listener. Construct the server, set the listener and broadcast mode,
 * then call run, which blocks until accept fails or the active flag is cleared. disconnect clears
 * that flag and disconnects every stored client.
 */
package com.bravimex.apps.library;

import android.util.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("unused")
public class TCPServer {
    /**
     * Runs one client's run method on a separate thread and logs its GUID when it starts and when
     * run returns.
     */
    static public class SocketThreadTest extends Thread {
        private TCPClient client;

        public SocketThreadTest(TCPClient client) {
            this.client = client;
        }

        public void run() {
            Log.d("Client Thread", this.client.getSocketGuid() + " is running!");

            this.client.run();

            Log.d("Client Thread", this.client.getSocketGuid() + " is dead!");
        }
    }

    public interface OnMessageReceived {
        void messageReceived(String message, String senderGuid);
    }

    private ServerSocket server;
    private int tcpServerId = 0;
    /**
     * Set when binding, accepting or closing fails; callers read it through getBadSocket.
     */
    private boolean badSocket = false;
    private boolean socketActive = false;
    private boolean autoBroadcast = false;
    // Client threads relay through this map while accept adds to it.
    private ConcurrentHashMap<String, TCPClient> connectedClients = new ConcurrentHashMap<String, TCPClient>();
    private OnMessageReceived mMessageListener = null;

    /**
     * With autoBroadcast on, the raw message goes to broadcastMessage, which also notifies the
     * listener; otherwise only the listener gets it. clientId is ignored.
     */
    private TCPClient.OnMessageReceived clientMessageRecieved = new TCPClient.OnMessageReceived() {
        @Override
        public void messageReceived(int clientId, String message, String senderGuid) {
            if( autoBroadcast ) {
                broadcastMessage(message, senderGuid, null);
            } else {
                if( mMessageListener != null ) {
                    mMessageListener.messageReceived(message.trim(), senderGuid);
                }
            }
        }
    };

    /**
     * If the port cannot be bound, the server stays null and badSocket is true.
     */
    public TCPServer( int port ) {
        try {
            this.server = new ServerSocket(port);
        } catch (IOException e) {
            e.printStackTrace();
            this.badSocket = true;
            this.server = null;
        }
    }

    /**
     * Clients are disconnected but stay in the map; the accept loop checks the cleared flag only
     * once accept returns.
     */
    public void disconnect(){
        this.socketActive = false;
        for( TCPClient client : this.connectedClients.values() ){
            client.disconnect();
        }
    }

    /**
     * Blocks the calling thread; any exception during accept or client setup stops the loop, marks
     * badSocket and falls through to closing the server.
     */
    public void run(){
        this.socketActive = true;
        Socket connectedSocket;
        TCPClient client;
        SocketThreadTest thread;

        while(this.socketActive){
            try{
                connectedSocket = this.server.accept();
                client = new TCPClient(connectedSocket);

                String socketGuid = client.getSocketGuid();

                client.setMessageRecievedListener(this.clientMessageRecieved);
                Log.d("Connected", connectedSocket.getInetAddress().toString() + " : " + socketGuid);

                // Stored before its thread starts, so broadcasts can reach it from the start; an
                // equal GUID replaces the earlier entry.
                this.connectedClients.put(socketGuid, client);

                thread = new SocketThreadTest(client);
                thread.start();
            } catch (Exception e) {
                e.printStackTrace();
                this.socketActive = false;
                this.badSocket = true;
            }
        }
        this.socketActive = false;

        // A port that failed to bind left no server to close.
        if (this.server != null) {
            try {
                this.server.close();
            } catch (IOException e) {
                e.printStackTrace();
                this.badSocket = true;
            }
        }
        this.server = null;
    }

    public void broadcastMessage( String message, String senderSocketGuid, String specificGuid ){
        String socketGuid;
        TCPClient client;
        Log.d("Got Message", message);

        if( message == null || senderSocketGuid == null ){
            return;
        }

        for( Iterator<String> guids = this.connectedClients.keySet().iterator(); guids.hasNext(); ){
            socketGuid = guids.next();
            // Skips the sender and, when specificGuid is set, every other GUID: with clients A, B,
            // C, sender A and specific C, only C is sent the message.
            if( socketGuid.contentEquals(senderSocketGuid) ||
                ( specificGuid != null && !socketGuid.contentEquals(specificGuid) ) ){
                continue;
            }

            client = this.connectedClients.get(socketGuid);
            // Clients whose getServerRunning is false are skipped, not removed.
            if( client.getServerRunning() ) {
                client.sendMessage(message);
            }
        }

        // A sender GUID of "server" marks a message from the server itself, which is not passed
        // back to the listener.
        if( !senderSocketGuid.contentEquals("server") && this.mMessageListener != null ){
            this.mMessageListener.messageReceived(message.trim(), senderSocketGuid);
        }
    }

    public boolean getBadSocket(){
        return this.badSocket;
    }

    public int getTcpServerId() {
        return tcpServerId;
    }

    public void setAutoBroadcast(boolean autoBroadcast) {
        this.autoBroadcast = autoBroadcast;
    }

    public void setMessageRecievedListener( OnMessageReceived listener ){
        this.mMessageListener = listener;
    }

    public void setTcpServerId(int tcpServerId) {
        this.tcpServerId = tcpServerId;
    }
}
