package tv.zalvetra.console.internal;

import tv.zalvetra.console.api.accounts.OuyaProfile;

interface IChallengeListener {
    void onChallenge(in byte[] challenge);
    void onError(in OuyaProfile user, int errorCode, String errorMessage);
}
