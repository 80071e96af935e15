package tv.zalvetra.console.internal;

import tv.zalvetra.console.internal.IAchievementUpdateListener;
import tv.zalvetra.console.internal.IChallengeListener;
import tv.zalvetra.console.internal.IGetAchievementListener;
import tv.zalvetra.console.internal.ILoadAchievementsListener;

interface IAchievementsService {
    boolean isAvailable();
    void getAchievement(String userId, String gamerUuid, String achievementId, IGetAchievementListener listener);
    void requestChallenge(String userId, String achievementId, int amount, IChallengeListener listener);
    void unlockAchievement(String userId, String achievementId, String signedChallenge, IAchievementUpdateListener listener);
    void incrementAchievement(String userId, String achievementId, String signedChallenge, int amount, IAchievementUpdateListener listener);
    void loadAchievements(String userId, ILoadAchievementsListener listener);
}
