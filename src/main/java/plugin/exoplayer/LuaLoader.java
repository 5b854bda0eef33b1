package plugin.exoplayer;

import android.graphics.Point;
import android.util.Log;
import android.view.WindowManager;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.google.android.exoplayer2.ui.PlayerView;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.Hashtable;

import static plugin.exoplayer.RBUtils.TAG;
import static plugin.exoplayer.RBUtils.convertHeightFromAndroidToCorona;
import static plugin.exoplayer.RBUtils.convertHeightFromCoronaToAndroid;
import static plugin.exoplayer.RBUtils.convertWidthFromAndroidToCorona;
import static plugin.exoplayer.RBUtils.convertWidthFromCoronaToAndroid;
import static plugin.exoplayer.RBUtils.dumpStack;
import static plugin.exoplayer.RBUtils.getLuaTableEntryValueFrom;
import static plugin.exoplayer.RBUtils.print;
import static plugin.exoplayer.RBUtils.setContentScale;
import static plugin.exoplayer.RBUtils.setDebugModeOn;

/**
 * Implements the Corona plugin.
*/
@SuppressWarnings("unused")
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {

	/**
	 * Maps the id returned by newVideo to its player. It is created lazily on the first newVideo
	 * call, so every other entry point assumes newVideo has already run. Entries are added and
	 * removed on the UI thread, while getTotalTime, getCurrentTime and getSize read it from the
	 * Lua thread. Hashtable's synchronized methods keep those reads and writes from corrupting the
	 * map.
	 */
	private Hashtable<Long, PlayerControl> mDicIdToPlayer;

	/** The id that newVideo gave last. */
	private long mLastId;
	
    /** Creates a new Lua interface to this plugin. */
    @SuppressWarnings("unused")
    public LuaLoader() {
        // Set up this plugin to listen for Corona runtime events to be received by methods
        // onLoaded(), onStarted(), onSuspended(), onResumed(), and onExiting().
        CoronaEnvironment.addRuntimeListener(this);
    }

    /**
     * Called when this plugin is being loaded via the Lua require() function.
     * <p>
     * Warning! This method is not called on the main UI thread.
     * @param L Reference to the Lua state that the require() function was called from.
     * @return Returns the number of values that the require() function will return.
     *         <p>
     *         Expected to return 1, the library that the require() function is loading.
     */
    @Override
    public int invoke(LuaState L) {
        // Register this plugin into Lua with the following functions.
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
        		new newVideoWrapper(),
        		new loadWrapper(),
        		new playWrapper(),
        		new pauseWrapper(),
        		new seekWrapper(),
        		new getTotalTimeWrapper(),
        		new getCurrentTimeWrapper(),
        		new setListenerWrapper(),
        		new removeSelfWrapper(),
        		new setRotationWrapper(),
        		new showSubtitlesWrapper(),
        		new showControllerWrapper(),
        		new setUseControllerWrapper(),
        		new setControllerHideOnTouchWrapper(),
        		new setVisibilityWrapper(),
        		new moveWrapper(),
        		new animateWrapper(),
        		new setScaleModeWrapper(),
        		new getSizeWrapper(),
				new setDebugModeOnWrapper(),
				new setContentScaleWrapper()
	        };
        
        // The module name comes from require()'s first argument, so the functions register under
        // whatever name the script used to require the plugin.
        String libName = L.toString( 1 );
        L.register(libName, luaFunctions);

        // Returning 1 indicates that the Lua require() function will return the above Lua library.
        return 1;
    }

   private class newVideoWrapper implements NamedJavaFunction {
        /**
         * Gets the name of the Lua function as it would appear in the Lua script.
         * @return Returns the name of the custom Lua function.
         */
        @Override
        public String getName() {
            return "newVideo";
        }
        /**
         * This method is called when the Lua function is called.
         * <p>
         * Warning! This method is not called on the main UI thread.
         * @param L Reference to the Lua state.
         *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
         * @return Returns the number of values to be returned by the Lua function.
         */
        @Override
        public int invoke(LuaState L) {
            return newVideo(L);
        }
    }
    /**
     * Creates a player centered on the Corona point (x, y) with the given Corona size, and returns
     * its id at once. The player itself is built later on the UI thread, so a call made right
     * after this one can reach the map before the entry exists.
     */
    @SuppressWarnings("unused")
    public int newVideo(LuaState L) {
        print("on newVideo began");
        dumpStack(L);

		Integer coronaX = L.checkInteger(1);
		Integer coronaY = L.checkInteger(2);
		Integer coronaWidth = L.checkInteger(3);
		Integer coronaHeight = L.checkInteger(4);
        
        final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();

		if (mDicIdToPlayer == null)
        	mDicIdToPlayer = new Hashtable<Long, PlayerControl>();

		// The id is the current time in milliseconds, or one more than the last id when a second
		// newVideo call comes in the same millisecond, so every player keeps its own map entry.
		final Long id = mLastId = Math.max(System.currentTimeMillis(), mLastId + 1);
		
		print("Corona X=" + coronaX);
		print("Corona Y=" + coronaY);
		print("Corona width=" + coronaWidth);
		print("Corona height=" + coronaHeight);
		// If the conversion returns null, the raw Corona coordinates are used as Android pixels
		// unchanged.
		Point posA = activity.convertCoronaPointToAndroidPoint(coronaX, coronaY);
		Integer androidX = coronaX;
		Integer androidY = coronaY;
		if (posA != null)
		{
			androidX = posA.x;
			androidY = posA.y;
		}
		print("Android X=" + androidX);
		print("Android Y =" + androidY);
		final Integer width=convertWidthFromCoronaToAndroid(coronaWidth);
		final Integer height=convertHeightFromCoronaToAndroid(coronaHeight);
		// Corona positions the view by its center, but the Android view is placed by its top-left
		// corner, so half the size is subtracted. For example, a center at y=500 with a height of
		// 300 gives top = 500 - 150 = 350.
		final Double top = androidY - (0.5 * height);
		final Double left = androidX - (0.5 * width);
		print("Android width=" + width);
		print("Android height=" + height);
		print("Android Top=" + top);
		print("Android Left=" + left);
		
        // The view must be created and attached on the UI thread. The screen stays on from the
        // first player onward, and nothing shown clears that flag.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
        		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        		PlayerControl pc = new PlayerControl(id, top.intValue(), left.intValue(), width, height);
        		mDicIdToPlayer.put(id, pc);
        	}
        });
		// The id is pushed as a Lua number, which is a double. Millisecond timestamps fit exactly,
		// so the (long) casts in the other functions recover the same key.
		L.pushNumber(id);
        print("on newVideo ended");
        return 1;
    }

