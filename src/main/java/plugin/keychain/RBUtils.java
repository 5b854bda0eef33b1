/*
 * Provides logging for the plugin, switched on by a static flag that Lua sets, along with small
 * helpers and callBackLua. callBackLua passes Java data to a Lua function held in the registry. It
 * posts to the UI thread, and from there sends a CoronaRuntimeTask that runs against the Corona
 * runtime's LuaState. That task pushes the function, builds the argument tables and calls the
 * function.
 */
package plugin.keychain;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.naef.jnlua.LuaState;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unused")
public class RBUtils {
    public static String TAG = "Plugin-Keychain";
    /**
     * Static and shared by every caller. Printing stays off until Lua calls setDebugModeOn(true).
     */
    static public boolean isPrintEnabled = false;

    /**
     * toString is called only when printing is enabled.
     */
    public static void print(Object toPrint) {
        if (isPrintEnabled) {
            String str = toPrint.toString();
            Log.d(TAG, str);
        }
    }

    public static int getAndroidAPIVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static int setDebugModeOn(LuaState L) {
        // checkBoolean raises a Lua error for a non-boolean first argument. Returning 0 means
        // nothing is returned to Lua.
        isPrintEnabled = L.checkBoolean(1);
        return 0;
    }

    /**
     * Logs each extra as [key=value]. An intent without extras logs nothing.
     */
    public static void dumpIntent(Intent i) {
        Bundle bundle = i.getExtras();
        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            Iterator<String> it = keys.iterator();
            Log.d("WifiManager-intent-debug", "Dumping Intent start");
            while (it.hasNext()) {
                String key = it.next();
                Log.d("WifiManager-intent-debug",
                        "[" + key + "=" + bundle.get(key) + "]");
            }
            Log.d("WifiManager-intent-debug", "Dumping Intent end");
        }
    }


    /**
     * the finalTable is List<Hashtable<String,Object>> to support arrays
     */
    public static void callBackLua(final LuaState L,
                            final int luaFunctionReferenceKey, final List<Hashtable<String, Object>> finalTable, final boolean doNotUnref) {
        print("on callBackLua - luaFunctionReferenceKey="+Integer.toString(luaFunctionReferenceKey));
        // The dispatcher is built from the caller's LuaState before the thread hop and is captured
        // by the Runnable.
        CoronaRuntimeTaskDispatcher taskDispatcher = new CoronaRuntimeTaskDispatcher(L);
        CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CoronaRuntimeTask dispatchEventToLua = new CoronaRuntimeTask() {
                    @Override
                    public void executeUsing(CoronaRuntime runtime) {
                        try {
                            // Uses the LuaState given to the task, not L.
                            final LuaState luaState = runtime.getLuaState();

                            // Pushes the function stored under the reference key onto the stack.
                            luaState.rawGet(LuaState.REGISTRYINDEX, luaFunctionReferenceKey);

                            // Unless doNotUnref is set, the reference is released once the
                            // function is on the stack, so the key cannot be used again.
                            if (doNotUnref == false) {
                                luaState.unref(LuaState.REGISTRYINDEX, luaFunctionReferenceKey);
                                print("unref luaFunctionReferenceKey="+Integer.toString(luaFunctionReferenceKey));
                            }
                            // The size of the list decides the arguments: 0 gives no arguments, 1
                            // gives one table of fields, and more give one array of such tables.
                            final int n = finalTable.size();
                            if (n == 0) {
                                print("calling hte callback wih no arguments");
                                //no arguments for this callback
                                luaState.call(0, 0);
                            } else if (n == 1) {
                                final Hashtable<String, Object> objects = finalTable.get(0);
                                luaState.newTable(0, objects.size());
                                final int table = luaState.getTop();
                                for (String key : objects.keySet()) {
                                    Object t = objects.get(key);
                                    // Only String, Integer, Double and Boolean values have a push
                                    // branch.
                                    if (t instanceof String) {
                                        luaState.pushString(t.toString());
                                    } else if (t instanceof Integer) {
                                        luaState.pushInteger((Integer) t);
                                    } else if (t instanceof Double) {
                                        luaState.pushNumber((Double) t);
                                    }else if (t instanceof Boolean) {
                                        luaState.pushBoolean((Boolean) t);
                                    }

                                    // setField pops the pushed value and stores it under key in
                                    // the table at index table.
                                    luaState.setField(table, key);
                                }
                                //there is only 1 argument to this call therefore we don't need to wrap it in an array as in the case below
                                print("going to call luaState.call");
                                // Passes one argument and discards any results, which pops both
                                // the function and the table.
                                luaState.call(1, 0);
                            } else {
                                // Preallocates n sequence slots for the outer array.
                                luaState.newTable(n, 0);
                                final int table = luaState.getTop();
                                for (int i = 0; i < n; i++) {
                                    final Hashtable<String, Object> objects = finalTable.get(i);
                                    luaState.newTable(0, objects.size());
                                    final int newtable = luaState.getTop();
                                    for (String key : objects.keySet()) {
                                        Object t = objects.get(key);
                                        if (t instanceof String) {
                                            luaState.pushString(t.toString());
                                        } else if (t instanceof Integer) {
                                            luaState.pushInteger((Integer) t);
                                        } else if (t instanceof Double) {
                                            luaState.pushNumber((Double) t);
                                        }  else if (t instanceof Boolean) {
                                            luaState.pushBoolean((Boolean) t);
                                        }
                                        luaState.setField(newtable, key);
                                    }
                                    // rawSet pops the inner table and stores it at the 1-based
                                    // index, so list element 0 becomes Lua index 1.
                                    luaState.rawSet(table, i + 1);
                                }

                                print("going to call luaState.call");
                                luaState.call(1, 0);
                            }
                        } catch (Exception ex) {
                            // Errors raised while building the tables or by the Lua call are
                            // printed here and go no further.
                            ex.printStackTrace();
                        }
                    }
                };
                taskDispatcher.send(dispatchEventToLua);
            }
        });
    }

    //convinience overload
    public static void callBackLua(final LuaState L,
                            final int luaFunctionReferenceKey, final Hashtable<String, Object> dataObjects, final boolean doNotUnref) {
        // Wrapping the single table in a one-element list means the callback receives that table
        // directly rather than inside an array.
        List<Hashtable<String, Object>> finalTable = new ArrayList<Hashtable<String, Object>>();
        finalTable.add(dataObjects);
        callBackLua(L, luaFunctionReferenceKey, finalTable, doNotUnref);
    }


}
