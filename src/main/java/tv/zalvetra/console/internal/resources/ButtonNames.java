package tv.zalvetra.console.internal.resources;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import tv.zalvetra.console.internal.hardware.HardwareDetection;
import tv.zalvetra.console.internal.resources.buttons.ButtonId;

/**
 * Texts shipped as ResourceBundle properties beside this class: the installer dialogs' strings
 * and each button's display name, in the "strings" bundle.
 */
public class ButtonNames {
    /**
     * Loaded on first use and shared by every hardware.
     */
    private static ButtonNames defaultNames;

    private final ResourceBundle bundle;

    private ButtonNames(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    /** Loads the default names for the current locale. */
    public static synchronized void init() {
        // The locale is taken when init runs. A later locale change shows only after init is
        // called again.
        defaultNames = load("strings", Locale.getDefault());
    }

    /**
     * The bundle is looked up in this class's package, e.g.
     * tv.zalvetra.console.internal.resources.strings. If none exists, MissingResourceException is
     * thrown.
     */
    public static ButtonNames load(String baseName, Locale locale) throws MissingResourceException {
        return new ButtonNames(ResourceBundle.getBundle(
                ButtonNames.class.getPackage().getName() + "." + baseName, locale));
    }

    /** Every hardware shares one set of names (only the art differs); null gives them too. */
    public static synchronized ButtonNames forDevice(HardwareDetection.DeviceHardware hardware) {
        if (defaultNames == null) {
            init();
        }
        return defaultNames;
    }

    public String getString(String key) {
        // Throws MissingResourceException for a key that the bundle lacks.
        return bundle.getString(key);
    }

    public String nameFor(ButtonId button) {
        // The bundle key is the enum constant's name exactly as declared, including its case.
        return getString(button.name());
    }
}
