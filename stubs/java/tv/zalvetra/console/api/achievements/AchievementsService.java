// Stand-in for the console framework's achievements service (package tv.zalvetra), which is not
// available here. It keeps the achievements its host gives it, per user, hands out challenges and
// checks each signed unlock or increment against the game's public key (by default the test key
// pair's public half in stubs/resources). Achievements and profiles are built the way they travel:
// OuyaAchievement through its Parcel CREATOR, OuyaProfile from a Bundle.
package tv.zalvetra.console.api.achievements;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import tv.zalvetra.console.api.accounts.OuyaProfile;
import tv.zalvetra.console.internal.IAchievementUpdateListener;
import tv.zalvetra.console.internal.IAchievementsService;
import tv.zalvetra.console.internal.IChallengeListener;
import tv.zalvetra.console.internal.IGetAchievementListener;
import tv.zalvetra.console.internal.ILoadAchievementsListener;
import tv.zalvetra.console.internal.util.StreamUtils;

public class AchievementsService extends Service {
    public static final int ERROR_UNKNOWN_ACHIEVEMENT = 404;
    public static final int ERROR_NO_CHALLENGE = 409;
    public static final int ERROR_BAD_SIGNATURE = 403;

    private static class Entry {
        String uuid, name, description, valueType, packageName, completedAt;
        int points, target, current;
        boolean hidden;
    }

    private final Map<String, Map<String, Entry>> achievements = new HashMap<>();
    private final Map<String, byte[]> challenges = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private PublicKey gameKey;

    /** Gives a user an achievement; a null user id is the current user. */
    public synchronized void addAchievement(String userId, String uuid, String name, String description,
                                            int points, String valueType, int target, int current,
                                            boolean hidden, String packageName) {
        Entry e = new Entry();
        e.uuid = uuid;
        e.name = name;
        e.description = description;
        e.points = points;
        e.valueType = valueType;
        e.target = target;
        e.current = current;
        e.hidden = hidden;
        e.packageName = packageName;
        Map<String, Entry> forUser = achievements.get(userId);
        if (forUser == null) {
            forUser = new HashMap<>();
            achievements.put(userId, forUser);
        }
        forUser.put(uuid, e);
    }

    public void setGameKey(PublicKey key) {
        gameKey = key;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        InputStream in = getClass().getClassLoader().getResourceAsStream("zalvetra-game-key.pub.der");
        try {
            gameKey = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(StreamUtils.readBytes(in)));
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } finally {
            StreamUtils.closeQuietly(in);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private static OuyaProfile profile(String userId) {
        Bundle b = new Bundle();
        b.putString(OuyaProfile.KEY_INTERNAL_ID, userId);
        return new OuyaProfile(b);
    }

    private static OuyaAchievement toAchievement(Entry e) {
        Parcel p = Parcel.obtain();
        try {
            p.writeInt(1);
            p.writeString(e.uuid);
            p.writeString(e.name);
            p.writeString(e.description);
            p.writeInt(e.points);
            p.writeString(e.valueType);
            p.writeInt(e.target);
            p.writeInt(e.current);
            p.writeByte((byte) (e.hidden ? 1 : 0));
            p.writeString(e.packageName);
            p.writeByte((byte) (e.completedAt != null ? 1 : 0));
            if (e.completedAt != null) {
                p.writeString(e.completedAt);
            }
            p.writeString(null);
            p.setDataPosition(0);
            return OuyaAchievement.CREATOR.createFromParcel(p);
        } finally {
            p.recycle();
        }
    }

    /** A challenge is pending for one user, achievement and amount. */
    private static String challengeKey(String userId, String uuid, int amount) {
        return userId + "/" + uuid + "/" + amount;
    }

    private Entry find(String userId, String uuid) {
        Map<String, Entry> forUser = achievements.get(userId);
        return forUser != null ? forUser.get(uuid) : null;
    }

    /**
     * Checks a signed challenge for this user, achievement and amount, and forgets the challenge.
     * Returns the achievement, or null after telling the listener why not.
     */
    private Entry verify(String userId, String uuid, int amount, String signed,
                         IAchievementUpdateListener listener) throws RemoteException {
        Entry e = find(userId, uuid);
        byte[] challenge = challenges.remove(challengeKey(userId, uuid, amount));
        if (e == null) {
            listener.onError(profile(userId), ERROR_UNKNOWN_ACHIEVEMENT, "Unknown achievement " + uuid);
        } else if (challenge == null) {
            listener.onError(profile(userId), ERROR_NO_CHALLENGE, "No pending challenge");
        } else {
            try {
                Signature signature = Signature.getInstance("SHA256withRSA");
                signature.initVerify(gameKey);
                signature.update(challenge);
                if (signature.verify(Base64.decode(signed, Base64.DEFAULT))) {
                    return e;
                }
            } catch (GeneralSecurityException | IllegalArgumentException ex) {
                // Reported below as a bad signature
            }
            listener.onError(profile(userId), ERROR_BAD_SIGNATURE, "Signature rejected");
        }
        return null;
    }

    private final IAchievementsService.Stub binder = new IAchievementsService.Stub() {
        @Override
        public boolean isAvailable() {
            return true;
        }

        @Override
        public void getAchievement(String userId, String gamerUuid, String achievementId,
                                   IGetAchievementListener listener) throws RemoteException {
            Entry e;
            synchronized (AchievementsService.this) {
                e = find(userId, achievementId);
            }
            if (e != null) {
                listener.onAchievementLoaded(profile(userId), toAchievement(e));
            } else {
                listener.onFailure(profile(userId), ERROR_UNKNOWN_ACHIEVEMENT, "Unknown achievement " + achievementId);
            }
        }

        @Override
        public void requestChallenge(String userId, String achievementId, int amount,
                                     IChallengeListener listener) throws RemoteException {
            byte[] challenge = new byte[32];
            random.nextBytes(challenge);
            synchronized (AchievementsService.this) {
                challenges.put(challengeKey(userId, achievementId, amount), challenge);
            }
            listener.onChallenge(Arrays.copyOf(challenge, challenge.length));
        }

        @Override
        public void unlockAchievement(String userId, String achievementId, String signedChallenge,
                                      IAchievementUpdateListener listener) throws RemoteException {
            synchronized (AchievementsService.this) {
                Entry e = verify(userId, achievementId, 1, signedChallenge, listener);
                if (e == null) {
                    return;
                }
                e.current = Math.max(e.current, e.target);
                e.completedAt = new Date().toString();
            }
            listener.onCompleted(profile(userId));
        }

        @Override
        public void incrementAchievement(String userId, String achievementId, String signedChallenge,
                                         int amount, IAchievementUpdateListener listener) throws RemoteException {
            int value;
            boolean completed;
            synchronized (AchievementsService.this) {
                Entry e = verify(userId, achievementId, amount, signedChallenge, listener);
                if (e == null) {
                    return;
                }
                e.current += amount;
                value = e.current;
                completed = value >= e.target;
                if (completed && e.completedAt == null) {
                    e.completedAt = new Date().toString();
                }
            }
            if (completed) {
                listener.onCompleted(profile(userId));
            } else {
                listener.onIncremented(profile(userId), value);
            }
        }

        @Override
        public void loadAchievements(String userId, ILoadAchievementsListener listener) throws RemoteException {
            listener.onLoaded(null, userId);
        }
    };
}
