/*
 * Builds two per-hardware results: a Bundle of button artwork ids and display names keyed by
 * Android key code or axis id, and a JSON description of controller remapping. For the Bundle,
 * getButtonImagesForDevice picks one ButtonMapping subclass from the detected hardware; its
 * constructor fills an ordered entry list, and toBundle writes each entry through putButtonEntry.
 * For remapping, getRemappingInfo prefers a JSON file named by a setting and marks it
 * "overridden". Otherwise it picks a DeviceDescriptor from the static, priority-ordered devices
 * list by the hardware's visible name, and toJson appends the parsed mapping files for that
 * device. The devices list is filled once in the static initializer and is only read afterward.
 */
package tv.zalvetra.console.internal.hardware;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.zalvetra.console.internal.Settings;
import tv.zalvetra.console.internal.resources.ControllerMappings;
import tv.zalvetra.console.internal.resources.ButtonNames;
import tv.zalvetra.console.internal.resources.buttons.ButtonId;
import tv.zalvetra.console.internal.util.StreamUtils;

/**
 * Every member is static; the two public entry points query the current hardware again on each
 * call rather than caching a result.
 */
public class ControllerInfo {
    private final static String TAG = "ControllerInfo";

    /**
     * ButtonEntry contains the button info.
     */
    private static class ButtonEntry {
        /**
         * id is a KeyEvent key code or a MotionEvent axis constant and becomes the Bundle key,
         * name is the resource name used for the artwork, and button selects the display name
         * through ButtonNames.
         */
        private int id;
        private String name;
        private ButtonId button;

        /**
         * Store the button fields for the entry.
         */
        ButtonEntry(int id, String name, ButtonId button) {
            this.id = id;
            this.name = name;
            this.button = button;
        }

        public int getId() {
            return this.id;
        }

        public ButtonId getButton() {
            return this.button;
        }

        /**
         * The drawable id comes from the resource name through ControllerMappings, not from the
         * id, so two entries sharing a name also share a drawable.
         */
        public int getDrawableId() {
            return ControllerMappings.drawableIdForName(this.name);
        }
    }

    /**
     * Base ButtonMapping class.  Holds the button entries and writes them into a bundle.
     * Derived classes add their buttons to this list.
     */
    private static class ButtonMapping {
        /**
         * Holds ButtonEntry objects in insertion order.
         */
        protected final ArrayList<ButtonEntry> mEntries;

        ButtonMapping(int vendorId, int productId) {
            // The list starts empty; subclass constructors fill it after super returns, so the
            // mapping is complete by the time the constructor finishes.
            mEntries = new ArrayList<ButtonEntry>();
        }

        protected void addEntry(ButtonEntry entry) {
            mEntries.add(entry);
        }

        /**
         * Entries are appended without checking for a repeated id; repeats reach toBundle, where
         * the last entry for an id wins.
         */
        protected void addButton(int id, String name, ButtonId button) {
            addEntry(new ButtonEntry(id, name, button));
        }

        public Bundle toBundle() {
            Bundle buttons = new Bundle();
            // One ButtonNames instance serves every entry of a single toBundle call.
            ButtonNames buttonNames = ButtonNames.forDevice(null);

            // Entries are written in insertion order, which decides which values survive when two
            // entries share an id.
            for(int i = 0; i < mEntries.size(); ++i) {
                ButtonEntry entry = mEntries.get(i);
                putButtonEntry(buttonNames, buttons,
                        entry.getId(), entry.getDrawableId(), entry.getButton());
            }

            return buttons;
        }
    }

    //
    // The button mappings below use controller-specific button resource strings to locate the
    // relevant artwork.
    //

