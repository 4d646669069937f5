package com.lorlelin.trader.loader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Plays Android's part for the app under Robolectric: starts the activities and services the app
 * asks for, hands activity results back, and runs the main looper in step with real time while
 * the app's own threads talk to the stand-in servers.
 */
public class Host {
	public static final String KEY_STORE = "target/standin/server.p12";

	public final StandInServer server;
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<Service> services = new ArrayList<>();
	private long lastStep = System.currentTimeMillis();

	/** Starts the trade-server stand-in where assets/PathSetting.xml points, then the app at LoadActivity. */
	public Host() throws Exception {
		server = new StandInServer(4523, KEY_STORE).start();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.ACCESS_WIFI_STATE);
		launch(new Intent(RuntimeEnvironment.getApplication(), LoadActivity.class));
	}

	public void close() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			try {
				stack.get(i).pause().stop().destroy();
			} catch (RuntimeException ignored) {
			}
		}
		for (Service s : services)
			s.onDestroy();
		server.stop();
	}

	private void launch(Intent intent) {
		ActivityController<? extends Activity> top = top();
		Class<? extends Activity> cls;
		try {
			cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
		stack.add(c);
		c.setup();
		if (top != null && !top.get().isFinishing())
			top.pause().stop();
	}

	private ActivityController<? extends Activity> top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	/** The activity on top, after the host has caught up with what the app asked for. */
	public Activity current() {
		step();
		return top().get();
	}

	/** One turn of the host: the main looper catches up with real time, then started components run. */
	public void step() {
		long now = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - lastStep)));
		lastStep = now;
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent service;
		while ((service = app.getNextStartedService()) != null)
			startService(service, false);
		Intent started;
		while ((started = app.getNextStartedActivity()) != null) {
			if (started.getComponent() != null
					&& started.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName()))
				launch(started);
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = stack.get(i);
			if (c.get().isFinishing()) {
				stack.remove(i);
				Activity finished = c.get();
				if (i > 0 && i == stack.size())
					deliverResult(finished, stack.get(i - 1));
				c.pause().stop().destroy();
				if (i > 0 && i == stack.size())
					stack.get(i - 1).restart().resume();
			}
		}
	}

	private void deliverResult(Activity finished, ActivityController<? extends Activity> parent) {
		org.robolectric.shadows.ShadowActivity caller = shadowOf(parent.get());
		org.robolectric.shadows.ShadowActivity.IntentForResult request = caller.getNextStartedActivityForResult();
		if (request != null)
			caller.receiveResult(request.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	/** Creates a service the app started or binds, once, and hands its binder to later bindService calls. */
	public Service startService(Intent intent, boolean bind) {
		String name = intent.getComponent().getClassName();
		for (Service s : services)
			if (s.getClass().getName().equals(name))
				return s;
		try {
			Class<? extends Service> cls = Class.forName(name).asSubclass(Service.class);
			Service s = Robolectric.buildService(cls, intent).create().get();
			services.add(s);
			IBinder binder = s.onBind(intent);
			shadowOf(RuntimeEnvironment.getApplication())
					.setComponentNameAndServiceForBindService(new ComponentName(s, cls), binder);
			return s;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the host until the condition holds, failing after the timeout. */
	public void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			step();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + "; on " + top().get().getClass().getSimpleName()
						+ "\n" + texts(top().get()));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits until an activity of the given class is on top, and returns it. */
	public <T extends Activity> T waitForActivity(Class<T> cls, long timeoutMs) {
		waitFor(cls.getSimpleName(), timeoutMs, () -> cls.isInstance(top().get()) && !top().get().isFinishing());
		return cls.cast(top().get());
	}

	public void type(int id, String text) {
		((EditText) current().findViewById(id)).setText(text);
		step();
	}

	public void click(int id) {
		View v = current().findViewById(id);
		if (v == null)
			throw new AssertionError("no view " + id + " on " + current().getClass().getSimpleName());
		v.performClick();
		step();
	}

	/** The visible texts of the activity's window, one a line (an empty edit field shows its hint in brackets). */
	public static String texts(Activity activity) {
		StringBuilder sb = new StringBuilder();
		collect(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			CharSequence s = t.getText();
			if (s.length() == 0 && t instanceof EditText && t.getHint() != null)
				s = "[" + t.getHint() + "]";
			if (s.length() > 0)
				sb.append(s).append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
				collect(g.getChildAt(i), sb);
		}
	}

	/** Draws the activity's window into a PNG file. */
	public static void screenshot(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
