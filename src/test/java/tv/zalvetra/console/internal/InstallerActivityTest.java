/*
 * Robolectric tests of FrameworkInstallerActivity, whose dialog is chosen by the display_state and
 * is_update extras and whose buttons act through FrameworkInstallerService, registered in the
 * app's own package. show builds the activity from those extras and runs the host so the binding
 * and dialog appear; dialog() returns the latest AlertDialog, whose buttons the tests click.
 * Expected texts are looked up by key in the "strings" table, so the wording checks follow that
 * table. The tests cover installing and coming back, the wording of each state, buttons pressed
 * while the binding is down, a service whose install throws, unbinding on pause and key handling.
 */
package tv.zalvetra.console.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.RemoteException;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import tv.zalvetra.console.host.ConsoleHost;
import tv.zalvetra.console.internal.resources.ButtonNames;
import tv.zalvetra.console.service.iap.IapService;

@RunWith(RobolectricTestRunner.class)
public class InstallerActivityTest {
    /**
     * Expected texts are looked up by key at Locale.ROOT.
     */
    private final ButtonNames strings = ButtonNames.load("strings", Locale.ROOT);
    private ConsoleHost host;

    @Before
    public void setUp() {
        host = new ConsoleHost();
        host.registerService(host.app.getPackageName(), FrameworkInstallerService.class);
        // The first test goes through the launcher, which also needs the framework's IAP service.
        host.registerService(ConsoleHost.FRAMEWORK_PACKAGE, IapService.class);
    }