    /**
     * Button mapping used for the XIAOMI and BAIDU hardware.
     */
    private static class XiaomiButtonMapping extends ButtonMapping {
        XiaomiButtonMapping(int vendorId, int productId) {
            super(vendorId, productId);
            // Face, home, start and select artwork uses xiaomi resource names, while shoulders,
            // sticks and d-pad below reuse the ouya resource names.
            addButton(KeyEvent.KEYCODE_BUTTON_A, "buttons_xiaomi_a", ButtonId.buttons_a);
            addButton(KeyEvent.KEYCODE_BUTTON_X, "buttons_xiaomi_x", ButtonId.buttons_x);
            addButton(KeyEvent.KEYCODE_BUTTON_Y, "buttons_xiaomi_y", ButtonId.buttons_y);
            addButton(KeyEvent.KEYCODE_BUTTON_B, "buttons_xiaomi_b", ButtonId.buttons_b);
            addButton(KeyEvent.KEYCODE_HOME, "buttons_xiaomi_home", ButtonId.buttons_home);
            // MENU (82) and BUTTON_START (108) both get the start artwork and start name, so
            // either key shows the same prompt.
            addButton(KeyEvent.KEYCODE_MENU, "buttons_xiaomi_start", ButtonId.buttons_start);
            addButton(KeyEvent.KEYCODE_BUTTON_START,
                    "buttons_xiaomi_start", ButtonId.buttons_start);
            addButton(KeyEvent.KEYCODE_BUTTON_SELECT,
                    "buttons_xiaomi_select", ButtonId.buttons_select);

            // These shoulder and thumb entries share resource names with DefaultButtonMapping, so
            // they draw the same images as the default mapping.
            addButton(KeyEvent.KEYCODE_BUTTON_L1, "buttons_ouya_l1", ButtonId.buttons_l1);
            addButton(KeyEvent.KEYCODE_BUTTON_R1, "buttons_ouya_r1", ButtonId.buttons_r1);
            addButton(KeyEvent.KEYCODE_BUTTON_L2, "buttons_ouya_l2", ButtonId.buttons_l2);
            addButton(KeyEvent.KEYCODE_BUTTON_R2, "buttons_ouya_r2", ButtonId.buttons_r2);
            addButton(KeyEvent.KEYCODE_BUTTON_THUMBL, "buttons_ouya_l3", ButtonId.buttons_l3);
            addButton(KeyEvent.KEYCODE_BUTTON_THUMBR, "buttons_ouya_r3", ButtonId.buttons_r3);

            // Both ids draw the same left-stick artwork, so each id resolves to the same drawable
            // and name.
            addButton(MotionEvent.AXIS_Y, "buttons_ouya_l", ButtonId.buttons_stick_l);
            addButton(MotionEvent.AXIS_X, "buttons_ouya_l", ButtonId.buttons_stick_l);

            // The right stick is registered under both AXIS_RZ (14) and AXIS_Z (11), giving both
            // ids the same drawable and name.
            addButton(MotionEvent.AXIS_RZ, "buttons_ouya_r", ButtonId.buttons_stick_r);
            addButton(MotionEvent.AXIS_Z, "buttons_ouya_r", ButtonId.buttons_stick_r);

            addButton(KeyEvent.KEYCODE_DPAD_UP, "buttons_ouya_dpad_up", ButtonId.buttons_dpad_up);
            addButton(KeyEvent.KEYCODE_DPAD_DOWN, "buttons_ouya_dpad_down", ButtonId.buttons_dpad_down);
            addButton(KeyEvent.KEYCODE_DPAD_LEFT, "buttons_ouya_dpad_left", ButtonId.buttons_dpad_left);
            addButton(KeyEvent.KEYCODE_DPAD_RIGHT, "buttons_ouya_dpad_right", ButtonId.buttons_dpad_right);
            addButton(KeyEvent.KEYCODE_DPAD_CENTER, "buttons_ouya_dpad", ButtonId.buttons_dpad);
        }
    }

