package com.cybevex.NewsJet;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): the launcher activity as the host starts it, and, with no account, the
 * sign-in screen that the account manager has the authenticator bring up. Pictures go to
 * target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.cybevex.NewsJet");
		Activity main = Robolectric.buildActivity(FeedListActivity.class, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		picture(main, "main");
		if (AccountManager.get(main).getAccountsByType(AccountGeneral.ACCOUNT_TYPE).length == 0) {
			// the account manager's part: it asks the authenticator, which hands back the sign-in screen
			Bundle added = new NewsJetAuthenticator(main).addAccount(null, AccountGeneral.ACCOUNT_TYPE, AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS, null, null);
			Activity login = Robolectric.buildActivity(LoginActivity.class, (Intent) added.getParcelable(AccountManager.KEY_INTENT)).setup().get();
			picture(login, "login");
		}
	}

	static void picture(Activity activity, String name) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/start/" + name + ".png");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Start: " + activity.getClass().getSimpleName() + " shown in " + file);
	}
}
