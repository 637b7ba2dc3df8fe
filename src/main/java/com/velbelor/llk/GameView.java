/*
 * Runs a pair-matching tile game on a SurfaceView. The board is an int grid indexed [row][col],
 * where 0 means empty, with a margin ring of empty cells around the tiles. adjustLayout sizes the
 * board from the level, loadResources derives cellSize from the column count, and initGrid deals
 * and shuffles pairs, which is why the two-argument constructor and restartGame call them in that
 * order. A lifted tap becomes a cell through toCell, and a second tap runs canConnect, which tests
 * straight, one-corner and two-corner routes against tempGrid and records the route in linkPath. A
 * match clears both cells, scores by route length and combo, and hands the route to lastLink,
 * which drawScore animates and then clears, reshuffling if no move is left. Touches, props and
 * restarts are synchronized on the view, and drawScore takes the same monitor.
 */
package com.velbelor.llk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

public class GameView extends SurfaceView implements SurfaceHolder.Callback
{
	private String TAG = "GameView";

	private SurfaceHolder surfaceHolder;
	Bitmap verticalLine;
	Bitmap horizontalLine;
	Path linePath;
	Paint linePaint;

	private GameLoopThread drawThread;

	Rect bounds = new Rect();

	/**
	 * Sizes the tiles array and bounds tile values: loadResources builds bitmaps for indices 0 to
	 * 24, while initGrid deals values 1 to 24 and keeps 0 for an empty cell.
	 */
	private int tileTypes = 25;

	// 游戏数据
	protected int pieceCount = 100;

	// 格子是否被选，被选的格子下标x,y
	protected GridPoint selected = new GridPoint(-1, -1);

	Bitmap[] tiles = new Bitmap[tileTypes];

	/**
	 * Indexed [row][col], with 0 as an empty cell. initGrid and shuffleGrid touch only the inner
	 * cells, so row 0, column 0, the last row and the last column stay empty and give routes a
	 * margin to pass around the tiles.
	 */
	protected int[][] grid;

	/**
	 * Scratch copy of grid with the two tapped cells cleared. The clearance checks read only this
	 * array, so the endpoints themselves never block a route.
	 */
	protected int[][] tempGrid;

	Handler handler;

	/**
	 * The pixel defaults here and on the next two fields are replaced by loadResources, which
	 * reads the offsets from resources and derives the cell size from the screen width.
	 */
	private int cellSize = 40;

	private int offsetX = 38;

	private int offsetY = 38;

	/**
	 * Cells of the current route in order: the start, any corner cells, then the end. canConnect
	 * rebuilds it on each call.
	 */
	private List<GridPoint> linkPath = new Vector<GridPoint>();

	/**
	 * Animation step from 0 to 3 for the score text and route drawn in drawScore.
	 */
	private int blinkFrame = 0;

	// 时间控制
	public boolean inputLocked;

	public boolean timeUp;

	public boolean gameWon;

	/**
	 * restartGame does its work only while this is true, and it clears the flag.
	 */
	public boolean needsReset;

	public int score;

	/**
	 * Upper bound for timeLeft; the time prop in useItem never raises timeLeft above it.
	 */
	public int maxTime;

	public int timeLeft;

	/**
	 * Counts the inner cells, (rows - 2) * (cols - 2). remainingCells drops by 2 per match, and
	 * needsShuffle treats 0 as a cleared board.
	 */
	public int totalCells;

	public int remainingCells;

	/**
	 * Best score. It is raised alongside score on each match, and in MODE_THREE restartGame loads
	 * it from shared preferences.
	 */
	public int recordScore;

	public long elapsedTime;

	// 音频控制
	private SoundPool soundPool;

	public boolean soundEnabled;

	/**
	 * Maps the names used by playSound to the ids that SoundPool returned in loadSounds.
	 */
	private Map<String, Integer> soundIds;

	private Context context;

	public int level = 1;

	/**
	 * This initial value uses level 1, giving the 7 rows and 8 columns of the arrays the
	 * constructors allocate. adjustLayout recomputes both from the real level.
	 */
	private int rows = this.level + 6;

	private int cols = this.level * 2 + 6;

	/**
	 * Draws the combo counter and, while a finished route is pending, its score text and segments.
	 * The displayed multiplier matches the one used in scoring: 2.5 in bonus mode, else 1 +
	 * comboCount / 10, for example 1.5 at a combo of 5.
	 */
	private void drawScore(Canvas canvas)
	{
		Paint paint = new Paint();
		paint.setColor(Color.RED);
		paint.setTextSize(30);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
		if (comboCount > 0)
		{ // 当消中本次的时候，显示处这个组合
			canvas.drawText("连击+" + comboCount, 30, 50, textPaint);
		}
		if (lastLink != null)
		{
			// The finished path is read and cleared here on the draw thread while holding the
			// view's monitor, which taps, props and resets take too, so the no-move check and
			// shuffle below never run in the middle of a move.
			synchronized (this)
			{
				float score_scale = 1.0f + comboCount / 10.0f;
				if (bonusMode)
				{
					score_scale = 2.5f;
				}
				Log.d(TAG, "draw_score_text=" + score_scale);
				// The text moves 5 px right and 5 px up per step. With a 3-cell route at combo 0
				// it reads "+150 x 1.0".
				canvas.drawText(("+" + lastLink.size() * 50
						+ " x " + score_scale),
						280 + blinkFrame * 5, 50 - blinkFrame * 5, paint);
				// Each consecutive pair of route points is one straight segment, so a route of n
				// points draws n - 1 segments.
				for (int i = 0; i < lastLink.size() - 1; i++)
				{
					GridPoint mi0 = lastLink
							.get(i);					
					Log.d(TAG, "cgj_test mi0.x=" + mi0.row);
					Log.d(TAG, "cgj_test mi0.y=" + mi0.col);
					GridPoint mi1 = lastLink
							.get(i + 1);
					drawLink(canvas, mi0, mi1);
				}

				// Starting from 0, the route is shown at steps 0, 1 and 2 and dropped when the
				// counter reaches 3. The counter is left at 3, so the next route is drawn at 3,
				// wraps to 0 and lasts four frames, until restartGame sets it back to 0.
				blinkFrame++;
				blinkFrame %= 4;
				if (blinkFrame == 3)
				{
					lastLink.clear();
					lastLink = null;
					// 如果没有可以消除的块，就洗牌
					if (this.needsShuffle())
						this.shuffleGrid();
				}
			}
		}
	}