    /**
     * Button mapping used for the MOJO hardware.
     */
    private static class MojoButtonMapping extends ButtonMapping {
        MojoButtonMapping(int vendorId, int productId) {
            super(vendorId, productId);
            // MOJO uses mojo-specific artwork for face, shoulder, thumb and system buttons, and
            // ouya artwork for sticks and d-pad.
            addButton(KeyEvent.KEYCODE_BUTTON_A, "buttons_mojo_a", ButtonId.buttons_a);
            addButton(KeyEvent.KEYCODE_BUTTON_X, "buttons_mojo_x", ButtonId.buttons_x);
            addButton(KeyEvent.KEYCODE_BUTTON_Y, "buttons_mojo_y", ButtonId.buttons_y);
            addButton(KeyEvent.KEYCODE_BUTTON_B, "buttons_mojo_b", ButtonId.buttons_b);
            addButton(KeyEvent.KEYCODE_BUTTON_L1, "buttons_mojo_l1", ButtonId.buttons_l1);
            addButton(KeyEvent.KEYCODE_BUTTON_R1, "buttons_mojo_r1", ButtonId.buttons_r1);
            addButton(KeyEvent.KEYCODE_BUTTON_L2, "buttons_mojo_l2", ButtonId.buttons_l2);
            addButton(KeyEvent.KEYCODE_BUTTON_R2, "buttons_mojo_r2", ButtonId.buttons_r2);
            addButton(KeyEvent.KEYCODE_BUTTON_THUMBL, "buttons_mojo_l3", ButtonId.buttons_l3);
            addButton(KeyEvent.KEYCODE_BUTTON_THUMBR, "buttons_mojo_r3", ButtonId.buttons_r3);

            addButton(KeyEvent.KEYCODE_HOME, "buttons_mojo_home", ButtonId.buttons_home);
            addButton(KeyEvent.KEYCODE_MENU, "buttons_mojo_start", ButtonId.buttons_start);
            addButton(KeyEvent.KEYCODE_BUTTON_START,
                    "buttons_mojo_start", ButtonId.buttons_start);
            // SELECT is labelled as back here, with the back artwork and buttons_back name,
            // whereas the Xiaomi mapping labels it select.
            addButton(KeyEvent.KEYCODE_BUTTON_SELECT,
                    "buttons_mojo_back", ButtonId.buttons_back);

            // Same stick ids and ouya resources as the Xiaomi and default mappings.
            addButton(MotionEvent.AXIS_Y, "buttons_ouya_l", ButtonId.buttons_stick_l);
            addButton(MotionEvent.AXIS_X, "buttons_ouya_l", ButtonId.buttons_stick_l);
            addButton(MotionEvent.AXIS_RZ, "buttons_ouya_r", ButtonId.buttons_stick_r);
            addButton(MotionEvent.AXIS_Z, "buttons_ouya_r", ButtonId.buttons_stick_r);

            addButton(KeyEvent.KEYCODE_DPAD_UP, "buttons_ouya_dpad_up", ButtonId.buttons_dpad_up);
            addButton(KeyEvent.KEYCODE_DPAD_DOWN, "buttons_ouya_dpad_down", ButtonId.buttons_dpad_down);
            addButton(KeyEvent.KEYCODE_DPAD_LEFT, "buttons_ouya_dpad_left", ButtonId.buttons_dpad_left);
            addButton(KeyEvent.KEYCODE_DPAD_RIGHT, "buttons_ouya_dpad_right", ButtonId.buttons_dpad_right);
            addButton(KeyEvent.KEYCODE_DPAD_CENTER, "buttons_ouya_dpad", ButtonId.buttons_dpad);
        }
    }

