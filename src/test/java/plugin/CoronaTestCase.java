package plugin;

import android.os.Looper;

import com.ansca.corona.CoronaActivity;
import com.naef.jnlua.LuaState;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import static org.robolectric.Shadows.shadowOf;

/** Runs Lua in the stand-in Corona runtime of a CoronaActivity, as the example's start does. */
@RunWith(RobolectricTestRunner.class)
public abstract class CoronaTestCase {
	protected ActivityController<CoronaActivity> controller;
	protected CoronaActivity activity;

	@Before
	public void startCorona() {
		controller = Robolectric.buildActivity(CoronaActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void stopCorona() {
		controller.pause().stop().destroy();
	}

	/** Runs the Lua code and gives tostring of its first result. */
	protected String lua(String code) {
		LuaState L = activity.getRuntime().getLuaState();
		// The code runs as a function body, so its own return counts. The parentheses keep one
		// result, and the newline ends a trailing -- comment. For example, "return 1, 2" gives
		// "1".
		String chunk = "return tostring(((function() " + code + "\nend)()))";
		L.load(new ByteArrayInputStream(chunk.getBytes(StandardCharsets.UTF_8)), "test", "t");
		L.call(0, 1);
		String result = L.toString(-1);
		// Pops the result, leaving the stack as it was.
		L.pop(1);
		return result;
	}

	/** Runs the main looper until no task is left, moving its clock on. */
	protected void settle() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		while (!looper.getNextScheduledTaskTime().isZero())
			looper.runToNextTask();
	}
}
