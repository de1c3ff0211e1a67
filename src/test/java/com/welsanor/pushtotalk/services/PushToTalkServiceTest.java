/*
 * Runs PushToTalkService end to end under Robolectric, with the test as a second member of the
 * multicast group on loopback. The test signs in and sets the group's address and a free port,
 * then hands the service the start intent the app queued. It then checks both directions. A
 * TRANSMIT packet the test sends must come out of AudioTrack as the decoder's PCM. A headset-hook
 * key down, with a fake microphone, must make the service send its own TRANSMIT packet holding the
 * encoder's frame. Key up must be followed by an END packet.
 */
package com.welsanor.pushtotalk.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.KeyEvent;

import com.welsanor.pushtotalk.ptt.utils.AudioDecoder;
import com.welsanor.pushtotalk.ptt.utils.MulticastPacket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.RootApplication;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.util.Arrays;

import com.welsanor.protobuf.InteamProtos;

import standin.RestBackend;
import testsupport.SignIn;
import testsupport.TestFrsipAcuteApplication;
import unnamed.AppUtils;
import unnamed.G711uEncoder;
import unnamed.PttGroup;

/** Push-to-talk, signed in: the group's packets are played, and the headset's button talks to the group. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestFrsipAcuteApplication.class)
public class PushToTalkServiceTest {
    private RestBackend backend;
    /**
     * The test's own socket in the group, used to send the incoming packet and to catch what the
     * phone sends.
     */
    private MulticastSocket group;
    private PushToTalkService service;

    @After
    public void tearDown() {
        // service and group stay null if the test fails before creating them, so only those two
        // closes are guarded.
        if (service != null) {
            service.onDestroy();
        }
        if (group != null) {
            group.close();
        }
        ShadowAudioRecord.clearSource();
        SignIn.tearDown();
        backend.close();
    }

    @Test
    public void groupPacketIsPlayedAndTheHeadsetButtonTalks() throws Exception {
        backend = new RestBackend();
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        AppUtils.setPttLicense(app, true);
        // The system creates the service and hands its binder to those who bind it.
        ServiceController<PushToTalkService> controller = Robolectric.buildService(PushToTalkService.class).create();
        service = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, PushToTalkService.class),
                new ComponentName(app, PushToTalkService.class), service.binder);
        SignIn.throughLoginScreen(backend, "201", "4711");
        // Port 0 makes the OS pick a free UDP port, and the socket closes at once so that port is
        // open to the service and to the test's group socket.
        int port;
        try (DatagramSocket free = new DatagramSocket(0)) {
            port = free.getLocalPort();
        }
        // The PTT server assigns the user's group.
        ((RootApplication) app).setCurrentGroup(new PttGroup("0A", "Lobby", InteamProtos.Group.GroupType.INTERNET, "239.7.7.7", port));
        Intent started = null;
        // Drains every queued start request and keeps the last one whose component is
        // PushToTalkService; any other service's request is dropped.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started = PushToTalkService.class.getName().equals(i.getComponent().getClassName()) ? i : started;
        }
        assertNotNull(started);
        // Runs onStartCommand with that intent, flags 0 and start id 1, as the system would after
        // startService.
        controller.withIntent(started).startCommand(0, 1);

        // Sending and joining on the loopback interface keeps the group traffic on this machine.
        // The 5 s timeout makes a receive fail instead of hanging when no packet comes.
        NetworkInterface lo = NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("239.7.7.7"), port);
        group = new MulticastSocket(port);
        group.setNetworkInterface(lo);
        group.joinGroup(address, lo);
        group.setSoTimeout(5000);

        ByteArrayOutputStream played = new ByteArrayOutputStream();
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> played.write(audio, 0, audio.length));
        byte[] frame = new byte[160];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) (i * 3);
        }
        // The packet is 176 bytes: opcode, group 0x0A, the current Unix seconds, name length 3,
        // "Bob", codec, a zero byte, sequence 1000 and the frame. That is the layout
        // PacketParserTest builds by hand.
        ByteBuffer packet = ByteBuffer.allocate(16 + 160);
        packet.put(MulticastPacket.OpCode.TRANSMIT.getByte()).put((byte) 0x0A).putInt((int) (System.currentTimeMillis() / 1000))
                .put((byte) 3).put("Bob".getBytes()).put(MulticastPacket.CodecType.G711u.getByte()).put((byte) 0).putInt(1000).put(frame);
        group.send(new DatagramPacket(packet.array(), packet.position(), address));
        // 160 decoded samples of two bytes each come to 320 bytes of played audio.
        SignIn.idleUntil(() -> played.size() >= 320);
        short[] expected = AudioDecoder.decode(frame, MulticastPacket.CodecType.G711u);
        // The captured bytes are read as little-endian shorts so that they can be compared sample
        // by sample with the decoder's output.
        ByteBuffer pcm = ByteBuffer.wrap(played.toByteArray()).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        short[] heard = new short[160];
        pcm.asShortBuffer().get(heard);
        assertArrayEquals(expected, heard);

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Each read fills the requested range with 1200 and sleeps 20 ms, so recording delivers
        // frames at a steady pace rather than in a tight loop.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] samples, int offset, int size, boolean blocking) {
                Arrays.fill(samples, offset, offset + size, (short) 1200);
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ignored) {
                }
                return size;
            }
        });
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
        SignIn.idleUntil(() -> service.talking);

        byte[] sent = new byte[512];
        DatagramPacket received = new DatagramPacket(sent, sent.length);
        do { // the group's own packet comes round too; the phone's first talk packet holds one frame
            group.receive(received);
        } while (sent[0] != MulticastPacket.OpCode.TRANSMIT.getByte() || received.getLength() != 186);
        // The group byte and the name come from the PttGroup set above, not from the "Bob" packet
        // the test sent.
        assertEquals(0x0A, sent[2]);
        assertEquals("Lobby", new String(sent, 4, 5));
        short[] talk = new short[160];
        Arrays.fill(talk, (short) 1200);
        // Bytes 23 to 182 must equal the encoder's output for 160 samples of 1200, that is, one
        // whole recorded frame.
        assertArrayEquals(G711uEncoder.encode(talk), Arrays.copyOfRange(sent, 23, 183));

        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK)));
        SignIn.idleUntil(() -> !service.talking);
        // Any TRANSMIT packets still in flight after key up are skipped. If no END arrives, the
        // receive timeout fails the test.
        do {
            group.receive(received);
        } while (sent[0] != MulticastPacket.OpCode.END.getByte());
    }
}
