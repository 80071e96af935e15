package tv.zalvetra.console.internal;

import tv.zalvetra.console.api.accounts.OuyaProfile;
import tv.zalvetra.console.api.achievements.OuyaAchievement;

interface IGetAchievementListener {
    void onAchievementLoaded(in OuyaProfile user, in OuyaAchievement achievement);
    void onFailure(in OuyaProfile user, int errorCode, String errorMessage);
}