    private static class ForgeButtonMapping extends ButtonMapping {
        ForgeButtonMapping(int vendorId, int productId) {
            super(vendorId, productId);
            addButton(KeyEvent.KEYCODE_BUTTON_A, "buttons_forge_a", ButtonId.buttons_a);
            addButton(KeyEvent.KEYCODE_BUTTON_B, "buttons_forge_b", ButtonId.buttons_b);
            addButton(KeyEvent.KEYCODE_BUTTON_X, "buttons_forge_x", ButtonId.buttons_x);
            addButton(KeyEvent.KEYCODE_BUTTON_Y, "buttons_forge_y", ButtonId.buttons_y);
            addButton(KeyEvent.KEYCODE_BUTTON_L1, "buttons_forge_l1", ButtonId.buttons_l1);
            addButton(KeyEvent.KEYCODE_BUTTON_R1, "buttons_forge_r1", ButtonId.buttons_r1);
            addButton(KeyEvent.KEYCODE_BUTTON_L2, "buttons_forge_l2", ButtonId.buttons_l2);
            addButton(KeyEvent.KEYCODE_BUTTON_R2, "buttons_forge_r2", ButtonId.buttons_r2);
            addButton(KeyEvent.KEYCODE_BUTTON_THUMBL, "buttons_forge_l3", ButtonId.buttons_l3);
            addButton(KeyEvent.KEYCODE_BUTTON_THUMBR, "buttons_forge_r3", ButtonId.buttons_r3);

            // Unlike the other mappings, Forge uses its own artwork for sticks and d-pad as well.
            addButton(MotionEvent.AXIS_X, "buttons_forge_l",ButtonId.buttons_stick_l);
            addButton(MotionEvent.AXIS_Y, "buttons_forge_l", ButtonId.buttons_stick_l);
            addButton(MotionEvent.AXIS_Z, "buttons_forge_r", ButtonId.buttons_stick_r);
            addButton(MotionEvent.AXIS_RZ, "buttons_forge_r", ButtonId.buttons_stick_r);

            // KEYCODE_BACK (4) and BUTTON_MODE (110) appear only in this mapping, so only Forge
            // bundles carry keys "4" and "110".
            addButton(KeyEvent.KEYCODE_BACK, "buttons_forge_back", ButtonId.buttons_back);
            addButton(KeyEvent.KEYCODE_HOME, "buttons_forge_home", ButtonId.buttons_home);
            // MENU reuses the home artwork and the buttons_home name, so keys "82" and "3" resolve
            // to identical image and label.
            addButton(KeyEvent.KEYCODE_MENU, "buttons_forge_home", ButtonId.buttons_home);
            addButton(KeyEvent.KEYCODE_BUTTON_MODE, "buttons_forge_power", ButtonId.buttons_power);
            // SELECT (109) and START (108) are shown as previous and next rather than select and
            // start.
            addButton(KeyEvent.KEYCODE_BUTTON_SELECT, "buttons_forge_previous", ButtonId.buttons_previous);
            addButton(KeyEvent.KEYCODE_BUTTON_START, "buttons_forge_next", ButtonId.buttons_next);

            addButton(KeyEvent.KEYCODE_DPAD_UP, "buttons_forge_dpad_up", ButtonId.buttons_dpad_up);
            addButton(KeyEvent.KEYCODE_DPAD_DOWN, "buttons_forge_dpad_down", ButtonId.buttons_dpad_down);
            addButton(KeyEvent.KEYCODE_DPAD_LEFT, "buttons_forge_dpad_left", ButtonId.buttons_dpad_left);
            addButton(KeyEvent.KEYCODE_DPAD_RIGHT, "buttons_forge_dpad_right", ButtonId.buttons_dpad_right);
            addButton(KeyEvent.KEYCODE_DPAD_CENTER, "buttons_forge_dpad", ButtonId.buttons_dpad);
        }
    }

    /**
     * Default controller button mapping.
     * Vendor: <ignored>  Product: <ignored>
     */
    private static class DefaultButtonMapping extends ButtonMapping {
        DefaultButtonMapping(int vendorId, int productId) {
            super(vendorId, productId);
            // The label does not follow the key code letter: BUTTON_A (96) gets the o image and
            // name, X (99) gets u, B (97) gets a, and only Y (100) keeps y.
            addButton(KeyEvent.KEYCODE_BUTTON_A, "buttons_ouya_o", ButtonId.buttons_o);
            addButton(KeyEvent.KEYCODE_BUTTON_X, "buttons_ouya_u", ButtonId.buttons_u);
            addButton(KeyEvent.KEYCODE_BUTTON_Y, "buttons_ouya_y", ButtonId.buttons_y);
            addButton(KeyEvent.KEYCODE_BUTTON_B, "buttons_ouya_a", ButtonId.buttons_a);

            addButton(KeyEvent.KEYCODE_BUTTON_L1, "buttons_ouya_l1", ButtonId.buttons_l1);
            addButton(KeyEvent.KEYCODE_BUTTON_R1, "buttons_ouya_r1", ButtonId.buttons_r1);
            addButton(KeyEvent.KEYCODE_BUTTON_L2, "buttons_ouya_l2", ButtonId.buttons_l2);
            addButton(KeyEvent.KEYCODE_BUTTON_R2, "buttons_ouya_r2", ButtonId.buttons_r2);
            addButton(KeyEvent.KEYCODE_BUTTON_THUMBL, "buttons_ouya_l3", ButtonId.buttons_l3);
            addButton(KeyEvent.KEYCODE_BUTTON_THUMBR, "buttons_ouya_r3", ButtonId.buttons_r3);

            addButton(MotionEvent.AXIS_Y, "buttons_ouya_l", ButtonId.buttons_stick_l);
            addButton(MotionEvent.AXIS_X, "buttons_ouya_l", ButtonId.buttons_stick_l);
            addButton(MotionEvent.AXIS_RZ, "buttons_ouya_r", ButtonId.buttons_stick_r);
            addButton(MotionEvent.AXIS_Z, "buttons_ouya_r", ButtonId.buttons_stick_r);

            addButton(KeyEvent.KEYCODE_HOME, "buttons_ouya_home", ButtonId.buttons_ouya_home);
            // MENU shares the home drawable but carries buttons_ouya_menu, so it shows the same
            // image with a different display name.
            addButton(KeyEvent.KEYCODE_MENU, "buttons_ouya_home", ButtonId.buttons_ouya_menu);

            addButton(KeyEvent.KEYCODE_DPAD_UP, "buttons_ouya_dpad_up", ButtonId.buttons_dpad_up);
            addButton(KeyEvent.KEYCODE_DPAD_DOWN, "buttons_ouya_dpad_down", ButtonId.buttons_dpad_down);
            addButton(KeyEvent.KEYCODE_DPAD_LEFT, "buttons_ouya_dpad_left", ButtonId.buttons_dpad_left);
            addButton(KeyEvent.KEYCODE_DPAD_RIGHT, "buttons_ouya_dpad_right", ButtonId.buttons_dpad_right);
            addButton(KeyEvent.KEYCODE_DPAD_CENTER, "buttons_ouya_dpad", ButtonId.buttons_dpad);
        }
    }

