/*
 * Acts as the app's single client of the achievements service: requests to read, unlock or
 * increment an achievement are wrapped as Runnables and either run at once against the bound
 * service or queued until it binds. init must be called first, since it stores the application
 * Context, creates the queue and starts binding. Once onServiceConnected has a service, it asks
 * the service to load achievements and drains the queue in arrival order when that load answers,
 * whether it succeeds or fails. Unlocks and increments take two round trips: the service hands out
 * a challenge, ChallengeSigner signs it, and the signed value goes back with the update. Every
 * outcome, including local signing failures and RemoteExceptions, reaches the caller's listener.
 */
package tv.zalvetra.console.api.achievements;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.security.GeneralSecurityException;
import java.util.LinkedList;

import tv.zalvetra.console.api.accounts.OuyaProfile;
import tv.zalvetra.console.internal.ChallengeSigner;
import tv.zalvetra.console.internal.IAchievementUpdateListener;
import tv.zalvetra.console.internal.IAchievementsService;
import tv.zalvetra.console.internal.IChallengeListener;
import tv.zalvetra.console.internal.IGetAchievementListener;
import tv.zalvetra.console.internal.ILoadAchievementsListener;

/**
 * Process-wide client for the achievements service. Requests made before the service is bound are
 * queued and replayed once the first achievement load has answered.
 */
public class OuyaAchievements implements ServiceConnection {
    private static final String TAG = OuyaAchievements.class.getSimpleName();

    /**
     * Created eagerly when the class loads; the private constructor makes getInstance the only way
     * to reach it.
     */
    private static final OuyaAchievements INSTANCE = new OuyaAchievements();

    /**
     * True from bindService until the connection or disconnection callback, so repeated bind calls
     * don't bind twice.
     */
    private boolean binding;
    private IAchievementsService service;

    private Context context;
    /**
     * Set only after the first achievement load succeeds; isAvailable reports false until then,
     * even when service is already set.
     */
    private boolean connected;

    /**
     * First-in, first-out queue of requests made while service is null. It is created by init, so
     * a request made before init has no queue to join.
     */
    private LinkedList<Runnable> pendingActions;

    public static OuyaAchievements getInstance() {
        return INSTANCE;
    }

    /**
     * Initialize the instance with the provided Context and bind to the achievements service.
     *
     * @param context The Activity's Context
     */
    public void init(Context context) {
        // The static singleton keeps the application Context, not the caller's Activity, and its
        // binding for as long as the process lives.
        this.context = context.getApplicationContext();

        pendingActions = new LinkedList<Runnable>();

        bind();
    }

    /////////////////////////////////////////////////////////////////////////

    private OuyaAchievements() {
    }

    /**
     * Determine if the achievements service is currently reachable.
     *
     * @return <code>true</code> if the achievements service is available on this device
     */
    public boolean isAvailable() {
        // Both checks are needed, because service alone may be set while the initial load is still
        // pending or has failed.
        if (connected && service != null) {
            try {
                return service.isAvailable();
            } catch (RemoteException e) {
                Log.e(TAG, "Unable to determine status of Achievement service", e);
            }
        }
        return false;
    }