private class loadWrapper implements NamedJavaFunction {
        /**
         * Gets the name of the Lua function as it would appear in the Lua script.
         * @return Returns the name of the custom Lua function.
         */
        @Override
        public String getName() {
            return "load";
        }
        /**
         * This method is called when the Lua function is called.
         * <p>
         * Warning! This method is not called on the main UI thread.
         * @param L Reference to the Lua state.
         *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
         * @return Returns the number of values to be returned by the Lua function.
         */
        @Override
        public int invoke(LuaState L) {
            return load(L);
        }
    }
    /**
     * Arguments are the player id, the URL, the type string, and an optional autoPlay flag that
     * defaults to false. An unknown id causes a NullPointerException on the UI thread, not a Lua
     * error.
     */
    @SuppressWarnings("unused")
    public int load(LuaState L) {
        print("on load - began");
		final long playerControlId = (long)L.checkNumber(1);
		final String videoURL = L.checkString(2);
		final String type = L.checkString(3);
		final Boolean autoPlay = L.checkBoolean(4, false);
		print("videoURL=" + videoURL);
		print("type=" + type);
		print("autoPlay=" + autoPlay.toString());
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();


        activity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
			PlayerControl pc = mDicIdToPlayer.get(playerControlId);
			pc.load(videoURL, type);
			if (autoPlay)
				pc.play();
	        }
        });
        print("on load - ended");
        return 0;
    }
    
private class playWrapper implements NamedJavaFunction {
        /**
         * Gets the name of the Lua function as it would appear in the Lua script.
         * @return Returns the name of the custom Lua function.
         */
        @Override
        public String getName() {
            return "play";
        }
        /**
         * This method is called when the Lua function is called.
         * <p>
         * Warning! This method is not called on the main UI thread.
         * @param L Reference to the Lua state.
         *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
         * @return Returns the number of values to be returned by the Lua function.
         */
        @Override
        public int invoke(LuaState L) {
            return play(L);
        }
    }
    @SuppressWarnings("unused")
    public int play(LuaState L) {
        print("on play - began");
		final long playerControlId = (long)L.checkNumber(1);
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        activity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
				PlayerControl pc = mDicIdToPlayer.get(playerControlId);
				pc.play();
	        }
        });
        print("on play - ended");
        return 0;
    }

