/*
 * Robolectric tests that drive the OuyaAchievements client from getInstance against an
 * AchievementsService registered in a ConsoleHost under the framework package. setUp seeds a
 * boolean achievement and a hidden integer one with target 3. Most tests connect through init and
 * run the host until the client is available; some deliberately act before that. Each result
 * reaches a Recorder, which logs every callback as a short string so tests can check both the
 * order and the content of calls. tearDown disconnects the client after each test, and the last
 * tests check Bundle and Parcel round trips of profiles and achievements.
 */
package tv.zalvetra.console.api.achievements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.zalvetra.console.api.accounts.OuyaProfile;
import tv.zalvetra.console.host.ConsoleHost;
import tv.zalvetra.console.internal.ChallengeSigner;
import tv.zalvetra.console.internal.IAchievementUpdateListener;
import tv.zalvetra.console.internal.IAchievementsService;
import tv.zalvetra.console.internal.IChallengeListener;
import tv.zalvetra.console.internal.IGetAchievementListener;
import tv.zalvetra.console.internal.ILoadAchievementsListener;

@RunWith(RobolectricTestRunner.class)
public class AchievementsTest {
    private final OuyaAchievements achievements = OuyaAchievements.getInstance();
    private final Recorder recorder = new Recorder();
    private ConsoleHost host;
    private AchievementsService service;

    /**
     * Implements all three listener kinds so one object hears get, unlock and increment results.
     * Each callback appends a string such as "incremented ten-wins 1", and onAchievementLoaded
     * also keeps the achievement so its fields can be checked.
     */
    static class Recorder implements OuyaAchievements.GetAchievementListener,
            OuyaAchievements.UnlockAchievementListener, OuyaAchievements.IncrementAchievementListener {
        final List<String> calls = new ArrayList<>();
        OuyaAchievement loaded;

        public void onAchievementLoaded(OuyaProfile user, OuyaAchievement achievement) {
            loaded = achievement;
            calls.add("loaded " + achievement.getUUID());
        }

        public void onAchievementLoadFailed(OuyaProfile user, String id, int errorCode, String errorMessage) {
            calls.add("load failed " + id + " " + errorCode);
        }

        public void onUnlocked(OuyaProfile user, String id) {
            calls.add("unlocked " + id);
        }

        public void onIncremented(OuyaProfile user, String id, int newValue) {
            calls.add("incremented " + id + " " + newValue);
        }

        public void onCompleted(OuyaProfile user, String id) {
            calls.add("completed " + id);
        }

        public void onError(OuyaProfile user, String id, int errorCode, String errorMessage) {
            calls.add("error " + id + " " + errorCode);
        }
    }

    @Before
    public void setUp() {
        host = new ConsoleHost();
        service = host.registerService(ConsoleHost.FRAMEWORK_PACKAGE, AchievementsService.class);
        // Argument order is user, uuid, name, description, points, value type, target, current,
        // hidden, package; this boolean one has target 1 and is not hidden.
        service.addAchievement(null, "first-win", "First win", "Win a game", 10, "Boolean", 1, 0, false, "com.example.game");
        // Integer achievement with target 3: an increment of 1 reports progress, and a further 2
        // reaches the target and is reported as completed instead.
        service.addAchievement(null, "ten-wins", "Veteran", "Win three games", 30, "Integer", 3, 0, true, "com.example.game");
    }

    @After
    public void tearDown() {
        achievements.onServiceDisconnected(null);
    }

    /**
     * runUntil's result is asserted, so a bind that never makes the client available fails the
     * test here instead of in a later assertion.
     */
    private void connect() throws InterruptedException {
        achievements.init(host.app);
        assertTrue(host.runUntil(achievements::isAvailable));
    }

    @Test
    public void getReturnsTheAchievementAsTheServiceHoldsIt() throws Exception {
        connect();
        // The recorder is read right after the call with no host run in between, so this relies on
        // a connected client answering before getAchievement returns.
        achievements.getAchievement(null, "ten-wins", recorder);

        OuyaAchievement a = recorder.loaded;
        assertEquals("ten-wins", a.getUUID());
        assertEquals("Veteran", a.getName());
        assertEquals("Win three games", a.getDescription());
        assertEquals(30, a.getPoints());
        assertEquals(OuyaAchievement.ValueType.Integer, a.getValueType());
        assertEquals(3, a.getTargetValue());
        assertEquals(0, a.getCurrentValue());
        assertTrue(a.isHidden());
        assertEquals("com.example.game", a.getPackageName());
        assertFalse(a.isUnlocked());

        // An unknown id reaches onAchievementLoadFailed with the service's unknown-achievement
        // code, as the second recorded call.
        achievements.getAchievement(null, "nothing", recorder);
        assertEquals("load failed nothing " + AchievementsService.ERROR_UNKNOWN_ACHIEVEMENT, recorder.calls.get(1));
    }