    /**
     * Returns a bundle containing the button images for the current device hardware.
     */
    public static Bundle getButtonImagesForDevice() {
        ButtonMapping mappings;

        // The switch below picks exactly one mapping; -1 is passed for vendor and product in every
        // branch.
        HardwareDetection.DeviceHardware hardware = HardwareDetection.DeviceHardware.getCurrentHardware();
        switch (hardware) {
            case MOJO:
                mappings = new MojoButtonMapping(-1, -1);
                break;
            case RAZER_FORGE:
                mappings = new ForgeButtonMapping(-1, -1);
                break;
            case XIAOMI:
            case BAIDU:
                mappings = new XiaomiButtonMapping(-1, -1);
                break;
            // Any hardware value not listed above falls back to the default mapping.
            default:
                mappings = new DefaultButtonMapping(-1, -1);
                break;
        }

        // The constructor has already added every entry, so one toBundle call yields the complete
        // result.
        return mappings.toBundle();
    }

    /**
     * Writes two keys per entry: the button id as a decimal string maps to the drawable id, and
     * the same string plus "_name" maps to the display name. For example, KEYCODE_BUTTON_A (96)
     * gives keys "96" and "96_name". Bundle.put replaces existing keys, so a repeated id keeps only
     * the values of its last entry.
     */
    private static void putButtonEntry(
            ButtonNames buttonNames, Bundle buttons, int ouyaButton, int drawableId, ButtonId button) {
        // Axis ids share the key space with key codes: AXIS_X, AXIS_Y, AXIS_Z and AXIS_RZ give
        // "0", "1", "11" and "14", none of which matches a key code used by the mappings here.
        String buttonId = String.valueOf(ouyaButton);
        buttons.putInt(buttonId, drawableId);
        // The name key is derived from the same string, so image and label for one id always come
        // from the same entry.
        buttons.putString(buttonId + "_name", buttonNames.nameFor(button));
    }

    /**
     * DeviceDescriptor holds the names a device may report, whether it is the fallback
     * device, and the ids of the controller mapping files that belong to it.
     */
    private static class DeviceDescriptor {
        /**
         * Each shown subclass passes one alias; controllerIds are handed to
         * ControllerMappings.openMappingStream, one file per id.
         */
        private String[] aliases;
        private boolean fallback;
        private int[] controllerIds;

        DeviceDescriptor(String alias, boolean isFallbackDevice, int[] controllerIds) {
            // Wraps the single alias in a one-element array so both constructors store the same
            // shape.
            this(new String[] { alias }, isFallbackDevice, controllerIds);
        }

        DeviceDescriptor(String[] aliases, boolean isFallbackDevice, int[] controllerIds) {
            this.aliases = aliases;
            this.fallback = isFallbackDevice;
            this.controllerIds = controllerIds;
        }

