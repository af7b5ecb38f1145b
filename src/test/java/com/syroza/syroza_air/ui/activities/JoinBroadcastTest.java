/*
 * Tests MainActivity's connect flow and AgentSocketClient_Sound's wire format against a loopback
 * ServerSocket. The server's address and port are committed to default preferences before the
 * activity is built. A packet is an 8-byte header followed by its body. The header holds two zero
 * bytes, a little-endian 16-bit command, a little-endian 16-bit body length and two more bytes.
 * send writes packets in that shape, and read takes exact byte counts. Some tests drive the
 * activity through the code field and the connect button and then act as the server on the
 * accepted socket. Others run a client directly on its own thread.
 */
package com.syroza.syroza_air.ui.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.syroza.syroza_air.R;
import com.syroza.syroza_air.data.PacketData;
import com.syroza.syroza_air.libs.MyApplication;
import com.syroza.syroza_air.libs.tcpClient.AgentSocketClient_Sound;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Joining, camera, sound, stream end, chat and leaving: MainActivity runs the client against a
 * ServerSocket on loopback that plays the stream server.
 */
@RunWith(RobolectricTestRunner.class)
public class JoinBroadcastTest {
    private ServerSocket server;
    private ActivityController<MainActivity> controller;
    private MyApplication app;
    private Throwable failure;

    @Before
    public void setUp() throws IOException {
        // Port 0 picks a free port; the 5 s timeout makes accept throw instead of hanging when no
        // client connects.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        server.setSoTimeout(5000);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_address", "127.0.0.1")
                .putString("server_port", String.valueOf(server.getLocalPort())).commit();
        // Built only after the preferences are committed, so the activity reads this server's
        // address.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        app = MyApplication.getInstance();
    }

    @After
    public void tearDown() throws IOException {
        controller.pause().stop().destroy();
        server.close();
    }

    private Socket connect(String code) throws IOException {
        ((EditText) controller.get().findViewById(R.id.connect_code)).setText(code);
        controller.get().findViewById(R.id.connect).performClick();
        // Blocks until the client connects, or throws after the 5 s timeout.
        Socket peer = server.accept();
        peer.setSoTimeout(5000);
        return peer;
    }

    private String status() {
        return ((TextView) controller.get().findViewById(R.id.status)).getText().toString();
    }

    private static byte[] read(Socket peer, int nLength) throws IOException {
        byte[] buffer = new byte[nLength];
        // readFully returns only once exactly nLength bytes have arrived, and throws on end of
        // stream or on timeout.
        new DataInputStream(peer.getInputStream()).readFully(buffer);
        return buffer;
    }