    /**
     * display_state picks the dialog and is_update switches the wording to update text. The
     * always-true runUntil only lets pending work run before the controller is returned.
     */
    private ActivityController<FrameworkInstallerActivity> show(int displayState, boolean isUpdate)
            throws InterruptedException {
        Intent intent = new Intent(host.app, FrameworkInstallerActivity.class)
                .putExtra("display_state", displayState)
                .putExtra("is_update", isUpdate);
        ActivityController<FrameworkInstallerActivity> controller =
                Robolectric.buildActivity(FrameworkInstallerActivity.class, intent).setup();
        host.runUntil(() -> true);
        return controller;
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void installThenComingBackEndsTheCheckAndClosesTheScreen() throws Exception {
        host.declareLauncher(".Game");
        // No framework is installed yet, so the launcher's check starts the installer screen; that
        // started intent is then used to build the screen.
        MainWrapperActivity launcher = Robolectric.buildActivity(MainWrapperActivity.class).setup().get();
        host.runUntil(() -> shadowOf(host.app).peekNextStartedActivity() != null);
        ActivityController<FrameworkInstallerActivity> screen = Robolectric.buildActivity(
                FrameworkInstallerActivity.class, shadowOf(host.app).getNextStartedActivity()).setup();
        host.runUntil(() -> dialog() != null);

        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Install shows a progress dialog and starts the system installer with a package-archive
        // view intent whose path ends in the framework asset name.
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Intent installer = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue(installer.getData().getPath().endsWith("/" + InstallMethodFactory.FRAMEWORK_ASSET));

        // The system installer installs the framework; the user comes back.
        host.installFramework(7, System.currentTimeMillis());
        // Pausing and resuming the screen plays the return from the system installer; afterwards
        // Game is started and both the screen and the launcher finish.
        screen.pause().resume();

        assertTrue(host.runUntil(() -> shadowOf(host.app).peekNextStartedActivity() != null));
        assertEquals("tv.zalvetra.console.Game",
                shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(host.runUntil(() -> screen.get().isFinishing()));
        assertTrue(host.runUntil(launcher::isFinishing));
    }

    @Test
    public void promptWordingFollowsIsUpdate() throws Exception {
        // State 1 is the install prompt: with is_update false it shows the install-required
        // message and an "install" positive button, and with true the update-required message.
        show(1, false);
        assertEquals(strings.getString("framework_install_required_message"),
                shadowOf(dialog()).getMessage());
        assertEquals(strings.getString("install"),
                dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText());

        show(1, true);
        assertEquals(strings.getString("framework_update_required_message"),
                shadowOf(dialog()).getMessage());
    }

    @Test
    public void failureScreenExplainsAndItsOkFinishes() throws Exception {
        // State 4 is the failure screen: OK does not finish it during the click itself, only once
        // the host runs.
        ActivityController<FrameworkInstallerActivity> controller = show(4, false);
        FrameworkInstallerActivity activity = controller.get();
        assertEquals(strings.getString("framework_install_failed_prompt_title"), shadowOf(dialog()).getTitle());
        assertEquals(strings.getString("install_required_cannot_continue_message"),
                shadowOf(dialog()).getMessage());

        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(activity.isFinishing());
        assertTrue(host.runUntil(activity::isFinishing));
        // Ended without a finish broadcast: its finish receiver goes with it.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(host.app).getReceiversForIntent(new Intent("finish")).isEmpty());

        // With is_update true the failure text becomes the update variant.
        show(4, true);
        assertEquals(strings.getString("update_required_cannot_continue_message"),
                shadowOf(dialog()).getMessage());
    }

    @Test
    public void buttonsPressedBeforeTheServiceConnectsWaitForIt() throws Exception {
        FrameworkInstallerService installer = host.registerService(host.app.getPackageName(),
                FrameworkInstallerService.class);
        FrameworkInstallerActivity activity = show(1, false).get();
        // The binding is down when cancel is pressed and comes back a moment later.
        activity.onServiceDisconnected(null);
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper makes the click run while still disconnected, so the cancel has
        // to be held until the reconnect below.
        shadowOf(Looper.getMainLooper()).idle();
        activity.onServiceConnected(null, installer.onBind(new Intent()));
        // The cancel reaches the service, whose finish broadcast closes the screen.
        assertTrue(host.runUntil(activity::isFinishing));

        // A service that never connects: the screen closes.
        host.removeService(host.app.getPackageName(), FrameworkInstallerService.class.getName());
        activity = show(1, false).get();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(activity::isFinishing));
    }

    @Test
    public void installTheServiceCannotTakeClosesTheScreen() throws Exception {
        // Binds the screen's service intent to an inline stub whose install throws RemoteException
        // and whose other methods do nothing.
        shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(host.app, FrameworkInstallerService.class),
                new ComponentName(host.app, FrameworkInstallerService.class),
                new IInstallerService.InstallerServiceStub() {
                    public void checkInstall(IInstallListener listener) {
                    }

                    public void install() throws RemoteException {
                        throw new RemoteException("gone");
                    }

                    public void reset() {
                    }

                    public void restartCheck() {
                    }

                    public void cancel() {
                    }
                });
        FrameworkInstallerActivity activity = show(1, false).get();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The screen finishes after the failed install, and the progress dialog it showed is no
        // longer showing.
        assertTrue(host.runUntil(activity::isFinishing));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void bindingLostWithTheServiceIsStillDroppedOnPause() throws Exception {
        ActivityController<FrameworkInstallerActivity> controller = show(3, false);
        // The binding is reported lost first; pausing must still unbind the activity, which then
        // shows up among the unbound connections.
        controller.get().onServiceDisconnected(null);
        controller.pause();
        assertTrue(shadowOf(host.app).getUnboundServiceConnections().contains(controller.get()));
    }

    @Test
    public void unknownDisplayStateFinishes() throws Exception {
        // State 2 is not one the screen displays, so the activity is already finishing when setup
        // returns.
        assertTrue(show(2, false).get().isFinishing());
    }

    @Test
    public void backAndAKeysAreConsumed() throws Exception {
        FrameworkInstallerActivity activity = show(3, false).get();
        // On state 3, Back and A are consumed on both down and up without finishing the screen,
        // while D-pad up is not consumed.
        for (int key : new int[] {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_A}) {
            assertTrue(activity.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
            assertTrue(activity.onKeyUp(key, new KeyEvent(KeyEvent.ACTION_UP, key)));
        }
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        assertFalse(activity.isFinishing());
    }
}
