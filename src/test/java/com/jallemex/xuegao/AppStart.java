package com.jallemex.xuegao;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jallemex.xuegao.activity.MainActivity;

import example.books.BooksServer;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, its host here (run by the README's start command, not by the
 * tests): serves the stand-in books server on 127.0.0.1, points the JVM's HTTP proxy at it,
 * launches MainActivity, runs the main looper, prints the texts on the screen and saves a
 * screenshot to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		BooksServer server = AppTestSupport.startBooksServer();
		try {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			// idleFor moves the clock a second, so work posted with a delay up to then has also
			// run before texts and pixels are read.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			View root = activity.getWindow().getDecorView();
			printTexts(root);
			// NATIVE graphics mode on the class is what lets draw put real pixels into this
			// bitmap.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// The target directory must already exist; otherwise the FileOutputStream constructor
			// throws.
			try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screenshot: target/screenshot.png");
		} finally {
			// Runs even when the launch or the screenshot throws, so the server is always stopped.
			server.stop();
		}
	}

	/**
	 * Prints every shown, non-empty TextView, EditText and Button included, depth first; only
	 * ViewGroups are descended into.
	 */
	private static void printTexts(View view) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
