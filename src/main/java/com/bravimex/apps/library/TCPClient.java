package com.bravimex.apps.library;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.UUID;

/**
 * Line-based TCP client. run() blocks the calling thread until its read loop ends.
 */
public class TCPClient {

    // last message received from the server
    private String serverMessage = null;
    // while this is true, the client keeps reading from the socket
    private boolean socketActive = false;
    // used to send messages
    private PrintWriter out;
    // used to read messages from the server
    private BufferedReader in;
    // sends message received notifications
    private OnMessageReceived mMessageListener = null;
    // in order to distinguish between TCP Servers
    private int tcpServerId = 0;
    private Socket socket;
    private String socketGuid;
    private String ipAddress;
    private boolean badSocket = false;

    public boolean getBadSocket() {
        return this.badSocket;
    }

    public TCPClient(String ipAddress, int port) {
        // A random id per client tells connections apart in message callbacks.
        this.socketGuid = UUID.randomUUID().toString();
        this.ipAddress = ipAddress;
        // On failure, badSocket is set and socket stays null; check getBadSocket before calling
        // run().
        try {
            this.socket = new Socket(ipAddress, port);
        } catch (IOException e) {
            e.printStackTrace();
            this.badSocket = true;
            this.socket = null;
        }
        Log.d("New Client", "Client connected with address!");
    }

    public TCPClient(Socket socket) {
        this.socket = socket;
        this.socketGuid = UUID.randomUUID().toString();
        Log.d("New Client", "Client connected with a socket!");
    }

    public String getSocketGuid() {
        return this.socketGuid;
    }

    /**
     * Sends the message entered by client to the server
     *
     * @param message text entered by client
     */
    public void sendMessage(String message) {
        if (ipAddress != null) {
            Log.d("Socket Message", "Sending (" + ipAddress + "): " + message);
        } else {
            Log.d("Socket Message", "Sending: " + message);
        }
        // The writer exists only once run() has started. Before that, or after a write error, the
        // message is logged and dropped.
        if (this.out != null && !this.out.checkError()) {
            this.out.println(message);
            this.out.flush();
        } else {
            Log.e("Socket Message", "SEND FAIL!");
        }
    }

    public void run() {

        this.socketActive = true;

        if (ipAddress != null) {
            Log.d("Socket Start", "Running Socket Client (" + ipAddress + ")");
        } else {
            Log.d("Socket Start", "Running Socket Client from Existing Socket");
        }

        try {
            //sends the message to the server
            this.out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);

            //receives the message which the server sends back
            this.in = new BufferedReader(new InputStreamReader(socket.getInputStream()));


            //in this while the client listens for the messages sent by the server
            while (this.socketActive) {
                // Blocks until a full line arrives.
                this.serverMessage = this.in.readLine();


                // Lines are trimmed before delivery. The listener runs on the thread that called
                // run().
                if (this.serverMessage != null && this.mMessageListener != null) {
                    this.mMessageListener.messageReceived(this.tcpServerId, this.serverMessage.trim(), this.socketGuid);
                }
                Log.d("Client Message", this.serverMessage);
                this.serverMessage = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            this.badSocket = true;
            this.socketActive = false;
        }


        // The socket is closed and released here, so a client cannot run a second time.
        this.socketActive = false;
        try {
            this.socket.close();
        } catch (IOException e) {
            e.printStackTrace();
            this.badSocket = true;
        }
        this.socket = null;

    }

    /**
     * Only clears the flag. Because readLine blocks, the loop stops after the next line arrives or
     * the read fails.
     */
    public void disconnect() {
        this.socketActive = false;
    }

    // Notified for every line received from the server
    public interface OnMessageReceived {
        void messageReceived(int tcpServerId, String message, String socketGuid);
    }


    public void setTcpServerId(int tcpServerId) {
        this.tcpServerId = tcpServerId;
    }

    public int getTcpServerId() {
        return this.tcpServerId;
    }

    public boolean getServerRunning() {
        return this.socketActive;
    }


    public void setMessageRecievedListener(OnMessageReceived mMessageListener) {
        this.mMessageListener = mMessageListener;
    }


}
