/*
 * Builds outgoing requests through PacketBuilder and writes them to the socket after
 * PacketBuilder.xorWithRandomKey, and parses the raw replies that Connector dispatches by message
 * type. Every reply parser walks the same layout: bytes 2 and 3 give the total length, and from
 * offset 4 come parameters made of a 2-byte id, a 2-byte length and that many value bytes, with
 * unknown ids skipped by their length. The static nonce is filled from parameter 771 of a country
 * list reply and goes into the auth, transfer and confirm requests, so those carry whatever nonce
 * the last parsed country list set.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.util.Log;

import java.net.Socket;
import java.util.ArrayList;

public final class TopUpProtocol {

    private static String logTag = "TopUpEngine";
    /**
     * Shared across requests; replaced each time parseCountryList meets parameter 771.
     */
    public static String nonce = "";


    /**
     * Reads a big-endian 16-bit unsigned integer from the buffer.
     */
    private static int readUint16(byte[] buf, int offset) {
        // Example: bytes 0x01 and 0x02 give 256 + 2 = 258; the masks stop negative bytes from
        // sign-extending.
        return ((buf[offset] & 0xFF) << 8) | (buf[offset + 1] & 0xFF);
    }

    // A response is a 4-byte header (type, total length) followed by
    // parameters encoded as id (2 bytes), length (2 bytes) and value.
    public static ArrayList parseCheckStatusResponse(byte[] response) {

        Log.v(logTag, "processCheckTransactionStatusResponse");

        ArrayList returnObject = new ArrayList();
        TransferDetails d = new TransferDetails();

        // Start at the length field; i then points at the first parameter header at offset 4.
        int i = 2;
        int resp_length = readUint16(response, i);
        i += 2;

        byte[] t = null;
        while (i < resp_length) {

            int parameterId = readUint16(response, i);
            int parameterLength;

            i += 2;
            parameterLength = readUint16(response, i);
            i += 2;
            // 784 starts a new record, so a 791 or 795 before any 784 fills the initial empty
            // object.
            if (parameterId == 784) {
                d = new TransferDetails();
                int k = 0;
                t = new byte[parameterLength];
                while (k < parameterLength) {
                    t[k] = response[i];
                    k += 1;
                    i += 1;
                }

                // Decoded with the platform default charset, as are all strings built from reply
                // bytes here.
                d.transactionId = new String(t);

                Log.v(logTag, "Top up ID : " + d.transactionId);

            } else if (parameterId == 791) {

                int k = 0;
                t = new byte[parameterLength];
                while (k < parameterLength) {
                    t[k] = response[i];
                    k += 1;
                    i += 1;
                }

                d.statusId = new String(t);
                Log.v(logTag, "Status id : " + d.statusId);
            } else if (parameterId == 795) {

                int k = 0;
                t = new byte[parameterLength];
                while (k < parameterLength) {
                    t[k] = response[i];
                    k += 1;
                    i += 1;
                }

                d.statusMessage = new String(t);
                // A record is added only when its 795 value arrives, so that parameter must follow
                // the id and status of its record; a record without 795 is not returned.
                returnObject.add(d);
                Log.v(logTag, "Status Message : " + d.statusMessage);
            } else {

                // Unknown ids are skipped by length; the known branches advance i byte by byte
                // while copying.
                i += parameterLength;

            }
        }
        return returnObject;
    }

    /**
     * Only the id is passed here; the next three methods also pass the current nonce.
     */
    public static void sendMessage(Socket socket, String pdialer_id) {
        writeData(socket, PacketBuilder.buildSimpleRequest(pdialer_id));
    }

    public static void sendMessageWithCode(Socket socket, String pdialer_id, int messageType) {
        writeData(socket, PacketBuilder.buildAuthRequest(pdialer_id, nonce, messageType));
    }

    public static void sendMessageWith4Params(Socket socket, String pdialer_id, String number,
            String amount, String reference) {
        writeData(socket, PacketBuilder.buildTransferRequest(pdialer_id, nonce, number, amount, reference
                ));
    }

    public static void sendMessageWith6Params(Socket socket, String pSessionKey,
            String recipientNumber, String transactionNumber, String cost, String amount,
            String country) {

       writeData(socket, PacketBuilder.buildConfirmRequest(pSessionKey, nonce, recipientNumber,
                transactionNumber, cost, amount, country));
    }

    /**
     * Exceptions are logged here and not rethrown, so callers continue as if the write had
     * succeeded.
     */
    private static void writeData(Socket socket, byte[] dataToSend) {
        try {
            Log.i("Sending request"," lenght: "+dataToSend.length);
            byte[] encodedData = PacketBuilder.xorWithRandomKey(dataToSend);
            socket.getOutputStream().write(encodedData);
        } catch (Exception exp) {
            exp.printStackTrace();
            Log.e("Socket closed", "while writing socket closed!!");
        }
    }

    public static void sendMessageArray(Socket socket, String[] pList, String pAuthInfo) {

        byte[] dataToSend = PacketBuilder.buildListRequest(pList, pAuthInfo);
        writeData(socket, dataToSend);

    }

    /**
     * Copies len bytes starting at offset into a new array; len 0 gives an empty array.
     */
    private static byte[] copyBytes(byte[] src, int offset, int len) {
        byte[] temp = new byte[len];
        int k = 0;
        while (k < len) {
            temp[k] = src[offset];
            k += 1;
            offset += 1;
        }
        return temp;
    }

    public static ArrayList parseCountryList(byte[] response) {

        Log.v(logTag, "processCountryListResponse");

        int i = 2;

        int parameterLength;
        int resp_length = readUint16(response, i);

        i += 2;
        ArrayList returnObject = new ArrayList();
        // Loops while i is below the total length from the header; each pass consumes a 4-byte
        // parameter header plus its value.
        while (i < resp_length) {
            int parameterId = readUint16(response, i);

            i += 2;
            parameterLength = readUint16(response, i);
            i += 2;
            if (parameterId == 771) {
                nonce = new String(copyBytes(response, i, parameterLength));
                Log.i(logTag, "nonce : " + nonce);
                i += parameterLength;
            } else if (parameterId == 775) {

                int id = readUint16(response, i);
                // A 775 value is a 2-byte id followed by the name; a length of 7 gives an id and a
                // 5-byte name.
                String name = new String(copyBytes(response, i + 2, parameterLength - 2));
                Log.i(logTag, "Country id : " + id + " <-> Country Name : " + name);
                ResultStatus r = new ResultStatus(id, name);
                returnObject.add(r);
                i += parameterLength;

            } else {

                i += parameterLength;
            }
        }

        return returnObject;
    }

    public static HistoryGroup parseBankTypeList(byte[] response) {

        Log.v(logTag, "processBankTypeListResponse");

        HistoryGroup returnObject = new HistoryGroup();
        ArrayList<ResultStatus> childs = new ArrayList<ResultStatus>();

        int i = 2;
        int parameterLength;

        int resp_length = readUint16(response, i);
        i += 2;
        while (i < resp_length) {

            int parameterId = readUint16(response, i);
            i += 2;
            parameterLength = readUint16(response, i);
            i += 2;

            // 776 holds the currency string for the whole list.
            if (parameterId == 776) {

                returnObject.currency = new String(copyBytes(response, i, parameterLength));
                Log.v(logTag, "Currency : " + returnObject.currency);
                i += parameterLength;

            } else if (parameterId == 785) {

                // Each operator gets a fresh child list, added to topUps at the same position as
                // the operator in operators, so index n of both belongs together; later 787
                // entries fill this list.
                childs = new ArrayList<ResultStatus>();
                int id = readUint16(response, i);
                String name = new String(copyBytes(response, i + 2, parameterLength - 2));
                Log.v(logTag, "Operator Name : " + name);
                ResultStatus r = new ResultStatus(id, name);

                returnObject.operators.add(r);

                returnObject.topUps.add(childs);
                i += parameterLength;

            }

            else if (parameterId == 787) {

                int id = readUint16(response, i);
                String name = new String(copyBytes(response, i + 2, parameterLength - 2));
                Log.v(logTag, "TopUp Name : " + name);
                ResultStatus r = new ResultStatus(id, name);

                // 787 entries seen before any 785 go to the initial list, which is never added to
                // topUps.
                childs.add(r);
                i += parameterLength;

            } else {
                i += parameterLength;
            }
        }

        return returnObject;
    }

    public static TopUpAmountResult parseTopupAmount(byte[] response) {
        TopUpAmountResult returnObject = new TopUpAmountResult();
        Log.v(logTag, "processTopupAmountResponse");

        int i = 2;
        int parameterLength;
        int resp_length = readUint16(response, i);
        i += 2;

        while (i < resp_length) {
            int parameterId = readUint16(response, i);
            i += 2;
            parameterLength = readUint16(response, i);
            i += 2;

            if (parameterId == 792) {
                returnObject.balanceStatus = new String(copyBytes(response, i, parameterLength));
                Log.v(logTag, "Balance Status : " + returnObject.balanceStatus);

            } else if (parameterId == 795) {

                // Parameter 795 is stored as the transaction number here, while the check-status
                // and transaction parsers store it as a status message.
                returnObject.transactionNumber = new String(copyBytes(response, i, parameterLength));
                Log.v(logTag, "Status Message : " + returnObject.transactionNumber);

            } else if (parameterId == 778) {

                returnObject.cost = new String(copyBytes(response, i, parameterLength));
                Log.v(logTag, "Org cost : " + returnObject.cost);

            } else if (parameterId == 774) {

                returnObject.amount = new String(copyBytes(response, i, parameterLength));
                Log.v(logTag, " Amount : " + returnObject.amount);

            }

            // Advancing once after the branches covers known and unknown ids alike; a repeated id
            // overwrites the earlier value.
            i += parameterLength;

        }
        return returnObject;
    }

    public static TransferDetails parseTransactionResponse(byte[] response) {
        Log.v(logTag, "processTransactionResponse");

        TransferDetails returnObject = new TransferDetails();
        int i = 2;

        int parameterLength;
        int resp_length = readUint16(response, i);
        i += 2;

        while (i < resp_length) {
            int parameterId = readUint16(response, i);
            i += 2;

            parameterLength = readUint16(response, i);
            i += 2;
            if (parameterId == 784) {
                returnObject.transactionId = new String(copyBytes(response, i, parameterLength));

                Log.v(logTag, "Transaction ID : " + returnObject.transactionId);

            } else if (parameterId == 791) {
                returnObject.statusId = new String(copyBytes(response, i, parameterLength));
                Log.v(logTag, "Status id : " + returnObject.statusId);
            } else if (parameterId == 795) {
                returnObject.statusMessage = new String(copyBytes(response, i, parameterLength));
                Log.v(logTag, "Status Message : " + returnObject.statusMessage);
            }
            // Same advance as the amount parser; the last value of a repeated id wins.
            i += parameterLength;
        }

        return returnObject;

    }

    /**
     * The type is the first two bytes, big-endian, read before any parsing so Connector can choose
     * the parser.
     */
    public static int getMessageType(byte[] response) {

        return readUint16(response, 0);
    }

}
