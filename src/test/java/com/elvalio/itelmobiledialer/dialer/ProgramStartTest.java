/*
 * Drives LoginActivity through Robolectric. login fills the number and password fields and clicks
 * OK, then awaitStatus turns the main looper until the registration outcome shows. Each test then
 * checks the screen, the saved preferences and the static first-launch flag. The local broadcast
 * manager is dropped before the class and after every test, and the server is started before each
 * test.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import com.elvalio.itelmobiledialer.LocalBroadcasts;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.receiver.SignallingSolution;
import com.zoomtalk.marhaba_76804.R;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/**
 * The program from its start: the login screen registers through the application's SIPProvider
 * with the stand-in server, then media flows.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgramStartTest {
    /** The applications of earlier test classes must not answer this class's start_registration. */
    @BeforeClass
    public static void dropEarlierBroadcastManager() throws Exception {
        LocalBroadcasts.reset();
    }

    @Before
    public void startServer() throws Exception {
        StubServer.ensureRunning();
    }

    @After
    public void dropBroadcastManager() throws Exception {
        LocalBroadcasts.reset();
    }

    /**
     * setup takes the activity through create, start and resume, so its views exist before the
     * fields are filled.
     */
    private LoginActivity login(String number, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.numberfield)).setText(number);
        ((EditText) activity.findViewById(R.id.password_field)).setText(password);
        activity.findViewById(R.id.ok_button).performClick();
        return activity;
    }

    /** Runs the main looper until the status broadcast has finished the screen or shown an alert. */
    private void awaitStatus(LoginActivity activity) throws InterruptedException {
        // Runs at most 100 rounds of 100 ms, about ten seconds. The loop also ends at once when no
        // alert is showing, since null is not a ProgressDialog. Idling runs the broadcasts posted
        // to the main thread.
        for (int i = 0; i < 100 && !activity.isFinishing() && ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void registersOverTcpAndReceivesEchoedMedia() throws Exception {
        LoginActivity activity = login("1001", "secret");
        awaitStatus(activity);
        assertTrue(activity.isFinishing());
        assertFalse(ITelMobileDialerGUI.firstLaunch);
        // A successful login leaves the number under "phone" in the MobileDialer preferences.
        assertEquals("1001", activity.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString("phone", null));
        // Waits up to ten seconds for the first packet to reach the playback queue of the
        // provider's media handler.
        assertNotNull(SIPProvider.getInstance().mediaHandler.playbackQueue.poll(10, java.util.concurrent.TimeUnit.SECONDS));
    }

    @Test
    public void wrongPasswordOverUdpShowsInvalidLoginAndClearsCredentials() throws Exception {
        // Selects signalling solution 1 before the login click starts registration.
        SignallingSolution.setCurrent(1);
        LoginActivity activity = login("1001", "wrong");
        awaitStatus(activity);
        assertFalse(activity.isFinishing());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        // The rejected password is overwritten with an empty string rather than removed, so the
        // key reads "" and not null.
        assertEquals("", activity.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString("password", null));
        assertTrue(ITelMobileDialerGUI.firstLaunch);
    }

    @Test
    public void registersOverTls() throws Exception {
        // Set on the shared singleton before login, so the registration started by the click uses
        // it.
        SIPProvider.getInstance().signallingTls = true;
        LoginActivity activity = login("1001", "secret");
        awaitStatus(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void blankFieldsOnlyToastAndBackAsksToExit() {
        LoginActivity activity = login("", "secret");
        // With a blank number no registration starts. Only the toast appears, and the null
        // password shows that nothing was saved.
        assertEquals(activity.getString(R.string.blank_user_pass_alert), ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString("password", null));
        // Back opens an exit confirmation, and its positive button finishes the activity once the
        // main looper runs.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog exit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