private class pauseWrapper implements NamedJavaFunction {
    /**
     * Gets the name of the Lua function as it would appear in the Lua script.
     * @return Returns the name of the custom Lua function.
     */
    @Override
    public String getName() {
        return "pause";
    }
    /**
     * This method is called when the Lua function is called.
     * <p>
     * Warning! This method is not called on the main UI thread.
     * @param L Reference to the Lua state.
     *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
     * @return Returns the number of values to be returned by the Lua function.
     */
    @Override
    public int invoke(LuaState L) {
        return pause(L);
    }
}
    @SuppressWarnings("unused")
    public int pause(LuaState L) {
        print("on pause - began");
		final long playerControlId = (long)L.checkNumber(1);
        CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        activity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
				PlayerControl pc = mDicIdToPlayer.get(playerControlId);
				pc.pause();
	        }
        });
        print("on pause - ended");
        return 0;
    }
    
private class seekWrapper implements NamedJavaFunction {
    /**
     * Gets the name of the Lua function as it would appear in the Lua script.
     * @return Returns the name of the custom Lua function.
     */
    @Override
    public String getName() {
        return "seek";
    }
    /**
     * This method is called when the Lua function is called.
     * <p>
     * Warning! This method is not called on the main UI thread.
     * @param L Reference to the Lua state.
     *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
     * @return Returns the number of values to be returned by the Lua function.
     */
    @Override
    public int invoke(LuaState L) {
        return seek(L);
    }
}
/**
 * The Lua side works in seconds and the player in milliseconds. Fractional seconds are truncated
 * by the int cast, so 12.9 seeks to 12000 ms.
 */
@SuppressWarnings("unused")
public int seek(LuaState L) {
    print("on seek - began");
	final long playerControlId = (long)L.checkNumber(1);
	final int timeInSeconds = (int)L.checkNumber(2);
    CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
    activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
			PlayerControl pc = mDicIdToPlayer.get(playerControlId);
			pc.seekTo(timeInSeconds * 1000);
        }
    });
    print("on seek - ended");
    return 0;
}
 
private class getTotalTimeWrapper implements NamedJavaFunction {
    /**
     * Gets the name of the Lua function as it would appear in the Lua script.
     * @return Returns the name of the custom Lua function.
     */
    @Override
    public String getName() {
        return "getTotalTime";
    }
    /**
     * This method is called when the Lua function is called.
     * <p>
     * Warning! This method is not called on the main UI thread.
     * @param L Reference to the Lua state.
     *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
     * @return Returns the number of values to be returned by the Lua function.
     */
    @Override
    public int invoke(LuaState L) {
        return getTotalTime(L);
    }
}
/**
 * Runs on the Lua thread without going through the UI thread. Returns nil for an unknown id or an
 * unknown duration. Otherwise it returns whole seconds, because the long division truncates (for
 * example, 90500 ms becomes 90).
 */
@SuppressWarnings("unused")
public int getTotalTime(LuaState L) {
	final long playerControlId = (long)L.checkNumber(1);
	PlayerControl pc = mDicIdToPlayer.get(playerControlId);
	if(pc!=null)
	{
		Long dur = pc.getDuration();
		if (dur == null)
		{
			L.pushNil();
		}
        else
            L.pushNumber(dur / 1000);
	}
	else
	{
	    Log.d(TAG, "Error trying to getTotalTime. PlayerControl is null!");
        L.pushNil();
	}
    return 1;
}

private class getCurrentTimeWrapper implements NamedJavaFunction {
    /**
     * Gets the name of the Lua function as it would appear in the Lua script.
     * @return Returns the name of the custom Lua function.
     */
    @Override
    public String getName() {
        return "getCurrentTime";
    }
    /**
     * This method is called when the Lua function is called.
     * <p>
     * Warning! This method is not called on the main UI thread.
     * @param L Reference to the Lua state.
     *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
     * @return Returns the number of values to be returned by the Lua function.
     */
    @Override
    public int invoke(LuaState L) {
        return getCurrentTime(L);
    }
}
/**
 * Works the same way as getTotalTime: nil for an unknown id or position, otherwise whole seconds
 * truncated from milliseconds.
 */