    @Test
    public void unlockIsSignedAndCompletes() throws Exception {
        connect();
        // The unlock goes through the challenge-and-sign path; the following get shows the service
        // now holds it as unlocked.
        achievements.unlockAchievement(null, "first-win", recorder);
        achievements.getAchievement(null, "first-win", recorder);

        assertEquals(Arrays.asList("unlocked first-win", "loaded first-win"), recorder.calls);
        assertTrue(recorder.loaded.isUnlocked());
    }

    @Test
    public void incrementReportsProgressThenCompletion() throws Exception {
        connect();
        achievements.incrementAchievement(null, "ten-wins", 1, recorder);
        achievements.incrementAchievement(null, "ten-wins", 2, recorder);

        assertEquals(Arrays.asList("incremented ten-wins 1", "completed ten-wins"), recorder.calls);
    }

    @Test
    public void requestsBeforeTheLoadAreQueuedAndRunInOrder() throws Exception {
        // Before the bind completes, isAvailable is false and no listener is called; once the host
        // runs, all three queued requests are answered in the order they were made.
        achievements.init(host.app);
        assertFalse(achievements.isAvailable());
        achievements.getAchievement(null, "ten-wins", recorder);
        achievements.unlockAchievement(null, "first-win", recorder);
        achievements.incrementAchievement(null, "ten-wins", 1, recorder);
        assertTrue(recorder.calls.isEmpty());

        assertTrue(host.runUntil(() -> recorder.calls.size() == 3));
        assertEquals(Arrays.asList("loaded ten-wins", "unlocked first-win", "incremented ten-wins 1"),
                recorder.calls);
    }

    @Test
    public void failedLoadStillAnswersQueuedRequestsAndStaysUnavailable() throws Exception {
        // Points the framework's achievements service intent at FailingLoadService, so the client
        // binds to it instead of the registered service.
        Intent intent = new Intent().setClassName(ConsoleHost.FRAMEWORK_PACKAGE, AchievementsService.class.getName());
        shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(intent,
                intent.getComponent(), new FailingLoadService());
        achievements.init(host.app);
        achievements.getAchievement(null, "ten-wins", recorder);
        achievements.unlockAchievement(null, "first-win", recorder);
        // The condition is always true, so this only lets pending work run; its result is not
        // checked.
        host.runUntil(() -> true);

        // A failed load keeps the client unavailable. The queued get is still answered with the
        // service's 500, and the unlock gets -1 because requestChallenge throws.
        assertFalse(achievements.isAvailable());
        // The service answers the get; the unlock's call throws, and its listener hears that too.
        assertEquals(Arrays.asList("load failed ten-wins 500", "error first-win -1"), recorder.calls);
    }

    @Test
    public void failuresReachTheListener() throws Exception {
        // A non-positive amount is refused at once, with no connection at all.
        achievements.incrementAchievement(null, "ten-wins", 0, recorder);
        // The refusal comes synchronously as onError with 4004, before connect is ever called.
        assertEquals(Arrays.asList("error ten-wins 4004"), recorder.calls);

        connect();
        // Replaces the ChallengeSigner singleton by reflection with one built from a key file name
        // that has no file, so signing fails. The finally block puts the saved signer back so
        // later unlocks sign normally.
        Field instance = ChallengeSigner.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object signer = instance.get(null);
        Constructor<ChallengeSigner> withKey = ChallengeSigner.class.getDeclaredConstructor(String.class);
        withKey.setAccessible(true);
        instance.set(null, withKey.newInstance("no-such-key.der"));
        try {
            achievements.unlockAchievement(null, "first-win", recorder);
        } finally {
            instance.set(null, signer);
        }
        // The signing failure reaches onError with 100.
        assertEquals("error first-win 100", recorder.calls.get(1));

        // The service is given a freshly generated public key, which cannot verify the signer's
        // signature, so the unlock is refused with the bad-signature code.
        service.setGameKey(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic());
        achievements.unlockAchievement(null, "first-win", recorder);
        assertEquals("error first-win " + AchievementsService.ERROR_BAD_SIGNATURE, recorder.calls.get(2));
    }

