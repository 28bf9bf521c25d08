/*
 * Runs a small TCP server that serves each accepted connection on its own thread, reading requests
 * XOR-masked with a key sent at their head and answering each with a typed reply built from
 * id-length-value fields. readRequest unmasks the four-byte head and then the payload with the
 * same key, continuing the key position from offset 4, and splits the payload into fields. Next,
 * answer dispatches on the command while holding a lock on the user map. A nonce handed out by
 * command 10 must be sent back, Base64-encoded after the user id or auth info, before commands 1,
 * 12 and 13 can succeed. Transfers that command 13 records as pending turn to done the first time
 * command 14 polls them.
 */
package moneytransfer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the money-transfer server, which can't be had: a small working server on TCP with
 * its own users, countries and fee. It reads requests as the app's PacketBuilder writes them
 * (key length and key at the head, XOR; header 1, command, payload length; fields as id, length,
 * value) and answers as the app's TopUpProtocol reads (type, total length, fields).
 *
 * Start: {@code java moneytransfer.MoneyTransferServer <port>}.
 */
public final class MoneyTransferServer implements Runnable {

    static final class User {
        final String id;
        final String authInfo;
        BigDecimal balance;
        String nonce = null;

        User(String id, String authInfo, String balance) {
            this.id = id;
            this.authInfo = authInfo;
            this.balance = new BigDecimal(balance);
        }
    }

    static final class Country {
        final int id;
        final String name;
        final String currency;
        final String[] transferTypes;

        Country(int id, String name, String currency, String... transferTypes) {
            this.id = id;
            this.name = name;
            this.currency = currency;
            this.transferTypes = transferTypes;
        }
    }

    static final BigDecimal FEE = new BigDecimal("1.50");
    static final Map<Integer, Country> COUNTRIES = new LinkedHashMap<>();

