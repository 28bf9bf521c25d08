/*
 * Holds the single socket session to the top-up server and turns each server reply into parsed
 * fields plus an app-wide broadcast. connect opens the socket to the host and port set by
 * configure and starts a ReaderThread, which feeds each framed reply to handleResponse. That
 * method parses by message type, stores the result in a public field such as countries or
 * amountResult, and broadcasts an action whose receivers read that field back. The static
 * progressDialog is shared with tasks and receivers, which replace and dismiss it.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

public final class Connector {
    private String logTag = "Connector";
    private Socket socket = null;
    private Context context = null;
    public ArrayList countries = null;
    public HistoryGroup bankTypes = null;
    public TopUpAmountResult amountResult = null;
    public TransferDetails transactionResult = null;

    public String message = null;
    public ArrayList statusList = null;
    public static ProgressDialog progressDialog;
    public static boolean configured = false, enabled = true;
    /**
     * Cleared to stop ReaderThread's loop; set again by each successful connect.
     */
    boolean running = true;

    ReaderThread reader = null;

    static Connector instance = null;

    public static String userId = "";
    public static String sessionKey = "";

    private static String host = "";
    private static int port = 0;

    private Connector() {
    }

    /**
     * Returns the one shared instance but makes a new progress dialog and switches the stored
     * context on every call, so the latest caller's context is used for later broadcasts.
     */
    public static Connector getInstance(Context context) {
        if (instance == null) {
            instance = new Connector();
        }
        progressDialog = new ProgressDialog(context);
        instance.context = context;
        return instance;
    }

    /**
     * connect uses the host and port stored here, so configure has to run first; sessionKey
     * becomes the key sent with transfer confirmations.
     */
    public static void configure(String userid, String authInfo, String hostname, int portno) {
        userId = userid;

        sessionKey = authInfo;
        host = hostname;
        port = portno;
        configured = true;
    }

    /**
     * This method will take care of incoming response from server
     * 
     * @param incomingResponse
     */
    public final void handleResponse(byte[] incomingResponse) {

        // Called from ReaderThread, so this switch and every broadcast run off the main thread;
        // receivers get the action and read the matching field from this object.
        int messageType = TopUpProtocol.getMessageType(incomingResponse);
        Intent i = new Intent();
        Log.i(logTag, "Message Type: " + Integer.toHexString(messageType));
        switch (messageType) {



            case 522: {
                countries = TopUpProtocol.parseCountryList(incomingResponse);
                i.setAction("counrty_list_action");
                context.getApplicationContext().sendBroadcast(i);
                break;
            }
            case 258: {
                bankTypes = TopUpProtocol.parseBankTypeList(incomingResponse);
                i.setAction("bank_list_action");
                context.getApplicationContext().sendBroadcast(i);
                break;
            }

            case 524: {
                amountResult = TopUpProtocol.parseTopupAmount(incomingResponse);
                i.setAction("amount_action");
                context.getApplicationContext().sendBroadcast(i);
                break;
            }

            case 525: {
                transactionResult = TopUpProtocol.parseTransactionResponse(incomingResponse);
                i.setAction("money_transfer_action");
                context.getApplicationContext().sendBroadcast(i);
                break;
            }

            case 526: {
                statusList = TopUpProtocol.parseCheckStatusResponse(incomingResponse);
                i.setAction("check_status_action");
                context.getApplicationContext().sendBroadcast(i);
                break;
            }


            case 514: {
                progressDialog.dismiss();
                i.setAction("login_failed_action");
                context.getApplicationContext().sendBroadcast(i);
                break;
            }

            // Any type not listed ends the session: the reader loop stops, the socket closes and
            // the dialog goes away.
            default: {
                Log.d("Unknown Response", Integer.toHexString(messageType));
                running = false;
                disconnect();
                progressDialog.dismiss();
            }
        }
    }

    /**
     * True only when the singleton exists and the socket is open and connected, with neither its
     * input nor its output shut down.
     */
    public final boolean isConnected() {
        return instance != null && socket != null && !socket.isClosed() && socket.isConnected()
                && !socket.isInputShutdown() && !socket.isOutputShutdown();
    }

    /**
     * If the Socket constructor throws, the socket field keeps its previous value and no reader
     * starts, so callers check isConnected afterwards, as the tasks do.
     */
    public final void connect() {
        Log.v("Connect Status", "Connecting to " + host + " on " + port + "...");
        try {
            socket = new Socket(host, port);
            running = true;
            reader = new ReaderThread(this);
            reader.start();
            Log.v("Connect Status", "Connected");
        } catch (IOException e) {
            Log.v("Connect Status", "Not Connected");
            e.printStackTrace();
        }
    }

    public final void disconnect() {
        Log.v("Connect Status", "Clossing Connection " + host + " on " + port + "...");
        try {
            // With no socket the call throws inside the try and is only logged.
            socket.close();
            socket = null;
            Log.v("Connect Status", "Connection Closed");
        } catch (Exception e) {
            Log.v("Connect Status", "Connection not Closed");
            e.printStackTrace();
        }
    }

    public final byte[] readResponse() throws IOException {


        byte[] response = new byte[8192];
        // one answer a read: its header (type, total length), then the rest
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // Bytes 2 and 3 are the big-endian total length including this 4-byte header; for 0x00
        // 0x0C the next call reads 8 more bytes into offset 4.
        in.readFully(response, 0, 4);
        in.readFully(response, 4, (((response[2] & 0xFF) << 8) | (response[3] & 0xFF)) - 4);

        Log.d("Read Completed", "Returnig : " + new String(response));

        return response;
    }

    public final Socket getSocket() {
        return socket;
    }
}
