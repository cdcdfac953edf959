/*
 * Stores counters as rows of one SQLite table and turns rows into CounterV2 objects and back. Each
 * public method opens the writable database, runs one insert, update, delete or query, and closes
 * it again, so no connection is held between calls. Reads pick columns by position, so they depend
 * on the column order set in onCreate. migrate_1_2 copies Counter objects from a serialized
 * counters.list file into the table and then deletes the file; generateListForMigrateTesting
 * writes such a file.
 */
package com.ixrobex.counter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ListManager extends SQLiteOpenHelper {

    /**
     * Schema version given to SQLiteOpenHelper; the helper calls onUpgrade when this is higher
     * than the version stored in an existing database.
     */
    private static final int    VERSION       = 1;
    private static final String DATABASE_NAME = "COUNTER_LIST";
    private static final String TABLE_NAME    = "COUNTERS";
    private static final String KEY_ID        = "ID";
    private static final String KEY_NAME      = "NAME";
    private static final String KEY_VALUE     = "VALUE";
    private static final String KEY_INCREMENT = "INCREMENT";
    private static final String KEY_CREATION_DATE = "CREATION_DATE";

    /**
     * Kept to find the app's files directory where counters.list lives.
     */
    private Context             context;

    public ListManager(
            Context context) {
        super(context, DATABASE_NAME, null, VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(
            SQLiteDatabase sqLiteDatabase) {

        // ID is INTEGER PRIMARY KEY, so SQLite fills it with a new rowid when an insert leaves it
        // out. getCounter and getAllCounters read SELECT * results by index 0 to 4 in this column
        // order, so adding or reordering columns means changing those indexes too.
        String create = "CREATE TABLE " + TABLE_NAME + " (" + KEY_ID + " INTEGER PRIMARY KEY, " + KEY_NAME
                + " TEXT, " + KEY_VALUE + " INTEGER, " + KEY_INCREMENT + " INTEGER, " + KEY_CREATION_DATE + " INTEGER)";

        sqLiteDatabase.execSQL(create);
    }

    @Override
    public void onUpgrade(
            SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    /**
     * Inserts a counter with the given name and the current time in milliseconds, leaving ID out,
     * and returns it with the generated ID, or null when insert reports failure; value and
     * increment are whatever CounterV2 starts with.
     */
    public CounterV2 createNewCounter(String name) {

        SQLiteDatabase db = this.getWritableDatabase();

        CounterV2 counter = new CounterV2();
        counter.name = name;
        counter.date = System.currentTimeMillis();

        ContentValues values = new ContentValues();
        values.put(KEY_NAME, counter.name);
        values.put(KEY_VALUE, counter.value);
        values.put(KEY_INCREMENT, counter.increment);
        values.put(KEY_CREATION_DATE, counter.date);

        long id = db.insert(TABLE_NAME, null, values);

        db.close();

        // insert returns -1 on failure; otherwise the long rowid is narrowed to int, e.g. rowid 5
        // gives counter.id 5.
        if (id == -1) counter = null;
        else counter.id = (int) id;

        return counter;
    }

    public void setCounterName(
            int id, String name) {

        SQLiteDatabase db = this.getWritableDatabase();

        // The name is bound to the ? placeholder, so quotes in it need no escaping; the int id
        // goes into the SQL text, and an id with no row updates nothing.
        String update = " UPDATE " + TABLE_NAME
                        + " SET "
                        + KEY_NAME + " = ? "
                        + " WHERE " + KEY_ID + " = " + id;

        db.execSQL(update, new Object[]{name});

        db.close();
    }

    public void setCounterValue(
            int id, int value) {

        SQLiteDatabase db = this.getWritableDatabase();

        // Both ints go straight into the SQL text, e.g. id 3 and value 12 give SET VALUE = 12
        // WHERE ID = 3.
        String update = " UPDATE " + TABLE_NAME
                        + " SET "
                        + KEY_VALUE + " = " +  value
                        + " WHERE " + KEY_ID + " = " + id;

        db.execSQL(update);

        db.close();
    }

    public void setCounterIncrement(
            int id, int increment) {

        SQLiteDatabase db = this.getWritableDatabase();

        String update = " UPDATE " + TABLE_NAME
                        + " SET "
                        + KEY_INCREMENT + " = " +  increment
                        + " WHERE " + KEY_ID + " = " + id;

        db.execSQL(update);

        db.close();
    }

    /**
     * Writes name, value and increment of the counter to the row with its id; CREATION_DATE keeps
     * its inserted value, and a null counter does nothing.
     */
    public void updateCounter(CounterV2 counter) {

        if (counter != null) {

            SQLiteDatabase db = this.getWritableDatabase();

            String update = " UPDATE " + TABLE_NAME
                            + " SET "
                            + KEY_NAME + " = ? , "
                            + KEY_VALUE + " = " + counter.value + " , "
                            + KEY_INCREMENT + " = " + counter.increment
                            + " WHERE " + KEY_ID + " = " + counter.id;

            db.execSQL(update, new Object[]{counter.name});

            db.close();
        }
    }

    /**
     * Returns the row with this id, or null when none matches; cursor and database are closed on
     * both paths.
     */
    public CounterV2 getCounter(int id) {

        CounterV2 counter = new CounterV2();

        counter.id = id;

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE " + KEY_ID + " = " + id, null);

        if (cursor.moveToFirst()) {
            counter.name = cursor.getString(1);
            counter.value = cursor.getInt(2);
            counter.increment = cursor.getInt(3);
            counter.date = cursor.getLong(4);

            cursor.close();

            db.close();
        } else {
            counter = null;
            cursor.close();
            db.close();
        }

        return counter;
    }

    /**
     * Returns every row in the order SQLite yields them, as there is no ORDER BY; an empty table
     * gives an empty list because moveToFirst returns false.
     */
    public ArrayList<CounterV2> getAllCounters() {

        ArrayList<CounterV2> counters = new ArrayList<CounterV2>();

        String query = "SELECT  * FROM " + TABLE_NAME;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            do {
                CounterV2 counter = new CounterV2();
                counter.id = cursor.getInt(0);
                counter.name = cursor.getString(1);
                counter.value = cursor.getInt(2);
                counter.increment = cursor.getInt(3);
                counter.date = cursor.getLong(4);
                counters.add(counter);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return counters;
    }

    public void removeCounter(int id) {

        SQLiteDatabase db = this.getWritableDatabase();

        String delete = " DELETE FROM " + TABLE_NAME
                        + " WHERE " + KEY_ID + " = " + id;

        db.execSQL(delete);

        db.close();
    }

    /**
     * Returns true only when counters.list existed, was read as an ArrayList of Counter and each
     * entry was inserted. A missing file, or any exception on the way, which is printed, gives
     * false and leaves the file in place.
     */
    public boolean migrate_1_2() {

        boolean migrated = false;

        try {
            File file = new File(context.getFilesDir(), "counters.list");

            if (!file.exists()) Log.i("TAG", "No data to migrate!");
            else {

                ObjectInputStream objin = new ObjectInputStream(new FileInputStream(file));

                ArrayList<Counter> list = (ArrayList<Counter>) objin.readObject();

                objin.close();

                // Each old record becomes a new row with its name, and a second write sets the
                // value from the record's counter field.
                for (Counter counter : list) {
                    CounterV2 newCounter = createNewCounter(counter.name);
                    newCounter.value = counter.counter;
                    setCounterValue(newCounter.id, counter.counter);
                }

                // With the file gone, later calls find no data and return false.
                file.delete();

                migrated = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return migrated;
    }

    /**
     * Three Counter records with fixed names and counts, e.g. Test 2 with count 137.
     */
    private List<Counter> generateList() {

        ArrayList<Counter> counterlist = new ArrayList<Counter>();

        Counter c1 = new Counter();
        c1.counter = 10;
        c1.name = "Test 1";

        Counter c2 = new Counter();
        c2.counter = 137;
        c2.name = "Test 2";

        Counter c3 = new Counter();
        c3.counter = 69;
        c3.name = "Test 3";

        counterlist.add(c1);
        counterlist.add(c2);
        counterlist.add(c3);

        return counterlist;
    }

    /**
     * Serializes that list as one object into counters.list, the file and format migrate_1_2
     * reads, replacing any file already there; IO errors are only printed.
     */
    public void generateListForMigrateTesting() {

        try {
            File file = new File(context.getFilesDir(), "counters.list");

            ObjectOutputStream objout = new ObjectOutputStream(new FileOutputStream(file));

            objout.writeObject(generateList());

            objout.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
