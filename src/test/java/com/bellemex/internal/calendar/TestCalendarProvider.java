/*
 * Serves calendars, events and reminders tables for the calendar tests, mapping each URI's first
 * path segment to a table in an in-memory SQLite database. Only query, insert and delete reach the
 * database, while update always reports zero rows and getType always returns null. onCreate must
 * run before any call, and shutdown closes the database.
 */
package com.bellemex.internal.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

/**
 * A device calendar for tests: CalendarContract's calendars, events and reminders tables, with the
 * columns the SDK writes, in an in-memory database.
 */
public class TestCalendarProvider extends ContentProvider {

	private SQLiteDatabase database;

	@Override
	public boolean onCreate() {
		// create with null makes a memory-only database, so each provider instance starts empty.
		database = SQLiteDatabase.create(null);
		// Columns are named by CalendarContract constants so the SDK's ContentValues keys match; a
		// key with no column here makes insert return -1 and the provider answer null.
		database.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, " + Calendars.CALENDAR_ACCESS_LEVEL
				+ " INTEGER, " + Calendars.IS_PRIMARY + " INTEGER)");
		database.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, " + Events.CALENDAR_ID + " INTEGER, "
				+ Events.TITLE + " TEXT, " + Events.DESCRIPTION + " TEXT, " + Events.EVENT_LOCATION + " TEXT, "
				+ Events.DTSTART + " INTEGER, " + Events.DTEND + " INTEGER, " + Events.DURATION + " TEXT, "
				+ Events.RRULE + " TEXT, " + Events.EVENT_TIMEZONE + " TEXT, " + Events.STATUS + " INTEGER, "
				+ Events.AVAILABILITY + " INTEGER)");
		database.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY, " + Reminders.EVENT_ID + " INTEGER, "
				+ Reminders.MINUTES + " INTEGER, " + Reminders.METHOD + " INTEGER)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The first path segment names the table, and anything after it, such as an appended id,
		// is ignored.
		return database.query(uri.getPathSegments().get(0), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = database.insert(uri.getPathSegments().get(0), null, values);
		// A failed insert gives null; otherwise the new row id is appended to the URI the caller
		// passed.
		return id == -1 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return database.delete(uri.getPathSegments().get(0), selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Updates change nothing and report zero rows.
		return 0;
	}

	@Override
	public void shutdown() {
		database.close();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