    private static void send(Socket peer, int nCommand, byte[] body) throws IOException {
        OutputStream out = peer.getOutputStream();
        // Only the low 16 bits of the command and the length are written; for example 1969 becomes
        // 0xB1, 0x07.
        out.write(new byte[] {0, 0, (byte) nCommand, (byte) (nCommand >> 8), (byte) body.length, (byte) (body.length >> 8), 0, 0});
        out.write(body);
        out.flush();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            // Running pending main-looper work lets status updates posted from the client thread
            // reach the TextView.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Runs a client on its own thread, as MainActivity's task does, and keeps what it throws. */
    private Thread runClient(AgentSocketClient_Sound client) {
        app.m_strConnectCode = "1";
        Thread thread = new Thread(() -> {
            try {
                client.run();
            } catch (Throwable e) {
                // Kept so a test can assert afterwards that the client thread threw nothing.
                failure = e;
            }
        });
        thread.start();
        return thread;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }

    @Test
    public void joinSendsConnectThenCameraStartAndShowsConnected() throws Exception {
        Socket peer = connect("1234");
        // header: command 3879, body 16, status byte 0, padding; body: MAC, room 1234 little-endian
        byte[] expected = concat(new byte[] {0, 0, 0x27, 0x0F, 16, 0, 0, 0}, "020000000000".getBytes());
        // 1234 is 0x04D2, sent little-endian over four bytes; 8 + 12 + 4 gives the 24 bytes read.
        expected = concat(expected, new byte[] {(byte) 0xD2, 0x04, 0, 0});
        assertArrayEquals(expected, read(peer, 24));
        // Next comes command 0x07B1, which is 1969, with an empty body; 24 + 8 = 32 is why other
        // tests read 32 bytes before acting.
        assertArrayEquals(new byte[] {0, 0, (byte) 0xB1, 0x07, 0, 0, 0, 0}, read(peer, 8));
        waitFor(() -> status().equals("Connected: 1234"));
        assertEquals("1234", app.m_strConnectCode);
    }

    @Test
    public void cameraFrameIsQueuedAndUndecodableOneDropped() throws Exception {
        Socket peer = connect("1");
        Bitmap frame = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The first body cannot be decoded as an image and is dropped; the extra 100 ms wait shows
        // that only the PNG was queued.
        send(peer, 1969, new byte[] {1, 2, 3, 4});
        send(peer, 1969, png.toByteArray());
        waitFor(() -> !app.m_CameraData_Queue.isEmpty());
        Thread.sleep(100);
        assertEquals(1, app.m_CameraData_Queue.size());
        assertEquals(8, ((Bitmap) app.m_CameraData_Queue.peek()).getWidth());
    }

    @Test
    public void mp3IsQueuedRawWhile1890AndUnknownCommandsAreSkipped() throws Exception {
        Socket peer = connect("1");
        send(peer, 1890, new byte[] {9, 9});
        send(peer, 4321, new byte[] {8, 8, 8});
        // The 1890 and 4321 bodies are skipped, and only the 1955 body is queued, as the raw bytes
        // it was sent as.
        send(peer, 1955, new byte[] {5, 6, 7});
        waitFor(() -> !app.m_SoundData_Queue.isEmpty());
        assertArrayEquals(new byte[] {5, 6, 7}, (byte[]) app.m_SoundData_Queue.poll());
        assertTrue(app.m_SoundData_Queue.isEmpty());
    }

    @Test
    public void streamEndStopsTheClient() throws Exception {
        Socket peer = connect("1");
        read(peer, 32);
        // Command 1944 with an empty body ends the stream: status shows Disconnected and the
        // client closes its socket, so read returns -1.
        send(peer, 1944, new byte[0]);
        waitFor(() -> status().equals("Disconnected"));
        assertEquals(-1, peer.getInputStream().read());
    }

    @Test
    public void leavingTheActivityClosesTheSocket() throws Exception {
        Socket peer = connect("1");
        read(peer, 32);
        controller.pause().stop().destroy();
        // A fresh, unstarted controller replaces the destroyed one so that tearDown does not run
        // the lifecycle on the same activity again.
        controller = Robolectric.buildActivity(MainActivity.class);
        assertEquals(-1, peer.getInputStream().read());
    }

    @Test
    public void noServerShowsDisconnected() throws Exception {
        // With the server closed the connection is refused, and the status must turn to
        // Disconnected.
        server.close();
        ((EditText) controller.get().findViewById(R.id.connect_code)).setText("1");
        controller.get().findViewById(R.id.connect).performClick();
        waitFor(() -> status().equals("Disconnected"));
    }

    @Test
    public void emptyCodeConnectsNothing() throws Exception {
        controller.get().findViewById(R.id.connect).performClick();
        assertEquals("Enter the connect code", status());
        server.setSoTimeout(1000);
        try {
            // With an empty code no connection is tried, so accept times out after 1 s; reaching
            // the throw means something connected.
            server.accept();
            throw new AssertionError("connected");
        } catch (SocketTimeoutException expected) {
        }
    }

    @Test
    public void chatIsSentWithA256ByteEucKrBodyCutWhenLonger() throws Exception {
        AgentSocketClient_Sound client = new AgentSocketClient_Sound("127.0.0.1", server.getLocalPort(), (status, message) -> { });
        Thread thread = runClient(client);
        Socket peer = server.accept();
        peer.setSoTimeout(5000);
        read(peer, 32);
        // 200 copies of a Hangul syllable, two EUC-KR bytes each, give 400 bytes, cut to 256; the
        // short text is zero-padded to 256 by Arrays.copyOf.
        String strLong = new String(new char[200]).replace('\0', '가');
        client.m_SendData_Queue.add(new PacketData(1927, strLong));
        client.m_SendData_Queue.add(new PacketData(1927, "안녕"));
        // Command 0x0787 is 1927, and body length 0x0100 is 256.
        byte[] header = {0, 0, (byte) 0x87, 0x07, 0, 1, 0, 0};
        assertArrayEquals(header, read(peer, 8));
        assertArrayEquals(Arrays.copyOf(strLong.getBytes("EUC-KR"), 256), read(peer, 256));
        assertArrayEquals(header, read(peer, 8));
        assertArrayEquals(Arrays.copyOf("안녕".getBytes("EUC-KR"), 256), read(peer, 256));
        client.stopClient();
        thread.join(5000);
    }

    @Test
    public void serverClosingOrAStopWithinAPassEndsTheClientWithOneDisconnect() throws Exception {
        List<Object> statuses = new CopyOnWriteArrayList<>();
        AgentSocketClient_Sound client = new AgentSocketClient_Sound("127.0.0.1", server.getLocalPort(), (status, message) -> statuses.add(status));
        Thread thread = runClient(client);
        Socket peer = server.accept();
        read(peer, 32);
        peer.close();
        thread.join(5000);
        // Liveness is read before stopClient so that the stop cannot hide a client that failed to
        // end on its own.
        boolean bEnded = !thread.isAlive();
        client.stopClient();
        assertTrue(bEnded);
        // A closed peer must produce exactly two status callbacks, 100 then 200.
        assertEquals(Arrays.asList(100, 200), statuses);

        // stands for stopClient from another thread landing just before the pass reads
        client = new AgentSocketClient_Sound("127.0.0.1", server.getLocalPort(), (status, message) -> { }) {
            @Override
            public void Send_Message(PacketData SendPacketData) {
                stopClient();
            }
        };
        thread = runClient(client);
        server.accept();
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertNull(failure);
    }
}