@SuppressWarnings("unused")
public int getCurrentTime(LuaState L) {
    print("on getCurrentTime - began");
	final long playerControlId = (long)L.checkNumber(1);
	PlayerControl pc = mDicIdToPlayer.get(playerControlId);
	if(pc!=null)
    {
        print(pc.toString());
	    Long position = pc.getCurrentPosition();
	    if (position == null)
        {
		    L.pushNil();
        }
        else
            L.pushNumber(position/1000);
    }
	else
    {
	    Log.d(TAG, "Error trying to getCurrentTime. PlayerControl is null!");
        L.pushNil();
    }

    print("on getCurrentTime - ended");
    return 1;
}
 
private class removeSelfWrapper implements NamedJavaFunction {
    /**
     * Gets the name of the Lua function as it would appear in the Lua script.
     * @return Returns the name of the custom Lua function.
     */
    @Override
    public String getName() {
        return "removeSelf";
    }
    /**
     * This method is called when the Lua function is called.
     * <p>
     * Warning! This method is not called on the main UI thread.
     * @param L Reference to the Lua state.
     *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
     * @return Returns the number of values to be returned by the Lua function.
     */
    @Override
    public int invoke(LuaState L) {
        return removeSelf(L);
    }
}
/**
 * The listener reference is freed on the Lua thread, through the runtime's task dispatcher. The
 * player is released before its map entry is removed, so a second removeSelf with the same id
 * finds null and throws.
 */
@SuppressWarnings("unused")
public int removeSelf(final LuaState L) {
    print("on removeSelf - began");
	final long playerControlId = (long)L.checkNumber(1);
    final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
    activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
			PlayerControl pc = mDicIdToPlayer.get(playerControlId);
            // Freed before release, so the player's last state change reaches no listener.
            Integer playerListener = pc.getListener();
            if (playerListener != null)
                deleteRefOnLuaThread(activity, playerListener);
			pc.release();
			mDicIdToPlayer.remove(playerControlId);
        }
    });
    print("on removeSelf - ended");
    return 0;
}


private class setRotationWrapper implements NamedJavaFunction {
    /**
     * Gets the name of the Lua function as it would appear in the Lua script.
     * @return Returns the name of the custom Lua function.
     */
    @Override
    public String getName() {
        return "setRotation";
    }
    /**
     * This method is called when the Lua function is called.
     * <p>
     * Warning! This method is not called on the main UI thread.
     * @param L Reference to the Lua state.
     *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
     * @return Returns the number of values to be returned by the Lua function.
     */
    @Override
    public int invoke(LuaState L) {
        return setRotation(L);
    }
}
/**
 * A no-op kept so that scripts calling setRotation do not fail.
 */
@SuppressWarnings("unused")
public int setRotation(LuaState L) {
    print("on setRotation - began");
	print("Rotation is not supported. Easiest solution is to change the device orientation before creating the player");
    print("on setRotation - ended");
    return 0;
}

private class setUseControllerWrapper implements NamedJavaFunction {
    /**
     * Gets the name of the Lua function as it would appear in the Lua script.
     * @return Returns the name of the custom Lua function.
     */
    @Override
    public String getName() {
        return "setUseController";
    }
    /**
     * This method is called when the Lua function is called.
     * <p>
     * Warning! This method is not called on the main UI thread.
     * @param L Reference to the Lua state.
     *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
     * @return Returns the number of values to be returned by the Lua function.
     */
    @Override
    public int invoke(LuaState L) {
        return setUseController(L);
    }
}
@SuppressWarnings("unused")
public int setUseController(LuaState L) {
    print("on setUseController - began");
	final long playerControlId = (long)L.checkNumber(1);
	final Boolean value = L.checkBoolean(2);
    CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
    activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
			PlayerControl pc = mDicIdToPlayer.get(playerControlId);
			pc.setUseController(value);
        }
    });
    print("on setUseController - ended");
    return 0;
}

private class setControllerHideOnTouchWrapper implements NamedJavaFunction {
    /**
     * Gets the name of the Lua function as it would appear in the Lua script.
     * @return Returns the name of the custom Lua function.
     */
    @Override
    public String getName() {
        return "setControllerHideOnTouch";
    }
    /**
     * This method is called when the Lua function is called.
     * <p>
     * Warning! This method is not called on the main UI thread.
     * @param L Reference to the Lua state.
     *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
     * @return Returns the number of values to be returned by the Lua function.
     */
    @Override
    public int invoke(LuaState L) {
        return setControllerHideOnTouch(L);
    }
}
/**
 * The log text says setUseController although this sets hide-on-touch.
 */
