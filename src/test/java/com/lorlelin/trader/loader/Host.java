package com.lorlelin.trader.loader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderService;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.activity.LoginActivity;
import com.zenviro.trader.activity.TabTraderPhoneActivity;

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
	/** What the app started for other apps (a browser's ACTION_VIEW...), which the host does not run; oldest first. */
	public final List<Intent> elsewhere = new ArrayList<>();
	private TraderService traderService;
	private long lastStep = System.currentTimeMillis();
	private final java.util.Set<Thread> threadsBefore;

	/**
	 * Starts the trade-server stand-in on a free port, points the app at it the way the login screen
	 * saves a typed server address, then starts the app at LoadActivity.
	 */
	public Host() throws Exception {
		this(0);
	}

	/** With a port, the stand-in listens there and the app keeps the server its PathSetting.xml names. */
	public Host(int port) throws Exception {
		this(port, s -> {
		});
	}

	/** As Host(), with the stand-ins' state set by before, ahead of the app's start. */
	public Host(Consumer<StandInServer> before) throws Exception {
		this(0, before);
	}

	private Host(int port, Consumer<StandInServer> before) throws Exception {
		threadsBefore = Thread.getAllStackTraces().keySet();
		freshProcess();
		server = new StandInServer(port, KEY_STORE).start();
		before.accept(server);
		if (port == 0)
			RuntimeEnvironment.getApplication().getSharedPreferences("fUserLocalInfo", 0).edit()
					.putBoolean("bPathUserDefined", true).putInt("iPathSever", 1).putInt("iPathConnect", 0)
					.putString("strPathUserDefined", "localhost:" + server.port()).commit();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.ACCESS_WIFI_STATE);
		newTraderService();
		launch(new Intent(RuntimeEnvironment.getApplication(), LoadActivity.class));
	}

	/**
	 * Robolectric keeps the app's static state from one test to the next, where Android starts each
	 * run in a new process: the settings singleton is put back as a new process has it.
	 */
	private static void freshProcess() throws Exception {
		java.lang.reflect.Constructor<TraderSetting> c = TraderSetting.class.getDeclaredConstructor();
		c.setAccessible(true);
		TraderSetting fresh = c.newInstance();
		for (java.lang.reflect.Field f : TraderSetting.class.getDeclaredFields()) {
			if (!java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
				f.setAccessible(true);
				f.set(TraderSetting.getInstance(), f.get(fresh));
			}
		}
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
		endAppThreads();
	}

	/**
	 * Android ends the app's threads with its process; here they would run on into the next test
	 * (a heartbeat or a login watchdog waking there, a reader failing after the test is torn down).
	 * So the threads running the app's code are woken from their sleeps and waited for.
	 */
	private void endAppThreads() {
		List<Thread> app = new ArrayList<>();
		for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			if (threadsBefore.contains(e.getKey()) || e.getKey() == Thread.currentThread())
				continue;
			for (StackTraceElement frame : e.getValue())
				if (frame.getClassName().startsWith("com.zenviro.") || frame.getClassName().startsWith("com.lorlelin.")) {
					app.add(e.getKey());
					break;
				}
		}
		for (Thread t : app)
			t.interrupt();
		long end = System.currentTimeMillis() + 10000;
		for (Thread t : app) {
			try {
				t.join(Math.max(1, end - System.currentTimeMillis()));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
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
		// MenuTraderActivity binds TraderService; Android creates it for the first binding and
		// destroys it when the last one goes, so a later binding gets a new one. First, as
		// Robolectric also lists a binding with BIND_AUTO_CREATE among the started services.
		boolean bound = !app.getBoundServiceConnections().isEmpty();
		if (bound && !services.contains(traderService)) {
			traderService.onCreate();
			services.add(traderService);
		} else if (!bound && services.contains(traderService)) {
			services.remove(traderService);
			traderService.onDestroy();
			newTraderService();
		}
		Intent started;
		while ((started = app.getNextStartedService()) != null) {
			try {
				service(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class));
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		while ((started = app.getNextStartedActivity()) != null) {
			if (started.getComponent() != null
					&& started.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName()))
				launch(started);
			else
				elsewhere.add(started);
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

	/** The TraderService the next binding gets. */
	private void newTraderService() {
		traderService = Robolectric.buildService(TraderService.class).get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), TraderService.class), traderService.onBind(null));
	}

	/** Creates a service the app started or bound, once. */
	private Service service(Class<? extends Service> cls) {
		for (Service s : services)
			if (cls.isInstance(s))
				return s;
		Service s = Robolectric.buildService(cls).create().get();
		services.add(s);
		return s;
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

	/** Runs the host for a while, as time passes with the app left alone. */
	public void run(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			step();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Time passes at once on the main thread's clock, as when the app is left alone that long: its
	 * handlers and CountDownTimers see it; System.currentTimeMillis and the other threads do not.
	 */
	public void advanceClock(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		step();
	}

	/**
	 * The Back key as Android's input dispatcher delivers it: down and up to the window in front;
	 * when the down brings another window to the front, the first one gets its up cancelled.
	 */
	public void pressBack() {
		View window = front();
		long down = SystemClock.uptimeMillis();
		window.dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
		step();
		int flags = front() == window ? 0 : KeyEvent.FLAG_CANCELED;
		window.dispatchKeyEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0,
				0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, flags));
		step();
	}

	/** The Home key: Android tells the apps (ACTION_CLOSE_SYSTEM_DIALOGS, reason "homekey") and stops the top activity. */
	public void pressHome() {
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		top().pause().stop();
		step();
	}

	/** The user comes back to the app from the launcher: the activity on top starts again. */
	public void returnToApp() {
		top().restart().resume();
		step();
	}

	/** Android builds the top activity again from its saved state, as after a configuration change it does not handle. */
	public Activity recreate() {
		top().recreate();
		return current();
	}

	/** Waits until an activity of the given class is on top, and returns it. */
	public <T extends Activity> T waitForActivity(Class<T> cls, long timeoutMs) {
		waitFor(cls.getSimpleName(), timeoutMs, () -> cls.isInstance(top().get()) && !top().get().isFinishing());
		return cls.cast(top().get());
	}

	/** Logs the demo user in from the login screen and waits for the main screen. */
	public TabTraderPhoneActivity login() {
		signIn("demo", "demo");
		return waitForActivity(TabTraderPhoneActivity.class, 30000);
	}

	/** Types the user's name and password on the login screen and signs in. */
	public void signIn(String user, String password) {
		waitForActivity(LoginActivity.class, 30000);
		type(R.id.username_edit, user);
		type(R.id.password_edit, password);
		click(R.id.signin_button);
	}

	/** The dialog in front, if one shows: the latest shown that still shows (a wait dialog may have closed over it). */
	public Dialog dialog() {
		step();
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i).isShowing())
				return shown.get(i);
		return null;
	}

	/** The window in front: a showing dialog's, else the top activity's. */
	public View front() {
		Dialog d = dialog();
		return d != null ? d.getWindow().getDecorView() : current().getWindow().getDecorView();
	}

	/**
	 * Taps the first view in front whose text is the given one, scrolled to: as a list row when it sits
	 * in a list, else through its nearest clickable view.
	 */
	public void clickText(String text) {
		tap(scrollTo(text));
	}

	/** Opens the main screen's sliding menu and taps the tab with that title, scrolling the menu to it. */
	public void openTab(String title) {
		TabTraderPhoneActivity main = waitForActivity(TabTraderPhoneActivity.class, 10000);
		if (!main.getSlidingMenu().isMenuShowing()) {
			shadowOf(main).clickMenuItem(android.R.id.home);
			step();
		}
		tap(scrollTo(() -> main.findViewById(R.id.menu_frame), title));
		waitFor("the menu to close", 10000, () -> !main.getSlidingMenu().isMenuShowing());
	}

	/** Taps the view as a list row when it sits in a list, else through its nearest clickable view. */
	private void tap(View v) {
		for (View child = v; child.getParent() instanceof View; child = (View) child.getParent()) {
			View parent = (View) child.getParent();
			if (parent instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) parent;
				int position = list.getPositionForView(child);
				list.performItemClick(child, position, list.getItemIdAtPosition(position));
				step();
				return;
			}
		}
		while (!v.isClickable() && v.getParent() instanceof View)
			v = (View) v.getParent();
		v.performClick();
		step();
	}

	/** Scrolls the lists in front, as a user would, until a view with that text shows; returns it. */
	public View scrollTo(String text) {
		return scrollTo(this::front, text);
	}

	private View scrollTo(java.util.function.Supplier<View> root, String text) {
		View[] found = { find(root.get(), text) };
		// Passes again while a list is still filling.
		waitFor("\"" + text + "\" in front", 10000, () -> {
			for (AbsListView list : lists(root.get(), new ArrayList<>()))
				for (int position = 0; found[0] == null && position < list.getCount(); position++) {
					list.setSelection(position);
					step();
					found[0] = find(root.get(), text);
				}
			return found[0] != null;
		});
		return found[0];
	}

	private static List<AbsListView> lists(View v, List<AbsListView> found) {
		if (v instanceof AbsListView && v.isShown())
			found.add((AbsListView) v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				lists(((ViewGroup) v).getChildAt(i), found);
		return found;
	}

	/** The first shown view under v whose text is the given one, or null. */
	public static View find(View v, String text) {
		if (!v.isShown())
			return null;
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View found = find(g.getChildAt(i), text);
				if (found != null)
					return found;
			}
		}
		return null;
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

	/** The shown texts of the activity's window, one a line (an empty edit field shows its hint in brackets). */
	public static String texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	public static String texts(View root) {
		StringBuilder sb = new StringBuilder();
		collect(root, sb);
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

	/**
	 * The text of the page at that address, which Robolectric's WebView doesn't fetch: the page as a
	 * WebView gets it, its tags taken out and its spaces run together.
	 */
	public static String pageText(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			return html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
		}
	}
}
