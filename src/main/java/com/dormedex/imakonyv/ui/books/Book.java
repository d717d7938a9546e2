/*
 * Represents one book entry and derives its install status. An entry is built from a JSON object
 * by fromJson or from a database row by fromCursor. Separate copies of the same id are combined
 * with mergeFrom, which takes the title, description, language, country, icon and installed
 * version, and with mergeVersion, which takes the available version and minimum app version.
 * getStatus compares those values with the pending-install queue and the running app version.
 * BookAdapter and BookList use that status to choose labels and actions, and Parcelable support
 * lets a Book travel in dialog arguments.
 */
package com.dormedex.imakonyv.ui.books;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;

import app.feature.FeatureInstaller;
import app.selrovex.BookDatabase;

import com.dormedex.imakonyv.R;
import com.dormedex.imakonyv.ui.MainApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class Book implements Parcelable {
	private String id;
	private String title;
	private String country;
	private String language;
	private int version;
	private String description;
	private String songFile;
	private String prayerFile;
	private Drawable icon;
	private int installedVersion;
	private int minAppVersion;
	
	public enum Status {
		NOT_INSTALLED, INSTALLED, OUTDATED, INCOMPATIBLE, QUEUED
	}
	
	public static final Parcelable.Creator<Book> CREATOR = new Parcelable.Creator<Book>() {
		@Override
		public Book createFromParcel(Parcel in) {
			return new Book(in);
		}

		@Override
		public Book[] newArray(int size) {
			return new Book[size];
		}
	};
	
	public Book() {
		this.id = "none";
	}

	public Book(Parcel in) {
		readFromParcel(in);
	}
	
	/**
	 * Looks the file name up in the app-private "icons" directory. A null name, the literal text
	 * "null" or any read failure falls back to the bundled ic_book drawable, so the result is
	 * never null.
	 */
	private static Drawable loadIcon(Context cxt, String iconFile)
	{
		Drawable icon = null;
		if (iconFile != null && !iconFile.equals("null"))
		{
			File fileDir = cxt.getDir("icons", Context.MODE_PRIVATE);
			File iconPath = new File(fileDir.getAbsolutePath(), iconFile);
			try {
				FileInputStream in = new FileInputStream(iconPath);
				icon = new BitmapDrawable(cxt.getResources(), in);
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (icon == null)
			icon = cxt.getResources().getDrawable(R.drawable.ic_book);
		return icon;
	}
	
	/**
	 * Reads the keys one by one, so a JSONException stops at the first missing key. The Book is
	 * still returned with the fields read so far, and the rest stay null or 0 (the id stays "none"
	 * if "id" itself is missing). Only a null blob yields null.
	 */
	public static Book fromJson(Context cxt, JSONObject blob) {
		if (blob == null)
			return null;
		Book book = new Book();
		try {
			book.id = blob.getString("id");
			book.title = blob.getString("title");
			book.country = blob.getString("country");
			book.language = blob.getString("lang");
			book.icon = loadIcon(cxt, blob.getString("icon"));
			book.version = blob.getInt("version");
			book.description = blob.getString("desc");
			book.songFile = blob.getString("songFile");
			book.prayerFile = blob.getString("prayerFile");
			book.minAppVersion = blob.getInt("minAppVer");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return book;
	}

	/**
	 * A cursor that is before the first row or past the last is moved to its first row; otherwise
	 * the current row is read. Column 0 is never read. The column count picks the row layout, and
	 * a count that matches neither layout returns null.
	 */
	public static Book fromCursor(Context cxt, Cursor cursor) {
		if (cursor == null)
			return null;
		Book book = null;
		// Read data
		if (cursor.isBeforeFirst() || cursor.isAfterLast())
			cursor.moveToFirst();
		// The short description layout has no icon column, so the default icon is used and
		// installedVersion stays 0.
		if (cursor.getColumnCount() == BookDatabase.BOOK_DESCRIPTION_COLUMNS.length) {
			book = new Book();
			book.id = cursor.getString(1);
			book.title = cursor.getString(2);
			book.description = cursor.getString(3);
			book.icon = loadIcon(cxt, null);
		} else if (cursor.getColumnCount() == BookDatabase.BOOK_COLUMNS.length) {
			book = new Book();
			book.id = cursor.getString(1);
			book.title = cursor.getString(2);
			book.country = cursor.getString(3);
			book.language = cursor.getString(4);
			book.icon = loadIcon(cxt, cursor.getString(5));
			book.installedVersion = cursor.getInt(6);
			book.description = cursor.getString(7);
		}
		return book;
	}

	private void readFromParcel(Parcel in) {
		id = in.readString();
		description = in.readString();
		songFile = in.readString();
		prayerFile = in.readString();
		language = in.readString();
		country = in.readString();
		title = in.readString();
		installedVersion = in.readInt();
		version = in.readInt();
		minAppVersion = in.readInt();
	}

	/**
	 * An INSTALLED book shows only its description. Any other status with installedVersion > 0
	 * appends the upgrade path, for example installed 2 and available 3 gives "desc<br/>Version: 2
	 * -> 3". A book that is not installed appends only "Version: 3".
	 */
	public Spanned getDescriptionHtml() {
		Spanned desc;
		if (getStatus() == Book.Status.INSTALLED)
			desc = Html.fromHtml(description);
		else if (installedVersion > 0)
			desc = Html.fromHtml(String.format("%s<br/>Version: %d -> %d",
					description, installedVersion, version));
		else
			desc = Html
					.fromHtml(String.format("%s<br/>Version: %d", description, version));

		return desc;
	}

	/**
	 * Copies the fields that describe the local copy but leaves version, minAppVersion and the
	 * song and prayer files alone. A different id leaves this book unchanged and returns false.
	 */
	public boolean mergeFrom(Book toMerge) {
		if (toMerge.id.equals(this.id)) {
			this.title = toMerge.title;
			this.description = toMerge.description;
			this.language = toMerge.language;
			this.country = toMerge.country;
			this.icon = toMerge.icon;
			this.installedVersion = toMerge.installedVersion;
			return true;
		}
		return false;
	}

	public String getId() {
		return id;
	}

	/**
	 * Copies only the available version and the minimum app version, so a later getStatus can
	 * report OUTDATED or INCOMPATIBLE.
	 */
	public boolean mergeVersion(Book upgrade) {
		if (upgrade.id.equals(this.id)) {
			this.version = upgrade.version;
			this.minAppVersion = upgrade.minAppVersion;
			return true;
		}
		return false;
	}

	/**
	 * The checks run in priority order, so a queued install hides every other state and
	 * incompatibility hides installed state. For example, installed 2 with available 3 gives
	 * OUTDATED, and installed 0 gives NOT_INSTALLED.
	 */
	public Status getStatus() {
		if (FeatureInstaller.isPending(id))
			return Status.QUEUED;
		if(minAppVersion > MainApplication.getVersionCode())
			return Status.INCOMPATIBLE;
		if (getInstalledVersion() > 0) {
			if (isUpdateAvailable())
				return Status.OUTDATED;
			else
				return Status.INSTALLED;
		} else {
			return Status.NOT_INSTALLED;
		}
	}

	public int getInstalledVersion() {
		return installedVersion;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getTitle() {
		return title;
	}

	public boolean isInstalled() {
		return getInstalledVersion() > 0;
	}

	public boolean isUpdateAvailable() {
		return installedVersion < version;
	}

	@Override
	public String toString() {
		return title;
	}

	/**
	 * The write order must match readFromParcel field for field, or values shift into the wrong
	 * fields on the receiving side.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(description);
		dest.writeString(songFile);
		dest.writeString(prayerFile);
		dest.writeString(language);
		dest.writeString(country);
		dest.writeString(title);
		dest.writeInt(installedVersion);
		dest.writeInt(version);
		dest.writeInt(minAppVersion);
	}
}
