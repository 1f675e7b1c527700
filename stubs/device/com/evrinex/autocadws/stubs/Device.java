package com.evrinex.autocadws.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;

import com.evrinex.autocadws.platform.app.manager.NAndroidAppManager;
import com.evrinex.autocadws.platform.app.startup.LaunchActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device: starts the web host stand-in, delivers an intent, and then does what
 * Android does and Robolectric only records: creates and resumes each activity the app starts,
 * stopping the one below, and destroys a finished one, handing its result to the one that started it
 * for a result and restarting the one under it. It runs the main
 * looper while the app's threads work, and saves screenshots.
 *
 * Run by name it is the app's start command: mvn -q test -Dtest=Device [-Ddevice.tablet=true]
 */
@RunWith(RobolectricTestRunner.class)
public class Device
{
	private static final long SETTLE_TIMEOUT_MS = 20000;
	private static final long QUIET_MS = 300;
	private static final long FRAME_MS = 16;

	private final List<ActivityController<? extends Activity>> _stack = new ArrayList<>();
	/** The request codes of the activities started for a result. */
	private final Map<Activity, Integer> _requestCodes = new HashMap<>();

	/** The start command: the launcher intent, then the first screen it leads to. */
	@Test
	public void start() throws Exception
	{
		if (Boolean.getBoolean("device.tablet"))
			tablet();
		Activity shown = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), LaunchActivity.class.getName()));
		File shot = screenshot("start");
		System.out.println("Screen: " + shown.getClass().getSimpleName() + " (screenshot " + shot + ")");
		for (String text : texts(shown.getWindow().getDecorView()))
			System.out.println("  " + text);
	}

	/** Makes the device a tablet; call before launch. */
	public Device tablet()
	{
		RuntimeEnvironment.setQualifiers("xlarge-land");
		return this;
	}

	/**
	 * Starts the web host and a fresh app manager, delivers the intent and returns the activity
	 * shown once the app has settled.
	 */
	public Activity launch(Intent intent) throws Exception
	{
		AppHost.start();
		NAndroidAppManager.initLibrary();
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		open(intent);
		return settle();
	}

	/** The activity on top of the stack, or null when all are finished. */
	public Activity top()
	{
		return _stack.isEmpty() ? null : _stack.get(_stack.size() - 1).get();
	}

	/**
	 * Runs the main looper and follows the activities the app starts and finishes until nothing
	 * changes for a while; returns the activity on top.
	 */
	public Activity settle() throws Exception
	{
		long deadline = System.currentTimeMillis() + SETTLE_TIMEOUT_MS;
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() < deadline)
		{
			// the device's clock goes on as the app's threads work: frames are laid out, timeouts run
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
			boolean changed = false;
			Intent next;
			while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
			{
				open(next);
				changed = true;
			}
			for (int i = _stack.size() - 1; i >= 0; i--)
			{
				if (_stack.get(i).get().isFinishing())
				{
					boolean wasTop = i == _stack.size() - 1;
					ActivityController<? extends Activity> finished = _stack.remove(i);
					finished.pause().stop().destroy();
					Integer requestCode = _requestCodes.remove(finished.get());
					if (requestCode != null && i > 0)
						deliverResult(_stack.get(i - 1).get(), requestCode, finished.get());
					if (wasTop && !_stack.isEmpty())
						_stack.get(_stack.size() - 1).restart().resume();
					changed = true;
				}
			}
			if (changed)
				quietSince = System.currentTimeMillis();
			else if (System.currentTimeMillis() - quietSince >= QUIET_MS)
				break;
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return top();
	}

	private void open(Intent intent) throws ClassNotFoundException
	{
		// an intent that names no class of the app is another app's: a browser, a mail app, the market
		String app = RuntimeEnvironment.getApplication().getPackageName();
		if (intent.getComponent() == null || !intent.getComponent().getClassName().startsWith(app))
		{
			System.out.println("Another app's intent, not opened: " + intent.getAction() + " " + intent.getData());
			return;
		}
		ShadowActivity.IntentForResult forResult = null;
		if (!_stack.isEmpty())
		{
			Activity below = _stack.get(_stack.size() - 1).get();
			forResult = shadowOf(below).getNextStartedActivityForResult();
			_stack.get(_stack.size() - 1).pause().stop();
		}
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
		_stack.add(controller);
		if (forResult != null && intent.getComponent().equals(forResult.intent.getComponent()))
			_requestCodes.put(controller.get(), forResult.requestCode);
		controller.setup();
	}

	/** Hands the finished activity's result to the one that started it, as Android does. */
	private static void deliverResult(Activity caller, int requestCode, Activity finished) throws Exception
	{
		Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
		onActivityResult.setAccessible(true);
		onActivityResult.invoke(caller, requestCode, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	/** Draws the top activity's window, once its animations have run, into target/screenshots/NAME.png. */
	public File screenshot(String name) throws Exception
	{
		View root = top().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// each drawing runs the animations to the window's drawing time, as a frame does; the
		// device's clock goes on a frame at a time until they have ended
		for (int frame = 0; frame == 0 || frame < 300 && animating(root); frame++)
		{
			if (frame > 0)
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
			ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
			bitmap.eraseColor(0);
			root.draw(canvas);
		}
		File file = new File("target/screenshots", name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getAbsoluteFile();
	}

	private static boolean animating(View view)
	{
		Animation animation = view.getAnimation();
		if (animation != null && !animation.hasEnded())
			return true;
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			if (group.getLayoutAnimation() != null && !group.getLayoutAnimation().isDone())
				return true;
			for (int i = 0; i < group.getChildCount(); i++)
				if (animating(group.getChildAt(i)))
					return true;
		}
		return false;
	}

	/** The texts of the visible text views under the view, in layout order. */
	public static List<String> texts(View view)
	{
		List<String> texts = new ArrayList<>();
		if (view.getVisibility() != View.VISIBLE)
			return texts;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof android.view.ViewGroup)
		{
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				texts.addAll(texts(group.getChildAt(i)));
		}
		return texts;
	}
}
