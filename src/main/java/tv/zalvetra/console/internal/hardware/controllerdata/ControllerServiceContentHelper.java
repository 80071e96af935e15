/*
 * Keeps controller assignments, meaning rows that tie a player number to an input device id and
 * descriptor and to a Bluetooth address and name. Each public method builds a projection,
 * selection and arguments and hands them to one of four private helpers. Those helpers send the
 * call either to the content provider at baseUri or to a local database helper, and the
 * constructor picks one of the two once. An input device id of -1 marks a row with no connected
 * device, and lookups that find nothing return -1 or null. Every query method closes its cursor in
 * a finally block.
 */
package tv.zalvetra.console.internal.hardware.controllerdata;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import tv.zalvetra.console.api.OuyaFacade;

public class ControllerServiceContentHelper
{
	/**
	 * Base URI.
	 */
	private static final Uri baseUri = Uri.parse("content://tv.zalvetra.controllerdata/");
	
	/**
	 * Set in every case but read only when useOuyaFramework is true.
	 */
	ContentResolver contentResolver;
	/**
	 * Null when the framework is installed; the private helpers read it only in their else
	 * branches, so it is never dereferenced in that case.
	 */
	private ControllerContentProviderDatabaseHelper databaseHelper;
	/**
	 * Fixed for the object's lifetime, and every helper branches on it. Both stores must therefore
	 * accept the same column names and selection strings.
	 */
	private boolean useOuyaFramework;
	
	public ControllerServiceContentHelper(Context context)
	{
		this.contentResolver = context.getContentResolver();
		
		// only use our local DB if the OUYA framework is not installed
		if (OuyaFacade.isOuyaFrameworkInstalled(context))
		{
			useOuyaFramework = true;
			
			databaseHelper = null;
		}
		else
		{
			useOuyaFramework = false;
			
    		databaseHelper = new ControllerContentProviderDatabaseHelper(context);
    		// init runs here, before any helper can reach the database helper.
    		databaseHelper.init();
		}
	}

	public void clearAllData()
	{
		// No where clause and no arguments are passed, so the delete is not narrowed to any subset
		// of rows.
		deleteRows(null, null);
	}
	
    public List<AssignedPlayerId> getAssignedPlayerIds()
    {
    	// Never returns null; the list is empty when there are no rows or no cursor. Rows without a
    	// device (id -1 or none) are not assigned.
    	List<AssignedPlayerId> assignedPlayerIds = new ArrayList<ControllerServiceContentHelper.AssignedPlayerId>();
		// Selection arguments are bound as strings, so -1 is passed as "-1".
		Cursor cursor = queryRows(new String[] { 
					"player_num", 
					"input_device_id" }, 
		"input_device_id != ?", new String[] { String.valueOf(-1) }, null);
		
    	try
		{
    		if (cursor != null)
    		{
    			while (cursor.moveToNext())
    			{
    				AssignedPlayerId assignedPlayerId = new AssignedPlayerId();
    				// Column indexes follow the projection order: 0 is player_num and 1 is
    				// input_device_id.
    				assignedPlayerId.playerId = cursor.getInt(0);
    				assignedPlayerId.inputDeviceId = cursor.getInt(1);
    				assignedPlayerIds.add(assignedPlayerId);
    			}
    		}
		}
    	finally 
    	{
    		if (cursor != null)
    			cursor.close();
		}
    	
    	return assignedPlayerIds;
    }
    
	public int getPlayerIdByInputDevice(int inputDeviceId)
	{
		// Stays -1 when the cursor is null or no row has this device id.
		int resultPlayerId = -1;
		Cursor cursor = queryRows(new String[] { 
					"player_num" }, 
					"input_device_id = ?",
					new String[] { String.valueOf(inputDeviceId) },
					null);

		try
		{
    		if (cursor != null)
    		{
    			// Only the first matching row is read. With no sort order, which row comes first
    			// when several match is left to the store.
    			if (cursor.moveToFirst())
    			{
    				resultPlayerId = cursor.getInt(0);
    			}
    		}
		}
    	finally 
    	{
    		if (cursor != null)
    			cursor.close();
		}

    	return resultPlayerId;
	}

	public int getPlayerIdByInputDevice(String deviceDescriptor, int inputDeviceId)
	{
		// Both the descriptor and the device id must match, so a row with the right id but another
		// descriptor gives -1.
		int resultPlayerId = -1;
		Cursor cursor = queryRows(new String[] { 
					"player_num" }, 
					"input_device_descriptor = ? and input_device_id = ?",
					new String[] { deviceDescriptor, String.valueOf(inputDeviceId) },
					null);

		try
		{
    		if (cursor != null)
    		{
    			if (cursor.moveToFirst())
    			{
    				resultPlayerId = cursor.getInt(0);
    			}
    		}
		}
    	finally 
    	{
    		if (cursor != null)
    			cursor.close();
		}
    	
    	return resultPlayerId;
	}
	
	public static class BluetoothInfoByAddress
	{
		public String bluetoothName;
		public int playerId;
		public int inputDeviceId;
	}
	
