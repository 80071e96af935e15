package tv.zalvetra.console.api.accounts;

parcelable OuyaProfile;