        /**
         * Returns true if the device name equals one of the aliases.
         */
        boolean matchesName(String deviceName) {
            for (String alias : aliases) {
                // The comparison is exact and case-sensitive; calling equals on the alias means a
                // null deviceName simply fails to match instead of throwing.
                if (alias.equals(deviceName)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * The fallback device is used when no device name matched.
         */
        boolean isFallback() {
            return fallback;
        }

        /**
         * Returns a json object for the controller structure.
         */
        JSONObject toJson() throws JSONException {
            // The result has the shape {"alias":[{"name":...}], "fallback":true,
            // "controller":[...]}, with "fallback" present only for the fallback device.
            JSONObject json = new JSONObject();
            JSONArray aliasArray = new JSONArray();
            for (String alias : aliases) {
                JSONObject aliasJson = new JSONObject();
                aliasJson.put("name", alias);
                aliasArray.put(aliasJson);
            }
            json.put("alias", aliasArray);
            // For non-fallback devices the key is left out rather than written as false.
            if (isFallback()) {
                json.put("fallback", true);
            }

            // Here the json holds only alias and perhaps fallback, so the overridden check below
            // is false and a new controller array is created.
            applyOverride(json);

            return json;
        }

        /**
         * Adds the controller mappings of this device to the json, unless the json
         * is marked as overridden.
         */
        private void applyOverride(JSONObject json) {
            if (json == null) {
                return;
            }

            // Only a json explicitly flagged true is skipped; optBoolean yields the default false
            // when the key is absent or not a boolean. loadOverrideJson sets this flag on files it
            // reads.
            if (json.optBoolean("overridden", false)) {
                // Nothing to do.
                return;
            }

            // An existing array is reused, so new controllers are appended after any already
            // present.
            JSONArray controllerArray = json.optJSONArray("controller");
            if (controllerArray == null) {
                controllerArray = new JSONArray();
            }
            addControllers(controllerArray);
            // A failed put is logged and the json is left without a controller key rather than
            // propagating the exception.
            try {
                json.put("controller", controllerArray);
            } catch (JSONException ex) {
                Log.w(TAG, "JSONException: ", ex);
            }
        }

        private void addControllers(JSONArray controllerArray) {
            // Mapping files are appended in array order; a file that fails to parse is skipped, so
            // the array can be shorter than controllerIds or even empty.
            for (int mappingId : controllerIds) {
                JSONObject json = loadMappingFile(mappingId);
                if (json != null) {
                    controllerArray.put(json);
                }
            }
        }

        private JSONObject loadMappingFile(int mappingId) {
            InputStream is = null;
            try {
                is = ControllerMappings.openMappingStream(mappingId);
                // The whole stream is read into one string before parsing, so a partial file fails
                // as a parse error.
                String jsonMappings = StreamUtils.readString(is);
                return new JSONObject(jsonMappings);
            } catch (JSONException ex) {
                // A parse failure is logged with the mapping id and control falls through to
                // return null, which addControllers skips.
                Log.w(TAG, "Error parsing controller mapping file " + mappingId, ex);
            } finally {
                // Runs whether parsing succeeded or threw, so the stream is closed before the
                // method returns either way.
                StreamUtils.closeQuietly(is);
            }
            return null;
        }
    }

    /***
     * Known controller types, by the device names they report.
     */
    private static class BaiduDevice extends DeviceDescriptor {
        BaiduDevice() {
            // Matches only the exact name "Baidu" and contributes a single mapping file.
            super("Baidu", false, new int[] { 74 });
        }
    }

    private static class FallbackDevice extends DeviceDescriptor {
        FallbackDevice() {
            // The only descriptor created with fallback true; its twelve mapping ids are appended
            // to the controller array in the order listed.
            super("OUYA", true, new int[] {
                                61,
                                65,
                                19,
                                56,
                                40, 64,
                                38, 21,
                                2, 9,
                                25, 60 });
        }
    }

    private static class XiaomiDevice extends DeviceDescriptor {
        XiaomiDevice() {
            super("Xiaomi", false, new int[] { 27 });
        }
    }

    private static class MagicBoxDevice extends DeviceDescriptor {
        MagicBoxDevice() {
            super("MagicBox", false, new int[] { 3 });
        }
    }

    private static class MojoDevice extends DeviceDescriptor {
        MojoDevice() {
            // The alias must equal "M.O.J.O." exactly, dots included; six mapping files are
            // attached.
            super("M.O.J.O.", false, new int[] {
                                79,
                                14,
                                5,
                                23,
                                49,
                                8 });
        }
    }

    private static class RelianceDevice extends DeviceDescriptor {
        RelianceDevice() {
            super("Reliance", false, new int[] { 63 });
        }
    }

    private static class ForgeDevice extends DeviceDescriptor {
        ForgeDevice() {
            super("Razer Forge", false, new int[] { 30 });
        }
    }

    /**
     * All the known devices.
     */
    private static final ArrayList<DeviceDescriptor> devices = new ArrayList<DeviceDescriptor>();

    static {
        // Add the devices in priority order...
        devices.add(new BaiduDevice());
        // The fallback sits second, so findDevice remembers it early while continuing to look for
        // a later name match.
        devices.add(new FallbackDevice());
        devices.add(new XiaomiDevice());
        devices.add(new MagicBoxDevice());
        devices.add(new MojoDevice());
        devices.add(new RelianceDevice());
        devices.add(new ForgeDevice());
    }

    /**
     * Example: "Xiaomi" skips Baidu, remembers the OUYA fallback, then matches XiaomiDevice and
     * returns it; "Unknown" matches nothing and returns the fallback; "OUYA" matches the fallback
     * by name and returns at once.
     */
    private static DeviceDescriptor findDevice(String actualDeviceName) {
        DeviceDescriptor foundDevice = null;
        for(DeviceDescriptor device : devices) {
            if (device.matchesName(actualDeviceName)) {
                // A name match ends the search immediately, so a remembered fallback is discarded
                // in favor of the match.
                foundDevice = device;
                break;
            } else if (foundDevice == null && device.isFallback()) {
                // If this is the fallback device, but it doesn't match, remember it.  You can
                // only use the fallback device if no other device names matched.
                foundDevice = device;
            }
        }

        // Null only if the list held no fallback and no match; with FallbackDevice in the list, an
        // unmatched name yields the fallback.
        return foundDevice;
    }

    /**
     * Returns the json remapping info specific to this device.
     */
    public static JSONObject getRemappingInfo() {
        HardwareDetection.DeviceHardware hardware = HardwareDetection.DeviceHardware.getCurrentHardware();
        // This visible name is what findDevice compares against each descriptor's aliases.
        String actualDeviceName = hardware.getVisibleName();
        Log.d(TAG, "Actual device name: " + actualDeviceName);

        // An override file, when present and parseable, replaces the built-in descriptor entirely.
        JSONObject deviceData = loadOverrideJson();
        // Built-in data is used when no override is set, the file cannot be read, or it fails to
        // parse.
        if (deviceData == null) {
            DeviceDescriptor device = findDevice(actualDeviceName);
            if (device != null) {
                try {
                    deviceData = device.toJson();
                } catch (JSONException ex) {
                    // If building the JSON fails, deviceData stays null and the caller receives
                    // null.
                    Log.e(TAG, "JSONException: ", ex);
                }
            }
        }

        // Either an override JSON carrying "overridden", a descriptor JSON, or null.
        return deviceData;
    }

    /**
     * Loads the remapping json from the file named by the INPUT_REMAPPING_JSON_FILE setting,
     * if one is set.
     */
    private static JSONObject loadOverrideJson() {
        FileInputStream is = null;
        String jsonString = null;
        JSONObject json = null;
        try {
            // The empty default means an unset setting is treated the same as no override.
            final String overrideMappingFile =
                    Settings.getString(Settings.SettingKey.INPUT_REMAPPING_JSON_FILE, "");
            // With no file name, nothing is opened, jsonString stays null and the method returns
            // null.
            if (overrideMappingFile != null && !overrideMappingFile.isEmpty()) {
                Log.d(TAG, "Using override button remapping file: " + overrideMappingFile);
                is = new FileInputStream(overrideMappingFile);
                // The file is read whole into one string; parsing happens after the stream is
                // closed.
                jsonString = StreamUtils.readString(is);
            }
        } catch (IOException ex) {
            // A missing file arrives here as FileNotFoundException, a subclass of IOException;
            // jsonString stays null, so null is returned.
            Log.e(TAG, "IOException: ", ex);
        } finally {
            // Also runs when no file was opened, in which case the stream passed here is null.
            StreamUtils.closeQuietly(is);
        }

        if (jsonString != null) {
            try {
                // If the text is not a valid JSON object this throws, json stays null and the
                // caller falls back to the built-in descriptor.
                json = new JSONObject(jsonString);
                // The flag tells applyOverride to skip adding built-in controller mappings to this
                // json.
                json.put("overridden", true);
            } catch (JSONException ex) {
                Log.w(TAG, "Error while parsing controller remap device info", ex);
            }
        }

        // Null whenever no override was set, read or parsed; otherwise the parsed object with
        // "overridden" set to true.
        return json;
    }
}