	/**
	 * Stamps a line bitmap on every cell from one point to the other, both ends included, using
	 * the same cell-to-pixel mapping as toPoint. The points must share a row or a column; any
	 * other pair draws nothing.
	 */
	private void drawLink(Canvas canvas, GridPoint pos1, GridPoint pos2)
	{
		int minx, maxx, miny, maxy;
		if (pos1.row == pos2.row)
		{
			maxx = Math.max(pos1.col, pos2.col);
			minx = Math.min(pos1.col, pos2.col);
			for (int i = minx; i <= maxx; i++)
			{
				// Column 1 sits at offsetX, so the margin column 0 is drawn one cell to its left.
				int x = offsetX + (i - 1) * cellSize;
				int y = offsetY + (pos1.row - 1) * cellSize;
				canvas.drawBitmap(horizontalLine, x, y, null);
			}
		}
		else if (pos1.col == pos2.col)
		{
			maxy = Math.max(pos1.row, pos2.row);
			miny = Math.min(pos1.row, pos2.row);
			for (int j = miny; j <= maxy; j++)
			{
				int x1 = offsetX + (pos1.col - 1) * cellSize;
				int y1 = offsetY + (j - 1) * cellSize;
				canvas.drawBitmap(verticalLine, x1, y1, null);
			}
		}
	}

	// 绘制背景、所有方块、选中框以及得分和连线
	final void drawGame(Canvas canvas)
	{
		// bonusMode is set here on each drawn frame, so the multiplier that removePair and
		// onTouchEvent apply follows the combo state as of the last frame.
		if (comboCount >= comboLimit)
		{
			// 连击达到要求时进入加分模式，背景循环闪烁
			bonusMode = true;
			// flashFrame cycles from 0 to 29, and phase = flashFrame / 10 gives blue for 0-9, red
			// for 10-19 and green for 20-29, ten frames each.
			flashFrame++;
			flashFrame %= 30;
			int phase = flashFrame / 10;
			if (phase == 1)
			{
				canvas.drawColor(Color.RED);
			}
			else if (phase == 2)
			{
				canvas.drawColor(Color.GREEN);
			}
			else
			{
				canvas.drawColor(Color.BLUE);
			}
		}
		else
		{
			bonusMode = false;
			// With the translucent format set by the two-argument constructor, whatever lies
			// behind the view shows between tiles.
			canvas.drawColor(0, PorterDuff.Mode.CLEAR);
		}
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setColor(Color.RED);
		paint.setStrokeWidth(3);
		// These loops include the margin ring, but those cells hold 0 and are skipped.
		for (int i = 0; i < this.rows; i++)
		{
			for (int j = 0; j < this.cols; j++)
			{
				int tile = grid[i][j];
				int x = offsetX + (j - 1) * cellSize;
				int y = offsetY + (i - 1) * cellSize;
				if (tile != 0)
				{
					if (selected.row == i && selected.col == j)
					{
						canvas.drawBitmap(tiles[tile], x, y, null);
						// The outline starts one pixel above and left of the tile and ends two
						// pixels short of the cell's far edges.
						canvas.drawRect(x - 1, y - 1, cellSize + x - 2,
								cellSize + y - 2, paint);
					}
					else
					{
						canvas.drawBitmap(tiles[tile], x, y, null);
					}
				}
			}
		}
		drawScore(canvas);
	}

	// 上一次完成的连接=================================
	private List<GridPoint> lastLink;

	/**
	 * Used for the combo text; only the two-argument constructor assigns it.
	 */
	Paint textPaint;

	private long startTime;

	/**
	 * Sets defaults and registers the surface callback only. Unlike the two-argument constructor,
	 * it does not run adjustLayout, loadResources, initGrid or loadSounds, and it does not set
	 * textPaint.
	 */
	public GameView(Context context)
	{
		super(context);

		grid = new int[this.rows][this.cols];
		tempGrid = new int[this.rows][this.cols];

		inputLocked = false;
		this.timeUp = false;
		gameWon = false;
		needsReset = false;
		maxTime = 120;
		timeLeft = maxTime;

		totalCells = (this.rows - 2) * (this.cols - 2);
		remainingCells = totalCells;

		soundEnabled = true;

		soundIds = new HashMap<String, Integer>();
		comboCount = 0;
		bonusMode = false;

		lastMatchTime = 0L;
		startTime = 0L;
		gameMode = LevelSelectActivity.MODE_ONE;

		comboLimit = 5;

		this.context = context;
		linePaint = new Paint();
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		linePaint.setColor(Color.BLACK);
		linePaint.setStrokeWidth(5.0f);
		linePaint.setAntiAlias(true);
		linePath = new Path();
		// 添加回调。以便我们可以处理当表面创建，销毁。等事件。
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
	}