@SuppressWarnings("unused")
public int setControllerHideOnTouch(LuaState L) {
    print("on setUseController - began");
	final long playerControlId = (long)L.checkNumber(1);
	final Boolean value = L.checkBoolean(2);
    CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
    activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
			PlayerControl pc = mDicIdToPlayer.get(playerControlId);
			pc.setControllerHideOnTouch(value);
        }
    });
    print("on setUseController - ended");
    return 0;
}

private class showControllerWrapper implements NamedJavaFunction {
    /**
     * Gets the name of the Lua function as it would appear in the Lua script.
     * @return Returns the name of the custom Lua function.
     */
    @Override
    public String getName() {
        return "showController";
    }
    /**
     * This method is called when the Lua function is called.
     * <p>
     * Warning! This method is not called on the main UI thread.
     * @param L Reference to the Lua state.
     *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
     * @return Returns the number of values to be returned by the Lua function.
     */
    @Override
    public int invoke(LuaState L) {
        return showController(L);
    }
}
/**
 * The optional flag defaults to true. It is the only UI-side handler that checks for a missing
 * player.
 */
@SuppressWarnings("unused")
public int showController(LuaState L) {
    print("on showController - began");
	final long playerControlId = (long)L.checkNumber(1);
	final Boolean value = L.checkBoolean(2, true);
    CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
    activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
			PlayerControl pc = mDicIdToPlayer.get(playerControlId);
			if(pc!=null)
			{
				pc.showController();
				if (value)
					pc.showController();
				else
					pc.hideController();
			}
			else
			{
			    Log.d(TAG, "Error trying to showController. PlayerControl is null!");
			}

        }
    });
    print("on showController - ended");
    return 0;
}
    
private class showSubtitlesWrapper implements NamedJavaFunction {
    /**
     * Gets the name of the Lua function as it would appear in the Lua script.
     * @return Returns the name of the custom Lua function.
     */
    @Override
    public String getName() {
        return "showSubtitles";
    }
    /**
     * This method is called when the Lua function is called.
     * <p>
     * Warning! This method is not called on the main UI thread.
     * @param L Reference to the Lua state.
     *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
     * @return Returns the number of values to be returned by the Lua function.
     */
    @Override
    public int invoke(LuaState L) {
        return showSubtitles(L);
    }
}
/**
 * The optional flag defaults to true. False hides the subtitles.
 */
@SuppressWarnings("unused")
public int showSubtitles(LuaState L) {
    print("on showSubtitles - began");
	final long playerControlId = (long)L.checkNumber(1);
	final Boolean value = L.checkBoolean(2, true);
	print("value=" + value.toString());
    CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
    activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
			PlayerControl pc = mDicIdToPlayer.get(playerControlId);
			if (value)
				pc.showSubtitles();
			else
				pc.hideSubtitles();
        }
    });
    print("on showSubtitles - ended");
    return 0;
}    
    
    
private class setVisibilityWrapper implements NamedJavaFunction {
    /**
     * Gets the name of the Lua function as it would appear in the Lua script.
     * @return Returns the name of the custom Lua function.
     */
    @Override
    public String getName() {
        return "setVisibility";
    }
    /**
     * This method is called when the Lua function is called.
     * <p>
     * Warning! This method is not called on the main UI thread.
     * @param L Reference to the Lua state.
     *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
     * @return Returns the number of values to be returned by the Lua function.
     */
    @Override
    public int invoke(LuaState L) {
        return setVisibility(L);
    }
}
/**
 * The optional flag defaults to true.
 */
@SuppressWarnings("unused")
public int setVisibility(LuaState L) {
    print("on setVisibility - began");
	final long playerControlId = (long)L.checkNumber(1);
	final Boolean value = L.checkBoolean(2, true);
	print("value=" + value.toString());
    CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
    activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
			PlayerControl pc = mDicIdToPlayer.get(playerControlId);
			pc.setVisibility(value);
        }
    });
    print("on setVisibility - ended");
    return 0;
}    


private class moveWrapper implements NamedJavaFunction {
    /**
     * Gets the name of the Lua function as it would appear in the Lua script.
     * @return Returns the name of the custom Lua function.
     */
    @Override
    public String getName() {
        return "move";
    }
    /**
     * This method is called when the Lua function is called.
     * <p>
     * Warning! This method is not called on the main UI thread.
     * @param L Reference to the Lua state.
     *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
     * @return Returns the number of values to be returned by the Lua function.
     */
    @Override
    public int invoke(LuaState L) {
        return move(L);
    }
}
/**
 * If the point conversion returns null, the move is silently skipped. The Corona point is passed
 * through as converted, with no centering offset like the one newVideo applies.
 */
