package io.device.uniplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Joins a module as the host does: a new App for each test, a module with Robolectric's
 * application as its context, and a field of its own in front of the readers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ModuleTestBase {
    protected static final String EPC1 = "300833B2DDD9014000000001";
    protected static final String EPC2 = "300833B2DDD9014000000002";
    protected static final String TID1 = "E28011702000012345670001";
    /** The filter fields of readData, writeData, lockTag and killTag that pick the EPC2 tag. */
    protected static final String FILTER2 = "filterBank:1,filterPtr:32,filterCnt:96,filterData:'" + EPC2 + "'";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void freshAppAndField() throws Exception {
        ReflectionHelpers.setStaticField(App.class, "instance", null);
        field("tag " + EPC1 + " " + TID1 + " 11112222333344445555666677778888",
                "tag " + EPC2 + " E28011702000012345670002 AAAABBBBCCCCDDDD",
                "ble AA:BB:CC:DD:EE:FF",
                "barcode 6901234567892");
    }

    @After
    public void freeReaders() {
        App app = App.getInstance();
        app.inventoryFlag = app.a4InventoryFlag = app.bleInventoryFlag = app.usbInventoryFlag = false;
        app.freeReader();
        app.freeA4Reader();
        app.getUR4Reader().free();
        app.freeBleReader();
        app.freeUsbReader();
    }

    /** Puts these lines, in the field file's format, in front of the readers. */
    protected void field(String... lines) throws Exception {
        File file = temp.newFile();
        Files.write(file.toPath(), Arrays.asList(lines));
        System.setProperty("field", file.getPath());
    }

    protected static <T extends UniModule> T module(Class<T> type) throws Exception {
        T module = type.getDeclaredConstructor().newInstance();
        module.mUniSDKInstance = new UniSDKInstance(RuntimeEnvironment.getApplication());
        return module;
    }

    protected static JSONObject json(String text) {
        return JSON.parseObject(text);
    }

    protected static void assertAnswer(int code, String msg, JSONObject answer) {
        assertEquals(answer.toJSONString(), code, (int) answer.getInteger("code"));
        assertEquals(answer.toJSONString(), msg, answer.getString("msg"));
    }

    /** A page function: keeps what it is given, in order. */
    public static class Answers implements UniJSCallback {
        private final BlockingQueue<JSONObject> answers = new LinkedBlockingQueue<>();

        @Override
        public void invoke(Object data) {
            answers.add((JSONObject) data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            answers.add((JSONObject) data);
        }

        /** The next answer, waited for up to two seconds. */
        public JSONObject next() throws InterruptedException {
            JSONObject answer = answers.poll(2, TimeUnit.SECONDS);
            assertNotNull("no answer came", answer);
            return answer;
        }

        public boolean isEmpty() {
            return answers.isEmpty();
        }
    }
}
