/*
 * Robolectric tests of ControllerInfo, which picks button art and a controller remapping
 * descriptor from the manufacturer and model that ShadowBuild reports. device() sets that
 * hardware. images() fetches the art Bundle and checks that each drawable id resolves. aliasOf and
 * controllerIds read the JSON that getRemappingInfo returns. One test points the OVERRIDE system
 * property at a JSON file, and tearDown clears that property after each test.
 */
package tv.zalvetra.console.internal.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.KeyEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import tv.zalvetra.console.R;
import tv.zalvetra.console.internal.Settings;

@RunWith(RobolectricTestRunner.class)
public class ControllerInfoTest {
    /**
     * The enum constant's name is the system property key, and its value is a file path.
     */
    private static final String OVERRIDE = Settings.SettingKey.INPUT_REMAPPING_JSON_FILE.name();

    @After
    public void tearDown() {
        // Without this, a path set by the override test would still be read by the tests that run
        // after it.
        System.clearProperty(OVERRIDE);
    }

    /**
     * Sets both values, because the tables below pair a manufacturer with a model. For example,
     * "Baidu"/"Box" gets Xiaomi art, while "Acme"/"Box" gets the fallback descriptor.
     */
    private static void device(String manufacturer, String model) {
        ShadowBuild.setManufacturer(manufacturer);
        ShadowBuild.setModel(model);
    }

    /** The button art of the current hardware; each drawable id must resolve to shipped art. */
    private static Bundle images() {
        // Keys are key codes as strings. A key ending in "_name" holds that button's display
        // label, not a drawable id.
        Bundle images = ControllerInfo.getButtonImagesForDevice();
        for (String key : images.keySet()) {
            if (!key.endsWith("_name")) {
                // getDrawable throws Resources.NotFoundException for an unknown id, so a bad id
                // fails here with its key in the stack trace.
                assertNotNull(key, RuntimeEnvironment.getApplication().getResources().getDrawable(images.getInt(key)));
            }
        }
        return images;
    }

    private static String aliasOf(JSONObject info) throws Exception {
        // Only the first alias is read; any later ones are ignored.
        return info.getJSONArray("alias").getJSONObject(0).getString("name");
    }

    private static List<Integer> controllerIds(JSONObject info) throws Exception {
        JSONArray controllers = info.getJSONArray("controller");
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < controllers.length(); i++) {
            // Ids keep their array order, so comparing them with List.of also checks the order.
            ids.add(controllers.getJSONObject(i).getInt("id"));
        }
        return ids;
    }

    @Test
    public void defaultHardwareButtonImages() {
        // There is no device() call here, so ControllerInfo sees the hardware that Build reports
        // by default under the runner.
        Bundle images = images();

        // "96" is KeyEvent.KEYCODE_BUTTON_A, the O button on this art.
        assertEquals(R.drawable.buttons_ouya_o, images.getInt("96"));
        assertEquals("O", images.getString("96_name"));
        String home = String.valueOf(KeyEvent.KEYCODE_HOME);
        String menu = String.valueOf(KeyEvent.KEYCODE_MENU);
        assertEquals(R.drawable.buttons_ouya_home, images.getInt(home));
        // Home and Menu share one image but keep separate labels.
        assertEquals(R.drawable.buttons_ouya_home, images.getInt(menu));
        assertEquals("Home", images.getString(home + "_name"));
        assertEquals("Menu", images.getString(menu + "_name"));
    }

    @Test
    public void remappingInfoOfANamedDevice() throws Exception {
        device("Mad Catz", "M.O.J.O.");

        JSONObject info = ControllerInfo.getRemappingInfo();

        assertEquals("M.O.J.O.", aliasOf(info));
        // A matched device leaves out the "fallback" key entirely; it does not set it to false.
        assertFalse(info.has("fallback"));
        assertEquals(List.of(79, 14, 5, 23, 49, 8), controllerIds(info));
    }

    @Test
    public void eachHardwarePicksItsArtAndDevice() throws Exception {
        // Columns are manufacturer, model, expected entry name of the A-button drawable, and
        // expected alias. Art and alias can differ: MagicBox gets OUYA art but its own alias.
        String[][] devices = {
                {"Mad Catz", "M.O.J.O.", "buttons_mojo_a", "M.O.J.O."},
                {"Razer", "Forge TV", "buttons_forge_a", "Razer Forge"},
                {"Xiaomi", "MiBox", "buttons_xiaomi_a", "Xiaomi"},
                {"Baidu", "Box", "buttons_xiaomi_a", "Baidu"},
                {"OUYA", "OUYA Console", "buttons_ouya_o", "OUYA"},
                {"MagicBox", "M13", "buttons_ouya_o", "MagicBox"},
                {"Reliance", "JioTV", "buttons_ouya_o", "Reliance"},
        };
        for (String[] d : devices) {
            device(d[0], d[1]);
            int art = images().getInt(String.valueOf(KeyEvent.KEYCODE_BUTTON_A));
            // getResourceEntryName turns the id back into a name such as "buttons_mojo_a". The
            // manufacturer is the failure message, so a failure names its row.
            assertEquals(d[0], d[2], RuntimeEnvironment.getApplication().getResources().getResourceEntryName(art));
            assertEquals(d[0], d[3], aliasOf(ControllerInfo.getRemappingInfo()));
        }
    }

    @Test
    public void unknownDeviceGetsTheFallbackDescriptor() throws Exception {
        device("Acme", "Box");

        JSONObject info = ControllerInfo.getRemappingInfo();

        assertEquals("OUYA", aliasOf(info));
        // An unmatched manufacturer still yields a descriptor, aliased "OUYA" and flagged with
        // fallback=true.
        assertTrue(info.getBoolean("fallback"));
        assertEquals(List.of(61, 65, 19, 56, 40, 64, 38, 21, 2, 9, 25, 60), controllerIds(info));
    }

    @Test
    public void overrideFileReplacesTheDescriptorsUnlessItCannotBeUsed() throws Exception {
        File file = File.createTempFile("remap", ".json");
        file.deleteOnExit();
        try (FileWriter out = new FileWriter(file)) {
            // The smallest descriptor that aliasOf and controllerIds can read: one alias and one
            // controller id.
            out.write("{\"alias\": [{\"name\": \"Custom\"}], \"controller\": [{\"id\": 500}]}");
        }
        System.setProperty(OVERRIDE, file.getPath());

        JSONObject info = ControllerInfo.getRemappingInfo();
        assertEquals("Custom", aliasOf(info));
        // The file's contents come back with an added "overridden" flag.
        assertTrue(info.getBoolean("overridden"));
        assertEquals(List.of(500), controllerIds(info));

        try (FileWriter out = new FileWriter(file)) {
            // The same path is rewritten, so the next call must read the file again. Unparsable
            // content gives up the override, and the alias returns to "OUYA".
            out.write("not json");
        }
        assertEquals("OUYA", aliasOf(ControllerInfo.getRemappingInfo()));

        // A path to a file that does not exist is handled like an unreadable file.
        System.setProperty(OVERRIDE, new File(file.getPath() + ".missing").getPath());
        assertEquals("OUYA", aliasOf(ControllerInfo.getRemappingInfo()));
    }
}