	public static class AssignedPlayerId 
	{
		public int inputDeviceId;
		public int playerId;
	}

	/**
	 * Package-private; it is only built and returned by
	 * getUnassignedBluetoothInfoByDeviceDescriptor.
	 */
	static class UnassignedBluetoothInfo
	{
		int playerId;
		String bluetoothAddress;
	}
	
    public UnassignedBluetoothInfo getUnassignedBluetoothInfoByDeviceDescriptor(
    		String deviceDescriptor)
    {
    	UnassignedBluetoothInfo resultBluetoothInfo = null;
    	// Matches a paired row with a non-empty address and no connected device, whose descriptor
    	// is blank or equal to the argument. For example, the row (address set, descriptor null,
    	// id -1) matches any descriptor, but the same row with id 4 does not.
    	Cursor cursor = queryRows(
			new String[] { 
				"bt_address",
				"player_num"
			}, 
			"bt_address is not null and " +
			"bt_address != '' and (" +
			"input_device_descriptor is null or " +
			"input_device_descriptor = '' or " +
			"input_device_descriptor = ?) and " +
			"input_device_id = ?",
			
			new String[] { 
				deviceDescriptor,
				String.valueOf(-1)
			}, null);

    	try
		{
    		if (cursor != null)
    		{
    			if (cursor.moveToFirst())
    			{
    				// The object is only created when a row exists, so the caller gets null when
    				// nothing matches.
    				resultBluetoothInfo = new UnassignedBluetoothInfo();
    				resultBluetoothInfo.bluetoothAddress = cursor.getString(0);
    				resultBluetoothInfo.playerId = cursor.getInt(1);
    			}
    		}
		}
    	finally 
    	{
    		if (cursor != null)
    			cursor.close();
		}

    	return resultBluetoothInfo;
    }

    public String getBluetoothAddressByDeviceDescriptor(String deviceDescriptor)
    {
    	String resultBluetoothAddress = null;
    	// Unlike the unassigned lookup above, the descriptor must match exactly and the device id
    	// is not checked.
    	Cursor cursor = queryRows(
			new String[] { 
				"bt_address"
			}, 
			"bt_address is not null and " +
			"bt_address != '' and " + 
			"input_device_descriptor = ?",
			
			new String[] { deviceDescriptor }, null);

    	try
		{
    		if (cursor != null)
    		{
    			if (cursor.moveToFirst())
    			{
    				resultBluetoothAddress = cursor.getString(0);
    			}
    		}
		}
    	finally 
    	{
    		if (cursor != null)
    			cursor.close();
		}

    	return resultBluetoothAddress;
    }
    
    /**
     * Matches on address alone, whatever the device state. Only the first row is read, and the
     * result is null when there is none.
     */
    public BluetoothInfoByAddress getBluetoothInfoByAddress(String bluetoothAddress)
    {
    	BluetoothInfoByAddress resultInfo = null;
		String[] projection = { 
			"player_num",
			"input_device_id",
			"bt_name" 
		};
		String selection = "bt_address = ?";
		String[] selectionArgs = { bluetoothAddress };
		Cursor cursor = queryRows(projection, selection, selectionArgs, null);
    	
    	try
		{
    		if (cursor != null)
    		{
    			if (cursor.moveToNext())
    			{
    				resultInfo = new BluetoothInfoByAddress();
    				resultInfo.playerId = cursor.getInt(0);
    				resultInfo.inputDeviceId = cursor.getInt(1);
    				resultInfo.bluetoothName = cursor.getString(2);
    			}
    		}
		}
    	finally 
    	{
    		if (cursor != null)
    			cursor.close();
		}

    	return resultInfo;
    }

    public BluetoothInfoByAddress getBluetoothInfoByInputDevice(int inputDeviceId)
    {
    	BluetoothInfoByAddress resultInfo = null;
		String[] projection = { 
			"player_num",
			"input_device_id",
			"bt_name" 
		};
		String selection = "input_device_id = ?";
		String[] selectionArgs = { String.valueOf(inputDeviceId) };
		// Passing -1 here selects rows with no connected device, since that is the value stored
		// for them.
		Cursor cursor = queryRows(projection, selection, selectionArgs, null);
    	
    	try
		{
    		if (cursor != null)
    		{
    			if (cursor.moveToNext())
    			{
    				resultInfo = new BluetoothInfoByAddress();
    				resultInfo.playerId = cursor.getInt(0);
    				resultInfo.inputDeviceId = cursor.getInt(1);
    				resultInfo.bluetoothName = cursor.getString(2);
    			}
    		}
		}
    	finally 
    	{
    		if (cursor != null)
    			cursor.close();
		}

    	return resultInfo;
    }

    /**
     * Only address and name are written; player_num, descriptor and device id are left to the
     * store's defaults until updateBluetoothEntry fills them.
     */
    public void insertBluetoothEntry(String bluetoothAddress, String bluetoothName)
    {
    	ContentValues values = new ContentValues();
    	values.put("bt_address", bluetoothAddress);
    	values.put("bt_name", bluetoothName);
    	insertRow(values);
    }

