/*
 * Checks the money transfer wire format against MoneyTransferServer. A confirm request is
 * XOR-framed and read back field by field. One socket session then runs the client's requests in
 * order: country list, transfer types, quote, confirm and status. Each answer is read whole by its
 * length header and parsed by TopUpProtocol.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

import moneytransfer.MoneyTransferServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TopUpProtocolTest {

    private static byte[] read(Socket socket) throws Exception {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] head = new byte[4];
        in.readFully(head);
        // Bytes 2 and 3 hold the total length, header included, big-endian: 0x00, 0x0A gives a
        // 10-byte answer, so 6 more bytes are read after the header.
        byte[] answer = Arrays.copyOf(head, (head[2] & 0xff) << 8 | head[3] & 0xff);
        in.readFully(answer, 4, answer.length - 4);
        return answer;
    }

    @Test
    public void requestReadsBackThroughTheXorFraming() throws Exception {
        byte[] packet = PacketBuilder.buildConfirmRequest("secret", "n1", "254700", "ref", "101.50", "100", "Kenya");
        // readRequest undoes the XOR with the random key, so the fields come back as they were
        // built.
        MoneyTransferServer.Request request = MoneyTransferServer.readRequest(new DataInputStream(
                new ByteArrayInputStream(PacketBuilder.xorWithRandomKey(packet))));
        assertEquals(13, request.command);
        // This field carries the Base64 of the auth text joined to the nonce n1.
        assertEquals("secretn1", new String(Base64.getDecoder().decode(request.text(770))));
        assertEquals("254700 ref 101.50 100 Kenya", request.text(804) + " " + request.text(803) + " "
                + request.text(773) + " " + request.text(774) + " " + request.text(807));
    }

    @Test
    public void parsersReadTheServersAnswers() throws Exception {
        MoneyTransferServer server = new MoneyTransferServer(0);
        try (Socket socket = new Socket("localhost", server.getPort())) {
            TopUpProtocol.sendMessage(socket, "1001");
            ArrayList countries = TopUpProtocol.parseCountryList(read(socket));
            assertEquals(3, countries.size());
            assertEquals(2, ((ResultStatus) countries.get(1)).getCode());
            assertEquals("Ghana", ((ResultStatus) countries.get(1)).getMessage());
            assertTrue(TopUpProtocol.nonce.length() > 0);

            // sendMessageWithCode with 3 brings back a type list in UGX whose second operator is
            // Cash pickup.
            TopUpProtocol.sendMessageWithCode(socket, "1001", 3);
            HistoryGroup types = TopUpProtocol.parseBankTypeList(read(socket));
            assertEquals("UGX", types.currency);
            assertEquals("Cash pickup", ((ResultStatus) types.operators.get(1)).getMessage());

            TopUpProtocol.sendMessageWith4Params(socket, "1001", "254700", "100", "ref");
            // The quote for 100 to 254700 costs 101.50, and its transaction number contains the
            // recipient number.
            TopUpAmountResult quote = TopUpProtocol.parseTopupAmount(read(socket));
            assertEquals("Sufficient balance", quote.balanceStatus);
            assertEquals("101.50 100", quote.cost + " " + quote.amount);
            assertTrue(quote.transactionNumber.contains("254700"));

            TopUpProtocol.sendMessageWith6Params(socket, "secret-1001", "254700", quote.transactionNumber,
                    quote.cost, quote.amount, "Kenya");
            TransferDetails result = TopUpProtocol.parseTransactionResponse(read(socket));
            // the auth info, as the packet carries it, stays out of the device log
            String sent = Base64.getEncoder().encodeToString(("secret-1001" + TopUpProtocol.nonce).getBytes());
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                assertFalse(item.msg, item.msg.contains(sent));
            }
            // A confirmed transfer starts at status 2, pending; the status request then reports 1
            // for it and 0 for the unknown id 999.
            assertEquals("2", result.statusId);

            TopUpProtocol.sendMessageArray(socket, new String[] { result.transactionId, "999" }, "1001");
            ArrayList statuses = TopUpProtocol.parseCheckStatusResponse(read(socket));
            assertEquals(result.transactionId + " 1", ((TransferDetails) statuses.get(0))
                    .transactionId + " " + ((TransferDetails) statuses.get(0)).statusId);
            assertEquals("999 0", ((TransferDetails) statuses.get(1)).transactionId + " "
                    + ((TransferDetails) statuses.get(1)).statusId);
        } finally {
            // The server is closed even when an assertion fails.
            server.close();
        }
    }
}