	/**
	 * Sets defaults, then sizes and fills the board for the level and mode that the hosting
	 * activity passes in its intent.
	 */
	public GameView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		grid = new int[this.rows][this.cols];
		tempGrid = new int[this.rows][this.cols];

		inputLocked = false;
		timeUp = false;
		gameWon = false;
		needsReset = false;
		maxTime = 120;
		timeLeft = maxTime;

		totalCells = (this.rows - 2) * (this.cols - 2);
		remainingCells = (this.rows - 2) * (this.cols - 2);

		soundEnabled = true;

		soundIds = new HashMap<String, Integer>();
		comboCount = 0;
		bonusMode = false;

		lastMatchTime = 0L;
		startTime = 0L;
		gameMode = LevelSelectActivity.MODE_ONE;
		comboLimit = 5;

		this.context = context;
		linePaint = new Paint();
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		linePaint.setColor(Color.RED);
		linePaint.setStrokeWidth(2);
		linePaint.setAntiAlias(true);
		linePath = new Path();

		textPaint = new Paint();
		textPaint.setStyle(Paint.Style.STROKE);
		textPaint.setColor(Color.RED);
		textPaint.setTextSize(30);
		// 建立一个渐变着色器
		LinearGradient lg = new LinearGradient(0, 0, 50, 50, Color.RED,
				Color.BLUE, Shader.TileMode.MIRROR);
		linePaint.setShader(lg);

		long tt = SystemClock.uptimeMillis();
		// The context must be an Activity. game_round defaults to 0 when the extra is absent, and
		// adjustLayout turns level 0 into a 6 by 6 grid.
		this.level = ((Activity) context).getIntent().getIntExtra("game_round",
				0);
		this.gameMode = ((Activity) context).getIntent().getIntExtra(
				"game_mode", LevelSelectActivity.MODE_ONE);
		Log.d("cgj_test", "cgj_test init_res tt="
				+ (SystemClock.uptimeMillis() - tt));
		// 添加回调。以便我们可以处理当表面创建，销毁。等事件。
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
		this.setZOrderOnTop(true);
		surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
		Log.d("cgj_test", "cgj_test init_res  complete=");
		// Order matters here. adjustLayout fixes rows and cols, loadResources divides the width by
		// cols - 2 to get cellSize, and initGrid allocates grid at the new size, replacing the 7
		// by 8 array allocated above.
		adjustLayout();

		loadResources();

		initGrid();

