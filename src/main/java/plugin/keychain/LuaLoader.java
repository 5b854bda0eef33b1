package plugin.keychain;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Implements the Lua interface for the plugin.
 */
@SuppressWarnings("unused")
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {

    /**
     * Lua registry ID of a Lua listener function.
     */
    private int fListener = CoronaLua.REFNIL;

    /**
     * Log tag.
     */
    private static final String TAG = RBUtils.TAG;

    /**
     * Default Android activity of the Corona app.
     */
    private CoronaActivity parentActivity = null;

    /**
     * Constructor.
     */
    public LuaLoader() {
        // Set up this plugin to listen for Corona runtime events to be received by methods
        // onLoaded(), onStarted(), onSuspended(), onResumed, and onExiting().
        CoronaEnvironment.addRuntimeListener(this);

        // Acquire a reference to the main Corona activity.
        CoronaActivity coronaActivity = CoronaEnvironment.getCoronaActivity();
        // The plugin cannot work without the Corona activity, because Keychain needs it as the
        // key-generation context.
        if (coronaActivity == null) {
            throw new IllegalArgumentException("Activity cannot be null.");
        }
        parentActivity = coronaActivity;
    }

    /**
     * Called when the Lua interpreter loads the plugin using `require()`.
     *
     * @param state Reference to the Lua interpreter.
     */
    @Override
    public int invoke(LuaState state) {

        // These are the Lua-visible functions: set, get, setAccessibility and setDebugModeOn.
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[]{
                new setWrapper(),
                new getWrapper(),
                new setAccessibilityWrapper(),
                new SetDebugModeOnWrapper()
        };

        //register all of them together by class name or whatever string
        String libName = state.toString(1);
        // The library is registered under the name passed to require(), which is the first
        // argument on the stack.
        state.register(libName, luaFunctions);

        // Returning 1 indicates that the Lua require() function will return the above Lua library.
        return 1;
    }

    /**
     * Called when this plugin is being loaded.
     */
    @Override
    public void onLoaded(CoronaRuntime runtime) {

    }

    /**
     * Called when the Corona runtime has started.
     */
    @Override
    public void onStarted(CoronaRuntime runtime) {
    }

    /**
     * Called when the Corona runtime has been suspended.
     */
    @Override
    public void onSuspended(CoronaRuntime runtime) {

    }

    /**
     * Called when the Corona runtime has been resumed after a suspend.
     */
    @Override
    public void onResumed(CoronaRuntime runtime) {

    }

    /**
     * Called just before the Corona runtime terminates.
     */
    @Override
    public void onExiting(CoronaRuntime runtime) {
        // Remove the Lua listener reference.
        CoronaLua.deleteRef(runtime.getLuaState(), fListener);
        // Resets fListener so that deleteRef on a later exit does not free a stale registry slot.
        fListener = CoronaLua.REFNIL;
    }


    private class setWrapper implements NamedJavaFunction {

        @Override
        public String getName() {
            return "set";
        }

        @Override
        public int invoke(LuaState L) {
            return set(L);
        }

    }

    /**
     * Lua: get(key) returns the stored string, or nil when the key is absent. Preference keys are
     * SHA-256 hashes, so the raw Lua key never appears in storage.
     */
    public int get(LuaState L) {
        RBUtils.print("get: Begin");
        try {
            final String key = L.checkString(1);

            Keychain keychain = new Keychain();

            RBUtils.print("key= " + key);
            // Values are stored under the SHA-256 hash of the Lua key
            String keyHashed = keychain.sha256(key);

            String valueEncryptedB64 = PreferenceManager.getDefaultSharedPreferences(CoronaEnvironment.getApplicationContext()).getString(keyHashed, "");

            RBUtils.print("valueEncryptedB64= " + valueEncryptedB64);

            // An absent key, or an empty stored value, is reported as nil. Any failure inside
            // decrypt is pushed as an empty string rather than nil.
            if (valueEncryptedB64.isEmpty()) {
                L.pushNil();
            } else {

                String value = keychain.decrypt(valueEncryptedB64);

                L.pushString(value);
            }

        } catch (Exception e) {
            // A key that is not a string, or any other exception, gives nil.
            e.printStackTrace();
            L.pushNil();
        }
        RBUtils.print("get: End");

        return 1;
    }

    private class getWrapper implements NamedJavaFunction {

        @Override
        public String getName() {
            return "get";
        }

        @Override
        public int invoke(LuaState L) {
            return get(L);
        }

    }

    /**
     * Lua: set(key, value) stores the encrypted value, and set(key, nil) deletes it. Returns true,
     * or false if the value could not be encrypted or an exception was thrown.
     */
    public int set(LuaState L) {

        RBUtils.print("set: Begin");
        try {

            final String key = L.checkString(1);

            String value = null;
            boolean isDeletion = false;
            if (L.isNil(2)) {
                isDeletion = true;
            } else {
                // checkString raises a Lua error for values that are neither nil nor a string.
                value = L.checkString(2);
            }

            RBUtils.print("key= " + key);
            RBUtils.print("isDeletion= " + isDeletion);

            Keychain keychain = new Keychain();

            String keyHashed = keychain.sha256(key);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CoronaEnvironment.getApplicationContext());

            if (isDeletion) {
                prefs.edit().remove(keyHashed).commit();
            } else {
                // If encrypt fails it returns "": nothing is stored, the earlier value stays, and
                // false is returned.
                String valueEncryptedB64 = keychain.encrypt(value);
                RBUtils.print("valueEncryptedB64= " + valueEncryptedB64);
                if (valueEncryptedB64.isEmpty())
                    throw new IllegalArgumentException("The value could not be encrypted");
                // commit() writes synchronously, so a following get sees the new value.
                prefs.edit().putString(keyHashed, valueEncryptedB64).commit();
            }

            L.pushBoolean(true);

        } catch (Exception e) {
            e.printStackTrace();

            L.pushBoolean(false);

        }
        RBUtils.print("set: End");
        return 1;
    }


    private class SetDebugModeOnWrapper implements NamedJavaFunction {

        @Override
        public String getName() {
            return "setDebugModeOn";
        }

        @Override
        public int invoke(LuaState L) {
            return RBUtils.setDebugModeOn(L);
        }

    }

    private class setAccessibilityWrapper implements NamedJavaFunction {

        @Override
        public String getName() {
            return "setAccessibility";
        }

        @Override
        public int invoke(LuaState L) {
            return setAccessibility(L);
        }

    }

    /**
     * This function is a no-op on Android and pushes no return value to Lua.
     */
    public int setAccessibility(LuaState L) {

        RBUtils.print("setAccessibility: Begin");
        try {

            Log.d(RBUtils.TAG,"setAccessibility is not supported on Android. This Keychain is only available when device is unlocked.");

        } catch (Exception e) {
            e.printStackTrace();
        }
        RBUtils.print("setAccessibility: End");
        return 0;
    }
}