    public void getAchievement(final OuyaProfile user, final String achievementId,
                               final GetAchievementListener listener) {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null profile is passed to the service as a null user id rather than
                    // rejected here.
                    String userId = user != null ? user.getInternalID() : null;
                    // The service answers through this binder stub, and each answer is forwarded
                    // to the caller's listener, with the requested achievementId added on failure.
                    service.getAchievement(userId, null, achievementId, new IGetAchievementListener.Stub() {
                        @Override
                        public void onAchievementLoaded(OuyaProfile user, OuyaAchievement achievement) throws RemoteException {
                            listener.onAchievementLoaded(user, achievement);
                        }

                        @Override
                        public void onFailure(OuyaProfile user, int errorCode, String errorMessage) throws RemoteException {
                            listener.onAchievementLoadFailed(user, achievementId, errorCode, errorMessage);
                        }
                    });
                } catch (RemoteException e) {
                    Log.e(TAG, "Unable to get achievement", e);
                    // A failed remote call is reported as error code -1 with the exception's text,
                    // so the caller hears exactly one answer either way.
                    listener.onAchievementLoadFailed(user, achievementId, -1, e.toString());
                }
            }
        });
    }

    public void unlockAchievement(final OuyaProfile user, final String achievementId,
                                  final UnlockAchievementListener listener) {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                try {

                    final String userId = user != null ? user.getInternalID() : null;
                    // Captured in a local so the nested callbacks keep using this binder even if a
                    // disconnect later nulls the field.
                    final IAchievementsService achievementsService = service;

                    // Asks for a challenge covering an amount of 1. The unlock itself is sent only
                    // from onChallenge, once the challenge has been signed.
                    achievementsService.requestChallenge(userId, achievementId, 1, new IChallengeListener.Stub() {
                        @Override
                        public void onChallenge(byte[] challenge) throws RemoteException {
                            try {
                                String signedChallenge = ChallengeSigner.getInstance().sign(challenge);
                                achievementsService.unlockAchievement(userId, achievementId, signedChallenge, new IAchievementUpdateListener.Stub() {
                                    @Override
                                    public void onCompleted(OuyaProfile user) throws RemoteException {
                                        listener.onUnlocked(user, achievementId);
                                    }

                                    // Unlock reports only completion and errors, so progress
                                    // notices are ignored.
                                    @Override
                                    public void onIncremented(OuyaProfile user, int value) throws RemoteException {
                                    }

                                    @Override
                                    public void onError(OuyaProfile user, int errorCode, String errorMessage) throws
                                            RemoteException {
                                        listener.onError(user, achievementId, errorCode, errorMessage);
                                    }
                                });

                            } catch (GeneralSecurityException e) {
                                Log.e(TAG, "Couldn't sign achievement update!", e);
                                // Signing failures are reported with code 100 and no message,
                                // without contacting the service again.
                                listener.onError(user, achievementId, 100, null);
                            }
                        }

                        @Override
                        public void onError(OuyaProfile user, int errorCode, String errorMessage) throws RemoteException {
                            listener.onError(user, achievementId, errorCode, errorMessage);
                        }
                    });
                } catch (RemoteException e) {
                    Log.e(TAG, "Unable to unlock achievement", e);
                    listener.onError(user, achievementId, -1, e.toString());
                }
            }
        });
    }

    public void incrementAchievement(final OuyaProfile user, final String achievementId, final int amount,
                                     final IncrementAchievementListener listener) {
        // Checked before queuing, so a non-positive amount fails at once on the caller's thread,
        // even before the service binds. For example, amount 0 gets error 4004 and nothing is
        // sent.
        if (amount <= 0) {
            listener.onError(user, achievementId, 4004, "Must increment value by a positive number");
            return;
        }

        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                try {
                    final String userId = user != null ? user.getInternalID() : null;
                    final IAchievementsService achievementsService = service;
                    // The same amount goes into the challenge request and into the increment call,
                    // so both carry matching values.
                    achievementsService.requestChallenge(userId, achievementId, amount, new IChallengeListener.Stub() {
                        @Override
                        public void onChallenge(byte[] challenge) throws RemoteException {
                            try {
                                String signedChallenge = ChallengeSigner.getInstance().sign(challenge);
                                achievementsService.incrementAchievement(userId, achievementId, signedChallenge, amount, new IAchievementUpdateListener.Stub() {
                                    @Override
                                    public void onCompleted(OuyaProfile user) throws RemoteException {
                                        listener.onCompleted(user, achievementId);
                                    }

                                    @Override
                                    public void onIncremented(OuyaProfile user, int value) throws RemoteException {
                                        listener.onIncremented(user, achievementId, value);
                                    }

                                    @Override
                                    public void onError(OuyaProfile user, int errorCode, String errorMessage) throws
                                            RemoteException {
                                        listener.onError(user, achievementId, errorCode, errorMessage);
                                    }
                                });

                            } catch (GeneralSecurityException e) {
                                Log.e(TAG, "Couldn't sign achievement update!", e);
                                listener.onError(user, achievementId, 100, null);
                            }
                        }

                        @Override
                        public void onError(OuyaProfile user, int errorCode, String errorMessage) throws RemoteException {
                            listener.onError(user, achievementId, errorCode, errorMessage);
                        }
                    });
                } catch (RemoteException e) {
                    Log.e(TAG, "Unable to increment achievement value", e);
                    listener.onError(user, achievementId, -1, e.toString());
                }
            }
        });
    }

    /////////////////////////////////////////////////////////////////////////

    public interface GetAchievementListener {
        void onAchievementLoaded(OuyaProfile user, OuyaAchievement achievement);

        void onAchievementLoadFailed(OuyaProfile user, String achievementId, int errorCode, String errorMessage);
    }

    public interface UnlockAchievementListener {
        void onUnlocked(OuyaProfile user, String achievementId);

        void onError(OuyaProfile user, String achievementId, int errorCode, String errorMessage);
    }

    public interface IncrementAchievementListener {
        void onIncremented(OuyaProfile user, String uuid, int newValue);

        void onCompleted(OuyaProfile user, String uuid);

        void onError(OuyaProfile user, String uuid, int errorCode, String errorMessage);
    }

    /////////////////////////////////////////////////////////////////////////

    private void runWhenConnected(Runnable r) {
        // Tests service, not connected, so once binding completes new requests run directly even
        // while the initial load is still pending. Requests queue only before binding or after a
        // disconnect.
        if (service != null) {
            r.run();
        } else {
            pendingActions.add(r);
        }
    }

    private void bind() {
        if (binding) {
            return;
        }

        binding = true;

        Intent serviceIntent = new Intent();
        // Names an explicit component by package and class name; BIND_AUTO_CREATE below lets the
        // system create the service if it isn't running.
        serviceIntent.setClassName("tv.zalvetra", "tv.zalvetra.console.api.achievements.AchievementsService");

        context.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // asInterface wraps the raw binder in the typed proxy that the request Runnables call.
        service = IAchievementsService.Stub.asInterface(binder);
        // Clearing the flag lets a later init bind again.
        binding = false;
        try {
            // Loading with a null user gates the queued actions. They are replayed when this load
            // answers; only a success makes the service available.
            service.loadAchievements(null, new ILoadAchievementsListener.Stub() {

                @Override
                public void onLoaded(String developerUuid, String userId) throws RemoteException {
                    connected = true;

                    while (!pendingActions.isEmpty()) {
                        // pop takes from the head, so queued requests run in the order they were
                        // made. For example, a get queued before an unlock runs first.
                        pendingActions.pop().run();
                    }
                }

                @Override
                public void onError(String developerUuid, String userId, int errorCode, String errorMessage)
                        throws RemoteException {
                    // On failure connected stays false. The queued actions still go to the service,
                    // as later ones do, so each listener hears its answer.
                    Log.e(TAG, "There was an error loading achievements: (" + errorCode + ") " + errorMessage);
                    while (!pendingActions.isEmpty()) {
                        pendingActions.pop().run();
                    }
                }
            });
        } catch (RemoteException e) {
            // If the load call itself fails, neither callback runs and the queue stays as it is,
            // though new requests now run directly because service is set.
            Log.e(TAG, "Couldn't load achievements!", e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Clearing service routes new requests back into the queue until onServiceConnected runs
        // again, and dropping connected makes isAvailable return false.
        service = null;
        binding = false;

        connected = false;
    }
}
