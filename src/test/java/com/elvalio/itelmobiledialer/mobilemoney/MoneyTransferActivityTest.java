/*
 * Drives MoneyTransferActivity under Robolectric against a MoneyTransferServer on a free port; one
 * test instead feeds the Connector raw bytes from a plain socket. Each test clears the static
 * DatabaseHelper and Connector, starts a server, and writes the user, auth and server settings
 * before any activity is set up. Helpers find the fragment in the page container, render history
 * rows and read their icon resources. The await helper polls until the asynchronous answers have
 * reached the UI. The tests cover the dated history list, the pending status check, the country,
 * quote and confirm steps, and failures to connect.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.database.DatabaseHelper;
import com.elvalio.itelmobiledialer.rupatel.R;
import com.elvalio.itelmobiledialer.topup.CursorAdapterBase;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.text.DateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.function.BooleanSupplier;

import moneytransfer.MoneyTransferServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MoneyTransferActivityTest {
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private MoneyTransferServer server;
    private DatabaseHelper db;
    private MoneyTransferActivity activity;

    /** Static state outlives a test: each test starts with a new database and connection. */
    static void resetStatics() throws Exception {
        Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // disconnect() is called only when a socket exists; the instance is then dropped so no
        // test reuses the previous test's connection.
        if (Connector.instance != null && Connector.instance.getSocket() != null) {
            Connector.instance.disconnect();
        }
        Connector.instance = null;
    }

    @Before
    public void setUp() throws Exception {
        resetStatics();
        server = new MoneyTransferServer(0);
        db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        settings(server.getPort());
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private static void settings(int port) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("user_id", "1001").putString("auth_info", "secret-1001")
                .putString("money_transfer_host", "localhost").putInt("money_transfer_port", port)
                .commit();
    }

    /**
     * Fails with "timed out" after 20 s. Each round sleeps 10 ms of real time for background work,
     * then advances the main looper 20 ms so delayed tasks run too.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.mobile_money_page_container);
    }

    private View find(int id) {
        return activity.findViewById(id);
    }

    private View row(int position) {
        ListView list = (ListView) find(R.id.money_transfer_history);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.pcl_type)).getBackground()).getCreatedFromResId();
    }

    /**
     * Returns -1 while the list or its adapter is not there yet, so a count of 0 is kept apart
     * from a list not yet shown.
     */
    private int listed() {
        ListView list = (ListView) find(R.id.money_transfer_history);
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    private void start() {
        activity = Robolectric.setupActivity(MoneyTransferActivity.class);
    }

    private void openForm() throws InterruptedException {
        find(R.id.new_money_transfer).performClick();
        // The form is ready when the ProgressHolder fragment holds the country spinner and the
        // session has its bank types.
        await(() -> shown() instanceof ProgressHolder && find(R.id.country_list) != null
                && MoneyTransferActivity.sessionManager.bankTypes != null);
    }

    private void quote(String number, String amount) throws InterruptedException {
        ((TextView) find(R.id.recipient_number)).setText(number);
        ((TextView) find(R.id.transfer_amount)).setText(amount);
        ((TextView) find(R.id.reference_number)).setText("rent");
        find(R.id.request_quote_button).performClick();
        await(() -> shown() instanceof ConfirmationFragment && find(R.id.cost) != null);
    }

    @Test
    public void historyListsTransfersUnderDayHeaders() throws Exception {
        long now = System.currentTimeMillis();
        db.insertMoneyTransfer("11", "254700111", "40", "1", now - DAY);
        db.insertMoneyTransfer("12", "254700222", "25", "0", now);
        start();
        // Two transfers on different days give four rows: a header, the newest transfer, a header,
        // then the older one.
        await(() -> listed() == 4);
        ListView list = (ListView) find(R.id.money_transfer_history);
        assertEquals(1, list.getAdapter().getItemViewType(0));
        View newest = row(1);
        assertEquals("254700222", text(newest, R.id.pcl_name));
        // The number fills pcl_name and pcl_number shows Unknown; status 0 draws the failure icon,
        // and status 1, at row 3, the success icon.
        assertEquals("Unknown", text(newest, R.id.pcl_number));
        assertEquals("Amount: 25", text(newest, R.id.pcl_duration));
        assertEquals(R.drawable.ic_mtu_failure, icon(newest));
        assertEquals(R.drawable.ic_mtu_success, icon(row(3)));
        // nothing pending: no status request went out
        assertEquals(null, MoneyTransferActivity.sessionManager.statusList);
    }

    @Test
    public void rowsOfOneDayShareTheirHeader() {
        MatrixCursor cursor = new MatrixCursor(new String[] { "date" });
        // Two rows an hour either side of a fixed noon share one day, and the third is a day
        // earlier. That gives 3 rows + 2 headers = 5 positions, with headers at 0 and 3.
        long noon = new GregorianCalendar(2026, 0, 5, 12, 0).getTimeInMillis();
        for (long date : new long[] { noon + 3600000, noon - 3600000, noon - DAY }) {
            cursor.addRow(new Object[] { date });
        }
        CursorAdapterBase adapter = new CursorAdapterBase(cursor, "date") {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // sectionOffsets counts the headers before each position, so a row's cursor index
                // is position minus offset: 1-1=0, 2-1=1, 4-2=2.
                assertEquals(new int[] { 0, 1, 1, 1, 2 }[position], sectionOffsets.get(position));
                return null;
            }
        };
        assertEquals(5, adapter.getCount());
        for (int position = 0; position < 5; position++) {
            assertEquals(position % 3 == 0 ? 1 : 0, adapter.getItemViewType(position));
            adapter.getView(position, null, null);
        }
        // A header item is its day formatted with the default date format.
        assertEquals(DateFormat.getDateInstance().format(new Date(noon - DAY)), adapter.getItem(3));
    }

    @Test
    public void pendingIdsAreThoseNeitherDoneNorFailed() {
        for (String status : new String[] { "0", "1", "2", "7" }) {
            db.insertMoneyTransfer("10" + status, "254700", "5", status, 0);
        }
        // Of statuses 0, 1, 2 and 7, only 2 and 7 count as pending; 0 and 1 are the failure and
        // success states shown by the history icons.
        assertEquals(Arrays.asList("102", "107"), Arrays.asList(db.getPendingTransactionIds()));
    }

    @Test
    public void pendingTransfersGetTheirStatusOnResume() throws Exception {
        db.insertMoneyTransfer("777", "254700333", "10", "2", System.currentTimeMillis());
        assertEquals(1, db.getPendingTransactionIds().length);
        start();
        // The one pending transfer must be settled by the status check made after the activity
        // starts, leaving no pending id and a failure icon on its row. The server answers 0 for an
        // id it never issued, as TopUpProtocolTest shows with 999.
        await(() -> db.getPendingTransactionIds().length == 0 && listed() == 2
                && icon(row(1)) == R.drawable.ic_mtu_failure);
    }

    @Test
    public void newTransferListsTheCountries() throws Exception {
        start();
        openForm();
        Spinner countries = (Spinner) find(R.id.country_list);
        // The server offers three countries with Kenya first, and the country list leaves a nonce
        // behind in TopUpProtocol.
        assertEquals(3, countries.getCount());
        assertEquals("Kenya", countries.getItemAtPosition(0));
        assertTrue(TopUpProtocol.nonce.length() > 0);
    }

    @Test
    public void choosingACountryLoadsItsTransferTypes() throws Exception {
        start();
        openForm();
        ((Spinner) find(R.id.country_list)).setSelection(1);
        // Position 1 is Ghana, and its types come back with currency GHS and one operator.
        await(() -> "GHS".equals(MoneyTransferActivity.sessionManager.bankTypes.currency));
        assertEquals(1, MoneyTransferActivity.sessionManager.bankTypes.operators.size());
    }

    @Test
    public void quoteOpensTheConfirmationPage() throws Exception {
        start();
        openForm();
        quote("254700444", "100");
        // View.findViewById returns the view itself when the id matches. On this page the number
        // lands in transaction_type and the country in notification_number, and an amount of 100
        // costs 101.50.
        assertEquals("254700444", text(find(R.id.transaction_type), R.id.transaction_type));
        assertEquals("100", text(find(R.id.amount), R.id.amount));
        assertEquals("101.50", text(find(R.id.cost), R.id.cost));
        assertEquals("Kenya", text(find(R.id.notification_number), R.id.notification_number));
    }

    @Test
    public void confirmedTransfersAreLoggedAndSettled() throws Exception {
        start();
        for (int i = 1; i <= 2; i++) {
            openForm();
            quote("25470055" + i, "20");
            find(R.id.confirm_button).performClick();
            Dialog password = ShadowDialog.getLatestDialog();
            assertTrue(password.isShowing());
            ((TextView) password.findViewById(R.id.confirmation_password)).setText("pw");
            password.findViewById(R.id.ok_button).performClick();
            // rows is a final copy of i for the lambda; each confirmed transfer adds one row below
            // the single day header, hence rows + 1.
            final int rows = i;
            await(() -> shown() instanceof MoneyTransferLogFragment && listed() == rows + 1);
        }
        // the status check on return settles the pending transfers
        await(() -> db.getPendingTransactionIds().length == 0
                && icon(row(1)) == R.drawable.ic_mtu_success && icon(row(2)) == R.drawable.ic_mtu_success);
        Cursor log = db.getMoneyTransferLog();
        log.moveToFirst();
        // The log comes newest first, so its first row is the second transfer, 254700552.
        assertEquals("254700552", log.getString(log.getColumnIndex("number")));
        assertEquals("20", log.getString(log.getColumnIndex("amount")));
        log.close();
    }

    @Test
    public void answersArrivingTogetherAreEachHandled() throws Exception {
        // A plain ServerSocket plays the server, so the test controls exactly which bytes arrive
        // in one write; try-with-resources closes it afterwards.
        try (ServerSocket peer = new ServerSocket(0)) {
            Connector.configure("1001", "secret-1001", "localhost", peer.getLocalPort());
            Connector connector = Connector.getInstance(RuntimeEnvironment.getApplication());
            connector.connect();
            // a country list (nonce only) and an empty status list, in one write
            peer.accept().getOutputStream().write(new byte[] { 2, 10, 0, 10, 3, 3, 0, 2, 'n', '1', 2, 14, 0, 4 });
            // Passes only if the connector parses both answers out of that one write.
            await(() -> connector.countries != null && connector.statusList != null);
        }
    }

    @Test
    public void backAndCancelGoBack() throws Exception {
        start();
        find(R.id.cancel_money_transfer).performClick();
        assertTrue(activity.isFinishing());
        // the connection's dialog belongs to the activity that comes next, not to the finished one
        MoneyTransferActivity next = Robolectric.buildActivity(MoneyTransferActivity.class).create().get();
        assertSame(next, ((ContextWrapper) Connector.progressDialog.getContext()).getBaseContext());
        // A fresh activity is started for the back-button check, which needs the confirmation page
        // that quote() opens.
        start();
        openForm();
        quote("254700666", "5");
        find(R.id.back_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unreachableServerShowsTheToasts() throws Exception {
        // The closed server's port is written back, so connecting fails. The pending row makes the
        // status request at start fail with update_failed_alert; a new transfer then fails with
        // connection_closed_alert, and the log page stays shown.
        int port = server.getPort();
        server.close();
        settings(port);
        db.insertMoneyTransfer("888", "254700777", "10", "2", System.currentTimeMillis());
        start();
        await(() -> activity.getString(R.string.update_failed_alert).equals(ShadowToast.getTextOfLatestToast()));
        find(R.id.new_money_transfer).performClick();
        await(() -> activity.getString(R.string.connection_closed_alert).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown() instanceof MoneyTransferLogFragment);
    }
}
