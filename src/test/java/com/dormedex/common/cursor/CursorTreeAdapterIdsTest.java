/*
 * Checks that the cursor map gives each group position a loader id counting from 100, reuses a
 * freed id and ignores unknown ids.
 */
package com.dormedex.common.cursor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.database.MatrixCursor;

import org.junit.Test;

public class CursorTreeAdapterIdsTest {

	@Test
	public void groupsGetLoaderIdsFrom100AndFreedIdsAreReused() {
		CursorTreeAdapter.CursorIdMap<CursorTreeAdapter.CursorEntry> map = new CursorTreeAdapter.CursorIdMap<CursorTreeAdapter.CursorEntry>();
		// Without create the lookup gives -1. With it, group 4 gets 100 and group 7 gets 101, and
		// asking again for 4 returns the same id.
		assertEquals(-1, map.getLoaderId(4, false));
		assertEquals(100, map.getLoaderId(4, true));
		assertEquals(101, map.getLoaderId(7, true));
		assertEquals(100, map.getLoaderId(4, true));
		MatrixCursor children = new MatrixCursor(new String[] {"_id"});
		map.setCursor(101, children);
		assertSame(children, map.getCursor(7));
		// A null cursor frees id 100, so the next new group, 9, receives it.
		map.setCursor(100, null);
		assertNull(map.getPosition(100));
		assertEquals(-1, map.getLoaderId(4, false));
		assertEquals(100, map.getLoaderId(9, true));
		map.setCursor(150, children);
		assertNull(map.getCursor(150));
	}
}
