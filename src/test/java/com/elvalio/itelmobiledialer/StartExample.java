/*
 * Runs the app's two flows end to end on Robolectric and prints what they leave behind. A money
 * transfer server on a free port is wired in through shared preferences. One transfer is then
 * quoted, confirmed and settled, and the history list is printed row by row. Next, two
 * DialerService instances with crossed SIP ports act as two phones, one sends a file to user 2002,
 * and the messages table is printed once no row is below status 200.
 */
package com.elvalio.itelmobiledialer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.DatabaseHelper;
import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity;
import com.elvalio.itelmobiledialer.rupatel.R;
import com.elvalio.itelmobiledialer.service.DialerService;

import java.io.File;
import java.net.DatagramSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import moneytransfer.MoneyTransferServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, with Robolectric as the Android host: MoneyTransferActivity against the stand-in
 * server, where a user makes one transfer, and its log page; then DialerService, which sends the
 * file named by -Dfile to a second phone on this machine. Run: mvn -q test -Dtest=StartExample -Dfile=README.md
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /**
     * Polls for up to a minute. Each round sleeps 20 ms of real time for background work, then
     * advances the main looper 20 ms so posted and delayed tasks run. When the minute runs out it
     * returns without failing.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean() && System.currentTimeMillis() < end;) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Renders one history row. View type 1 is a day header and yields its text; any other row
     * becomes name | number | time | duration | icon, where icon is the resource entry name of the
     * drawable behind pcl_type.
     */
    private static String row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        if (list.getAdapter().getItemViewType(position) == 1) {
            return text(row, R.id.pcl_header);
        }
        int icon = shadowOf(((ImageView) row.findViewById(R.id.pcl_type)).getBackground()).getCreatedFromResId();
        return "  " + text(row, R.id.pcl_name) + " | " + text(row, R.id.pcl_number) + " | " + text(row, R.id.pcl_time)
                + " | " + text(row, R.id.pcl_duration) + " | " + row.getResources().getResourceEntryName(icon);
    }

    /**
     * Binds UDP port 0 so the system picks a free port, then closes the socket so the service can
     * bind that number.
     */
    private static int freePort() throws Exception {
        try (DatagramSocket probe = new DatagramSocket(0)) {
            return probe.getLocalPort();
        }
    }

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
        // Port 0 lets the server take any free port; getPort() puts the real one into the settings
        // before the activity is set up.
        MoneyTransferServer server = new MoneyTransferServer(0);
        settings.edit().putString("user_id", "1001").putString("auth_info", "secret-1001")
                .putString("money_transfer_host", "localhost").putInt("money_transfer_port", server.getPort()).commit();
        Activity activity = Robolectric.setupActivity(MoneyTransferActivity.class);

        activity.findViewById(R.id.new_money_transfer).performClick();
        idleUntil(() -> activity.findViewById(R.id.request_quote_button) != null
                && MoneyTransferActivity.sessionManager.bankTypes != null);
        ((TextView) activity.findViewById(R.id.recipient_number)).setText("254700123456");
        ((TextView) activity.findViewById(R.id.transfer_amount)).setText("25");
        activity.findViewById(R.id.request_quote_button).performClick();
        idleUntil(() -> activity.findViewById(R.id.confirm_button) != null);
        activity.findViewById(R.id.confirm_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        idleUntil(() -> {
            ListView l = (ListView) activity.findViewById(R.id.money_transfer_history);
            // Position 0 is the day header, so row 1 is the new transfer; waiting until its icon
            // name no longer ends in pending means its status has been settled.
            return l != null && l.getAdapter() != null && l.getAdapter().getCount() > 1 && !row(l, 1).endsWith("pending");
        });
        ListView list = (ListView) activity.findViewById(R.id.money_transfer_history);
        System.out.println("Money transfer log:");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + row(list, i));
        }
        server.close();

        int port = freePort(), otherPort = freePort();
        // The settings are rewritten before each create, so the first service is made as 2002 and
        // the second as 1001, and each one's sip_port is the other's sip_local_port.
        settings.edit().putString("user_id", "2002").putString("sip_host", "localhost")
                .putInt("sip_port", port).putInt("sip_local_port", otherPort).commit();
        Robolectric.buildService(DialerService.class).create();
        settings.edit().putString("user_id", "1001").putInt("sip_port", otherPort).putInt("sip_local_port", port).commit();
        Intent send = new Intent().putExtra("number", "2002")
                .putExtra("path", new File(System.getProperty("file", "README.md")).getAbsolutePath());
        // startCommand(0, 1) delivers the intent carrying the number and the absolute file path to
        // the sending service.
        Robolectric.buildService(DialerService.class, send).create().startCommand(0, 1);
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        String query = "SELECT type, status, body FROM messages";
        // Waits until no message row has a status below 200, the same codes the file transfer
        // tests wait on, such as 200 and 404.
        idleUntil(() -> {
            Cursor c = db.getReadableDatabase().rawQuery(query + " WHERE status < 200", null);
            boolean done = c.getCount() == 0;
            c.close();
            return done;
        });
        System.out.println("File transfer:");
        Cursor messages = db.getReadableDatabase().rawQuery(query, null);
        while (messages.moveToNext()) {
            System.out.println("  " + (messages.getInt(0) == 0 ? "sent" : "received") + " message, status "
                    + messages.getInt(1) + ": " + messages.getString(2));
        }
        messages.close();
    }
}
