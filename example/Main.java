// The example's start. It does the host's part of a Corona app, and no more, with Robolectric as the Android
// host: it builds the stand-in CoronaActivity, runs the Lua file named by -Dmain.lua once the activity shows,
// runs the main looper until no task is left so that queued events reach Lua, then finishes the activity.
// Run: mvn -q test -Dtest=Main -Dmain.lua=example/exoplayer.lua

import android.os.Looper;

import com.ansca.corona.CoronaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Main {
	@Test
	public void run() throws Exception {
		// Sends Android log output, the plugins' own included, to the console.
		ShadowLog.stream = System.out;
		ActivityController<CoronaActivity> controller = Robolectric.buildActivity(CoronaActivity.class).setup();
		// Without -Dmain.lua the path is null and opening it throws.
		controller.get().getRuntime().run(System.getProperty("main.lua"));
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Tasks may post more tasks, so a task that keeps reposting never lets this loop end.
		while (!looper.getNextScheduledTaskTime().isZero())
			looper.runToNextTask();
		controller.pause().stop().destroy();
	}
}
