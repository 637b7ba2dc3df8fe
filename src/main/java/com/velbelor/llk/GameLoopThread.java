/*
 * Runs the round on its own thread, one pass about every 30 ms. Each pass asks GameView to deal a
 * board if needed, draws one frame on the surface, and turns elapsed uptime into whole seconds
 * taken off timeLeft. It then picks a win, a fresh endless deal or a timeout. It shares GameView's
 * public fields with the main thread and reaches the screen only through GameMessageHandler
 * messages.
 */
package com.velbelor.llk;

import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.SurfaceHolder;

/**
 * The game loop: deals a board when a reset is asked for, draws each frame, counts the clock
 * down while input is not locked and ends the round.
 */
public class GameLoopThread extends Thread {
	// 通知线程结束
	public volatile boolean stopped = false;

	private GameView gameView;

	private SurfaceHolder holder;

	private long lastTime;

	public GameLoopThread(GameView gameView, SurfaceHolder holder) {
		this.gameView = gameView;
		this.holder = holder;
		lastTime = SystemClock.uptimeMillis();
	}

	@Override
	public void run() {
		while (!stopped) {
			gameView.restartGame();
			Canvas canvas = holder.lockCanvas();
			if (canvas != null) {
				try {
					gameView.drawGame(canvas);
				} finally {
					holder.unlockCanvasAndPost(canvas);
				}
			}
			long now = SystemClock.uptimeMillis();
			// Time passes for the round only while input is not locked (not paused, not ended).
			if (!gameView.inputLocked) {
				// Milliseconds carry over between passes: 950 stored plus an 80 ms pass gives
				// 1030, so one second is taken and 30 kept. The timeLeft guard keeps the count
				// from going below zero.
				gameView.elapsedTime += now - lastTime;
				while (gameView.elapsedTime >= 1000 && gameView.timeLeft > 0) {
					gameView.elapsedTime -= 1000;
					gameView.timeLeft--;
					gameView.handler.sendEmptyMessage(GameMessageHandler.UPDATE_HUD);
					// Each value of timeLeft is reached only once, so the alarm plays a single
					// time at 10 seconds.
					if (gameView.timeLeft == 10) {
						gameView.playSound("alarm", 0);
					}
				}
				if (gameView.remainingCells == 0) {
					if (gameView.gameMode == LevelSelectActivity.MODE_THREE) {
						// 无尽模式：发一副新牌，分数和时间继续
						synchronized (gameView) {
							gameView.remainingCells = gameView.totalCells;
							gameView.initGrid();
						}
					} else {
						gameView.gameWon = true;
						endRound("win");
					}
				} else if (gameView.timeLeft <= 0) {
					gameView.timeUp = true;
					endRound("timeout");
				}
			}
			// Updated even while input is locked, so time spent paused is dropped instead of being
			// charged on the next unlocked pass.
			lastTime = now;
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	// Locking input stops the clock, so the popup message is sent once.
	private void endRound(String sound) {
		gameView.inputLocked = true;
		gameView.playSound(sound, 0);
		gameView.handler.sendEmptyMessage(GameMessageHandler.UPDATE_POPUPS);
	}
}
