/*
 * Robolectric tests of the launch path. MainWrapperActivity has the installed framework checked
 * through FrameworkInstallerService and either starts the app's declared launcher activity with
 * the incoming intent's contents, or starts FrameworkInstallerActivity with display_state,
 * is_update and is_required extras. ConsoleHost supplies the framework install, given as a version
 * and a time that the update nag is measured from, as well as manifest meta-data. launch builds
 * the launcher, and nextStarted runs the host until the launcher finishes or something is started,
 * then returns that intent or null. Other tests cover the required-version and nag-days meta-data
 * rules, and a check made through binder proxies.
 */
package tv.zalvetra.console.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import tv.zalvetra.console.RemoteBinder;
import tv.zalvetra.console.host.ConsoleHost;
import tv.zalvetra.console.service.iap.IapService;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * One day in milliseconds, used to backdate the framework's nag time.
     */
    private static final long DAY = 86400000L;

    private ConsoleHost host;
    private FrameworkInstallerService installer;
    private MainWrapperActivity launcher;

    @Before
    public void setUp() {
        host = new ConsoleHost();
        host.declareLauncher(".Game");
        installer = host.registerService(host.app.getPackageName(), FrameworkInstallerService.class);
        host.registerService(ConsoleHost.FRAMEWORK_PACKAGE, IapService.class);
    }

    /** Starts the launcher and returns the first activity it or the check starts, or null. */
    private Intent launch() throws InterruptedException {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    /**
     * The launching intent becomes the launcher's own; when the framework is current, its action,
     * data and extras reach the wrapped activity.
     */
    private Intent launch(Intent launching) throws InterruptedException {
        launcher = Robolectric.buildActivity(MainWrapperActivity.class, launching).setup().get();
        return nextStarted();
    }

    private Intent nextStarted() throws InterruptedException {
        // Stops on either outcome, so a launcher that finishes without starting anything yields
        // null from getNextStartedActivity.
        host.runUntil(() -> launcher.isFinishing() || shadowOf(host.app).peekNextStartedActivity() != null);
        return shadowOf(host.app).getNextStartedActivity();
    }

    /** Shows the installer screen from the service's intent and presses one of its buttons. */
    private void pressInstallerButton(Intent prompt, int which) throws InterruptedException {
        Robolectric.buildActivity(FrameworkInstallerActivity.class, prompt).setup();
        host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
    }

    @Test
    public void currentFrameworkLaunchesTheWrappedActivity() throws Exception {
        // Version 7 installed just now matches the bundled APK, so no prompt appears.
        host.installFramework(7, System.currentTimeMillis());
        // The full class name declared here is the one started; a leading-dot name such as .Game
        // is resolved against the package as tv.zalvetra.console.Game.
        host.declareLauncher("tv.zalvetra.console.play.Start");

        Intent started = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("game://level/2")).putExtra("level", 2));

        assertEquals("tv.zalvetra.console.play.Start", started.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("game://level/2"), started.getData());
        assertEquals(2, started.getIntExtra("level", 0));
        assertTrue(host.runUntil(launcher::isFinishing));
    }

    @Test
    public void missingFrameworkPromptsAndCancelEndsOnTheFailureScreen() throws Exception {
        // With no framework the prompt is state 1, not an update, and marked required.
        Intent prompt = launch();
        assertEquals(FrameworkInstallerActivity.class.getName(), prompt.getComponent().getClassName());
        assertEquals(1, prompt.getIntExtra("display_state", 0));
        assertFalse(prompt.getBooleanExtra("is_update", true));
        assertTrue(prompt.getBooleanExtra("is_required", false));

        // Cancelling a required install leads to the state 4 failure screen; the launcher is
        // finishing and starts nothing more.
        pressInstallerButton(prompt, DialogInterface.BUTTON_NEGATIVE);

        Intent failure = nextStarted();
        assertEquals(4, failure.getIntExtra("display_state", 0));
        assertTrue(launcher.isFinishing());
        assertNull(nextStarted());
    }

    @Test
    public void callerWaitingForAResultGetsItFromTheWrappedActivity() throws Exception {
        host.installFramework(7, System.currentTimeMillis());
        // Only create is run, so the calling activity can be set before start and resume.
        ActivityController<MainWrapperActivity> controller = Robolectric.buildActivity(MainWrapperActivity.class).create();
        launcher = controller.get();
        shadowOf(launcher).setCallingActivity(new ComponentName(host.app, "tv.zalvetra.console.Caller"));
        controller.start().resume();

        int flags = nextStarted().getFlags();
        // With a caller waiting, the wrapped activity gets FLAG_ACTIVITY_FORWARD_RESULT and not
        // NEW_TASK, so its result passes through the finishing launcher to the caller.
        assertEquals(Intent.FLAG_ACTIVITY_FORWARD_RESULT, flags & Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        assertEquals(0, flags & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void olderFrameworkWithTheNagDueSuggestsAndStillLaunchesAfterCancel() throws Exception {
        // Version 5 with time 0 makes the nag due, so an update prompt with is_update true appears
        // first.
        host.installFramework(5, 0);

        Intent prompt = launch();
        assertEquals(1, prompt.getIntExtra("display_state", 0));
        assertTrue(prompt.getBooleanExtra("is_update", false));

        pressInstallerButton(prompt, DialogInterface.BUTTON_NEGATIVE);

        // Cancelling the update prompt still launches Game.
        assertEquals("tv.zalvetra.console.Game", nextStarted().getComponent().getClassName());
    }

    @Test
    public void nagNotDueSkipsTheInstallMethod() throws Exception {
        // The bundled APK (7) is newer, but it is not asked while the nag is not due.
        host.installFramework(5, System.currentTimeMillis());

        assertEquals("tv.zalvetra.console.Game", launch().getComponent().getClassName());
    }

    @Test
    public void missingIapServiceFinishesWithoutLaunching() throws Exception {
        host.installFramework(7, System.currentTimeMillis());
        host.removeService(ConsoleHost.FRAMEWORK_PACKAGE, IapService.class.getName());

        assertNull(launch());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void metaDataRules() throws Exception {
        // The required version defaults to 1. A numeric meta-data value replaces it, and a
        // non-numeric one falls back to 1.
        assertEquals(1, installer.getRequiredVersion());
        host.putMetaData("tv.zalvetra.installer.requiredVersion", "9");
        assertEquals(9, installer.getRequiredVersion());
        host.putMetaData("tv.zalvetra.installer.requiredVersion", "nine");
        assertEquals(1, installer.getRequiredVersion());

        // No framework preferences: always due.
        assertTrue(installer.isUpdateNagDue());
        // With the framework time two days back, the nag is due when nagUserDays is unset, not due
        // with 3, and due again with a negative or non-numeric value.
        host.installFramework(7, System.currentTimeMillis() - 2 * DAY);
        assertTrue(installer.isUpdateNagDue());
        host.putMetaData("tv.zalvetra.installer.nagUserDays", "3");
        assertFalse(installer.isUpdateNagDue());
        host.putMetaData("tv.zalvetra.installer.nagUserDays", "-3");
        assertTrue(installer.isUpdateNagDue());
        host.putMetaData("tv.zalvetra.installer.nagUserDays", "many");
        assertTrue(installer.isUpdateNagDue());
    }

    @Test
    public void checkAcrossProcessesGoesThroughTheProxies() throws Exception {
        host.installFramework(7, System.currentTimeMillis());
        final List<String> heard = new ArrayList<>();
        final IInstallListener.Stub listener = new IInstallListener.Stub() {
            @Override
            public void onSuccess(String status) {
                heard.add(status);
            }

            @Override
            public void onFailure(int errorCode, String errorMessage, Bundle optionalData) {
                heard.add("failure");
            }
        };
        // Wrapping the service binder in RemoteBinder makes asInterface return a Proxy, which the
        // next assertion checks, so the call crosses a Parcel.
        IInstallerService remote = IInstallerService.InstallerServiceStub.asInterface(
                new RemoteBinder(installer.onBind(new Intent())));
        assertFalse(remote instanceof IInstallerService.InstallerServiceStub);

        // The listener is also sent as a RemoteBinder, so the service calls back through its
        // Proxy.
        remote.checkInstall(IInstallListener.Stub.asInterface(new RemoteBinder(listener)));

        assertTrue(host.runUntil(() -> !heard.isEmpty()));
        // Version 7 installed just now needs no update.
        assertEquals("NO_UPDATE_REQUIRED", heard.get(0));
    }
}