	public int updateBluetoothEntry(String bluetoothAddress, int playerNumber, String inputDeviceDescriptor, int inputDeviceId)
	{
    	ContentValues newValues = new ContentValues();
    	newValues.put("player_num", playerNumber);
    	newValues.put("input_device_descriptor", inputDeviceDescriptor);
    	newValues.put("input_device_id", inputDeviceId);
    	// Returns the number of rows changed. When no row has this address it returns 0 and
    	// inserts nothing.
    	return updateRows(newValues,
			"bt_address = ?",
			new String[] { bluetoothAddress });
	}

	public void updateOrInsertInputDevice(int playerNumber, String inputDeviceDescriptor, int inputDeviceId)
	{
    	ContentValues newValues = new ContentValues();
    	newValues.put("player_num", playerNumber);
    	newValues.put("input_device_descriptor", inputDeviceDescriptor);
    	newValues.put("input_device_id", inputDeviceId);

    	// Only a row for the same player and descriptor that currently has no device (id -1) is
    	// reused. For player 2, descriptor "abc" and id 7, the row (2, "abc", -1) becomes (2,
    	// "abc", 7); otherwise a new row (2, "abc", 7) is inserted.
    	String selection = 
    			"player_num = ? and " +
    			"input_device_descriptor = ? and " +
			    "input_device_id = ?";

    	String[] selectionArgs = new String[] { 
        		String.valueOf(playerNumber), 
    			inputDeviceDescriptor, 
    			String.valueOf(-1) };
    	
        int count = updateRows(newValues,
        	selection,
        	selectionArgs);
        // A row that already holds another device id is not matched, so in that case a new row is
        // added next to it.
        if (count == 0)
        {
        	insertRow(newValues);
        }
	}
	
	public int unassignByDeviceId(int deviceId)
	{
    	ContentValues values = new ContentValues();
    	// Only the device id is reset, and player_num stays. This lets updateOrInsertInputDevice
    	// find the row again on reconnect, or lets clearPlayerIdFromDisconnectedDevice release the
    	// player.
    	values.put("input_device_id", -1);
    	return updateRows(values,
    			"input_device_id = ?",
    			new String[] { String.valueOf(deviceId) });
	}
	
    public int getDeviceIdForPlayer(int playerId) 
	{
		// -1 is returned both when the player has no row and when its first row has no device, so
		// callers cannot tell those cases apart.
		int result = -1;
		Cursor cursor = queryRows((new String[] { "input_device_id" }),
			"player_num = ?",
			new String[] { Integer.toString(playerId) },
			null);
		
    	try
		{
    		if (cursor != null)
    		{
                if (cursor.moveToNext()) 
                {
                    result = cursor.getInt(0);
                }
    		}
		}
    	finally 
    	{
    		if (cursor != null)
    			cursor.close();
		}
    	
        return result;
	}

	/**
	 * Find rows of the given player that have no input device, and clear their player number.
	 */
	public int clearPlayerIdFromDisconnectedDevice(int playerId) 
	{
		// Example: after unassignByDeviceId(7) turns (player 3, id 7) into (3, -1), calling this
		// with 3 changes that row to (-1, -1). A row (3, 5) is left alone.
		ContentValues newValues = new ContentValues();
		newValues.put("player_num", -1);
		return updateRows(newValues, 
			"player_num = ? and " + 
			"input_device_id = ?", 
			new String[] { String.valueOf(playerId), String.valueOf(-1) });
	}
	
	
	/**
	 * May return null on the content provider path, which is why every caller checks the cursor
	 * before use.
	 */
	private Cursor queryRows(
		String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		if (useOuyaFramework)
		{
			return contentResolver.query(baseUri, projection, selection, selectionArgs, sortOrder);
		}
		else
		{
			return databaseHelper.query(projection, selection, selectionArgs, sortOrder);
		}
	}

	private int updateRows(
		ContentValues values, String where, String[] selectionArgs)
	{
		if (useOuyaFramework)
		{
			return contentResolver.update(baseUri, values, where, selectionArgs);
		}
		else
		{
			return databaseHelper.update(values, where, selectionArgs);
		}
	}
	
	private int deleteRows(String where, String[] selectionArgs)
	{
		if (useOuyaFramework)
		{
			return contentResolver.delete(baseUri, where, selectionArgs);
		}
		else
		{
			return databaseHelper.delete(where, selectionArgs);
		}
	}
	
	private Uri insertRow(ContentValues initialValues)
	{
		if (useOuyaFramework)
		{
			return contentResolver.insert(baseUri, initialValues);
		}
		else
		{
			long rowId = databaseHelper.insert(initialValues);
			// The local helper signals a failed insert with -1. The failure is logged and null is
			// returned instead of a URI.
			if (rowId == -1)
			{
				Log.e("ControllerServiceHelper", "Failed to insert row!");
				return null;
			}
			
			// Builds a URI from baseUri with the new row id appended as a last path segment; id 5
			// gives a URI ending in /5.
			return Uri.withAppendedPath(baseUri, Long.toString(rowId));
		}
	}
}
