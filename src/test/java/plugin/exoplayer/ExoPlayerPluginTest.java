/*
 * Drives the exoplayer plugin through Lua in the activity's runtime and checks the Android views
 * and player it builds. Each test starts from one video made in @Before, whose listener appends
 * "name:phase" strings to the Lua table phases. Loading and player events reach Lua only after
 * settle() runs the main looper, so getters read nil until then. The private helpers reach the
 * PlayerView as the overlay's first child, its controller as that view's third child, and its
 * player by reflection.
 */
package plugin.exoplayer;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

import plugin.CoronaTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ExoPlayerPluginTest extends CoronaTestCase {

	@Before
	public void newVideo() {
		// RBUtils fields are static and outlive a test, so this is set again before each one.
		RBUtils.isPrintEnabled = false;
		// A 50 x 60 video centred on (100, 200), at a content scale of 0.5.
		lua("exo = require 'plugin.exoplayer'; exo.setContentScale(0.5, 0.5); id = exo.newVideo(100, 200, 50, 60)"
				+ "; phases = {}; exo.setListener(id, function(e) phases[#phases + 1] = e.name .. ':' .. e.phase end)");
	}

	private PlayerView view() {
		return (PlayerView) activity.getOverlayView().getChildAt(0);
	}

	private View controller() {
		return view().getChildAt(2);
	}

	/**
	 * The cast holds because the ExoPlayerFactory stub always returns a SimpleExoPlayer.
	 */
	private SimpleExoPlayer player() throws Exception {
		Field player = PlayerView.class.getDeclaredField("player");
		player.setAccessible(true);
		return (SimpleExoPlayer) player.get(view());
	}

	/**
	 * load only starts preparing; settle runs the posted read, so the clip's duration is known
	 * afterwards.
	 */
	private void loadClip() {
		lua("exo.load(id, 'example/media/clip.mp4', 'mp4')");
		settle();
	}

	@Test
	public void requireGivesEveryRegisteredFunction() {
		// The keys are sorted and joined, so adding or removing any registered function changes
		// this string.
		assertEquals("animate getCurrentTime getSize getTotalTime load move newVideo pause play removeSelf seek "
						+ "setContentScale setControllerHideOnTouch setDebugModeOn setListener setRotation setScaleMode "
						+ "setUseController setVisibility showController showSubtitles",
				lua("local t = {}; for k in pairs(exo) do t[#t + 1] = k end; table.sort(t); return table.concat(t, ' ')"));
	}

	@Test
	public void setDebugModeOnSwitchesTheLog() {
		// ShadowLog keeps every message for the whole test, so this check runs before debug is
		// turned on.
		lua("exo.setDebugModeOn(false); exo.setRotation(id)");
		assertTrue(ShadowLog.getLogsForTag(RBUtils.TAG).stream().noneMatch(l -> l.msg.contains("setRotation")));
		lua("exo.setDebugModeOn(true); exo.setRotation(id)");
		assertTrue(ShadowLog.getLogsForTag(RBUtils.TAG).stream().anyMatch(l -> l.msg.equals("on setRotation - began")));
	}

	@Test
	public void newVideoCentresAViewSizedInContentUnitsOverTheScale() {
		// 50 content units over a scale of 0.5 give 100 pixels, and 60 give 120. Each margin is
		// the centre minus half the pixel size: 100 - 50 = 50 and 200 - 60 = 140.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view().getLayoutParams();
		assertEquals(100, params.width);
		assertEquals(120, params.height);
		assertEquals(100 - 50, params.leftMargin);
		assertEquals(200 - 60, params.topMargin);
		settle();
		// getSize converts back to content units, giving 50 and 60.
		assertEquals("50 60", lua("local w, h = exo.getSize(id); return w .. ' ' .. h"));
	}

	@Test
	public void videosMadeInOneMillisecondGetTheirOwnIds() throws Exception {
		// As on Corona's Lua thread, which is not the UI thread: newVideo returns before its view is made.
		String[] distinct = new String[1];
		// n starts at 1 for the @Before id and grows only for ids not seen yet, so ten distinct
		// new ids give 11.
		Thread luaThread = new Thread(() -> distinct[0] = lua("vs = {}; local ids, n = {[id] = true}, 1; for i = 1, 10 do"
				+ " vs[i] = exo.newVideo(0, 0, 2, 2); if not ids[vs[i]] then ids[vs[i]] = true; n = n + 1 end end; return n"));
		luaThread.start();
		luaThread.join();
		assertEquals("11", distinct[0]);
		// The ten views exist only after settle, as overlay children 1 to 10 in the order they
		// were made.
		settle();
		lua("for i = 1, 10 do exo.setVisibility(vs[i], false) end");
		for (int i = 1; i <= 10; i++)
			assertEquals(View.INVISIBLE, activity.getOverlayView().getChildAt(i).getVisibility());
	}

	@Test
	public void conversionsNeedTheContentScale() {
		// Each @Before sets the scale again, so clearing it here does not reach other tests; pcall
		// catches the Lua error.
		RBUtils.mCoronaContentScaleX = null;
		RBUtils.mCoronaContentScaleY = null;
		assertTrue(lua("local ok, e = pcall(exo.newVideo, 0, 0, 10, 10); return not ok and e").contains("setContentScale"));
	}

	@Test
	public void loadReadsTheMediaAndTellsTheListenerEachPhase() throws Exception {
		// load returns zero values, and the duration stays nil until settle runs the posted read.
		assertEquals("0", lua("return select('#', exo.load(id, 'example/media/clip.mp4', 'mp4', true))"));
		assertEquals("nil", lua("return exo.getTotalTime(id)"));
		settle();
		// The fourth load argument, true, leaves the player set to play when ready.
		assertTrue(player().getPlayWhenReady());
		assertEquals("4", lua("return exo.getTotalTime(id)"));
		// Seeking to 4 s reaches the 4 s duration, so the stub player moves from ready to ended.
		lua("exo.seek(id, 4)");
		settle();
		assertEquals("plugin-exoplayer:buffering plugin-exoplayer:buffering plugin-exoplayer:ready plugin-exoplayer:ended",
				lua("return table.concat(phases, ' ')"));
	}

	@Test
	public void hlsDurationIsThePlaylistsSum() {
		lua("exo.load(id, 'example/media/clip.m3u8', 'hls')");
		settle();
		assertEquals("4", lua("return exo.getTotalTime(id)"));
	}

	@Test
	public void unreadableMediaGoesBackToIdleWithNoDuration() {
		lua("exo.load(id, 'example/media/missing.mp4', 'mp4')");
		settle();
		// The first failure is reported only once settle runs the read; % escapes the hyphen in
		// the Lua pattern, and lua()'s extra parentheses drop gsub's count.
		assertEquals("buffering idle", lua("return table.concat(phases, ' '):gsub('plugin%-exoplayer:', '')"));
		assertEquals("nil", lua("return exo.getTotalTime(id)"));
		assertEquals("nil", lua("return exo.getCurrentTime(id)"));
	}

	@Test
	public void playAndPause() throws Exception {
		loadClip();
		lua("exo.play(id)");
		// play and pause set playWhenReady at once, with no settle needed.
		assertTrue(player().getPlayWhenReady());
		lua("exo.pause(id)");
		assertFalse(player().getPlayWhenReady());
	}

	@Test
	public void seekIsClampedToTheMedia() {
		lua("exo.seek(id, 2)");
		// Before any load there is no media, so the current time stays nil.
		assertEquals("nil", lua("return exo.getCurrentTime(id)"));
		loadClip();
		// 2.9 reads back as 2, -5 as 0 and 60 as the 4 s duration.
		assertEquals("2", lua("exo.seek(id, 2.9); return exo.getCurrentTime(id)"));
		assertEquals("0", lua("exo.seek(id, -5); return exo.getCurrentTime(id)"));
		assertEquals("4", lua("exo.seek(id, 60); return exo.getCurrentTime(id)"));
	}

	@Test
	public void unknownIdsGiveNil() {
		// tostring needs an argument, so getSize must return an explicit nil here, not zero
		// results.
		assertEquals("nil nil nil", lua("return tostring(exo.getTotalTime(1)) .. ' ' .. tostring(exo.getCurrentTime(1))"
				+ " .. ' ' .. tostring(exo.getSize(1))"));
	}

	@Test
	public void moveCentresTheViewOnThePoint() {
		settle();
		lua("exo.move(id, 300, 400)");
		// The view centres on the point: 300 - 100/2 = 250 and 400 - 120/2 = 340.
		assertEquals(300 - 50, view().getX(), 0);
		assertEquals(400 - 60, view().getY(), 0);
	}

	@Test
	public void animateKeepsTheCurrentValueOfEachMissingField() {
		settle();
		// Only x and width are given: width 40 becomes 80 pixels and x gives 300 - 40 = 260, while
		// y stays at 140 and the height stays at 120. The settle after the call runs the 100 ms
		// animation to its end.
		lua("exo.animate(id, { x = 300, width = 40, duration = 100 })");
		settle();
		assertEquals(300 - 40, view().getX(), 0);
		assertEquals(200 - 60, view().getY(), 0);
		assertEquals(80, view().getWidth());
		assertEquals(120, view().getHeight());
		assertEquals("40 60", lua("local w, h = exo.getSize(id); return w .. ' ' .. h"));
	}

	@Test
	public void setVisibility() {
		lua("exo.setVisibility(id, false)");
		// Hiding uses INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, view().getVisibility());
		lua("exo.setVisibility(id, true)");
		assertEquals(View.VISIBLE, view().getVisibility());
	}

	@Test
	public void setScaleModeNamesAndFitForAnUnknownOne() {
		AspectRatioFrameLayout frame = (AspectRatioFrameLayout) view().getChildAt(0);
		// "stretch" is not a known mode, so it falls back to fit; the assert message names the
		// mode that failed.
		String[] names = {"fill", "fixedHeight", "fixedWidth", "zoom", "fit", "stretch"};
		int[] modes = {AspectRatioFrameLayout.RESIZE_MODE_FILL, AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT,
				AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH, AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
				AspectRatioFrameLayout.RESIZE_MODE_FIT, AspectRatioFrameLayout.RESIZE_MODE_FIT};
		for (int i = 0; i < names.length; i++) {
			lua("exo.setScaleMode(id, '" + names[i] + "')");
			assertEquals(names[i], modes[i], frame.getResizeMode());
		}
	}

	@Test
	public void showControllerWhileTheControllerIsInUse() {
		lua("exo.showController(id, true)");
		assertEquals(View.VISIBLE, controller().getVisibility());
		lua("exo.showController(id, false)");
		assertEquals(View.GONE, controller().getVisibility());
		// With the controller turned off, a request to show it leaves it GONE.
		lua("exo.setUseController(id, false); exo.showController(id, true)");
		assertEquals(View.GONE, controller().getVisibility());
	}

	@Test
	public void setControllerHideOnTouch() {
		// The same ACTION_DOWN at (1, 1) is sent twice, and only the setting changes between the
		// two.
		MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
		lua("exo.showController(id, true); exo.setControllerHideOnTouch(id, false)");
		view().dispatchTouchEvent(touch);
		assertEquals(View.VISIBLE, controller().getVisibility());
		lua("exo.setControllerHideOnTouch(id, true)");
		view().dispatchTouchEvent(touch);
		assertEquals(View.GONE, controller().getVisibility());
	}

	@Test
	public void showSubtitles() {
		lua("exo.showSubtitles(id, false)");
		assertEquals(0f, view().getSubtitleView().getAlpha(), 0);
		// With no second argument the subtitles are shown, so their alpha returns to 1.
		lua("exo.showSubtitles(id)");
		assertEquals(1f, view().getSubtitleView().getAlpha(), 0);
	}

	@Test
	public void removeSelfHidesTheViewAndForgetsTheId() {
		loadClip();
		// The view is held beforehand because, after removeSelf, it may no longer be the overlay's
		// child 0.
		PlayerView view = view();
		lua("exo.removeSelf(id)");
		assertEquals(View.GONE, view.getVisibility());
		assertEquals("nil", lua("return exo.getTotalTime(id)"));
	}
}