@SuppressWarnings("unused")
public int move(LuaState L) {
    print("on move - began");
	final long playerControlId = (long)L.checkNumber(1);
	Integer coronaX = L.checkInteger(2);
	Integer coronaY = L.checkInteger(3);
	final Point p = CoronaEnvironment.getCoronaActivity().convertCoronaPointToAndroidPoint(coronaX, coronaY);
    CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
    activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
			if (p != null)
			{
				PlayerControl pc = mDicIdToPlayer.get(playerControlId);
				pc.move(p.x, p.y);
			}
        }
    });
    print("on move - ended");
    return 0;
}


private class getPositionWrapper implements NamedJavaFunction {
    /**
     * Gets the name of the Lua function as it would appear in the Lua script.
     * @return Returns the name of the custom Lua function.
     */
    @Override
    public String getName() {
        return "getPosition";
    }
    /**
     * This method is called when the Lua function is called.
     * <p>
     * Warning! This method is not called on the main UI thread.
     * @param L Reference to the Lua state.
     *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
     * @return Returns the number of values to be returned by the Lua function.
     */
    @Override
    public int invoke(LuaState L) {
        return getPosition(L);
    }
}
/**
 * This function is not in the list registered by invoke, so Lua cannot reach it.
 */
@SuppressWarnings("unused")
public int getPosition(LuaState L) {
    print("on getPosition - began");
	L.checkNumber(1);
	print("TO BE IMPLEMENTED");
    print("on getPosition - ended");
    return 0;
}


private class getSizeWrapper implements NamedJavaFunction {
    /**
     * Gets the name of the Lua function as it would appear in the Lua script.
     * @return Returns the name of the custom Lua function.
     */
    @Override
    public String getName() {
        return "getSize";
    }
    /**
     * This method is called when the Lua function is called.
     * <p>
     * Warning! This method is not called on the main UI thread.
     * @param L Reference to the Lua state.
     *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
     * @return Returns the number of values to be returned by the Lua function.
     */
    @Override
    public int invoke(LuaState L) {
        return getSize(L);
    }
}
/**
 * Reads the view synchronously from the Lua thread and returns the scaled width and height in
 * Corona units. For an unknown id, or before the UI runnable from newVideo runs, it returns nil.
 * Before the first layout pass, the view reports a size of 0.
 */
@SuppressWarnings("unused")
public int getSize(LuaState L) {
    print("on getSize - began");
	final long playerControlId = (long)L.checkNumber(1);
	PlayerControl pc = mDicIdToPlayer.get(playerControlId);
	if (pc == null)
	{
	    Log.d(TAG, "Error trying to getSize. PlayerControl is null!");
	    L.pushNil();
	    return 1;
	}
	PlayerView vw=pc.getView();
	int androidWidth=(int)(vw.getWidth() * vw.getScaleX());
	int androidHeight=(int)(vw.getHeight() * vw.getScaleY());
	int coronaWidth=convertWidthFromAndroidToCorona(androidWidth);
	int coronaHeight=convertHeightFromAndroidToCorona(androidHeight);
	L.pushNumber(coronaWidth);
	L.pushNumber(coronaHeight);
	print("vw.getWidth()=" + vw.getWidth());
	print("vw.getScaleX()=" + vw.getScaleX());
	print("vw.getHeight()=" + vw.getHeight());
	print("vw.getScaleY()=" + vw.getScaleY());
    print("on getSize - ended");
    return 2;
}

private class animateWrapper implements NamedJavaFunction {
	/**
	 * Gets the name of the Lua function as it would appear in the Lua script.
	 * @return Returns the name of the custom Lua function.
	 */
	@Override
	public String getName() {
		return "animate";
	}
	/**
	 * This method is called when the Lua function is called.
	 * <p>
	 * Warning! This method is not called on the main UI thread.
	 * @param luaState Reference to the Lua state.
	 *					Needed to retrieve the Lua function's parameters and to return values back to Lua.
	 * @return Returns the number of values to be returned by the Lua function.
	 */
	@Override
	public int invoke(LuaState luaState) {
		return animate(luaState);
	}
}
/**
 * Every field of the table in argument 2 is optional. A missing x, y, width or height is passed to
 * PlayerControl as null, which keeps the view's current value. Duration defaults to 0. The casts
 * assume Lua numbers arrive as Double.
 */
