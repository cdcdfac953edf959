package com.ixrobex.counter.controller;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.ixrobex.counter.model.CounterGroup;
import com.ixrobex.counter.model.CounterLimit;
import com.ixrobex.counter.model.CounterV2;

import java.util.ArrayList;

public class ListManager extends SQLiteOpenHelper {
	
	// Limit listener, for notification when a limit is reached.
	public interface CounterLimitListener {
		/**
		 * Called synchronously from setCounterValue and updateCounter, before they close the
		 * database.
		 */
		public void onLimitReached(CounterV2 c);
	}
	private CounterLimitListener listener;
	
	public void setLimitListener(CounterLimitListener limitListener) {
		// Only one listener is held; a new call replaces the previous one.
		this.listener = limitListener;
	}
	
	
	private static final int VERSION = 5;
	
	// Upgrade changes:
	// 2: CounterGroups added.
	// 3: CounterLimits added.
	//	  Widgets added.
	// 4: Trackers added.
	//	  Added table for counter timestamps.
	// 5: Widget background color
	
	private static final String DATABASE_NAME = "COUNTER_LIST";
	private static final String TABLE_COUNTERS = "COUNTERS";
	private static final String TABLE_GROUPS = "COUNTER_GROUPS";
	private static final String TABLE_LIMITS = "COUNTER_LIMITS";
	private static final String TABLE_TRACKERS = "TRACKERS";
	private static final String TABLE_WIDGETS = "WIDGETS";
	
	// New in version 4
	private static final String TABLE_TIMESTAMPS = "TIMESTAMPS";
	private static final String KEY_TS_CREATED = "CREATED_ON";
	private static final String KEY_TS_RESET = "LATEST_RESET";
	private static final String KEY_TS_INTERACT = "LATEST_INTERACTION";
	
	// Keys - Counters
	private static final String KEY_ID = "ID";
	private static final String KEY_INCREMENT = "INCREMENT";
	private static final String KEY_VALUE = "VALUE";
	private static final String KEY_CREATION_DATE = "CREATION_DATE";
	private static final String KEY_NAME = "NAME";
	private static final String KEY_GROUP_ID = "GROUP_ID";
	private static final String KEY_MODE = "MODE";
	
	// Keys - Groups
	private static final String KEY_FOCUS_ID = "FOCUS_ID";
	
	// Keys - Limits
	private static final String KEY_LIMIT = "VALUE";
	private static final String KEY_COUNTER_ID = "COUNTER_ID";
	private static final String KEY_REPEATS = "REPEATS";
	
	// Keys - Widgets
	private static final String KEY_WIDGET_ID = "WIDGET_ID";
	private static final String KEY_TICK_DIR = "TICK_DIR";
	private static final String KEY_BACKGROUND = "BACKGROUND";
	
