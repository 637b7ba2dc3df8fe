/*
 * Checks GameView's path rule, tap handling and view lock on a hand-built board. Each test starts
 * from an empty 6 by 6 grid and places pairs with put, then taps cell corners or calls canConnect
 * directly.
 */
package com.velbelor.llk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The board of level 0: 6 by 6 cells, the inner 4 by 4 playable, the ring around it empty. */
@RunWith(RobolectricTestRunner.class)
public class GameViewTest {
	private GameView board;

	@Before
	public void setUp() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
				.putExtra("game_mode", LevelSelectActivity.MODE_ONE).putExtra("game_round", 0);
		board = Robolectric.buildActivity(GameActivity.class, intent).setup().get().gameView;
		// Replaces the dealt board so each test starts from empty cells only.
		board.grid = new int[6][6];
	}

	@Test
	public void linksByAtMostThreeStraightSegments() {
		put(1, 1, 1, 1, 4);
		assertTrue("straight", link(1, 1, 1, 4));

		board.grid = new int[6][6];
		put(1, 1, 1, 3, 3);
		// (1,1) and (3,3) join around a single corner at (1,3) or (3,1).
		assertTrue("one corner", link(1, 1, 3, 3));
		// Tiles at (1,3) and (3,1) block both one-corner paths, so the link needs two corners, for
		// instance through (1,2) and (3,2).
		put(5, 3, 1, 1, 3);
		assertTrue("two corners", link(1, 1, 3, 3));

		// Fully walled in: a path would need more than two corners.
		for (int i = 1; i < 5; i++) {
			for (int j = 1; j < 5; j++) {
				board.grid[i][j] = 9;
			}
		}
		// Every neighbour of (2,2) and of (3,3) holds a tile, so no path can leave either cell.
		put(1, 2, 2, 3, 3);
		assertFalse("blocked", link(2, 2, 3, 3));
		board.grid[1][2] = 2;
		// (1,1) now holds 9 and (1,2) holds 2, so the two cells do not match even though they are
		// adjacent.
		assertFalse("different tiles", link(1, 1, 1, 2));
		assertFalse("same cell", link(2, 2, 2, 2));
	}

	@Test
	public void twoTapsRemoveAJoinedPairAndADeadBoardIsReshuffledAfterTheDraw() {
		// A 2 by 2 checker no path can join, and a pair joined along the bottom row.
		put(1, 1, 1, 2, 2);
		put(2, 1, 2, 2, 1);
		put(3, 4, 1, 4, 4);
		// Six tiles are placed, so remainingCells is set by hand to match.
		board.remainingCells = 6;

		tap(1, 1);
		// A tapped pair that cannot link leaves both tiles and the score alone.
		tap(2, 2);
		assertEquals(1, board.grid[1][1]);
		assertEquals(1, board.grid[2][2]);
		assertEquals(0, board.score);

		tap(4, 1);
		tap(4, 4);
		assertEquals(0, board.grid[4][1]);
		assertEquals(0, board.grid[4][4]);
		assertEquals(4, board.remainingCells);
		// A pair scores 2 × 50 scaled by 1 + comboCount/10: 100 with no combo, 110 at combo 1.
		assertEquals((int) (2 * 50 * (1.0f + board.comboCount / 10.0f)), board.score);
		assertEquals(board.score, board.recordScore);
		assertTrue("no pair left", board.needsShuffle());

		// The path shows for three frames; then a board with no pair left is reshuffled.
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888));
		for (int frame = 0; frame < 3; frame++) {
			// Frames are drawn on this thread directly; the reshuffle comes from drawGame, not
			// from the tap.
			board.drawGame(canvas);
		}
		assertFalse("a pair is left", board.needsShuffle());
		assertEquals(4, tiles(board.grid));
	}

	@Test
	public void aTapWaitsWhileTheDrawThreadWorksOnTheBoard() throws Exception {
		put(1, 1, 1, 1, 4);
		board.remainingCells = 2;
		tap(1, 1);
		Thread player = new Thread(() -> tap(1, 4));
		// The draw thread holds the view while it checks for moves and reshuffles.
		synchronized (board) {
			player.start();
			player.join(300);
			// The second tap blocks while the test holds the view's lock, so after 300 ms the tile
			// is still there.
			assertEquals(1, board.grid[1][4]);
		}
		player.join(5000);
		// Once the lock is released the tap goes through and removes the pair.
		assertEquals(0, board.grid[1][4]);
	}

	/**
	 * Counts non-empty cells; the other test classes use it too.
	 */
	static int tiles(int[][] grid) {
		int tiles = 0;
		for (int[] row : grid) {
			for (int tile : row) {
				tiles += tile != 0 ? 1 : 0;
			}
		}
		return tiles;
	}

	private void put(int tile, int row1, int col1, int row2, int col2) {
		board.grid[row1][col1] = tile;
		board.grid[row2][col2] = tile;
	}

	private boolean link(int row1, int col1, int row2, int col2) {
		return board.canConnect(new GridPoint(row1, col1), new GridPoint(row2, col2));
	}

	private void tap(int row, int col) {
		Point corner = board.toPoint(new GridPoint(row, col));
		// The point is two pixels in from the cell's top-left corner, so it lands inside that
		// cell. Only an ACTION_UP is sent, and the view takes it as the tap.
		MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, corner.x + 2, corner.y + 2, 0);
		board.onTouchEvent(up);
		up.recycle();
	}
}
