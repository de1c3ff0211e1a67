/*
 * Drives the settings tab's Scan QR action twice with the same web login code and checks the
 * outcome against a test REST backend. The first scan must finish the scanner with RESULT_OK and
 * record the signed-in user against the code. The second must leave the scanner open behind a
 * "Login failed" dialog, with the record unchanged. scan() skips the camera: it clicks the tile,
 * builds the QrScannerActivity that MainActivity started, and hands it a decoded Result. tearDown
 * releases the sign-in helpers and closes the backend after each test.
 */
package com.welsanor.settings.v2.web.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.welsanor.frsipacute.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.FragmentsAvailable;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.RestBackend;
import testsupport.SignIn;
import testsupport.TestFrsipAcuteApplication;
import unnamed.PermissionChecker;
import welsanor.com.root.R;

/** Settings, Scan QR, signed in from the launcher: the code a web page's login shows is approved once. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestFrsipAcuteApplication.class)
public class QrWebLoginTest {

    /**
     * JUnit 4 builds a new test instance per test method, so each test gets its own backend.
     */
    private final RestBackend backend = new RestBackend();

    public QrWebLoginTest() throws Exception {
    }

    @After
    public void tearDown() {
        SignIn.tearDown();
        backend.close();
    }

    @Test
    public void aWebPagesCodeIsApprovedOnceAndRefusedWhenScannedAgain() {
        // A device has a playable notification tone (the settings tab shows its title).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // Signs in as user 201 through the real login screen; 201 is the value the web login
        // record must hold after the approval.
        MainActivity main = SignIn.throughLoginScreen(backend, "201", "4711");
        // Grants the permission set PermissionChecker returns for 1 before the scanner is ever
        // opened.
        shadowOf(main.getApplication()).grantPermissions(PermissionChecker.getPermissions(1));
        SignIn.tapTab(main, FragmentsAvailable.SETTINGS);
        // The backend issues the code; the same string is scanned and then used as the key into
        // webLogins.
        String code = backend.account.webPageLogin();

        QrScannerActivity scanner = scan(main, code);
        // The scanner finishing is the signal that the first scan's handling has completed.
        SignIn.idleUntil(scanner::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("201", backend.account.webLogins.get(code));

        // The repeat scan goes through a second, freshly built scanner, not the finished one.
        QrScannerActivity again = scan(main, code);
        // The condition needs both a dialog and a txtCancel view in it, so an unrelated latest
        // dialog does not end the wait.
        SignIn.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.txtCancel) != null);
        Dialog refused = ShadowDialog.getLatestDialog();
        assertTrue(refused.isShowing());
        // The message view is the first child of the cancel button's grandparent, so this lookup
        // depends on how the dialog's layout nests.
        TextView message = (TextView) ((ViewGroup) refused.findViewById(R.id.txtCancel).getParent().getParent()).getChildAt(0);
        assertEquals("Login failed", message.getText().toString());
        // A refused code keeps the scanner open, and the first approval's record is left as it
        // was.
        assertFalse(again.isFinishing());
        assertEquals("201", backend.account.webLogins.get(code));
    }

    /** Taps Scan QR and hands the scanner the text its camera decoded from the web page's QR. */
    private static QrScannerActivity scan(MainActivity main, String text) {
        main.findViewById(R.id.llScanQRCode).performClick();
        // Idling runs the click's work so the started intent exists before nextStarted reads it.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric does not launch started activities by itself, so the scanner is built and
        // set up from the intent MainActivity fired.
        QrScannerActivity scanner = Robolectric.buildActivity(QrScannerActivity.class,
                SignIn.nextStarted(main, QrScannerActivity.class)).setup().get();
        // Only the text and QR_CODE format are set; raw bytes and result points are null.
        scanner.handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
        return scanner;
    }
}
