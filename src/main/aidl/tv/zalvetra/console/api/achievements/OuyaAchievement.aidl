package tv.zalvetra.console.api.achievements;

parcelable OuyaAchievement;
