// Example: a game started through MainWrapperActivity, as the console starts it. It does only the
// host's part (stubs/ ConsoleHost) and prints what the install check answered and what launched.
// Run: mvn -B test -Dtest=LaunchExample -Dsurefire.failIfNoSpecifiedTests=false
// Add -Dexample.noFramework=true to start it on a console without the framework package.
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import tv.zalvetra.console.host.ConsoleHost;
import tv.zalvetra.console.internal.FrameworkInstallerService;
import tv.zalvetra.console.internal.MainWrapperActivity;
import tv.zalvetra.console.service.iap.IapService;

@RunWith(RobolectricTestRunner.class)
public class LaunchExample {
    @Test
    public void launch() throws Exception {
        ConsoleHost host = new ConsoleHost();
        host.declareLauncher(".GameActivity");
        // The installer service is registered under the game's own package, while the IAP service
        // goes under the framework package.
        host.registerService(host.app.getPackageName(), FrameworkInstallerService.class);
        host.registerService(ConsoleHost.FRAMEWORK_PACKAGE, IapService.class);
        // Boolean.getBoolean reads a system property, so the framework is installed here unless
        // the run sets -Dexample.noFramework=true.
        if (!Boolean.getBoolean("example.noFramework")) {
            host.installFramework(7, System.currentTimeMillis());
        }

        MainWrapperActivity launcher = Robolectric.buildActivity(MainWrapperActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        // Either way of ending counts: the wrapper may finish without launching anything, or it
        // may start an activity.
        host.runUntil(() -> launcher.isFinishing() || shadowOf(host.app).peekNextStartedActivity() != null);

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainWrapperActivity")) {
            if (item.msg.startsWith("Installer result")) {
                System.out.println(item.msg);
            }
        }
        Intent started;
        boolean any = false;
        // getNextStartedActivity removes each intent as it returns it, so this loop drains every
        // launch once. display_state prints -1 when the extra is absent.
        while ((started = shadowOf(host.app).getNextStartedActivity()) != null) {
            any = true;
            System.out.println("Started: " + started.getComponent().getClassName()
                    + " display_state=" + started.getIntExtra("display_state", -1));
        }
        if (!any) {
            System.out.println("Nothing was launched");
        }
    }
}