	public ListManager(Context context) {
		super(context, DATABASE_NAME, null, VERSION);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// This is read here because onUpgrade only runs on the first getWritableDatabase call. By
		// then the value must already be stored in the field.
		upgrade_1_to_2_current_counter_id = prefs.getInt("counter_id", 0);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			db.execSQL("CREATE TABLE " + TABLE_COUNTERS + " (ID INTEGER PRIMARY KEY, NAME TEXT, VALUE INTEGER, INCREMENT INTEGER, CREATION_DATE INTEGER, GROUP_ID INTEGER, MODE INTEGER)");
			db.execSQL("CREATE TABLE " + TABLE_GROUPS + " (ID INTEGER PRIMARY KEY, NAME TEXT, FOCUS_ID INTEGER )");
			
			db.execSQL("CREATE TABLE " + TABLE_LIMITS + " (ID INTEGER PRIMARY KEY, VALUE INTEGER, REPEATS INTEGER)");
			db.execSQL("CREATE TABLE " + TABLE_WIDGETS + " (ID INTEGER PRIMARY KEY, WIDGET_ID INTEGER, TICK_DIR INTEGER, BACKGROUND INTEGER)");
			
			db.execSQL("CREATE TABLE " + TABLE_TRACKERS + " (ID INTEGER PRIMARY KEY, VALUE_0 INTEGER, VALUE_1 INTEGER)");
			
			db.execSQL("CREATE TABLE " + TABLE_TIMESTAMPS + " (ID INTEGER PRIMARY KEY, CREATED_ON INTEGER, LATEST_RESET INTEGER, LATEST_INTERACTION INTEGER)");
						
			// New installation has a default group and counter.
			db.execSQL("INSERT INTO " + TABLE_GROUPS + " VALUES (0, 'New Group', 0)");
			db.execSQL("INSERT INTO " + TABLE_COUNTERS + " VALUES(0, 'New Counter', 0, 1, 0, 0, 0)");
			// The default counter's timestamp row records when the database was created.
			db.execSQL("INSERT INTO " + TABLE_TIMESTAMPS + " VALUES(0, " + System.currentTimeMillis() + ", 0, 0)");	
		}
		catch(Exception e) {
			// Errors are only printed, so a failed step leaves the remaining tables uncreated.
			System.out.println("SQL Error - " + e.getMessage());
		}
	}
	
	// Holds the current counter ID from shared prefs, used as group focus when upgrading from version 1.
	private int upgrade_1_to_2_current_counter_id;
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				
		// Cases deliberately fall through, so a database of version N runs every step from N up to
		// the current version. Only case 4 breaks, and an unknown old version throws.
		switch(oldVersion) {
			case 0:
				// No upgrade. Update version 0 installations to 1.
			case 1:
				// Upgrade from version 1.
				db.execSQL("CREATE TABLE " + TABLE_GROUPS + " (ID INTEGER PRIMARY KEY, NAME TEXT, FOCUS_ID INTEGER )");
				// GROUP_ID is appended after CREATION_DATE and MODE after it in case 3. This keeps
				// the upgraded column order the same as in onCreate, which the index-based cursor
				// reads rely on.
				db.execSQL("ALTER TABLE " + TABLE_COUNTERS + " ADD '" + KEY_GROUP_ID + "' INTEGER");
				// The group's focus becomes the counter ID that was current in preferences, or 0
				// when that key is missing.
				db.execSQL("INSERT INTO " + TABLE_GROUPS + " VALUES (0, 'New Group', " +  upgrade_1_to_2_current_counter_id + ")");
				db.execSQL("UPDATE " + TABLE_COUNTERS + " SET " + KEY_GROUP_ID + " = 0");
			case 2: 
				// Upgrade from version 2.
				db.execSQL("CREATE TABLE " + TABLE_LIMITS + " (ID INTEGER PRIMARY KEY, VALUE INTEGER, REPEATS INTEGER)");
				db.execSQL("CREATE TABLE " + TABLE_WIDGETS + " (ID INTEGER PRIMARY KEY, VALUE INTEGER, TICK_DIR INTEGER)");
			case 3:
				// Upgrade from version 3.
				db.execSQL("CREATE TABLE " + TABLE_TRACKERS + " (ID INTEGER PRIMARY KEY, VALUE_0 INTEGER, VALUE_1 INTEGER)");	
				db.execSQL("CREATE TABLE " + TABLE_TIMESTAMPS + " (ID INTEGER PRIMARY KEY, CREATED_ON INTEGER, LATEST_RESET INTEGER, LATEST_INTERACTION INTEGER)");
				// Create entries for timestamps.
				ArrayList<CounterV2> allCounters = getAllCounters(db);
				for(CounterV2 c : allCounters) {					
					// Each counter gets a timestamp row keyed by its own ID, and its creation date
					// is used as CREATED_ON.
					db.execSQL("INSERT INTO " + TABLE_TIMESTAMPS + " VALUES (" + c.id + ", " + c.date + ", 0, 0)");
				}				
				// Added MODE field for 'interval mode'
				db.execSQL("ALTER TABLE " + TABLE_COUNTERS + " ADD '" + KEY_MODE + "' INTEGER");
				db.execSQL("UPDATE " + TABLE_COUNTERS + " SET " + KEY_MODE + " = 0");
			case 4:
				// Upgrade from version 4
				break;			
			default:
				throw new IllegalArgumentException("Database version not defined for upgrade");
		}
		
		// This runs after every upgrade path, so WIDGETS is always rebuilt with the BACKGROUND
		// column. Any existing widget rows are discarded, including the older-layout table created
		// in case 2.
		db.execSQL("DROP TABLE WIDGETS");
		db.execSQL("CREATE TABLE " + TABLE_WIDGETS + " (ID INTEGER PRIMARY KEY, WIDGET_ID INTEGER, TICK_DIR INTEGER, BACKGROUND INTEGER)");
		return;
	}
	
	
	public void DEBUG_dumpData() {
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		DEBUG_dumpTable(db, TABLE_COUNTERS);
		DEBUG_dumpTable(db, TABLE_GROUPS);
		DEBUG_dumpTable(db, TABLE_LIMITS);		
		DEBUG_dumpTable(db, TABLE_TIMESTAMPS);
		DEBUG_dumpTable(db, TABLE_TRACKERS);
		DEBUG_dumpTable(db, TABLE_WIDGETS);
	}
	
	
	private void DEBUG_dumpTable(SQLiteDatabase db, String tableName) {
		
		System.out.println("");
		System.out.println(tableName);
		System.out.println("-------------");
		
		Cursor cursor = db.rawQuery("SELECT * FROM " + tableName, null);
		cursor.moveToFirst();
		
		int columns = cursor.getColumnCount();
				
		while(!cursor.isAfterLast()) {
			System.out.print("\n[");
			for(int i = 0; i < columns; i++) {
				// Every column is printed through getString, whatever its stored type.
				System.out.print(cursor.getColumnName(i) + ": " + cursor.getString(i) + ", ");
			}
			System.out.print("]");
			cursor.moveToNext();
		}
		cursor.close();
		
		System.out.println("\n\n-------------\n\n");
	}
	
		
	/**
	 * Creates a new counter entry in the database. No check for duplicates is performed.
	 * @param db
	 * @param name
	 * @return
	 */
	private CounterV2 createNewCounter(SQLiteDatabase db, String name, int groupID) {
		
		CounterV2 c = new CounterV2();
		
		c.name = name;
		c.date = System.currentTimeMillis();
		c.groupID = groupID;
		
		ContentValues values = new ContentValues();
		values.put(KEY_NAME, c.name);
		values.put(KEY_VALUE, c.value);
		values.put(KEY_INCREMENT, c.increment);
		values.put(KEY_CREATION_DATE, c.date);
		values.put(KEY_GROUP_ID, c.groupID);
		
		// insert returns -1 on failure. In that case no timestamp row is added and null is
		// returned.
		long id = db.insert(TABLE_COUNTERS, null, values);
		c.id = (int)id;
		
		if(id == -1) {
			return null;
		}
		else {
			// Add entry for timestamps.
			db.execSQL("INSERT INTO " + TABLE_TIMESTAMPS + " VALUES (" + c.id + ", " + c.date + ", 0, 0)");
			db.close();
			return c;
		}
	}
	
	/**
	 * Creates a new counter.
	 * @param name - the name of the new counter.
	 * @param groupID - the group ID to which this counter will be added.
	 * @param appendNrToDuplicateNames - when true; duplicate names are enumerated. When false; no check for duplicate names is performed.
	 * @return the new created counter object or null if the counter could not be inserted.
	 */
	public CounterV2 createNewCounter(String name, int groupID, boolean appendNrToDuplicateNames) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		if(!appendNrToDuplicateNames) {
			return createNewCounter(db, name, groupID);
		}
		else {
			// Check for duplicate name.
			String newName = name;
			String baseName = name;
					
			int nrToAppend = 1;
			
		    // Names are numbered from the fixed base, so the result is not chained. If "Tap" and
		    // "Tap 1" are taken in the group, the new name is "Tap 2". Matching is exact and
		    // case-sensitive, and only within the group.
		    while(isNameTaken(db, newName, groupID)) {
		    	newName = baseName + " " + nrToAppend;
		    	nrToAppend++;
		    }
			
			return createNewCounter(db, newName, groupID);
		}
	}
	
	/**
	 * Checks if a specific name is taken by an existing counter.
	 * @param db - current database reference.
	 * @param name - name to search for.
	 * @param groupID - ID of group which should be searched.
	 * @return
	 */
	private boolean isNameTaken(SQLiteDatabase db, String name, int groupID) {
		
		boolean foundDuplicate = false;
		
		String nameQuery = "SELECT " + KEY_NAME + ", " + KEY_GROUP_ID + " FROM " + TABLE_COUNTERS;	
		Cursor cursor = db.rawQuery(nameQuery, null);
		
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			
			// Match on both the name AND the group ID.
			if(cursor.getString(0).equals(name) && cursor.getInt(1) == groupID) {
				foundDuplicate = true;
				break;
			}
			cursor.moveToNext();
		}
		cursor.close();
		
		return foundDuplicate;
	}
	
	
	/**
	 * Sets the name for a counter.
	 */
	public void setCounterName(int id, String name) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		// The name is bound as a parameter, so quotes and other special characters are stored
		// literally.
		db.execSQL(" UPDATE " + TABLE_COUNTERS + " SET " + KEY_NAME + " = ? "
				  + " WHERE " + KEY_ID + " = " + id, new Object[] { name });
		db.close();
	}
	
	
	/**
	 * Sets the value for a counter.
	 * @param id
	 * @param value
	 */
	public void setCounterValue(int id, int value) {
	
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL(" UPDATE " + TABLE_COUNTERS + " SET " + KEY_VALUE + " = " + value 
				  + " WHERE " + KEY_ID + " = " + id);
		
		long now = System.currentTimeMillis();
		// Setting 0 counts as a reset; any other value counts as an interaction.
		if(value == 0) {
			db.execSQL("UPDATE " + TABLE_TIMESTAMPS + " SET " + KEY_TS_RESET  + " = " + now + " WHERE " + KEY_ID + " = " + id);
		}
		else {
			db.execSQL("UPDATE " + TABLE_TIMESTAMPS + " SET " + KEY_TS_INTERACT  + " = " + now + " WHERE " + KEY_ID + " = " + id);
		}
		
		// Reloads the counter so the limit check uses the stored limit and value.
		CounterV2 counter = getCounter(id);		
		
		// Check for a limit on this counter
		if(counter.limit != null && listener != null) {
			// A non-repeating limit fires only when the value equals it exactly. A repeating limit
			// fires on every positive multiple: with limit 5 it fires at 5, 10 and 15, but not at
			// 0 or at negative multiples such as -5.
			if((counter.limit.value == counter.value && !counter.limit.repeats) || 
				 (counter.value % counter.limit.value == 0 && counter.limit.repeats && value > 0 && listener!=null)) {
				listener.onLimitReached(counter);
			}
		}
		db.close();
	}
	
	
	/**
	 * Sets the increment for a counter.
	 * @param id
	 * @param increment
	 */
	public void setCounterIncrement(int id, int increment) {
	
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL(" UPDATE " + TABLE_COUNTERS + " SET " + KEY_INCREMENT + " = " + increment 
				  + " WHERE " + KEY_ID + " = " + id);
		db.close();
	}
	

	/**
	 * Sets the group for a counter.
	 * @param counterID - ID of the counter which will be set to a new group ID.
	 * @param groupID - the group ID.
	 */
	public void setCounterGroup(int counterID, int groupID) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL(" UPDATE " + TABLE_COUNTERS + " SET " + KEY_GROUP_ID + " = " + groupID 
				  + " WHERE " + KEY_ID + " = " + counterID);
		db.close();
	}
	
	
	/**
	 * Sets the focusID of a group.
	 * @param counterID - ID of the counter which will become the group focus.
	 * @param groupID - ID of the group that needs a new focus.
	 */
	public void setGroupFocus(int counterID, int groupID) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL(" UPDATE " + TABLE_GROUPS + " SET " + KEY_FOCUS_ID + " = " + counterID 
				  + " WHERE " + KEY_ID + " = " + groupID);
		db.close();
	}
	
	
	/**
	 * Sets the name of a group.
	 * @param group - the changed group
	 */
	public void setGroupName(CounterGroup group) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL(" UPDATE " + TABLE_GROUPS + " SET " + KEY_NAME + " = ?" 
				  + " WHERE " + KEY_ID + " = " + group.id, new Object[] { group.name });
		db.close();
	}
	
	
	/**
	 * Updates an existing counter.
	 * @param counter
	 */
	public void updateCounter(CounterV2 counter) {		
		if(counter != null) {
			
			SQLiteDatabase db = this.getWritableDatabase();
			// Only NAME, VALUE, INCREMENT and GROUP_ID are written. MODE, the creation date and
			// timestamps stay unchanged. The name is bound as a parameter, so quotes in it are
			// stored literally.
			db.execSQL(" UPDATE " + TABLE_COUNTERS + " SET " + KEY_NAME + " = ? , " 
							      + KEY_VALUE + " = " + counter.value + " , " 
								  + KEY_INCREMENT + " = " + counter.increment + " , "
								  + KEY_GROUP_ID + " = " + counter.groupID
							      + " WHERE " + KEY_ID + " = " + counter.id, new Object[] { counter.name });
			
			if(counter.limit != null && listener != null) {
				// Same rule as setCounterValue, but it uses the limit carried by the passed
				// object, not the one stored in the database.
				if((counter.limit.value == counter.value && !counter.limit.repeats) || 
					 (counter.value % counter.limit.value == 0 && counter.limit.repeats && counter.value > 0 && listener!=null)) {
					listener.onLimitReached(counter);
				}
			}
			
			db.close();
		}
	}
	
	/**
	 * Gets the timestamps for a counter.
	 * @param counterID
	 * @return - {CreatedOn, LatestReset, LatestInteraction}.
	 */
	public long[] getCounterTimestamps(int counterID) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		String query = "SELECT * FROM " + TABLE_TIMESTAMPS + " WHERE " + KEY_ID + " = " + counterID;
		
		Cursor cursor = db.rawQuery(query, null);		
		long[] times = new long[3];
		
		// If no timestamp row exists, all three values stay 0.
		if(cursor.moveToFirst()) {					
			times[0] = cursor.getLong(1);
			times[1] = cursor.getLong(2);
			times[2] = cursor.getLong(3);
		}	
		
		cursor.close();
		db.close();
		
		return times;
	}
	
	
	/**
	 * Gets the corresponding counter from the database.
	 * @param id
	 * @return
	 */
	public CounterV2 getCounter(int id) {
		
		CounterV2 c = new CounterV2();
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		String nameQuery = "SELECT * FROM " + TABLE_COUNTERS + " WHERE " + KEY_ID + " = " + id;
		Cursor cursor = db.rawQuery(nameQuery, null);
		
		if(cursor.moveToFirst()) {
			// Column indexes follow the COUNTERS layout: 0 ID, 1 NAME, 2 VALUE, 3 INCREMENT, 4
			// CREATION_DATE, 5 GROUP_ID, 6 MODE.
			c.id = cursor.getInt(0);
			c.name = cursor.getString(1);
			c.value = cursor.getInt(2);
			c.increment = cursor.getInt(3);
			c.date = cursor.getLong(4);
			c.groupID = cursor.getInt(5);
			c.mode = cursor.getInt(6);
			
			c.limit = getLimitForCounter(db, c.id);
			
			// Add tracker if the mode needs them.
			if(c.mode == CounterV2.MODE_TRACKER) {
				int[] tValues = getTrackerValues(db, c.id);
				c.trackerValue0 = tValues[0];
				c.trackerValue1 = tValues[1];
			}
			
			cursor.close();
			db.close();
		}
		else {
			System.out.println("Could not find counter with ID " + id);
			// null means no counter row has this ID.
			c = null;
			cursor.close();
			db.close();
		}
		
		return c;
	}
	
	
	private ArrayList<CounterV2> getAllCounters(SQLiteDatabase db) {
		
		ArrayList<CounterV2> allCounters = new ArrayList<CounterV2>();
		
		String query = "SELECT * FROM " + TABLE_COUNTERS;
		Cursor cursor = db.rawQuery(query, null);
		
		// if TABLE has rows
		if (cursor.moveToFirst()) {
			// Loop through all rows and _add to list
			do {
				CounterV2 counter = new CounterV2();
				counter.id = cursor.getInt(0);
				counter.date = cursor.getLong(4);
				allCounters.add(counter);
				
			} while (cursor.moveToNext());
		}	
		cursor.close();
		
		return allCounters;
	}
	

	
	/**
	 * Gets all counters from the database.
	 * @return
	 */
	public ArrayList<CounterV2> getAllCounters() {
		
		ArrayList<CounterV2> allCounters = new ArrayList<CounterV2>();
		
		String query = "SELECT * FROM " + TABLE_COUNTERS;
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(query, null);
		
		// if TABLE has rows
		if (cursor.moveToFirst()) {
			// Loop through all rows and _add to list
			do {
				// Unlike getGroupCounters, mode and tracker values are not read, so they keep
				// their defaults.
				CounterV2 counter = new CounterV2();
				counter.id = cursor.getInt(0);
				counter.name = cursor.getString(1);
				counter.value = cursor.getInt(2);
				counter.increment = cursor.getInt(3);
				counter.date = cursor.getLong(4);
				counter.groupID = cursor.getInt(5);
				
				counter.limit = getLimitForCounter(db, counter.id);
				
				allCounters.add(counter);
				
			} while (cursor.moveToNext());
		}	
		
		cursor.close();
		db.close();
		return allCounters;
	}
	
	
	/**
	 * Checks if there's a limit value set for a specific counter.
	 * @param counterID
	 * @return null if no limit is set, a limit object if there is one.
	 */
	private CounterLimit getLimitForCounter(SQLiteDatabase db, int counterID) {
		
		CounterLimit limit = null;
		
		Cursor limitCursor = db.rawQuery("SELECT * FROM " + TABLE_LIMITS + " WHERE " + KEY_ID + " = " + counterID, null);
		if(limitCursor.moveToFirst()) {
			limit = new CounterLimit();
			limit.value = limitCursor.getInt(1);
			// Only a stored 1 counts as repeating; any other number reads as false.
			limit.repeats = limitCursor.getInt(2) == 1;
		}
		
		limitCursor.close();		
		return limit;
	}
	
	/**
	 * Sets (or clears) the limit for a specific counter.
	 * @param counterID - the counter to add a limit to.
	 * @param limit - the numerical value for the limit. A limit value of 0 clears the limit value for the specific counter.
	 * @param repeats - 1 if this limit repeats; 0 if it does not.  
	 */
	public void setLimitForCounter(int counterID, int limit, int repeats) {

		SQLiteDatabase db = this.getWritableDatabase();
		// Deleting before inserting keeps at most one limit row per counter. A limit of 0 leaves
		// the counter with no limit.
		db.execSQL("DELETE FROM " + TABLE_LIMITS + " WHERE " + KEY_ID + " = " + counterID);
		
		// setting the limit value to 0 clears it for this counter.
		if(limit != 0) {
			db.execSQL("INSERT INTO " + TABLE_LIMITS + " VALUES (" + counterID + ", " + limit + ", " + repeats + ")");
		}
		
		db.close();
	}
	
	
	/**
	 * Sets a limit for a counter.
	 * @param counterID, the counter to set the limit on.
	 * @param limit, the limit.
	 */
	public void setLimitForCounter(int counterID, CounterLimit limit) {
		if (limit.repeats) {
			setLimitForCounter(counterID, limit.value, 1);
		} 
		else {
			setLimitForCounter(counterID, limit.value, 0);
		}	
	}
	
	
	/**
	 * Sets a limit for each counter within the group.
	 * @param groupID, the group with all counters that will be limited.
	 * @param limit, the limit.
	 */
	public void setLimitForGroup(int groupID, CounterLimit limit) {
		ArrayList<CounterV2> counters = getGroupCounters(groupID);
		for(CounterV2 counter : counters) {
			setLimitForCounter(counter.id, limit);
		}
	}
	
	
	/**
	 * Removes the limit for all counters within the group.
	 * @param groupID the group for which all limits will be removed.
	 */
	public void removeLimitForGroup(int groupID) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Only limits of counters currently in the group are removed.
		db.execSQL("DELETE FROM " + TABLE_LIMITS + " WHERE " + KEY_ID + " IN (SELECT " + KEY_ID + " FROM " + TABLE_COUNTERS + " WHERE " + KEY_GROUP_ID + " = " + groupID + ")");
		db.close();
	}
	
	
	/**
	 * Removes a limit for a counter corresponding to a specific counter.
	 * @param counter
	 */
	public void removeLimitForCounter(CounterV2 counter) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DELETE FROM " + TABLE_LIMITS + " WHERE " + KEY_ID + " = " + counter.id);
		db.close();
	}
	
	/**
	 * Removes a counter from the database.
	 * @param id
	 */
	public void removeCounter(int id) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("DELETE FROM " + TABLE_COUNTERS + " WHERE " + KEY_ID + " = " + id);
		db.execSQL("DELETE FROM " + TABLE_LIMITS + " WHERE " + KEY_ID + " = " + id);
		db.execSQL("DELETE FROM " + TABLE_TRACKERS + " WHERE " + KEY_ID + " = " + id);
		db.execSQL("DELETE FROM " + TABLE_TIMESTAMPS + " WHERE " + KEY_ID + " = " + id);
		
		// Delete the entry from the widgets table.
		db.execSQL("DELETE FROM " + TABLE_WIDGETS + " WHERE " + KEY_ID + " = " + id);
		db.close();
	}
		
	
	/**
	 * Resets an entire group. All counters of the reset group will be removed, 
	 * and a new one is created and set as the group focus. 
	 * @param group
	 * @param newCounterName - the name of the default counter.
	 */
	public void clearGroup(CounterGroup group, String newCounterName) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		// The dependent rows are deleted first because their subqueries find the group's counter
		// IDs in COUNTERS. Deleting the counters first would leave those rows behind.
		db.execSQL("DELETE FROM " + TABLE_LIMITS + " WHERE " + KEY_ID + " IN (SELECT " + KEY_ID + " FROM " + TABLE_COUNTERS + " WHERE " + KEY_GROUP_ID + " = " + group.id +")");
		db.execSQL("DELETE FROM " + TABLE_TIMESTAMPS + " WHERE " + KEY_ID + " IN (SELECT " + KEY_ID + " FROM " + TABLE_COUNTERS + " WHERE " + KEY_GROUP_ID + " = " + group.id +")");
		db.execSQL("DELETE FROM " + TABLE_TRACKERS + " WHERE " + KEY_ID + " IN (SELECT " + KEY_ID + " FROM " + TABLE_COUNTERS + " WHERE " + KEY_GROUP_ID + " = " + group.id +")");		
		db.execSQL("DELETE FROM " + TABLE_WIDGETS + " WHERE " + KEY_ID + " IN (SELECT " + KEY_ID + " FROM " + TABLE_COUNTERS + " WHERE " + KEY_GROUP_ID + " = " + group.id +")");
		
		db.execSQL("DELETE FROM " + TABLE_COUNTERS + " WHERE " + KEY_GROUP_ID + "=" + group.id); 
		CounterV2 newCounter = createNewCounter(db, newCounterName, group.id);
		db.close();
		
		// setGroupFocus opens its own connection, so this runs after the close above.
		setGroupFocus(newCounter.id, group.id);
	}
	
	
	/**
	 * Sets all counters to 0 in the group, and clears all trackers.
	 * @param group - the group to reset.
	 */
	public void resetGroup(CounterGroup group) {		
		ArrayList<CounterV2> counters = getGroupCounters(group.id);		
		for(CounterV2 c : counters) {			
			// Default counters reset their value, which records a reset timestamp. A value of 0
			// never triggers a limit. Trackers keep their value and only reset their
			// trackers.
			if(c.mode == CounterV2.MODE_DEFAULT)
				setCounterValue(c.id, 0);
			
			if(c.mode == CounterV2.MODE_TRACKER) {
				setTrackerValue0(c.id, 0);
				setTrackerValue1(c.id, 0);
			}
		}
	}
	
	
	/**
	 * Creates a new group entry in the database and adds a default counter for the group.
	 * @return the new group.
	 */
	public CounterGroup createGroup() {
		return createGroup("New Group");
	}
	
	
	/**
	 * Creates a new group entry in the database and adds a default counter for the group.
	 * @return the new group.
	 */
	public CounterGroup createGroup(String name) {
		
		CounterGroup group = new CounterGroup();		
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_NAME, name);
		
		// Only NAME is set, so FOCUS_ID stays empty until setGroupFocus below.
		long id = db.insert(TABLE_GROUPS, null, values);
		db.close();
		
		if(id == -1) {
			group = null;
		}
		else {	
			group.name = name;
			group.id = (int)id; 
			
			// Add a default counter and make it the group focus.
			CounterV2 counter = createNewCounter("New Counter", (int)id, true);
			setGroupFocus(counter.id, (int)id);			
		}
		
		return group;
	}
	
	
	/**
	 * Deletes a group from the database, including any counters related to this group.
	 * @param group - the group to be removed.
	 */
	public void deleteGroup(CounterGroup group) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		// Same order as clearGroup: the related rows go while the group's counters still exist to
		// match against.
		db.execSQL("DELETE FROM " + TABLE_LIMITS + " WHERE " + KEY_ID + " IN (SELECT " + KEY_ID + " FROM " + TABLE_COUNTERS + " WHERE " + KEY_GROUP_ID + " = " + group.id +")");
		db.execSQL("DELETE FROM " + TABLE_TIMESTAMPS + " WHERE " + KEY_ID + " IN (SELECT " + KEY_ID + " FROM " + TABLE_COUNTERS + " WHERE " + KEY_GROUP_ID + " = " + group.id +")");
		db.execSQL("DELETE FROM " + TABLE_TRACKERS + " WHERE " + KEY_ID + " IN (SELECT " + KEY_ID + " FROM " + TABLE_COUNTERS + " WHERE " + KEY_GROUP_ID + " = " + group.id +")");
		db.execSQL("DELETE FROM " + TABLE_WIDGETS + " WHERE " + KEY_ID + " IN (SELECT " + KEY_ID + " FROM " + TABLE_COUNTERS + " WHERE " + KEY_GROUP_ID + " = " + group.id +")");
		
		db.execSQL("DELETE FROM " + TABLE_GROUPS + " WHERE " + KEY_ID + " = " + group.id);
		db.execSQL("DELETE FROM " + TABLE_COUNTERS + " WHERE " + KEY_GROUP_ID + " = " + group.id); 
		db.close();
	}
	
	
	/**
	 * Returns the amount of counters that have been added to a specific group in the database.
	 * @param groupID - the ID of the group that will be checked.
	 * @return -1 if an error occurred, if not; the amount of corresponding records.
	 */
	public int getGroupCounterAmount(int groupID) {
		
		int amount;
		SQLiteDatabase db = this.getWritableDatabase();
		
		String nameQuery = "SELECT COUNT(" + KEY_GROUP_ID + ") AS AMOUNT FROM " + TABLE_COUNTERS + " WHERE " + KEY_GROUP_ID + " = " + groupID;	
		Cursor cursor = db.rawQuery(nameQuery, null);		
		
		// COUNT always returns one row, so an empty group yields 0 here.
		if(cursor.moveToFirst()) {
			amount = cursor.getInt(0);
			cursor.close();
			db.close();
		}
		else {
			amount = -1;
		}			
		return amount;
	}
	
	
	/**
	 * Returns the name corresponding to a specific group ID.
	 * @param groupID - the ID of the group.
	 * @return the name.
	 */
	public String getGroupName(int groupID) {
		
		String name = null;
		
		SQLiteDatabase db = this.getWritableDatabase();
		String nameQuery = "SELECT NAME FROM " + TABLE_GROUPS + " WHERE " + KEY_ID + " = " + groupID;
		Cursor cursor = db.rawQuery(nameQuery, null);
		
		if(cursor.moveToFirst()) {			
			name = cursor.getString(0);
			cursor.close();
			db.close();
		}
		else {
			cursor.close();
			db.close();
		}
				
		return name;
	}
	
	
	/**
	 * Gets all groups from the database.
	 * @return
	 */
	public ArrayList<CounterGroup> getGroups() {
		
		ArrayList<CounterGroup> allGroups = new ArrayList<CounterGroup>();
		
		String query = "SELECT * FROM " + TABLE_GROUPS;
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(query, null);
		
		// if TABLE has rows
		if (cursor.moveToFirst()) {
			// Loop through all rows and _add to list
			do {
				CounterGroup group = new CounterGroup();
				group.id = cursor.getInt(0);
				group.name = cursor.getString(1);
				group.focusID = cursor.getInt(2);
				
				allGroups.add(group);
				
			} while (cursor.moveToNext());
		}	
		
		cursor.close();
		db.close();
		
		return allGroups;
	}
	
	
	/**
	 * Gets all counters from a group.
	 * @param groupID - the ID of the corresponding group.
	 * @return an arraylist of counters corresponding to the given group ID.
	 */
	public ArrayList<CounterV2> getGroupCounters(int groupID) {
		
		ArrayList<CounterV2> allCounters = new ArrayList<CounterV2>();
		
		String query = "SELECT  * FROM " + TABLE_COUNTERS + " WHERE " + KEY_GROUP_ID + " = " + groupID;
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(query, null);
		
		// if TABLE has rows
		if (cursor.moveToFirst()) {
			// Loop through all rows and _add to list
			do {
				CounterV2 counter = new CounterV2();
				counter.id = cursor.getInt(0);
				counter.name = cursor.getString(1);
				counter.value = cursor.getInt(2);
				counter.increment = cursor.getInt(3);
				counter.date = cursor.getLong(4);
				counter.mode = cursor.getInt(6);
				counter.groupID = groupID;
				
				counter.limit = getLimitForCounter(db, counter.id);	
				
				// Tracker values stay at their defaults when the counter has no TRACKERS row.
				if(hasTrackerEntry(db, counter.id)) {
					int[] values = getTrackerValues(db, counter.id);
					counter.trackerValue0 = values[0];
					counter.trackerValue1 = values[1];
				}
				
				allCounters.add(counter);
				
			} while (cursor.moveToNext());
		}	
		
		cursor.close();
		db.close();
		return allCounters;
	}
	
	
	/**
	 * Gets the focuscounter for a group.
	 * @param groupID - the ID of the group.
	 * @return a CounterV2 object
	 */
	public CounterV2 getGroupFocusCounter(int groupID) {
		
		String query = "SELECT " + KEY_FOCUS_ID + " FROM " + TABLE_GROUPS + " WHERE " +  KEY_ID + " = " + groupID;
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(query, null);
		
		// If the group does not exist, this falls back to counter ID 0, which may return null.
		int focusID = 0;
		
		if (cursor.moveToFirst()) {
			focusID = cursor.getInt(0);
		}
			
		cursor.close();
		db.close();
		
		return getCounter(focusID);
	}
	
	
	/**
	 * Returns a group object from the database with a given groupID.
	 * @param groupID
	 * @return
	 */
	public CounterGroup getGroup(int groupID) {
		
		String query = "SELECT * FROM " + TABLE_GROUPS + " WHERE " + KEY_ID + " = " + groupID;
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(query, null);
		
		// A missing group still returns an object, with only default field values.
		CounterGroup group = new CounterGroup();
		
		if(cursor.moveToFirst()) {
			group.id = cursor.getInt(0);
			group.name = cursor.getString(1);
			group.focusID = cursor.getInt(2);
		}
		
		cursor.close();
		db.close();
		return group;
	}
	

	
	/**
	 * Sets the selected mode for a counter.
	 * @param counterID - the counter ID.
	 * @param mode - CounterV2.MODE_DEFAULT or CounterV2.MODE_TRACKER.
	 */
	public void setCounterMode(int counterID, int mode) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("UPDATE " + TABLE_COUNTERS + " SET " + KEY_MODE + " = " + mode + " WHERE " + KEY_ID +  " = " + counterID);
		
		// For trackers mode, add an entry if it does not exist yet.
		if(mode == CounterV2.MODE_TRACKER && !hasTrackerEntry(db, counterID)) {
			db.execSQL("INSERT INTO " + TABLE_TRACKERS + " VALUES ( " + counterID + ", 0, 0) ");
		}
		db.close();
	}
	
	
	/**
	 * Sets the tracker value 0 corresponding to the given counter.
	 * @param counterID
	 * @param value
	 */
	public void setTrackerValue0(int counterID, int value) {
		SQLiteDatabase db = this.getWritableDatabase();
		// The column name becomes VALUE_0. If no tracker row exists for the counter, nothing is
		// updated.
		db.execSQL("UPDATE " + TABLE_TRACKERS + " SET " + KEY_VALUE + "_0 = " + value + " WHERE " + KEY_ID + " = " + counterID);
		db.close();
	}
	
	
	/**
	 * Sets the tracker value 1 corresponding to the given counter.
	 * @param counterID
	 * @param value
	 */
	public void setTrackerValue1(int counterID, int value) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("UPDATE " + TABLE_TRACKERS + " SET " + KEY_VALUE + "_1 = " + value + " WHERE " + KEY_ID + " = " + counterID);
		db.close();
	}
	
	
	/**
	 * Check for an existing tracker entry for the given counter.
	 * And returns true if it exists.
	 * @param db - the database to check in.
	 * @param counterID - the counter ID to check with.
	 * @return true if the corresponding entry exists, otherwise false.
	 */
	private boolean hasTrackerEntry(SQLiteDatabase db, int counterID) {		
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_TRACKERS + " WHERE " + KEY_ID + " = " + counterID, null);
		boolean hasData =  cursor.moveToFirst();
		cursor.close();
		return hasData;
	}
	
	
	/**
	 * Loads the tracker values.
	 * @param db
	 * @param counterID
	 * @return
	 */
	private int[] getTrackerValues(SQLiteDatabase db, int counterID) {
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_TRACKERS + " WHERE " + KEY_ID + " = " + counterID, null);
		int[] values = new int[2];
		
		// Both values stay 0 when the counter has no tracker row.
		if(cursor.moveToFirst()) {
			values[0] = cursor.getInt(1);
			values[1] = cursor.getInt(2);		
		}
		cursor.close();
		return values;
	}
	
	
	/**
	 * Keeps track of a widget. The tick direction starts at 1.
	 * @param counterID
	 * @param widgetID
	 * @param color - the color for the background.
	 */
	public void createWidget(int counterID, int widgetID, int color) {	
		
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		// Delete other entries if they exist.
		db.execSQL("DELETE FROM " + TABLE_WIDGETS + " WHERE ID = " + counterID);
		
		// Insert new entry.
		db.execSQL("INSERT INTO " + TABLE_WIDGETS + " VALUES (" + counterID + ", " + widgetID + ", 1, " + color + ")" );		
		db.close();
	}
	
	
	public CounterV2 getCounterForWidget(int widgetID) {
		
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_WIDGETS + " WHERE " + KEY_WIDGET_ID + " = " + widgetID, null);
		CounterV2 c = null;
		
		if(cursor.moveToFirst()) {
			// Column 0 is the counter ID, 2 is the tick direction and 3 is the background color.
			int counterID = cursor.getInt(0);
			c = getCounter(counterID);
			if(c != null) {
				c.widgetTickDirection = cursor.getInt(2);
				c.widgetBackgroundColor = cursor.getInt(3);
			}
		}
		cursor.close();
		db.close();
		
		return c;
	}
	
	
	/**
	 * Changes the widget tick direction.
	 * @param id - ID of the widget (=counterID)
	 * @param tickDir
	 */
	public void setWidgetTickDirection(int id, int tickDir) {
		SQLiteDatabase db = getWritableDatabase();
		// id is the counter ID, not the widget ID.
		db.execSQL("UPDATE " + TABLE_WIDGETS + " SET " + KEY_TICK_DIR + " = " + tickDir + " WHERE " + KEY_ID + " = " + id);
		db.close();
	}
}
