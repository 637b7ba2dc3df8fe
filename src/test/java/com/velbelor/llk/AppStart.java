/*
 * Builds the launcher up to visible, walks its view tree printing each visible text, then renders
 * the whole window into a PNG for a look at the screen.
 */
package com.velbelor.llk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, its host here: the launcher activity through create, start
 * and resume; prints what its screen shows and draws it to target/launcher.png. Run it with
 * {@code mvn -q test -Dtest=AppStart}; the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// visible attaches the window, so the decor view is laid out with a real size; a zero
		// width would make createBitmap throw.
		Activity launcher = Robolectric.buildActivity(LevelSelectActivity.class)
				.create().start().resume().visible().get();
		View screen = launcher.getWindow().getDecorView();
		System.out.println("== " + launcher.getTitle() + " ==");
		print(screen);

		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
				Bitmap.Config.ARGB_8888);
		// The native graphics mode set on the class is what makes this draw real pixels.
		screen.draw(new Canvas(picture));
		File file = new File("target/launcher.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: " + file.getAbsolutePath());
	}

	private static void print(View view) {
		// A hidden view's whole subtree is skipped, so nothing off screen is printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons are TextViews too, so their labels print as well.
		if (view instanceof TextView) {
			System.out.println("[" + view.getClass().getSimpleName() + "] "
					+ ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
