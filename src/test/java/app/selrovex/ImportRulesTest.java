/*
 * Imports a small CSV book and checks which table each kind of row reaches, how quoted fields and
 * tags are handled, and that user data survives importing the same book again.
 */
package app.selrovex;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;

import com.dormedex.imakonyv.AppTestSupport;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ImportRulesTest extends AppTestSupport {

	/**
	 * A b row for the book, then s rows for songs: one with an empty bookId, one with multi-line
	 * quoted text and one whose tag uses a combining mark. After them come an x row and an s row
	 * with too few fields.
	 */
	static final String BOOK = "type,bookId,locid,gid,sectionid,num_id,subId1,subOrigin1,region,title,text,score,mid,tags,weight,loc_lnk,isPrayer,extra\n"
			+ "b,tst01,Test Book,HU,en,3,A book for tests.,,,,,,,,,,,\n"
			+ "s,,1,7,,1,,Origin,Region,\"Come, All Ye\",\"1. One line.\",,,\"Easter, Joy\",,,,\n"
			+ "s,tst01,2,7,2,2,a,,Region,Two Lines,\"line one\nline two\",,,Joy,5,,1,\n"
			+ "s,tst01,3,,,3,,,,\u00dcnnep,\"Text.\",,,U\u0308nnep,,,,\n"
			+ "x,tst01,9,,,9,,,,,,,,,,,,\n"
			+ "s,tst01,4,too,few,fields\n";

	static List<String> column(String sql) {
		Cursor c = db().rawQuery(sql, null);
		List<String> out = new ArrayList<String>();
		while (c.moveToNext()) out.add(c.getString(0));
		c.close();
		return out;
	}

	static void importTestBook() throws Exception {
		importCsv("tst01", new ByteArrayInputStream(BOOK.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void bookSongAndDeletedRowsGoToTheirTables() throws Exception {
		waitForDatabase();
		importTestBook();
		assertEquals("[Test Book|3]", column("SELECT title || '|' || version FROM books WHERE bookId='tst01'").toString());
		// The song with an empty bookId still lands in tst01, the short row is not imported, and
		// the x row adds no song.
		assertEquals("[Come, All Ye, Two Lines, \u00dcnnep]", column("SELECT title FROM songs WHERE bookId='tst01' ORDER BY locid").toString());
		assertEquals("[line one\nline two]", column("SELECT text FROM songs WHERE locid=2 AND bookId='tst01'").toString());
		// Empty sectionid and isPrayer become 1 and 0 (locid 1 and 3), while locid 2 keeps the 2
		// and 1 it was given.
		assertEquals("[1|1|0, 2|2|1, 3|1|0]", column("SELECT locid || '|' || sectionid || '|' || isPrayer FROM songs WHERE bookId='tst01' ORDER BY locid").toString());
		// num_id 9 from the x row is in identifiers but not in v_songs.
		assertEquals("[1, 2, 3, 9]", column("SELECT num_id FROM identifiers WHERE bookId='tst01' ORDER BY num_id").toString());
		assertEquals("[1, 2, 3]", column("SELECT num_id FROM v_songs WHERE bookId='tst01' ORDER BY num_id").toString());
		// Quoted tags are split at the comma, and U with a combining diaeresis is stored in
		// precomposed form, so Ünnep appears once.
		assertEquals("[Easter, Joy, \u00dcnnep]", column("SELECT tags FROM tags WHERE bookId='tst01' ORDER BY tags").toString());
	}

	@Test
	public void favouritesAndUserIdentifiersSurviveAReload() throws Exception {
		waitForDatabase();
		importTestBook();
		SongModule songs = (SongModule) helper().getComponent("SongModule");
		long id = Long.parseLong(column("SELECT _id FROM songs WHERE bookId='tst01' AND locid=2").get(0));
		songs.setFavorite("songs", id, true);
		ContentValues user = new ContentValues();
		user.put("bookId", "tst01");
		user.put("locid", 2);
		user.put("num_id", 500);
		user.put("isUserData", 1);
		db().insert("identifiers", null, user);

		importTestBook();
		// After the reimport the favourite on locid 2 is kept, the user-added num_id still
		// resolves to its song, and tags are not doubled.
		assertEquals("[0, 1, 0]", column("SELECT favorite FROM songs WHERE bookId='tst01' ORDER BY locid").toString());
		assertEquals("[Two Lines]", column("SELECT title FROM v_songs WHERE num_id=500").toString());
		assertEquals(3, column("SELECT tags FROM tags WHERE bookId='tst01'").size());
	}
}
