package tv.zalvetra.console.internal;

/**
 * Settings read from Java system properties, each named as its key.
 */
public class Settings {
    public enum SettingKey {
        /** Path of a JSON file that replaces the built-in controller remapping info. */
        INPUT_REMAPPING_JSON_FILE
    }

    public static String getString(SettingKey key, String defaultValue) {
        // The property name is the enum constant's name, e.g.
        // -DINPUT_REMAPPING_JSON_FILE=/path/remap.json. An absent property gives defaultValue.
        return System.getProperty(key.name(), defaultValue);
    }
}
