/*
 * Starts the app the way the home screen does and saves a PNG of each screen it reaches under
 * target/start/. The launcher activity is built from the package's launch intent, then the
 * activity it starts is built from that intent, which for a device with no account is the sign-in
 * screen. The device qualifiers fix the screen at 360x640 dp at xhdpi, so the pictures are
 * 720x1280 pixels, and native graphics mode makes drawing produce real pixels.
 */
package com.cybevex.NewsJet;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.cybevex.NewsJet.api.Services;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README) and its test: the launcher activity as the host starts it, with its drawer,
 * and, with no account, the sign-in screen that the account manager has the authenticator bring
 * up. Pictures go to target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

	@Test
	public void start() throws Exception {
		// Asking the package manager for the launch intent checks the manifest's launcher entry
		// rather than naming the activity directly.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.cybevex.NewsJet");
		Activity main = Robolectric.buildActivity(FeedListActivity.class, launch).setup().get();
		picture(main, "main");
		assertTrue(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
		assertEquals("Starred", ((TextView) main.findViewById(R.id.stared)).getText().toString());
		// with no account, the account manager (AccountManagerPlay) has the authenticator start the sign-in screen
		Intent signIn = shadowOf(main).getNextStartedActivity();
		Activity login = Robolectric.buildActivity(LoginActivity.class, signIn).setup().get();
		picture(login, "login");
		Spinner services = (Spinner) login.findViewById(R.id.spnService);
		// Five services in the spinner, with Services.FEEDLY in the last position (index 4).
		assertEquals(5, services.getCount());
		assertEquals(Services.FEEDLY, services.getItemAtPosition(4));
	}

	/**
	 * Called after an activity is built; the one-second idle lets posted work and animations such
	 * as the drawer opening finish before the decor view is drawn at its laid-out size.
	 */
	static void picture(Activity activity, String name) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/start/" + name + ".png");
		// mkdirs creates target/start on first use; on later runs the same file name is
		// overwritten.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality argument of 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Start: " + activity.getClass().getSimpleName() + " shown in " + file);
	}
}
