/*
 * Runs two DialerService instances under Robolectric that reach each other on crossed free ports,
 * with this phone as 1001 sending to 2002. Each test writes a file, sends it through an intent,
 * and polls the messages table, where type 0 is the sent row and 1 the received one, until the
 * expected status appears. Reflection reaches the DatabaseHelper singleton and the service's
 * SIPProvider, to reset state or to drive the FileSenderThread directly.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.elvalio.itelmobiledialer.database.DatabaseHelper;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Two phones on this machine: this one sends through DialerService, the other receives. */
@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {
    private ServiceController<DialerService> phone, otherPhone;
    private File file;

    @Before
    public void setUp() throws Exception {
        // Robolectric gives each test a new application, so the DatabaseHelper singleton is
        // cleared to stop it handing back the previous test's database.
        Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        int port = freePort(), otherPort = freePort();
        // otherPhone is created first, so phone's settings are written last and remain in the
        // preferences when send() runs.
        otherPhone = start("2002", otherPort, port);
        phone = start("1001", port, otherPort);
        file = File.createTempFile("photo", ".jpg");
    }

    @After
    public void tearDown() {
        phone.destroy();
        otherPhone.destroy();
        // Settings.enabled is static and outlives the test, so the refusal test's change is undone
        // here.
        Settings.enabled = true;
    }

    private static int freePort() throws Exception {
        try (DatagramSocket probe = new DatagramSocket(0)) {
            return probe.getLocalPort();
        }
    }

    private static ServiceController<DialerService> start(String user, int localPort, int serverPort) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("user_id", user).putString("sip_host", "localhost")
                .putInt("sip_port", serverPort).putInt("sip_local_port", localPort).commit();
        return Robolectric.buildService(DialerService.class).create();
    }

    private void send() {
        phone.withIntent(new Intent().putExtra("number", "2002").putExtra("path", file.getPath()))
                .startCommand(0, 1);
    }

    /** The status of the message of that type (0 sent, 1 received), -1 where there is none. */
    private static int status(int type) {
        Cursor c = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT status FROM messages WHERE type = ?", new String[] { String.valueOf(type) });
        int status = c.moveToFirst() ? c.getInt(0) : -1;
        c.close();
        return status;
    }

    /**
     * Fails with "timed out" after a minute. Each round runs what is queued on the main looper,
     * then sleeps 50 ms so the service threads can move on.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void fileOfTwoSegmentsArrivesWhole() throws Exception {
        // 1024 * 1024 + 3000 = 1,051,576 bytes, and seed 7 gives the same bytes on every run.
        byte[] content = new byte[1024 * 1024 + 3000];
        new Random(7).nextBytes(content);
        Files.write(file.toPath(), content);
        send();
        await(() -> status(1) == 200 && status(0) == 200);
        // The receiver stores the file under the same name in the public Downloads folder.
        File arrived = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                file.getName());
        assertArrayEquals(content, Files.readAllBytes(arrived.toPath()));
    }

    @Test
    public void refusedFileEndsAt404WithItsToast() throws Exception {
        Files.write(file.toPath(), new byte[] { 1, 2, 3 });
        // With Settings.enabled off, the other phone declines: the sender ends at 404 and shows a
        // toast, and no received row is ever written.
        Settings.enabled = false;
        send();
        await(() -> status(0) == 404 && ShadowToast.getTextOfLatestToast() != null);
        assertEquals(-1, status(1));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("603 Decline"));
    }

    private FileSenderThread fileSender() throws Exception {
        // Reads the private sipProvider field of the sending service to reach its
        // FileSenderThread.
        Field provider = DialerService.class.getDeclaredField("sipProvider");
        provider.setAccessible(true);
        return ((SIPProvider) provider.get(phone.get())).fileSender;
    }

    @Test
    public void fileThatCannotBeOpenedEndsAt404() throws Exception {
        // a folder: it is offered and accepted, but can't be read as a file
        file.delete();
        file.mkdir();
        new File(file, "inside").createNewFile();
        send();
        await(() -> status(0) == 404);
    }

    @Test
    public void fileGoneBeforeTheAnswerEndsAt404() throws Exception {
        otherPhone.destroy(); // no answer comes: the test gives it
        FileSenderThread sender = fileSender();
        Files.write(file.toPath(), new byte[] { 1, 2, 3 });
        send();
        // The offer is out once the sender has an active call id. The file is then deleted and
        // startFileSending is called with that id, so sending begins on a path that no longer
        // exists.
        await(() -> !sender.getActiveCallId().isEmpty());
        file.delete();
        sender.startFileSending(9, new InetSocketAddress("localhost", 9), file.getPath(), "2002",
                sender.getActiveCallId());
        // The sender must end at 404 and clear its active call id.
        await(() -> status(0) == 404 && sender.getActiveCallId().isEmpty());
    }

    @Test
    public void idleSenderThreadEndsWithItsService() throws Exception {
        FileSenderThread sender = fileSender();
        phone.destroy();
        // join waits at most 3 s for the thread to end after the service is destroyed.
        sender.join(3000);
        assertFalse(sender.isAlive());
    }
}
