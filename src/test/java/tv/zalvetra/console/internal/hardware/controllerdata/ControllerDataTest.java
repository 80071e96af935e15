/*
 * Robolectric tests of ControllerServiceContentHelper, which stores player ids against input
 * device descriptors and ids, plus Bluetooth entries that gain a player, descriptor and device
 * over time. Each test builds a helper on the host's Application. One test first installs the
 * framework package and sets up ControllerDataProvider, then checks that the rows appear through
 * that provider's content URI. The rest cover reuse of unassigned rows, the Bluetooth assignment
 * cycle, clearing, and the -1 or null answers for lookups that miss.
 */
package tv.zalvetra.console.internal.hardware.controllerdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import tv.zalvetra.console.host.ConsoleHost;
import tv.zalvetra.console.service.controllerdata.ControllerDataProvider;

@RunWith(RobolectricTestRunner.class)
public class ControllerDataTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own host.
     */
    private final ConsoleHost host = new ConsoleHost();

    private static List<String> assigned(ControllerServiceContentHelper data) {
        List<String> all = new ArrayList<>();
        for (ControllerServiceContentHelper.AssignedPlayerId a : data.getAssignedPlayerIds()) {
            // Renders each assignment as "player=device", such as "1=11", in the order the helper
            // returns them.
            all.add(a.playerId + "=" + a.inputDeviceId);
        }
        return all;
    }

    /**
     * Shared by the local and provider tests, so both storage paths must give the same answers.
     */
    private static void assignTwoPlayers(ControllerServiceContentHelper data) {
        data.updateOrInsertInputDevice(1, "pad-a", 11);
        data.updateOrInsertInputDevice(2, "pad-b", 12);

        assertEquals(List.of("1=11", "2=12"), assigned(data));
        assertEquals(2, data.getPlayerIdByInputDevice(12));
        // Looks up by descriptor and device id together.
        assertEquals(1, data.getPlayerIdByInputDevice("pad-a", 11));
        assertEquals(11, data.getDeviceIdForPlayer(1));
    }

    @Test
    public void playersAndDevicesInTheLocalDatabase() {
        assignTwoPlayers(new ControllerServiceContentHelper(host.app));
    }

    @Test
    public void playersAndDevicesThroughTheFrameworkProvider() throws Exception {
        // Version code 7, with the current time stored as the framework's "updated" preference.
        // The helper below is built only after this and the provider are in place.
        host.installFramework(7, System.currentTimeMillis());
        Robolectric.setupContentProvider(ControllerDataProvider.class, "tv.zalvetra.controllerdata");

        assignTwoPlayers(new ControllerServiceContentHelper(host.app));

        // Null projection, selection and order query the whole table. The two assignments above
        // are its only rows.
        Cursor rows = host.app.getContentResolver().query(
                Uri.parse("content://tv.zalvetra.controllerdata/"), null, null, null, null);
        assertEquals(2, rows.getCount());
        rows.close();
    }

    @Test
    public void updateOrInsertReusesOnlyAnUnassignedRowOfThatPlayerAndDescriptor() {
        ControllerServiceContentHelper data = new ControllerServiceContentHelper(host.app);
        data.insertBluetoothEntry("AA:01", "Pad");
        // Device id -1 leaves the AA:01 entry with player 1 and "pad-a" but no device.
        data.updateBluetoothEntry("AA:01", 1, "pad-a", -1);

        // The unassigned Bluetooth row is reused rather than a new one added. This is why its name
        // "Pad" is now found by device 11.
        data.updateOrInsertInputDevice(1, "pad-a", 11);
        assertEquals(List.of("1=11"), assigned(data));
        assertEquals("Pad", data.getBluetoothInfoByInputDevice(11).bluetoothName);

        // Row 11 is now assigned, so device 12 of the same player and descriptor gets a new row.
        // Player 2 with "pad-a" does too, giving three assignments.
        data.updateOrInsertInputDevice(1, "pad-a", 12);
        data.updateOrInsertInputDevice(2, "pad-a", 13);
        assertEquals(List.of("1=11", "1=12", "2=13"), assigned(data));
    }

    @Test
    public void bluetoothEntryIsUnassignedUntilItGetsADevice() {
        ControllerServiceContentHelper data = new ControllerServiceContentHelper(host.app);
        data.insertBluetoothEntry("AA:02", "Pad");
        // A new entry with no player or descriptor counts as unassigned for any descriptor.
        assertEquals("AA:02", data.getUnassignedBluetoothInfoByDeviceDescriptor("pad-x").bluetoothAddress);
        // An empty descriptor still matches "pad-x". Once "pad-x" is set, "pad-y" no longer
        // matches.
        data.updateBluetoothEntry("AA:02", 3, "", -1);
        assertEquals(3, data.getUnassignedBluetoothInfoByDeviceDescriptor("pad-x").playerId);
        data.updateBluetoothEntry("AA:02", 3, "pad-x", -1);
        assertEquals(3, data.getUnassignedBluetoothInfoByDeviceDescriptor("pad-x").playerId);
        assertNull(data.getUnassignedBluetoothInfoByDeviceDescriptor("pad-y"));
        assertEquals("AA:02", data.getBluetoothAddressByDeviceDescriptor("pad-x"));

        // Returns the number of rows changed. Giving device 21 moves the entry out of the
        // unassigned lookup.
        assertEquals(1, data.updateBluetoothEntry("AA:02", 3, "pad-x", 21));
        assertNull(data.getUnassignedBluetoothInfoByDeviceDescriptor("pad-x"));
        ControllerServiceContentHelper.BluetoothInfoByAddress byAddress = data.getBluetoothInfoByAddress("AA:02");
        assertEquals(3, byAddress.playerId);
        assertEquals(21, byAddress.inputDeviceId);
        assertEquals("Pad", byAddress.bluetoothName);
        assertEquals(3, data.getBluetoothInfoByInputDevice(21).playerId);

        // Unassigning keeps the player and descriptor, so the entry is found as unassigned again.
        assertEquals(1, data.unassignByDeviceId(21));
        assertEquals(3, data.getUnassignedBluetoothInfoByDeviceDescriptor("pad-x").playerId);
        // A Bluetooth entry without a device is not listed among assigned players.
        assertEquals(List.of(), assigned(data));
    }

    @Test
    public void clearingPlayersAndData() {
        ControllerServiceContentHelper data = new ControllerServiceContentHelper(host.app);
        data.updateOrInsertInputDevice(4, "pad-a", 31);
        // Device id -1 records player 4 on "pad-b" with no connected device.
        data.updateOrInsertInputDevice(4, "pad-b", -1);

        // Only the device-less row is cleared, so 1, then 0 on the repeat, and "4=31" stays.
        assertEquals(1, data.clearPlayerIdFromDisconnectedDevice(4));
        assertEquals(0, data.clearPlayerIdFromDisconnectedDevice(4));
        assertEquals(List.of("4=31"), assigned(data));

        data.clearAllData();
        assertEquals(List.of(), assigned(data));
    }

    @Test
    public void lookupsThatMatchNothing() {
        ControllerServiceContentHelper data = new ControllerServiceContentHelper(host.app);
        data.updateOrInsertInputDevice(1, "pad-a", 11);

        // Missed int lookups give -1 and missed object lookups give null.
        assertEquals(-1, data.getPlayerIdByInputDevice(99));
        // The descriptor matches but device 99 does not, so the lookup misses.
        assertEquals(-1, data.getPlayerIdByInputDevice("pad-a", 99));
        assertEquals(-1, data.getDeviceIdForPlayer(99));
        assertNull(data.getBluetoothInfoByAddress("none"));
        assertNull(data.getBluetoothInfoByInputDevice(99));
        // "pad-a" has an assigned row but no Bluetooth entry, so there is no address.
        assertNull(data.getBluetoothAddressByDeviceDescriptor("pad-a"));
        assertNull(data.getUnassignedBluetoothInfoByDeviceDescriptor("pad-a"));
    }
}
