package io.device.uniplugin;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host example: does uni-app's part for a script of page calls, one a line,
 * "Module.method json", and prints what each returns and what each callback is given. A module
 * name is looked up in the plug-in's registration file; a class named in full, such as
 * io.device.uniplugin.utils.ExcelUtils, is called with the json array as its arguments. Host
 * lines: "sleep ms" lets callbacks arrive, "key code" presses the trigger of the Bluetooth and USB
 * readers, "usb" attaches a USB device. Run: mvn -q test -Dtest=UniAppHost -Dscript=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHost {
    private static final String REGISTRATION = "src/main/assets/dcloud_uniplugins.json";
    private final Map<String, Object> instances = new HashMap<>();

    @Test
    public void run() throws Exception {
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                System.out.println("> " + line);
                run(line);
            }
        }
    }

    private void run(String line) throws Exception {
        String[] parts = line.split("\\s+", 2);
        String json = parts.length > 1 ? parts[1] : null;
        if (parts[0].equals("sleep")) {
            Thread.sleep(Long.parseLong(json));
        } else if (parts[0].equals("key")) {
            App.getInstance().getBleReader().pressKey(Integer.parseInt(json));
            App.getInstance().getUsbReader().pressKey(Integer.parseInt(json));
        } else if (parts[0].equals("usb")) {
            attachUsbDevice();
        } else {
            int dot = parts[0].lastIndexOf('.');
            call(parts[0].substring(0, dot), parts[0].substring(dot + 1), json == null ? null : JSON.parse(json));
        }
    }

    /** The host's "usb" line: a USB device appears in the UsbManager of Robolectric's application. */
    public static void attachUsbDevice() {
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
    }

    private void call(String name, String methodName, Object json) throws Exception {
        Class<?> type = classOf(name);
        String label = type.getSimpleName() + "." + methodName;
        for (Method method : type.getMethods()) {
            Object[] args = method.getName().equals(methodName) ? arguments(method, json, label) : null;
            if (args != null) {
                try {
                    Object result = method.invoke(instance(name, type), args);
                    if (method.getReturnType() != void.class) {
                        System.out.println(label + " -> " + JSON.toJSONString(result));
                    }
                } catch (InvocationTargetException e) {
                    System.out.println(label + " threw " + e.getCause());
                }
                return;
            }
        }
        System.out.println(label + ": no such method for " + json);
    }

    /** A module named in the registration file, or else a class named in full. */
    private static Class<?> classOf(String name) throws Exception {
        JSONObject registration = JSON.parseObject(new String(Files.readAllBytes(Paths.get(REGISTRATION)), "UTF-8"));
        for (Object group : registration.getJSONArray("nativePlugins")) {
            for (Object plugin : ((JSONObject) group).getJSONArray("plugins")) {
                if (name.equals(((JSONObject) plugin).getString("name"))) {
                    return Class.forName(((JSONObject) plugin).getString("class"));
                }
            }
        }
        return Class.forName(name);
    }

    private Object instance(String name, Class<?> type) throws Exception {
        Object instance = instances.get(name);
        if (instance == null) {
            instance = type.getDeclaredConstructor().newInstance();
            if (instance instanceof UniModule) {
                ((UniModule) instance).mUniSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
            }
            instances.put(name, instance);
        }
        return instance;
    }

    /**
     * By parameter type: the json as a JSONObject or JSONArray, a printing callback for each
     * UniJSCallback, and any other parameter from the json array in turn; null when they do not
     * fit the method.
     */
    private static Object[] arguments(Method method, Object json, String label) {
        Type[] types = method.getGenericParameterTypes();
        JSONArray positional = json instanceof JSONArray ? (JSONArray) json : new JSONArray();
        Object[] args = new Object[types.length];
        int next = 0;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == JSONObject.class) {
                args[i] = json instanceof JSONObject ? json : null;
            } else if (types[i] == JSONArray.class) {
                args[i] = json instanceof JSONArray ? json : null;
                next = positional.size();
            } else if (types[i] == UniJSCallback.class) {
                args[i] = new PrintingCallback(label);
            } else if (next < positional.size() && fits(types[i], positional.get(next))) {
                args[i] = positional.getObject(next++, types[i]);
            } else {
                return null;
            }
        }
        return next == positional.size() ? args : null;
    }

    /** Arrays and lists take a json array whose items fit their element type; others no array. */
    private static boolean fits(Type type, Object value) {
        Type element = null;
        if (type instanceof Class && ((Class<?>) type).isArray()) {
            element = ((Class<?>) type).getComponentType();
        } else if (type instanceof ParameterizedType
                && Collection.class.isAssignableFrom((Class<?>) ((ParameterizedType) type).getRawType())) {
            element = ((ParameterizedType) type).getActualTypeArguments()[0];
        }
        if (element == null || !(value instanceof JSONArray)) {
            return element == null && !(value instanceof JSONArray);
        }
        for (Object item : (JSONArray) value) {
            if (!fits(element, item)) {
                return false;
            }
        }
        return true;
    }

    /** Prints what it is given; after invoke the page function is released and hears no more. */
    private static class PrintingCallback implements UniJSCallback {
        private final String label;
        private volatile boolean released;

        PrintingCallback(String label) {
            this.label = label;
        }

        @Override
        public void invoke(Object data) {
            invokeAndKeepAlive(data);
            released = true;
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            if (!released) {
                System.out.println(label + " callback: " + JSON.toJSONString(data));
            }
        }
    }
}
