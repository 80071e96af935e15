package tv.zalvetra.console.internal.hardware;

import android.os.Build;

/**
 * Tells the console hardware apart by how it reports itself in android.os.Build.
 */
public class HardwareDetection {
    public enum DeviceHardware {
        /**
         * The first match wins. An entry that names a model must come before any entry of the same
         * manufacturer without one.
         */
        OUYA("OUYA", "OUYA", null),
        MOJO("M.O.J.O.", "Mad Catz", "M.O.J.O."),
        RAZER_FORGE("Razer Forge", "Razer", "Forge"),
        XIAOMI("Xiaomi", "Xiaomi", null),
        BAIDU("Baidu", "Baidu", null),
        MAGICBOX("MagicBox", "MagicBox", null),
        RELIANCE("Reliance", "Reliance", null),
        /**
         * UNKNOWN has no manufacturer, so the loop never matches it. It is returned only as the
         * fallback.
         */
        UNKNOWN("Unknown", null, null);

        private final String visibleName;
        private final String manufacturer;
        private final String model;

        DeviceHardware(String visibleName, String manufacturer, String model) {
            this.visibleName = visibleName;
            this.manufacturer = manufacturer;
            this.model = model;
        }

        /**
         * The first hardware whose manufacturer equals Build.MANUFACTURER (ignoring case) and, where
         * one is given, whose model name is part of Build.MODEL; UNKNOWN when none is.
         */
        public static DeviceHardware getCurrentHardware() {
            for (DeviceHardware hardware : values()) {
                if (hardware.manufacturer != null
                        && hardware.manufacturer.equalsIgnoreCase(Build.MANUFACTURER)
                        && (hardware.model == null
                            || (Build.MODEL != null && Build.MODEL.contains(hardware.model)))) {
                    return hardware;
                }
            }
            return UNKNOWN;
        }

        /** The device name that the controller remapping info lists for this hardware. */
        public String getVisibleName() {
            return visibleName;
        }
    }
}
