/*
 * Launches the app through AppTestBase and runs the looper for a second. It then prints the shown
 * activity's name and its visible texts, and renders its decor view to a PNG file. The file path
 * comes from the screenshot system property, with a default under target.
 */
package com.galveno.ride100days;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android would (StartActivity, the launcher activity) with the stand-ins
 * running, follows the activity it starts, prints the texts the shown screen displays and writes
 * a screenshot to target/screen.png. Not part of the test run: `mvn test -Dtest=AppRun`.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun extends AppTestBase {

	@Test
	public void run() throws Exception {
		Activity shown = launch();
		idle(1000);
		View root = shown.getWindow().getDecorView();
		System.out.println("Screen: " + shown.getClass().getSimpleName());
		for (String text : texts(root)) {
			System.out.println("  " + text);
		}
		// The bitmap matches the laid-out size of the root; native graphics mode makes the drawing
		// produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File(System.getProperty("screenshot", "target/screen.png"));
		try (FileOutputStream out = new FileOutputStream(png)) {
			// The quality value of 100 is ignored for PNG, which is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
