package com.lorlelin.trader.loader;

import android.app.Activity;

import com.zenviro.trader.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (README): the stand-in servers on the ports assets/PathSetting.xml names, the
 * app from LoadActivity to the screen it reaches, whose texts it prints and whose picture it saves.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Host host = new Host(4523);
		try {
			Activity screen = host.waitForActivity(LoginActivity.class, 60000);
			host.run(1000);
			File png = new File("target/screenshots/start.png");
			Host.screenshot(screen, png);
			System.out.println("Reached " + screen.getClass().getName() + ", which shows:\n" + Host.texts(screen)
					+ "Screenshot: " + png.getAbsolutePath());
		} finally {
			host.close();
		}
	}
}