@SuppressWarnings("unused")
public int animate(LuaState luaState) {
	print("on animate - began");
	final long playerControlId = (long) luaState.checkNumber(1);
	final Double coronaX = (Double) getLuaTableEntryValueFrom(luaState, 2, "x");
	final Double coronaY = (Double) getLuaTableEntryValueFrom(luaState, 2, "y");
	final Double coronaWidth = (Double) getLuaTableEntryValueFrom(luaState, 2, "width");
	final Double coronaHeight = (Double) getLuaTableEntryValueFrom(luaState, 2, "height");
	final Double duration = (Double) getLuaTableEntryValueFrom(luaState, 2, "duration", 0.0);
	print("corona X=" + coronaX);
	print("corona Y=" + coronaY);
	print("corona W=" + coronaWidth);
	print("corona H=" + coronaHeight);

	CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
	// The conversion gets 0 for a missing coordinate only so that the call can be made; the result
	// for that axis is discarded below. If both coordinates are given, androidCenter is dereferenced
	// without a null check.
	Point androidCenter = activity.convertCoronaPointToAndroidPoint(coronaX!=null ? coronaX.intValue() : 0, coronaY!=null ? coronaY.intValue() : 0);

	final Integer androidX = coronaX == null ? null : androidCenter.x;
	final Integer androidY = coronaY == null ? null : androidCenter.y;

	final Integer androidWidth = (coronaWidth == null ? null : convertWidthFromCoronaToAndroid(coronaWidth.intValue()));
	print("Android width=" + (androidWidth!=null ? androidWidth.toString() : "null"));
	final Integer androidHeight = (coronaHeight == null ? null : convertHeightFromCoronaToAndroid(coronaHeight.intValue()));
	print("Android height=" + (androidHeight!=null ? androidHeight.toString() : "null"));

	activity.runOnUiThread(new Runnable() {
		@Override
		public void run() {
			PlayerControl pc = mDicIdToPlayer.get(playerControlId);
			pc.animate(androidX, androidY, androidWidth, androidHeight, duration);
		}
	});

	print("on animate - ended");
	return 0;
}


private class setListenerWrapper implements NamedJavaFunction {
    /**
     * Gets the name of the Lua function as it would appear in the Lua script.
     * @return Returns the name of the custom Lua function.
     */
    @Override
    public String getName() {
        return "setListener";
    }
    /**
     * This method is called when the Lua function is called.
     * <p>
     * Warning! This method is not called on the main UI thread.
     * @param L Reference to the Lua state.
     *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
     * @return Returns the number of values to be returned by the Lua function.
     */
    @Override
    public int invoke(LuaState L) {
        return setListener(L);
    }
}
/**
 * Argument 2 must be a listener, checked under the "plugin-exoplayer" name. Otherwise the call
 * does nothing. The new reference is handed to the player, and removeSelf deletes it later. A
 * reference that was set earlier is deleted here.
 */
@SuppressWarnings("unused")
public int setListener(LuaState L) {
    print("on setListener - began");
	final long playerControlId = (long)L.checkNumber(1);

    // The registry reference is taken on the Lua thread, before the handoff to the UI thread.
    if (CoronaLua.isListener(L, 2, "plugin-exoplayer")) {
        final int fListener = CoronaLua.newRef(L, 2);
        final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
    			PlayerControl pc = mDicIdToPlayer.get(playerControlId);
                Integer earlier = pc.getListener();
                pc.setListener(fListener);
                if (earlier != null)
                    deleteRefOnLuaThread(activity, earlier);
            }
        });
    }
    print("on setListener - ended");
    return 0;
}

/** Frees a listener reference on the Lua thread, the only thread that may change the Lua state. */
private static void deleteRefOnLuaThread(CoronaActivity activity, final int listener) {
    activity.getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
        @Override
        public void executeUsing(CoronaRuntime runtime) {
            CoronaLua.deleteRef(runtime.getLuaState(), listener);
        }
    });
}

