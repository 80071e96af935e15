package tv.zalvetra.console.internal;

interface ILoadAchievementsListener {
    void onLoaded(String developerUuid, String userId);
    void onError(String developerUuid, String userId, int errorCode, String errorMessage);
}
