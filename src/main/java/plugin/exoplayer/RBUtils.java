/*
 * Static helpers shared by the plugin: debug logging behind a switchable flag, Lua-callable
 * setters for that flag and for the display content scale, dumps of the Lua stack and of tables,
 * delivery of callbacks and events to Lua on the Corona runtime thread, reads of single table
 * fields, and conversion between Corona content units and Android pixels. The logging flag and the
 * two scale factors are static state that every caller shares. The four conversion methods throw
 * IllegalStateException until setContentScale has stored a scale. callBackLua first moves to the
 * UI thread and then queues a runtime task, while dispatchEvent queues its task directly from the
 * calling thread.
 */
package plugin.exoplayer;

import android.os.Build;
import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class RBUtils {

    /**
     * Log tag attached to every message written by print.
     */
    public static String TAG = "Corona | Plugin-ExoPlayer - v4";
    /**
     * Read by print on every call, so setting it to false silences all logging from this class;
     * setDebugModeOn overwrites it from Lua.
     */
    public static boolean isPrintEnabled = true;

    /**
     * Both stay null until setContentScale runs, and each conversion method checks its own axis
     * before dividing or multiplying by it.
     */
    public static Double mCoronaContentScaleX;
    public static Double mCoronaContentScaleY;

    /**
     * A null message is logged as the text "null", so Log.d always gets a string. toString runs
     * only when logging is on, so a disabled log costs no string building.
     */
    public static void print(Object msg) {
        if (isPrintEnabled) {
            String m;
            if (msg != null) {
                m = msg.toString();
            } else {
                m = "null";
            }

            Log.d(TAG, m);
        }
    }

    public static int getAndroidAPIVersion() {
        return Build.VERSION.SDK_INT;
    }


    @SuppressWarnings("unused")
    public static int setDebugModeOn(LuaState L) {
        // The flag is read from Lua stack index 1; checkBoolean raises a Lua error if that
        // argument is not a boolean.
        RBUtils.isPrintEnabled = L.checkBoolean(1);
        // Returning 0 tells Lua that this function leaves no results.
        return 0;
    }

    @SuppressWarnings("unused")
    public static int setContentScale(LuaState L) {
        // X comes from stack index 1 and Y from index 2. For example, with a scale of 0.5 a Corona
        // width of 320 converts to 640 Android pixels.
        mCoronaContentScaleX = L.checkNumber(1);
        mCoronaContentScaleY = L.checkNumber(2);

        RBUtils.print("on setContentScale");
        RBUtils.print("mCoronaContentScaleX=" + mCoronaContentScaleX);
        RBUtils.print("mCoronaContentScaleY=" + mCoronaContentScaleY);

        return 0;
    }

    // Dump the top-level entries of a table defined in a section of the Lua stack.
    public static int dumpTable(LuaState L, Integer tableStackIndex) {

        try {

            // This message and the missing-table message go through print, while the table body
            // below is written to System.out.
            RBUtils.print("on dumpTable - " + tableStackIndex.toString());

            // Make sure the given stack index has a table.
            if (L.isTable(tableStackIndex) == false) {
                RBUtils.print("No table at stack index " + tableStackIndex);
                return 0;
            }

            L.length(tableStackIndex);
            System.out.println("{");

            // Iterate over all of the key/value pairs of the given table.
            L.pushNil();
            // pushNil seeds the traversal; next pops the previous key and pushes the next key and
            // value, returning false once the table is exhausted. The index must be positive,
            // because a negative index would point to a different slot after the pushes.
            while (L.next(tableStackIndex)) {

                // Fetch the key's type and display it as a string. (Key is at index -2.)
                String keyName = null;
                LuaType luaType = L.type(-2);
                switch (luaType) {
                    case STRING:
                        keyName = L.toString(-2);
                        break;
                    case NUMBER:
                        // Number keys are printed in integer form. Keys of any other type leave
                        // keyName null, and the entry is reported as skipped.
                        keyName = Integer.toString(L.toInteger(-2));
                        break;
                }

                // Display the key name if one was found.
                if (keyName == null) {
                    System.out.println("A valid key was not found. Skip this table entry.");
                } else {
                    // Fetch the value's Lua type and display it as a string. (Value is at index -1.)
                    String valueName;
                    Double number;
                    luaType = L.type(-1);
                    switch (luaType) {
                        case NUMBER:
                            number = L.toNumber(-1);
                            valueName = Double.toString(number);
                            break;
                        case STRING:
                            valueName = L.toString(-1);
                            break;
                        case BOOLEAN:
                            valueName = Boolean.toString(L.toBoolean(-1));
                            break;
                        default:
                            // Tables, functions and other non-scalar values print only their
                            // type's display text, not their contents.
                            valueName = luaType.displayText();
                            break;
                    }

                    // Display the key/value pair.
                    if (valueName == null) {
                        valueName = "";
                    }
                    System.out.println("   [" + keyName + "] = " + valueName);
                }

                // Pop the value and keep the key so that it can get the next iteration.
                L.pop(1);
            }
            System.out.println("}");
        } catch (Exception e) {
            // Any exception ends the dump early and is printed rather than thrown, so callers
            // always get 0.
            e.printStackTrace();
        }

        // Return success.
        return 0;
    }

    /*
    Dump the Lua stacks
    */
    public static void dumpStack(LuaState L) {

        RBUtils.print("- - - - on dumpStack - - - -");

        // The loop runs from index 1 up to this count; on an empty stack only the message below is
        // printed and the loop body never runs.
        Integer top = L.getTop();
        LuaType type;

        if (top == 0) {
            RBUtils.print("stack is empty!");
        }

        for (Integer i = 1; i <= top; i++) {

            // Display the item's key name.
            type = L.type(i);
            switch (type) {
                case STRING:
                    RBUtils.print("[" + i.toString() + "] (string)=" + L.toString(i));
                    break;
                case NUMBER:
                    Double number = L.toNumber(i);
                    RBUtils.print("[" + i.toString() + "] (number) =" + number.toString());

                    break;
                case BOOLEAN:
                    RBUtils.print("[" + i.toString() + "] (boolean)=" + (L.toBoolean(i) ? "true" : "false"));
                    break;
                case FUNCTION:
                    RBUtils.print("[" + i.toString() + "] (function)");
                    break;
                case TABLE:
                    RBUtils.print("[" + i.toString() + "] (table)");
                    break;
                default:
                    // For other types L.toString may give null, which the concatenation prints as
                    // "null".
                    RBUtils.print("[" + i.toString() + "] (" + type.toString() + ")" + L.toString(i));
                    break;
            }
        }

        RBUtils.print("\n");
        RBUtils.print("- - - - - - - - - - - -");

    }

    /**
     * Turns the list into call arguments. An empty list calls the function with no arguments, one
     * entry passes a single table, and more entries pass one array of tables indexed from 1. When
     * doNotUnref is false, the registry reference is released during this call, so the same key
     * must not be used again afterwards.
     */
    public static void callBackLua(
            final int luaFunctionReferenceKey,
            final List<Hashtable<String, Object>> tableList,
            final boolean doNotUnref) {

        RBUtils.print("on callBackLua - luaFunctionReferenceKey=" + Integer.toString(luaFunctionReferenceKey));

        // The dispatcher is fetched on the calling thread and captured by the task that the
        // Runnable builds later.
        CoronaRuntimeTaskDispatcher dispatcher = CoronaEnvironment.getCoronaActivity().getRuntimeTaskDispatcher();

        CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Create a Corona runtime task to handle the callback.
                CoronaRuntimeTask task = new CoronaRuntimeTask() {

                    @Override
                    public void executeUsing(CoronaRuntime runtime) {
                        try {

                            // Fetch the Lua state.
                            LuaState luaState = runtime.getLuaState();

                            // Clear the stack from previous args
                            luaState.setTop(0);

                            luaState.rawGet(LuaState.REGISTRYINDEX, luaFunctionReferenceKey);

                            // The reference is released before the function check, so a key that
                            // no longer resolves to a function is still unreferenced.
                            if (!doNotUnref) {
                                luaState.unref(LuaState.REGISTRYINDEX, luaFunctionReferenceKey);
                                RBUtils.print("unrefered luaFunctionReferenceKey=" + Integer.toString(luaFunctionReferenceKey));
                            } else {
                                RBUtils.print("NOT unrefering luaFunctionReferenceKey=" + Integer.toString(luaFunctionReferenceKey));
                            }

                            // Do not continue if the listener was not found.
                            if (luaState.type(1) != LuaType.FUNCTION) {
                                RBUtils.print("Trying to call a callback function that does not exist! Ignoring the call...");
                                RBUtils.dumpStack(luaState);
                                return;
                            }

                            Integer size = tableList.size();

                            // In case there is no tables just do the call with zero arguments
                            if (size == 0) {
                                RBUtils.print("calling the callback wih no arguments");
                                luaState.call(0, 0);

                                // In case there's just one table we can call the function passing the table
                            } else if (size == 1) {

                                Hashtable<String, Object> hashtable = tableList.get(0);

                                // Create a table and set its properties.
                                luaState.newTable(0, hashtable.size());
                                // top is the table's absolute index, so setField can keep
                                // addressing it while each value is pushed above it.
                                int top = luaState.getTop();

                                Object value;

                                for (String key : hashtable.keySet()) {

                                    value = hashtable.get(key);

                                    if (value instanceof String) {
                                        luaState.pushString(value.toString());
                                    } else if (value instanceof Integer) {
                                        luaState.pushInteger((Integer) value);
                                    } else if (value instanceof Long) {
                                        // A Long becomes a Lua number, a double, so values beyond
                                        // 2^53 lose precision.
                                        luaState.pushNumber((Long) value);
                                    } else if (value instanceof Double) {
                                        luaState.pushNumber((Double) value);
                                    } else if (value instanceof Boolean) {
                                        luaState.pushBoolean((Boolean) value);
                                    } else {
                                        // Other value types, such as Float or nested maps, are
                                        // skipped before anything is pushed, so the stack stays
                                        // balanced and the key is simply absent in Lua.
                                        RBUtils.print("UNKNOWN TYPE!");
                                        continue;
                                    }


                                    // setField pops the pushed value and stores it as table[key].
                                    luaState.setField(top, key);

                                }

                                RBUtils.print("going to call luaState.call");
                                // Pops the function and its one table argument; any return values
                                // are discarded.
                                luaState.call(1, 0);

                            } else {
                                // In case there's more than one table we send them with an index (starting from 1)
                                luaState.newTable(size, 0);
                                int top = luaState.getTop();

                                Object value;
                                Hashtable<String, Object> hashtable;

                                for (int i = 0; i < size; i++) {

                                    hashtable = tableList.get(i);

                                    // Create a table and set its properties.
                                    luaState.newTable(0, hashtable.size());
                                    // top2 marks the inner table, which sits above the outer table
                                    // at top until rawSet moves it.
                                    int top2 = luaState.getTop();

                                    for (String key : hashtable.keySet()) {

                                        value = hashtable.get(key);

                                        if (value instanceof String) {
                                            luaState.pushString(value.toString());
                                        } else if (value instanceof Integer) {
                                            luaState.pushInteger((Integer) value);
                                        } else if (value instanceof Long) {
                                            luaState.pushNumber((Long) value);
                                        } else if (value instanceof Double) {
                                            luaState.pushNumber((Double) value);
                                        } else if (value instanceof Boolean) {
                                            luaState.pushBoolean((Boolean) value);
                                        } else {
                                            RBUtils.print("UNKNOWN TYPE!");
                                            continue;
                                        }


                                        luaState.setField(top2, key);

                                    }

                                    // rawSet pops the inner table into the outer one at i + 1, so
                                    // Java index 0 becomes Lua index 1.
                                    luaState.rawSet(top, i + 1);
                                }

                                RBUtils.print("going to call luaState.call");
                                luaState.call(1, 0);
                            }

                        } catch (Exception e) {
                            // Errors raised inside the Lua callback or while building arguments
                            // are printed and swallowed, so they never reach the runtime
                            // dispatcher.
                            e.printStackTrace();
                        }

                    }
                };

                // Execute the task on the Corona runtime thread.
                dispatcher.send(task);

            }
        });

    }

    /**
     * When we need to callback lua functions
     */
    public static void callBackLua(int luaFunctionReferenceKey, Hashtable<String, Object> table, boolean doNotUnref) {

        // Wrapping the single table in a list sends it down the one-table branch, so Lua receives
        // it as the only argument.
        List<Hashtable<String, Object>> tables = new ArrayList<>();
        tables.add(table);
        callBackLua(luaFunctionReferenceKey, tables, doNotUnref);
    }

    /**
     * Dispatches an event to the Corona runtime thread
     */
    public static void dispatchEvent(Integer listener, final String key, final String value) {

        // With no registered listener nothing is queued; PlayerControl passes its listener field,
        // which stays null until setListener is called.
        if (listener == null) return;

        final int listenerId = listener;
        CoronaActivity act = CoronaEnvironment.getCoronaActivity();
        act.getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
            @Override
            public void executeUsing(CoronaRuntime coronaRuntime) {

                LuaState L = coronaRuntime.getLuaState();

                // newEvent pushes an event table named "plugin-exoplayer", and the single key and
                // value are added to it. For example, key "phase" with value "ready" gives
                // event.phase == "ready".
                CoronaLua.newEvent(L, "plugin-exoplayer");

                // For now we are returning just a message
                L.pushString(value);
                L.setField(-2, key);

                // dispatch event
                try {
                    // Any failure while dispatching is ignored, so the caller is never told
                    // whether the listener ran.
                    CoronaLua.dispatchEvent(L, listenerId, 0);
                } catch (Exception ignored) {

                }
            }
        });
    }

    // Get the value of a table key as string
    public static String getLuaTableEntryValueAsStringFrom(LuaState luaState, int table, String name) {

        String result = null;
        LuaType type;

        luaState.getField(table, name);
        type = luaState.type(-1);
        switch (type) {

            case STRING:
                result = luaState.toString(-1);
                break;

            case NUMBER:
                result = Double.toString(luaState.toNumber(-1));
                break;

            case BOOLEAN:
                result = Boolean.toString(luaState.toBoolean(-1));
                break;

            default:
                result = type.displayText();

        }

        // Fall back to the nil text when no value could be read.
        if (result == null) {
            result = LuaType.NIL.displayText();
        }

        // Remove the retrieved value.
        luaState.pop(1);

        return result;

    }

    // Get the value of a table key, or null when it is nil
    public static Object getLuaTableEntryValueFrom(LuaState luaState, int table, String name) {

        Object result = null;
        LuaType luaType;

        luaState.getField(table, name);
        luaType = luaState.type(-1);
        switch (luaType) {

            case STRING:
                result = luaState.toString(-1);
                break;

            case NUMBER:
                result = luaState.toNumber(-1);
                break;

            case BOOLEAN:
                result = luaState.toBoolean(-1);
                break;

            case NIL:
                result = null;
                break;

            default:
                result = luaType.displayText();

        }

        // Both paths pop the fetched value exactly once, so the caller's stack is unchanged.
        if (result == null) {
            // Remove the retrieved value.
            luaState.pop(1);
            return null;
        }

        // Remove the retrieved value.
        luaState.pop(1);
        return result;

    }

    public static Object getLuaTableEntryValueFrom(LuaState luaState, int table, String name, Object defaultValue) {
        // The default replaces only nil. A Lua false is a non-null Boolean, so it is returned as
        // false and not replaced by the default.
        final Object objectAtStack = getLuaTableEntryValueFrom(luaState, table, name);
        return objectAtStack == null ? defaultValue : objectAtStack;
    }

    public static int convertWidthFromCoronaToAndroid(int coronaWidth) {

        RBUtils.print("on convertWidthFromCoronaToAndroid");

        RBUtils.print("coronaWidth=" + coronaWidth);
        RBUtils.print("mCoronaContentScaleX=" + mCoronaContentScaleX);

        if (mCoronaContentScaleX == null) {
            throw new IllegalStateException("Not possible to convert dimension. Missing call to plugin.setContentScale(display.contentScaleX, display.contentScaleY) before ?");
        }

        // Divides by the scale and truncates toward zero; a width of 321 at scale 0.75 gives 428.
        return (int) (coronaWidth / mCoronaContentScaleX);

    }

    public static int convertHeightFromCoronaToAndroid(int coronaHeight) {

        RBUtils.print("on convertHeightFromCoronaToAndroid");

        RBUtils.print("coronaHeight=" + coronaHeight);
        RBUtils.print("mCoronaContentScaleY=" + mCoronaContentScaleY);

        if (mCoronaContentScaleY == null) {
            throw new IllegalStateException("Not possible to convert dimension. Missing call to plugin.setContentScale(display.contentScaleX, display.contentScaleY) before ?");
        }

        // Converted the same way as widths but with the Y scale; for example, 480 at scale 0.5
        // gives 960.
        int ht = (int) (coronaHeight / mCoronaContentScaleY);

        RBUtils.print("converted Height=" + ht);
        return ht;

    }

    public static int convertWidthFromAndroidToCorona(int androidWidth) {

        if (mCoronaContentScaleX == null) {
            throw new IllegalStateException("Not possible to convert dimension. Missing call to plugin.setContentScale(display.contentScaleX, display.contentScaleY) before ?");
        }

        // Multiplies and truncates, so a round trip can lose a pixel: 333 at scale 0.5 gives 166,
        // and 166 converts back to 332.
        return (int) (androidWidth * mCoronaContentScaleX);

    }

    public static int convertHeightFromAndroidToCorona(int androidHeight) {

        if (mCoronaContentScaleY == null) {
            throw new IllegalStateException("Not possible to convert dimension. Missing call to plugin.setContentScale(display.contentScaleX, display.contentScaleY) before ?");
        }

        // The height counterpart of the width conversion above, using the Y scale and the same
        // truncation.
        return (int) (androidHeight * mCoronaContentScaleY);

    }

}