private class setScaleModeWrapper implements NamedJavaFunction {
	/**
	 * Gets the name of the Lua function as it would appear in the Lua script.
	 * @return Returns the name of the custom Lua function.
	 */
	@Override
	public String getName() {
		return "setScaleMode";
	}
	/**
	 * This method is called when the Lua function is called.
	 * <p>
	 * Warning! This method is not called on the main UI thread.
	 * @param L Reference to the Lua state.
	 *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
	 * @return Returns the number of values to be returned by the Lua function.
	 */
	@Override
	public int invoke(LuaState L) {
		return setScaleMode(L);
	}
}
@SuppressWarnings("unused")
public int setScaleMode(LuaState L) {
	print("on setScaleMode - began");
	final long playerControlId = (long)L.checkNumber(1);
    final String mode = L.checkString(2);
	print("mode=" + mode );
	CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
	activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
			PlayerControl pc = mDicIdToPlayer.get(playerControlId);
			pc.setScaleMode(mode);
        }
    });
	print("on setScaleMode - ended");
	return 0;
}

	
private class setDebugModeOnWrapper implements NamedJavaFunction {
	/**
	 * Gets the name of the Lua function as it would appear in the Lua script.
	 * @return Returns the name of the custom Lua function.
	 */
	@Override
	public String getName() {
		return "setDebugModeOn";
	}
	/**
	 * This method is called when the Lua function is called.
	 * <p>
	 * Warning! This method is not called on the main UI thread.
	 * @param L Reference to the Lua state.
	 *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
	 * @return Returns the number of values to be returned by the Lua function.
	 */
	@Override
	public int invoke(LuaState L) {
		return setDebugModeOn(L);
	}
}
private class setContentScaleWrapper implements NamedJavaFunction {
	/**
	 * Gets the name of the Lua function as it would appear in the Lua script.
	 *
	 * @return Returns the name of the custom Lua function.
	 */
	@Override
	public String getName() {
		return "setContentScale";
	}

	/**
	 * This method is called when the Lua function is called.
	 * <p>
	 * Warning! This method is not called on the main UI thread.
	 *
	 * @param L Reference to the Lua state.
	 *          Needed to retrieve the Lua function's parameters and to return values back to Lua.
	 * @return Returns the number of values to be returned by the Lua function.
	 */
	@Override
	public int invoke(LuaState L) {
		return setContentScale(L);
	}
	}

    // <----- These added to implement interfaces CoronaRuntimeListener ----->
    /**
     * Called after the Corona runtime has been created and just before executing the "main.lua" file.
     * <p>
     * Warning! This method is not called on the main thread.
     * @param runtime Reference to the CoronaRuntime object that has just been loaded/initialized.
     *                Provides a LuaState object that allows the application to extend the Lua API.
     */
    @Override
    public void onLoaded(CoronaRuntime runtime) {
    }

    /**
     * Called just after the Corona runtime has executed the "main.lua" file.
     * <p>
     * Warning! This method is not called on the main thread.
     * @param runtime Reference to the CoronaRuntime object that has just been started.
     */
    @Override
    public void onStarted(CoronaRuntime runtime) {
    }

    /**
     * Called just after the Corona runtime has been suspended which pauses all rendering, audio, timers,
     * and other Corona related operations. This can happen when another Android activity (ie: window) has
     * been displayed, when the screen has been powered off, or when the screen lock is shown.
     * <p>
     * Warning! This method is not called on the main thread.
     * @param runtime Reference to the CoronaRuntime object that has just been suspended.
     */
    @Override
    public void onSuspended(CoronaRuntime runtime) {
    }

    /**
     * Called just after the Corona runtime has been resumed after a suspend.
     * <p>
     * Warning! This method is not called on the main thread.
     * @param runtime Reference to the CoronaRuntime object that has just been resumed.
     */
    @Override
    public void onResumed(CoronaRuntime runtime) {
    }

    /**
     * Called just before the Corona runtime terminates.
     * <p>
     * This happens when the Corona activity is being destroyed which happens when the user presses the Back button
     * on the activity, when the native.requestExit() method is called in Lua, or when the activity's finish()
     * method is called. This does not mean that the application is exiting.
     * <p>
     * Warning! This method is not called on the main thread.
     * @param runtime Reference to the CoronaRuntime object that is being terminated.
     */
    @Override
    public void onExiting(CoronaRuntime runtime) {
        if (mDicIdToPlayer == null)
            return;
        // The players and their views belong to the UI thread.
        CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (PlayerControl pc : mDicIdToPlayer.values())
                    pc.release();
                mDicIdToPlayer.clear();
            }
        });
    }
    // <----- The previous methods are added to implement interfaces CoronaRuntimeListener ----->
}