    @Test
    public void profileTravelsThroughBundleAndParcel() {
        Bundle b = new Bundle();
        b.putString(OuyaProfile.KEY_INTERNAL_ID, "user-1");
        b.putString(OuyaProfile.KEY_USERNAME, "Ada");
        b.putBoolean(OuyaProfile.KEY_FOUNDER, true);
        b.putInt(OuyaProfile.KEY_PARCEL_VERSION, 2);
        // Bundle to profile to Bundle keeps parcel version 2. The same profile then goes through a
        // Parcel, and both copies must show the same fields, with isGuest false.
        OuyaProfile fromBundle = new OuyaProfile(new OuyaProfile(b).toBundle());
        assertEquals(2, fromBundle.toBundle().getInt(OuyaProfile.KEY_PARCEL_VERSION));

        Parcel p = Parcel.obtain();
        fromBundle.writeToParcel(p, 0);
        // Rewinds the parcel so CREATOR reads from the first written field.
        p.setDataPosition(0);
        OuyaProfile fromParcel = OuyaProfile.CREATOR.createFromParcel(p);
        p.recycle();

        for (OuyaProfile profile : new OuyaProfile[] {fromBundle, fromParcel}) {
            assertEquals("user-1", profile.getInternalID());
            assertEquals("Ada", profile.getUsername());
            assertTrue(profile.isFounder());
            assertFalse(profile.isGuest());
        }
    }

    /**
     * Writes by hand the field sequence that OuyaAchievement.CREATOR reads: int 1, uuid, name,
     * description, points 5, the value type string, target 2, current 1, byte 7, package, then a
     * presence byte and the trailing strings. With presence 1 the tail is a completion date and a
     * signature; with 2 it is the signature alone.
     */
    private static OuyaAchievement parcelled(String valueType, int presence, String... tail) {
        Parcel p = Parcel.obtain();
        p.writeInt(1);
        p.writeString("a");
        p.writeString("name");
        p.writeString("description");
        p.writeInt(5);
        p.writeString(valueType);
        p.writeInt(2);
        p.writeInt(1);
        p.writeByte((byte) 7);
        p.writeString("com.example.game");
        p.writeByte((byte) presence);
        for (String s : tail) {
            p.writeString(s);
        }
        p.setDataPosition(0);
        OuyaAchievement a = OuyaAchievement.CREATOR.createFromParcel(p);
        p.recycle();
        return a;
    }

    /**
     * Writes an achievement with its own writeToParcel and reads it back, so each assertion also
     * covers the writing side.
     */
    private static OuyaAchievement roundTrip(OuyaAchievement a) {
        Parcel p = Parcel.obtain();
        a.writeToParcel(p, 0);
        p.setDataPosition(0);
        OuyaAchievement copy = OuyaAchievement.CREATOR.createFromParcel(p);
        p.recycle();
        return copy;
    }

    @Test
    public void achievementParcelReadsCompletionOnlyAfterAPresenceByteOfOne() {
        // "TIME" maps to ValueType.Time. Presence 1 makes the reader take the completion date
        // before the signature, so the achievement reads as unlocked.
        OuyaAchievement unlocked = roundTrip(parcelled("TIME", 1, "2026-12-12", "sig"));
        assertEquals(OuyaAchievement.ValueType.Time, unlocked.getValueType());
        assertTrue(unlocked.isHidden());
        assertTrue(unlocked.isUnlocked());
        assertEquals("2026-12-12", unlocked.getCompletedAt());
        assertEquals("sig", unlocked.getSignature());

        // Lower-case "integer" still maps to Integer. Presence 2 skips the date, so getCompletedAt
        // is null and isUnlocked is false.
        OuyaAchievement locked = roundTrip(parcelled("integer", 2, "sig"));
        assertEquals(OuyaAchievement.ValueType.Integer, locked.getValueType());
        assertFalse(locked.isUnlocked());
        assertNull(locked.getCompletedAt());
        assertEquals("sig", locked.getSignature());
    }

    /** A framework service whose achievement load fails. */
    private static class FailingLoadService extends IAchievementsService.Stub {
        public boolean isAvailable() {
            return true;
        }

        /**
         * Every get fails with code 500, which the client passes on to onAchievementLoadFailed.
         */
        public void getAchievement(String userId, String gamerUuid, String id, IGetAchievementListener l)
                throws RemoteException {
            l.onFailure(null, 500, "unavailable");
        }

        /**
         * Throwing here makes the unlock's challenge request fail, which the client reports to the
         * listener as error -1.
         */
        public void requestChallenge(String userId, String id, int amount, IChallengeListener l)
                throws RemoteException {
            throw new RemoteException("unavailable");
        }

        /**
         * Left empty: in these tests requestChallenge throws before an unlock could be sent.
         */
        public void unlockAchievement(String userId, String id, String signed, IAchievementUpdateListener l) {
        }

        public void incrementAchievement(String userId, String id, String signed, int amount,
                                         IAchievementUpdateListener l) {
        }

        /**
         * Reports the load failure the client receives while connecting, which is what keeps
         * isAvailable false.
         */
        public void loadAchievements(String userId, ILoadAchievementsListener l) throws RemoteException {
            l.onError(null, userId, 500, "unavailable");
        }
    }
}