    static {
        for (Country c : new Country[] { new Country(1, "Kenya", "KES", "Mobile wallet", "Bank account"),
                new Country(2, "Ghana", "GHS", "Mobile wallet"),
                new Country(3, "Uganda", "UGX", "Mobile wallet", "Cash pickup") }) {
            COUNTRIES.put(c.id, c);
        }
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final ServerSocket serverSocket;
    private final Random random = new Random();
    private final AtomicInteger nextTransactionId = new AtomicInteger(5000);
    /** Status of each transaction: 2 pending, 1 done, 0 failed. */
    private final Map<String, Integer> transactions = new ConcurrentHashMap<>();

    public MoneyTransferServer(int port) throws IOException {
        for (User u : new User[] { new User("1001", "secret-1001", "500.00"),
                new User("1002", "secret-1002", "5.00") }) {
            users.put(u.id, u);
        }
        serverSocket = new ServerSocket(port);
        new Thread(this, "MoneyTransferServer").start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    public static void main(String[] args) throws IOException {
        MoneyTransferServer server = new MoneyTransferServer(Integer.parseInt(args[0]));
        System.out.println("money-transfer stand-in listening on port " + server.getPort());
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try {
                Socket client = serverSocket.accept();
                new Thread(() -> serve(client)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                Request request = readRequest(in);
                out.write(answer(request));
                out.flush();
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    /** A decoded request: its command and its fields in order. */
    public static final class Request {
        public int command;
        final List<Integer> ids = new ArrayList<>();
        final List<byte[]> values = new ArrayList<>();

        public String text(int id) {
            int i = ids.indexOf(id);
            return i < 0 ? "" : new String(values.get(i), StandardCharsets.UTF_8);
        }

        List<String> texts(int id) {
            List<String> all = new ArrayList<>();
            for (int i = 0; i < ids.size(); i++) {
                if (ids.get(i) == id) {
                    all.add(new String(values.get(i), StandardCharsets.UTF_8));
                }
            }
            return all;
        }
    }

    public static Request readRequest(DataInputStream in) throws IOException {
        int low = in.readUnsignedByte();
        int high = in.readUnsignedByte();
        byte[] key = new byte[low | high << 8];
        key[0] = (byte) low;
        key[1] = (byte) high;
        in.readFully(key, 2, key.length - 2);
        byte[] head = new byte[4];
        in.readFully(head);
        xor(head, key, 0);
        byte[] payload = new byte[(head[2] & 0xff) << 8 | head[3] & 0xff];
        in.readFully(payload);
        xor(payload, key, 4);
        Request request = new Request();
        request.command = head[1];
        for (int i = 0; i + 4 <= payload.length;) {
            int id = (payload[i] & 0xff) << 8 | payload[i + 1] & 0xff;
            int length = (payload[i + 2] & 0xff) << 8 | payload[i + 3] & 0xff;
            request.ids.add(id);
            byte[] value = new byte[length];
            System.arraycopy(payload, i + 4, value, 0, length);
            request.values.add(value);
            i += 4 + length;
        }
        return request;
    }

    private static void xor(byte[] data, byte[] key, int offset) {
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[(offset + i) % key.length];
        }
    }

    /** An answer under construction: fields as id, length, value. */
    static final class Answer {
        private final ByteArrayOutputStream fields = new ByteArrayOutputStream();

        Answer field(int id, byte[] value) {
            fields.write(id >> 8);
            fields.write(id);
            fields.write(value.length >> 8);
            fields.write(value.length);
            fields.writeBytes(value);
            return this;
        }

        Answer field(int id, String value) {
            return field(id, value.getBytes(StandardCharsets.UTF_8));
        }

        Answer numbered(int id, int number, String name) {
            byte[] text = name.getBytes(StandardCharsets.UTF_8);
            byte[] value = new byte[2 + text.length];
            value[0] = (byte) (number >> 8);
            value[1] = (byte) number;
            System.arraycopy(text, 0, value, 2, text.length);
            return field(id, value);
        }

        byte[] bytes(int type) {
            int total = 4 + fields.size();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(type >> 8);
            out.write(type);
            out.write(total >> 8);
            out.write(total);
            out.writeBytes(fields.toByteArray());
            return out.toByteArray();
        }
    }

    byte[] answer(Request request) {
        synchronized (users) {
            switch (request.command) {
                case 10: {
                    User user = users.get(request.text(769));
                    if (user == null) {
                        return new Answer().bytes(514);
                    }
                    user.nonce = Long.toHexString(random.nextLong());
                    Answer answer = new Answer().field(771, user.nonce);
                    for (Country c : COUNTRIES.values()) {
                        answer.numbered(775, c.id, c.name);
                    }
                    return answer.bytes(522);
                }
                case 1: {
                    User user = signedIn(request, false);
                    int i = request.ids.indexOf(799);
                    Country country = i < 0 ? null : COUNTRIES.get(request.values.get(i)[0] & 0xff);
                    if (user == null || country == null) {
                        return new Answer().bytes(514);
                    }
                    Answer answer = new Answer().field(776, country.currency);
                    for (int t = 0; t < country.transferTypes.length; t++) {
                        answer.numbered(785, t + 1, country.transferTypes[t]);
                    }
                    return answer.bytes(258);
                }
                case 12: {
                    User user = signedIn(request, false);
                    if (user == null) {
                        return new Answer().bytes(514);
                    }
                    BigDecimal amount = parse(request.text(774));
                    if (amount == null) {
                        return new Answer().field(792, "Invalid amount").field(795, "Enter an amount")
                                .bytes(524);
                    }
                    BigDecimal cost = amount.add(FEE);
                    boolean covered = user.balance.compareTo(cost) >= 0;
                    return new Answer().field(792, covered ? "Sufficient balance" : "Insufficient balance")
                            .field(795, "Send " + amount + " to " + request.text(804) + ", fee " + FEE)
                            .field(778, cost.toPlainString()).field(774, amount.toPlainString()).bytes(524);
                }
                case 13: {
                    User user = signedIn(request, true);
                    if (user == null) {
                        return new Answer().bytes(514);
                    }
                    String id = String.valueOf(nextTransactionId.incrementAndGet());
                    BigDecimal cost = parse(request.text(773));
                    int status;
                    String message;
                    if (cost == null) {
                        status = 0;
                        message = "Invalid amount";
                    } else if (user.balance.compareTo(cost) < 0) {
                        status = 0;
                        message = "Insufficient balance";
                    } else {
                        user.balance = user.balance.subtract(cost);
                        status = 2;
                        message = "Transfer to " + request.text(804) + " accepted";
                    }
                    transactions.put(id, status);
                    return new Answer().field(784, id).field(791, String.valueOf(status)).field(795, message)
                            .bytes(525);
                }
                case 14: {
                    Answer answer = new Answer();
                    for (String id : request.texts(784)) {
                        Integer status = transactions.get(id);
                        if (status != null && status == 2) {
                            status = 1;
                            transactions.put(id, status);
                        }
                        answer.field(784, id).field(791, String.valueOf(status == null ? 0 : status))
                                .field(795, status == null ? "Unknown transaction" : status == 1 ? "Done" : "Failed");
                    }
                    return answer.bytes(526);
                }
                default:
                    return new Answer().bytes(514);
            }
        }
    }

    /** The user whose id (or auth info) followed by the nonce the server gave is the credentials field. */
    private User signedIn(Request request, boolean byAuthInfo) {
        String credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(request.text(770)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        for (User user : users.values()) {
            String name = byAuthInfo ? user.authInfo : user.id;
            if (user.nonce != null && credentials.equals(name + user.nonce)) {
                return user;
            }
        }
        return null;
    }

    private static BigDecimal parse(String amount) {
        try {
            BigDecimal value = new BigDecimal(amount.trim());
            return value.signum() > 0 ? value : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
