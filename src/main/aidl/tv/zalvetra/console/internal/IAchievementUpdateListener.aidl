package tv.zalvetra.console.internal;

import tv.zalvetra.console.api.accounts.OuyaProfile;

interface IAchievementUpdateListener {
    void onCompleted(in OuyaProfile user);
    void onIncremented(in OuyaProfile user, int value);
    void onError(in OuyaProfile user, int errorCode, String errorMessage);
}