		// 加载音效
		loadSounds();

	}

	/**
	 * Returns the top-left pixel of a cell. With offsetX 38, offsetY 38 and cellSize 40, cell (row
	 * 2, col 3) maps to (118, 78).
	 */
	public Point toPoint(GridPoint mi1)
	{
		int x1 = offsetX + (mi1.col - 1) * cellSize;
		int y1 = offsetY + (mi1.row - 1) * cellSize;
		return new Point(x1, y1);
	}

	/**
	 * Inverse of toPoint. It returns (-1, -1) for taps above or left of the offsets, or past the
	 * last row or column.
	 */
	public GridPoint toCell(Point pi1)
	{
		GridPoint mi0;
		int x0 = (pi1.x - offsetX) / cellSize;
		int y0 = (pi1.y - offsetY) / cellSize;
		// Integer division truncates toward zero, so a tap 10 px left of offsetX gives x0 = 0 and
		// would map to column 1; this sign test rejects it. For example, (120, 50) with offsets 38
		// and cellSize 40 gives x0 = 2 and y0 = 0, which is cell (1, 3).
		if ((pi1.x - offsetX) >= 0 && (pi1.y - offsetY) >= 0)
		{
			if (y0 + 1 < this.rows && x0 + 1 < this.cols)
			{
				mi0 = new GridPoint(y0 + 1, x0 + 1);
			}
			else
			{
				mi0 = new GridPoint(-1, -1);
			}
		}
		else
			mi0 = new GridPoint(-1, -1);
		return mi0;
	}

	/**
	 * Derives rows and cols from the level: rows = level + 6 capped at 11, and cols = 2 * level +
	 * 6 capped at 8. Level 1 gives 7 by 8, and level 3 gives 9 by 8. Levels above 15 use 14 rows
	 * by 10 columns.
	 */
	public void adjustLayout()
	{
		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		int scr_w = dm.widthPixels;
		int scr_h = dm.heightPixels;
		Log.d(TAG, "cgj_test init_x_and_y scr_h=" + scr_h);
		Log.d(TAG, "cgj_test init_x_and_y scr_w=" + scr_w);
		this.rows = this.level + 6;
		this.cols = this.level * 2 + 6;
		int max_x_count = 8;
		this.cols = Math.min(max_x_count, this.cols);
		this.rows = Math.min(11, this.rows);
		if (this.level > 15)
		{
			this.cols = 10; 
			this.rows = 14;
			this.rows = Math.min(this.rows, 14);
		}

		// On screens 320 px wide the row cap is 10. Levels above 15 end at 12 rows there, because
		// the min caps the 13 set just before it.
		if (scr_w == 320)
		{
			this.rows = this.level + 6;
			this.cols = this.level * 2 + 6;
			max_x_count = 8;
			this.cols = Math.min(max_x_count, this.cols);
			this.rows = Math.min(10, this.rows);
			if (this.level > 15)
			{
				this.cols = 10;
				this.rows = 13;
				this.rows = Math.min(this.rows, 12);
			}
		}

		// Level 1 gives (7 - 2) * (8 - 2) = 30 inner cells.
		totalCells = (this.rows - 2) * (this.cols - 2);
		remainingCells = totalCells;

		// max_x_count is 8 on both paths, so the combo needed for bonus mode is level + 2, at most
		// 8.
		comboLimit = this.level + 2;
		comboLimit = Math.min(max_x_count, comboLimit);
	}

	public void set_sound_effect(boolean is_open)
	{
		this.soundEnabled = is_open;
	}

	public void setHandler(Handler handler)
	{
		this.handler = handler;

	}

	/**
	 * Applies a prop while holding the view's monitor. Type 1 removes one connectable pair, 2 adds
	 * 15 to timeLeft, 3 reshuffles and 4 removes up to five pairs; other values do nothing.
	 */
	public synchronized void useItem(int type)
	{
		switch (type)
		{
		case 1:
			removePair();
			break;
		case 2:
			this.playSound("timeadd", 0);
			this.timeLeft += 15;
			// For example, with timeLeft 110 and maxTime 120 the sum of 125 is cut to 120.
			if (this.timeLeft > this.maxTime)
			{
				this.timeLeft = this.maxTime;
			}
			break;
		case 3:
			this.playSound("refresh", 0);
			this.shuffleGrid();
			break;
		case 4:
			// Each removePair call rescans from the top, so up to five pairs go; a call that finds
			// no pair changes nothing.
			this.removePair();
			this.removePair();
			this.removePair();
			this.removePair();
			this.removePair();
			this.playSound("bomb", 0);
			break;
		}

	}

	/**
	 * Caches a square bitmap of cellSize: the background fills it and the tile image is inset 2 px
	 * on each side. It must run after cellSize is set.
	 */
	public void loadTile(int index, Drawable tile, Drawable background)
	{
		Bitmap bitmap = Bitmap.createBitmap(this.cellSize, this.cellSize,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		background.setBounds(0, 0, this.cellSize, this.cellSize);
		background.draw(canvas);
		int offset = 2;
		tile.setBounds(offset, offset, this.cellSize - offset, this.cellSize
				- offset);
		tile.draw(canvas);
		this.tiles[index] = bitmap;
	}

	/**
	 * Plays at the music stream's current volume as a fraction of its maximum; for example, 6 of
	 * 15 gives 0.4 on both channels. soundName must be a key added in loadSounds, and loop is
	 * passed through to SoundPool, where 0 plays once.
	 */
	public void playSound(String soundName, int loop)
	{
		AudioManager mgr = (AudioManager) this.context
				.getSystemService(Context.AUDIO_SERVICE);
		float streamVolumeMax = mgr
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		float streamVolumeCurrent = mgr
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		// SoundPool 的音量范围是 0 到 1
		float streamVolume = streamVolumeCurrent / streamVolumeMax;
		if (this.soundEnabled)
		{
			this.soundPool.play(soundIds.get(soundName), streamVolume,
					streamVolume, 1, loop, 1f);
		}
	}

	/**
	 * Returns true when row y is inside the board and every tempGrid cell from x1 to x2, both ends
	 * included, is 0. Equal x1 and x2 count as clear without a check, since that segment is a
	 * single point. An out-of-range row returns false, which stops route searches at the board
	 * edge.
	 */
	public boolean isRowClear(int y, int x1, int x2)
	{
		// 检查第 y 行在 x1 到 x2 之间是否为空
		boolean is_link_x1tox2 = true;
		if (y >= 0 && y < this.rows)
		{

			int maxx = Math.max(x1, x2);
			int minx = Math.min(x1, x2);

			if (x1 != x2)
			{
				for (int i = minx; i <= maxx; i++)
				{
					if (this.tempGrid[y][i] != 0)
					{
						is_link_x1tox2 = false;
						break;
					}
				}
			}
		}
		else
		{
			is_link_x1tox2 = false;
		}
		return is_link_x1tox2;

	}

	/**
	 * Two cells can be linked when they are distinct, hold the same nonzero value and are joined
	 * through empty cells by a route of at most three straight segments. tempGrid is rebuilt with
	 * both cells cleared, so the clearance checks do not stop at the endpoints.
	 */
	public boolean canConnect(GridPoint index1, GridPoint index2)
	{
		boolean is_link = true;
		Log.d("cgj_test", "cgj_test gemeview index1.x=" + index1.row
				+ "  index1.y=" + index1.col);
		Log.d("cgj_test", "cgj_test gemeview index2.x=" + index2.row
				+ "  index2.y=" + index2.col);
		Log.d("cgj_test",
				"cgj_test gemeview game_map[index1.x][index1.y] ="
						+ this.grid[index1.row][index1.col]);
		Log.d("cgj_test",
				"cgj_test gemeview game_map[index2.x][index2.y] ="
						+ this.grid[index2.row][index2.col]);
		if (this.grid[index1.row][index1.col] == this.grid[index2.row][index2.col]
				&& this.grid[index1.row][index1.col] != 0
				&& this.grid[index2.row][index2.col] != 0
				&& !(index1.row == index2.row && index1.col == index2.col))
		{
			// 复制网格，并去掉这两个块
			this.tempGrid = copyGridWithout(this.grid, index1, index2);
			this.linkPath.clear();
			this.linkPath.add(new GridPoint(index1.row, index1.col));
			// The routes are tried in the order straight, one corner, column detour, row detour.
			// The first success appends its corners, so a route with fewer turns wins. Example:
			// equal tiles at (1,1) and (1,4) with (1,2) and (1,3) empty pass straightLink and give
			// the two-point path [(1,1),(1,4)].
			if (straightLink(index1, index2) || cornerLink(index1, index2)
					|| zigzagColumns(index1, index2)
					|| zigzagRows(index1, index2))
			{
				is_link = true;
			}
			else
			{
				is_link = false;
			}
			this.linkPath.add(new GridPoint(index2.row, index2.col));
			if (!is_link)
				this.linkPath.clear();
		}
		else
		{
			this.linkPath.clear();
			is_link = false;
		}
		return is_link;
	}

	/**
	 * Returns a new rows by cols array and leaves source unmodified.
	 */
	public int[][] copyGridWithout(int[][] source, GridPoint index1,
			GridPoint index2)
	{
		int target[][] = new int[this.rows][this.cols];
		for (int i = 0; i < this.rows; i++)
		{
			for (int j = 0; j < this.cols; j++)
			{
				target[i][j] = source[i][j];
			}
		}
		target[index1.row][index1.col] = 0;
		target[index2.row][index2.col] = 0;
		return target;
	}

	/**
	 * Rebuilds the level when needsReset is set: layout, time, counters, tile bitmaps and a fresh
	 * grid. They run in that order because cellSize and the grid size follow from rows and cols.
	 */
	public synchronized void restartGame()
	{
		if (this.needsReset)
		{
			blinkFrame = 0;
			inputLocked = false;
			timeUp = false;
			gameWon = false;
			needsReset = false;

			adjustLayout();
			// The time limit falls by 3 per level, with a floor of 60: level 10 gives 90, and
			// level 20 gives 60.
			maxTime = 120 - this.level * 3;
			maxTime = Math.max(60, maxTime);
			// 关卡越高，游戏时间越少
			timeLeft = maxTime;

			totalCells = (this.rows - 2) * (this.cols - 2);
			remainingCells = totalCells;
			recordScore = 0;
			isNewRecord = false;
			// The net result is that score is reset in every case except MODE_THREE with
			// totalCells of 0.
			if (gameMode != LevelSelectActivity.MODE_THREE)
			{
				score = 0;
			}
			else
			{
				if (gameMode == LevelSelectActivity.MODE_THREE)
				{
					if (totalCells == 0)
					{
						;
					}
					else
					{
						score = 0;
					}
				}
			}
			if (gameMode == LevelSelectActivity.MODE_THREE)
			{
				SharedPreferences conf = this.context.getSharedPreferences(
						"game_record_score", Context.MODE_PRIVATE);
				recordScore = conf.getInt("record_score", 0);
			}
			loadResources();
			initGrid();
			needsReset = false;
		}
	}

	/**
	 * Column counterpart of isRowClear. It checks tempGrid rows y1 to y2 inclusive in column x,
	 * returning true for equal ends and false for a column outside the board.
	 */
	public boolean isColumnClear(int x, int y1, int y2)
	{
		boolean is_link_x1tox2 = true;
		if (x >= 0 && x < this.cols)
		{

			int maxy = Math.max(y1, y2);
			int miny = Math.min(y1, y2);
			
			Log.d("cgj_test", "cgj_test is_link_horizontal is_link_x1tox2 y=" + x);
			Log.d("cgj_test", "cgj_test is_link_horizontal is_link_x1tox2 x1=" + y1);
			Log.d("cgj_test", "cgj_test is_link_horizontal is_link_x1tox2 x2=" + y2);
			if (y1 != y2)
			{
				for (int i = miny; i <= maxy; i++)
				{
					if (this.tempGrid[i][x] != 0)
					{
						is_link_x1tox2 = false;
						break;
					}
				}
			}
		}
		else
		{
			is_link_x1tox2 = false;
		}
		return is_link_x1tox2;
	}

	/**
	 * Only a shared row or column qualifies; any other pair returns false and leaves the remaining
	 * route checks to canConnect. No corner is added to linkPath.
	 */
	public boolean straightLink(GridPoint index1, GridPoint index2)
	{
		boolean is_link = true;

		// 首先，看看水平方向是否存在连接
		if (index1.row == index2.row)
		{
			if (this.isRowClear(index1.row, index1.col, index2.col))
				is_link = true;
			else
				is_link = false;
		}
		// 看看是否存在垂直连接
		else if (index1.col == index2.col)
		{
			Log.d("cgj_test", "cgj_test  is_link index1.y==index2.y="
					+ index2.col);
			Log.d("cgj_test", "cgj_test  is_link index1.x=" + index1.row);
			Log.d("cgj_test", "cgj_test  is_link index2.x=" + index2.row);
			Log.d("cgj_test", "cgj_test  is_link game_map_temp1 ="
					+ tempGrid[index1.row][index2.col]);
			Log.d("cgj_test", "cgj_test  is_link game_map_temp2 ="
					+ tempGrid[index2.row][index2.col]);
			if (this.isColumnClear(index1.col, index1.row, index2.row))
				is_link = true;
			else
				is_link = false;
		}
		else
		{
			is_link = false;
		}
		return is_link;
	}

	/**
	 * Reads the offsets from dimension resources and sets cellSize so the cols - 2 inner columns
	 * fill the width between the margins. For example, a 480 px screen with offset 38 and 8
	 * columns gives (480 - 76) / 6 = 67. The line bitmaps and tile bitmaps are then drawn at that
	 * size.
	 */
	public void loadResources()
	{
		
		Log.d(TAG, "cgj_test init_res Y_COUNT=" + this.cols);
		Resources resources = this.getResources();
		// 根据当前分辨率指定图片大小
        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        int scr_w = dm.widthPixels;
		this.offsetX = (int) resources.getDimension(R.dimen.tile_offset_x);
		this.offsetY = (int) resources.getDimension(R.dimen.tile_offset_y);
		
		this.cellSize = (scr_w - 2 * this.offsetX) / (this.cols - 2);
		
		
		this.verticalLine = Bitmap.createBitmap(this.cellSize, this.cellSize,
				Bitmap.Config.ARGB_8888);
		
		Drawable lineDrawable = resources.getDrawable(R.drawable.link_line);
		Canvas verticalLineCanvas = new Canvas(verticalLine);
		lineDrawable.setBounds(0, 0, cellSize, cellSize);
		lineDrawable.draw(verticalLineCanvas);
		horizontalLine = Bitmap.createBitmap(this.cellSize, this.cellSize,
				Bitmap.Config.ARGB_8888);
		Drawable lineDrawable2 = resources
				.getDrawable(R.drawable.horizontal_line);
		Canvas horizontalLineCanvas = new Canvas(horizontalLine);
		lineDrawable2.setBounds(0, 0, cellSize, cellSize);
		lineDrawable2.draw(horizontalLineCanvas);
		// Tile drawables are fetched as block1 + i, so they need consecutive resource ids for
		// indices 0 to tileTypes - 1.
		for (int i = 0; i < tileTypes; ++i)
		{
			loadTile(i, resources.getDrawable(R.drawable.block1 + i),
					resources.getDrawable(R.drawable.tile));
		}
	}

	/**
	 * Tries the two L-shaped routes. The first runs along column col1 to row row2, then along
	 * row2; its corner (row2, col1) lies in both checked spans, so it must be empty too. The
	 * second turns at (row1, col2). The chosen corner is appended to linkPath.
	 */
	public boolean cornerLink(GridPoint index1, GridPoint index2)
	{
		if (this.isColumnClear(index1.col, index1.row, index2.row)
				&& this.isRowClear(index2.row, index1.col, index2.col))
		{
			linkPath.add(new GridPoint(index2.row, index1.col));
			return true;
		}
		else if (this.isColumnClear(index2.col, index1.row, index2.row)
				&& this.isRowClear(index1.row, index1.col, index2.col))
		{
			linkPath.add(new GridPoint(index1.row, index2.col));
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Deals adjacent equal pairs across each inner row with values 1 to tileTypes - 1, so every
	 * value appears an even number of times, then shuffles. Level 1 gets 5 rows of 3 pairs, or 30
	 * tiles. Columns are filled two at a time, so the inner width cols - 2 must be even, as the
	 * column counts from adjustLayout make it.
	 */
	public void initGrid()
	{
		Random rand = new Random();
		this.pieceCount = this.rows * this.cols / 2
				+ rand.nextInt(this.rows * this.cols / 2);

		grid = new int[this.rows][this.cols];
		Log.d(TAG, "cgj_test total_count=" + this.pieceCount);
		// 每个图标都存在两次.
		int seed = rand.nextInt(this.tileTypes);

		for (int i = 1; i < this.rows - 1; i++)
		{
			for (int j = 1; j < this.cols - 1; j += 2)
			{
				int index = rand.nextInt(this.tileTypes - 1) + 1;
				grid[i][j] = index;
				grid[i][j + 1] = index;
			}
		}
		// 洗牌

		this.shuffleGrid();
	}

	// 随机交换网格中的块来洗牌
	public void shuffleGrid()
	{
		// Swaps each inner cell with a randomly chosen inner cell, empty ones included, so the set
		// of values is kept and the margin ring stays empty. It repeats until needsShuffle finds a
		// move or the board is empty.
		Random rand = new Random();
		for (int i = 1; i < this.rows - 1; i++)
		{
			for (int j = 1; j < this.cols - 1; j++)
			{

				int randx = rand.nextInt(this.rows - 2) + 1;
				int randy = rand.nextInt(this.cols - 2) + 1;
				int cur_tile = grid[randx][randy];

				grid[randx][randy] = grid[i][j];

				grid[i][j] = cur_tile;
			}
		}

		// 若洗牌后没有任何可消除的一对，继续洗牌
		if (this.needsShuffle())
			this.shuffleGrid();
	}

	// 寻找一行，使两点可经由该行以三段直线相连
	public boolean zigzagRows(GridPoint index1, GridPoint index2)
	{
		// Searches rows outward from the midpoint row: offset 0 checks the midpoint, then midpoint
		// + 1 and midpoint - 1, and so on. For a candidate row r, both columns must be clear from
		// each tile to r, and row r must be clear between them. Example: tiles at (2,1) and (4,3)
		// try row 3, then 4, then 2. The corners found, (r, col1) and (r, col2), go on linkPath.
		boolean is_link_x1tox2 = false;
		int iupper = (index1.row + index2.row) / 2;
		for (int i = 0; i < this.rows; i++)
		{

			int iupper_cur = iupper + i;
			int ilower_cur = iupper - i;

			// isRowClear comes first, so a candidate row outside the board is rejected before
			// isColumnClear indexes tempGrid with it.
			if (this.isRowClear(iupper_cur, index1.col, index2.col)
					&& this.isColumnClear(index1.col, index1.row, iupper_cur)
					&& this
							.isColumnClear(index2.col, index2.row, iupper_cur))
			{
				this.linkPath.add(new GridPoint(iupper_cur, index1.col));
				this.linkPath.add(new GridPoint(iupper_cur, index2.col));
				Log.d("cgj_test", "cgj_test is_link_horizontal i=" + i);
				is_link_x1tox2 = true;
				break;
			}
			else if (this.isRowClear(ilower_cur, index1.col, index2.col)
					&& this
							.isColumnClear(index1.col, index1.row, ilower_cur)
					&& this
							.isColumnClear(index2.col, index2.row, ilower_cur))
			{
				this.linkPath.add(new GridPoint(ilower_cur, index1.col));
				this.linkPath.add(new GridPoint(ilower_cur, index2.col));
				Log.d("cgj_test", "cgj_test is_link_horizontal i=" + i);
				is_link_x1tox2 = true;
				break;
			}
		}
		return is_link_x1tox2;
	}

	// 寻找一列，使两点可经由该列以三段直线相连
	public boolean zigzagColumns(GridPoint index1, GridPoint index2)
	{
		// Runs the same outward search over columns from the midpoint column, with corners at
		// (row1, c) and (row2, c).
		boolean is_link_x1tox2 = false;
		int jupper = (index1.col + index2.col) / 2;
		for (int i = 0; i < this.rows; i++)
		{
			int jupper_cur = jupper + i;
			int jlower_cur = jupper - i;

			// isColumnClear runs first, so a column outside the board returns false before
			// isRowClear reads cells in it.
			if (this.isColumnClear(jupper_cur, index1.row, index2.row)
					&& this
							.isRowClear(index1.row, index1.col, jupper_cur)
					&& this.isRowClear(index2.row, index2.col, jupper_cur))
			{

				this.linkPath.add(new GridPoint(index1.row, jupper_cur));
				this.linkPath.add(new GridPoint(index2.row, jupper_cur));
				Log.d("cgj_test", "cgj_test is_link_horizontal i=" + i);
				is_link_x1tox2 = true;
				break;
			}
			else if (this.isColumnClear(jlower_cur, index1.row, index2.row)
					&& this
							.isRowClear(index1.row, index1.col, jlower_cur)
					&& this.isRowClear(index2.row, index2.col, jlower_cur))
			{
				this.linkPath.add(new GridPoint(index1.row, jlower_cur));
				this.linkPath.add(new GridPoint(index2.row, jlower_cur));
				Log.d("cgj_test", "cgj_test is_link_horizontal i=" + i);
				is_link_x1tox2 = true;
				break;
			}
		}
		return is_link_x1tox2;
	}

	// 检查是否需要洗牌：还有剩余的块，但没有任何一对可以连接时返回 true。
	// 迭代遍历每个块，并与所有后续块进行比较
	public boolean needsShuffle()
	{
		// An empty board reports false, so the repeat in shuffleGrid stops once the last pair is
		// gone.
		boolean no_move = false;
		if (this.remainingCells != 0)
		{
			no_move = true;
			outer_loop: for (int i = 1; i < this.rows - 1; i++)
			{
				for (int j = 1; j < this.cols - 1; j++)
				{
					// 如果没有块，则没有潜在的动作
					if (this.grid[i][j] == 0)
					{
					}
					else
					{
						// 检查其余的块
						for (int i2 = i; i2 < this.rows - 1; i2++)
						{
							// Each probe goes through canConnect, which rewrites tempGrid and
							// linkPath.
							for (int j2 = 0; j2 < this.cols - 1; j2++)
							{
								// 确保他们的类型相同，并且没有被同一方块阻挡
								if (this.grid[i][j] == this.grid[i2][j2]
										&& this
												.canConnect(
														new GridPoint(i, j),
														new GridPoint(i2, j2)))
								{
									no_move = false;
									break outer_loop;
								}
							}
						}
					}
				}
			}
		}
		return no_move;
	}

	// 清除一对块，并更新剩余的计数和分数
	public void removePair()
	{
		// 找到第一对，删除它们并中断
		out: for (int i = 1; i < this.rows - 1; i++)
		{
			for (int j = 1; j < this.cols - 1; j++)
			{
				// 如果没有块——无可用的提示
				if (this.grid[i][j] == 0)
				{
				}
				else
				{
					Log.d("cgj_test", "cgj_test game_help_find i=" + i + " j=" + j);
					for (int i2 = i; i2 < this.rows - 1; i2++)
					{
						for (int j2 = 0; j2 < this.cols - 1; j2++)
						{
							// 确保他们的类型相同，并且没有被同一方块阻挡

							if (this.grid[i][j] == this.grid[i2][j2]
									&& this
											.canConnect(new GridPoint(i, j),
													new GridPoint(i2, j2)))
							{
								// Uses the same combo rule as a tap: a match within 2000 ms of the
								// previous one raises comboCount, and a longer gap resets it to 0.
								// lastMatchTime starts at 0, so the first match scores at combo 0.
								long cur_t = System.currentTimeMillis();
								Log.d("cgj_test", "cgj_test cur_t=" + cur_t);
								Log.d("cgj_test", "cgj_test cur_t1="
										+ (cur_t - this.lastMatchTime));
								if (cur_t - this.lastMatchTime < 2000)
								{
									this.comboCount++;
								}
								else
								{
									this.comboCount = 0;
								}
								this.lastMatchTime = System.currentTimeMillis();
								grid[i][j] = 0;
								grid[i2][j2] = 0;
								remainingCells -= 2;
								lastLink = this.linkPath;
								if (bonusMode)
								{
									// score is an int, and += narrows the float product. A 2-point
									// route scores 250 in bonus mode, and 150 at combo 5 since 1 +
									// 5 / 10 = 1.5.
									score += (lastLink.size() * 50 * 2.5f);
								}
								else
								{
									score += (lastLink.size()
											* 50 * (1.0f + this.comboCount / 10.0f));
								}
								playSound("right", 0);
								if (score > recordScore)
								{
									recordScore = score;
								}

								break out;
							}
						}
					}
				}
			}
		}
	}

	public void loadSounds()
	{
		// Creates a pool of at most three simultaneous streams and registers each clip under the
		// name playSound expects. It must run before any playSound call.
		soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
		// 参数
		// 2）音频流的类型
		// 3）音频的质量。 0是默认值
		soundIds.put("choose", soundPool.load(context, R.raw.choose, 1));
		soundIds.put("right", soundPool.load(context, R.raw.right, 1));
		soundIds.put("disp", soundPool.load(context, R.raw.disp, 1));
		soundIds.put("alarm", soundPool.load(context, R.raw.alarm, 1));
		soundIds.put("timeout", soundPool.load(context, R.raw.timeout, 1));
		soundIds.put("win", soundPool.load(context, R.raw.win, 1));
		soundIds.put("bomb", soundPool.load(context, R.raw.bomb, 1));
		soundIds.put("timeadd", soundPool.load(context, R.raw.timeadd, 1));
		soundIds.put("refresh", soundPool.load(context, R.raw.refresh, 1));
	}

	// 游戏模式
	public int gameMode;

	// 连击次数==============
	public int comboCount;

	public boolean bonusMode;

	/**
	 * Wall-clock time of the last match in ms, taken from System.currentTimeMillis.
	 */
	long lastMatchTime;

	public boolean isNewRecord;

	/**
	 * Combo count at which drawGame turns bonus mode on. It is 5 until adjustLayout sets it to
	 * level + 2.
	 */
	public int comboLimit;

	/**
	 * Frame counter for the bonus background flash, from 0 to 29.
	 */
	private int flashFrame;

	/**
	 * Acts only when a finger lifts while input is unlocked. Returning true for every event keeps
	 * the view receiving the rest of each gesture, including the lift.
	 */
	@Override
	public synchronized boolean onTouchEvent(MotionEvent event)
	{
		int x = (int) event.getX();
		int y = (int) event.getY();
		// 如果被判不能操作，不处理
		if (!inputLocked)
		{
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				Log.d("cgj_test", "cgj_test sel_index.x=" + selected.row);
				Point pi1 = new Point(x, y);
				GridPoint sel_index_temp = toCell(pi1);// 记录这次点击的方块是谁
				Log.d("cgj_test", "cgj_test sel_index_temp.x="
						+ sel_index_temp.row);
				if (sel_index_temp.row != -1)
				{
					playSound("choose", 0);
				}

				boolean is_link = false;
				// 这次点击的位置在网格之内,
				// 并且上局中有选上的格子
				// 则看看是否可以连接起来
				if (this.selected.row != -1 && sel_index_temp.row != -1)
				{
					// The new tap is the route's start and the earlier selection its end. Tapping
					// the same cell twice, or a cell emptied by the last match, fails here,
					// because canConnect rejects identical cells and the value 0.
					is_link = canConnect(sel_index_temp,selected);
					if (is_link)
					{
						long cur_t = System.currentTimeMillis();
						Log.d("cgj_test", "cgj_test cur_t=" + cur_t);
						Log.d("cgj_test", "cgj_test cur_t1="
								+ (cur_t - this.lastMatchTime));
						Log.d("cgj_test", "cgj_test combo_count="
								+ this.comboCount);
						if (cur_t - this.lastMatchTime < 2000)
						{
							this.comboCount++;
						}
						else
						{
							this.comboCount = 0;
						}
						this.lastMatchTime = System.currentTimeMillis();
						grid[sel_index_temp.row][sel_index_temp.col] = 0;
						grid[selected.row][selected.col] = 0;
						remainingCells -= 2;
						// As in removePair, lastLink and linkPath are one list here, and drawScore
						// later clears it.
						lastLink = this.linkPath;
						if (bonusMode)
						{
							score += (lastLink.size() * 50 * 2.5f);
						}
						else
						{
							score += (lastLink.size()
									* 50 * (1.0f + this.comboCount / 10.0f));
						}
						playSound("right", 0);
						if (score > recordScore)
						{
							recordScore = score;
						}
					}
					if (!is_link)
						this.linkPath.clear();

					Log.d("cgj_test", "cgj_test is_link=" + is_link);
					Log.d("cgj_test", "cgj_test is_link line_list="
							+ linkPath.size());
				}

				// selected always takes the tapped cell, so a tap off the board clears the
				// selection. After a match it rests on an emptied cell, which drawGame does not
				// outline.
				selected = sel_index_temp;// 当前选中的成为最后选中的
			}
		}
		return true;
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Frees the pool's loaded clips when the view leaves its window.
		soundPool.release();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height)
	{

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		Log.d("cgj_test", "cgj_test init_res  surfaceCreated=");
		// A new loop thread is made for each created surface, given this view and its holder.
		drawThread = new GameLoopThread(this, surfaceHolder);
		drawThread.start();
	}

	/**
	 * Only sets the thread's stopped flag and returns without waiting for the thread.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// 通知绘制线程结束
		drawThread.stopped = true;
		System.gc();
	}
}
