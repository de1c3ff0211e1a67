/*
 * Builds an XML registerDevice request holding the user's credentials and the device's Android ID,
 * and sends it over a plain TCP socket on a background thread named "DeviceRegistration". The ID
 * is passed through StringEncryptor.encrypt inside the request, and then the whole request is
 * encrypted again and wrapped in an encrypt element. The first line of the server's reply is
 * logged. Any failure is logged as well, and the socket is closed in either case.
 */
package unnamed;

import android.content.Context;
import android.provider.Settings;

import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Registers this device with the status manager (XML over TCP, see SettingsActivity), so that a
 * remote wipe can reach it. Runs on its own thread; the answer is only logged.
 */
public final class DeviceRegistration {

    private DeviceRegistration() {
    }

    public static void register(final Context context, final String host, final String port,
                                final String username, final String password) {
        // The ID is read on the caller's thread before the worker starts, and a null ID is sent as
        // the encrypted form of an empty string.
        final String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String request = "<request><auth><user>" + username + "</user><password>" + password
                        + "</password></auth><action><name>registerDevice</name><data><device>"
                        + StringEncryptor.encrypt(deviceId == null ? "" : deviceId)
                        + "</device></data></action></request>";
                Socket socket = new Socket();
                try {
                    // The host is trimmed first. A port that is not an integer throws
                    // NumberFormatException, which the catch below logs. The connect waits at most
                    // 15000 ms, which is 15 s.
                    socket.connect(new InetSocketAddress(host.trim(), Integer.parseInt(port)), 15000);
                    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                    // writeBytes keeps only the low eight bits of each char, so each char of the
                    // encrypted text goes out as one byte.
                    out.writeBytes("<request><encrypt>" + StringEncryptor.encrypt(request) + "</encrypt></request>");
                    out.flush();
                    java.io.BufferedReader in = new java.io.BufferedReader(
                            new java.io.InputStreamReader(socket.getInputStream()));
                    // Only the first line of the answer is read and logged; it is null if the
                    // server closes the connection first.
                    Logger2.debug("Device registration answer: %s", in.readLine());
                } catch (Exception e) {
                    Logger2.error(e, "Device registration failed");
                } finally {
                    try {
                        socket.close();
                    } catch (Exception ignored) {
                        // already closed
                    }
                }
            }
        }, "DeviceRegistration").start();
    }
}
