// Example: the library's calls as a game makes them, against the framework's stand-ins in stubs/:
// achievements, metrics, controller art and remapping info, and player/controller assignments.
// Run: mvn -B test -Dtest=LibraryExample -Dsurefire.failIfNoSpecifiedTests=false
import android.content.res.Resources;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.zalvetra.console.api.accounts.OuyaProfile;
import tv.zalvetra.console.api.achievements.AchievementsService;
import tv.zalvetra.console.api.achievements.OuyaAchievement;
import tv.zalvetra.console.api.achievements.OuyaAchievements;
import tv.zalvetra.console.api.metrics.OuyaMetrics;
import tv.zalvetra.console.host.ConsoleHost;
import tv.zalvetra.console.internal.hardware.ControllerInfo;
import tv.zalvetra.console.internal.hardware.controllerdata.ControllerServiceContentHelper;
import tv.zalvetra.console.service.metrics.MetricsService;

@RunWith(RobolectricTestRunner.class)
public class LibraryExample {
    /**
     * Every part of the run uses this one host instance.
     */
    private final ConsoleHost host = new ConsoleHost();

    @Test
    public void run() throws Exception {
        // The parts run in this order on the shared host; each one registers the service it needs
        // before using the library.
        achievements();
        metrics();
        controllers();
        controllerData();
    }

    private void achievements() throws Exception {
        // registerService returns the service instance, and both achievements are added on it
        // before the library's init. first-win needs a value of 1 and is worth 10 points;
        // three-wins needs 3 and is worth 30; both start at 0.
        AchievementsService service = host.registerService(ConsoleHost.FRAMEWORK_PACKAGE, AchievementsService.class);
        service.addAchievement(null, "first-win", "First win", "Win a game", 10, "Boolean", 1, 0, false, "com.example.game");
        service.addAchievement(null, "three-wins", "Veteran", "Win three games", 30, "Integer", 3, 0, false, "com.example.game");
        final OuyaAchievements achievements = OuyaAchievements.getInstance();
        achievements.init(host.app);
        // Holds the test until the library reports it is available, so the calls below are not
        // made before init has taken effect.
        host.runUntil(achievements::isAvailable);

        // A null profile is passed as the user, as in the addAchievement calls above.
        achievements.getAchievement(null, "three-wins", new OuyaAchievements.GetAchievementListener() {
            public void onAchievementLoaded(OuyaProfile user, OuyaAchievement a) {
                System.out.println("Loaded " + a.getUUID() + ": " + a.getName() + ", " + a.getCurrentValue()
                        + "/" + a.getTargetValue() + ", " + a.getPoints() + " points");
            }

            public void onAchievementLoadFailed(OuyaProfile user, String id, int errorCode, String errorMessage) {
                System.out.println("Load failed " + id + ": " + errorCode + " " + errorMessage);
            }
        });
        achievements.unlockAchievement(null, "first-win", new OuyaAchievements.UnlockAchievementListener() {
            public void onUnlocked(OuyaProfile user, String id) {
                System.out.println("Unlocked " + id);
            }

            public void onError(OuyaProfile user, String id, int errorCode, String errorMessage) {
                System.out.println("Unlock failed " + id + ": " + errorCode + " " + errorMessage);
            }
        });
        // Starting from 0 with a target of 3, a step of 2 brings three-wins to 2, which is still
        // one short of its target.
        achievements.incrementAchievement(null, "three-wins", 2, new OuyaAchievements.IncrementAchievementListener() {
            public void onIncremented(OuyaProfile user, String id, int newValue) {
                System.out.println("Incremented " + id + " to " + newValue);
            }

            public void onCompleted(OuyaProfile user, String id) {
                System.out.println("Completed " + id);
            }

            public void onError(OuyaProfile user, String id, int errorCode, String errorMessage) {
                System.out.println("Increment failed " + id + ": " + errorCode + " " + errorMessage);
            }
        });
    }

    private void metrics() throws Exception {
        final MetricsService service = host.registerService(ConsoleHost.FRAMEWORK_PACKAGE, MetricsService.class);
        OuyaMetrics metrics = OuyaMetrics.getInstance();
        metrics.init(host.app);
        Bundle meta = new Bundle();
        meta.putString("level", "1-1");
        // The meta Bundle carries one key, level, which the printout below shows along with
        // category and message.
        metrics.logMetric("level started", "game", meta);
        // A null meta is accepted for a metric with no extra data.
        metrics.logMetric("menu opened", "ui", null);
        // Waits until the service's received list holds both metrics before reading it.
        host.runUntil(() -> service.received.size() == 2);
        for (MetricsService.Metric m : service.received) {
            System.out.println("Metric received: " + m.category + " / " + m.message + " / " + m.meta);
        }
        // Shut down once both metrics have been received and printed.
        metrics.shutdown();
    }

    private void controllers() throws Exception {
        Resources resources = host.app.getResources();
        Bundle images = ControllerInfo.getButtonImagesForDevice();
        // Each button has a key holding a drawable id, plus the same key with a _name suffix
        // holding its display name. For example, a key X pairs with X_name, so _name keys are
        // skipped as entries of their own.
        for (String key : images.keySet()) {
            if (!key.endsWith("_name")) {
                // The id is turned back into its resource entry name, which is easier to read than
                // the raw number.
                System.out.println("Button " + key + ": " + resources.getResourceEntryName(images.getInt(key))
                        + " \"" + images.getString(key + "_name") + "\"");
            }
        }
        System.out.println("Remapping info: " + ControllerInfo.getRemappingInfo());
    }

    private void controllerData() {
        // Built on the host's application context, so the assignments it reads and writes belong
        // to that app.
        ControllerServiceContentHelper data = new ControllerServiceContentHelper(host.app);
        data.updateOrInsertInputDevice(1, "pad-a", 11);
        data.updateOrInsertInputDevice(2, "pad-b", 12);
        for (ControllerServiceContentHelper.AssignedPlayerId a : data.getAssignedPlayerIds()) {
            System.out.println("Player " + a.playerId + " has device " + a.inputDeviceId);
        }
        // Reads the assignment back by device, the reverse of the lookup by player on the next
        // line.
        System.out.println("Device 12 belongs to player " + data.getPlayerIdByInputDevice(12));
        System.out.println("Player 1 uses device " + data.getDeviceIdForPlayer(1));
        // Prints the count that unassignByDeviceId returned; the next line reads player 1's device
        // again to show the effect.
        System.out.println("Unassigned device 11: " + data.unassignByDeviceId(11) + " row");
        System.out.println("Player 1 now uses device " + data.getDeviceIdForPlayer(1));
    }
}
