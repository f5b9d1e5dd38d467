/*
 * Drives BluetoothModule against the base class's field, which lists a reader at
 * AA:BB:CC:DD:EE:FF. Each test registers a status callback before anything else. Most tests then
 * connect through connect(), because calls made without a link answer "Bluetooth is not
 * connected". Answers that arrive later, such as connection states, inventory batches, barcodes
 * and key events, go to Answers callbacks and are read in order with next(), which fails when
 * nothing comes within two seconds.
 */
package io.device.uniplugin.module;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;

import io.device.uniplugin.App;
import io.device.uniplugin.ModuleTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class BluetoothModuleTest extends ModuleTestBase {
    private BluetoothModule ble;
    private Answers status;

    @Before
    public void watchStatus() throws Exception {
        ble = module(BluetoothModule.class);
        status = new Answers();
        // Registered before any connect, so no connection state is sent before anyone is
        // listening.
        ble.connectionStatusCallback(status);
    }

    private void connect() throws Exception {
        assertAnswer(0, "success", ble.connect(json("{mac:'aa:bb:cc:dd:ee:ff'}")));
        // connect answers success as soon as it starts. Whether the link came up is only known
        // from status: 2, then 1.
        assertAnswer(2, "connecting", status.next());
        assertAnswer(1, "connected", status.next());
    }

    /**
     * Gives each scan a fresh callback, starts one scan with the given options and returns its
     * first answer. Successive calls get the field's barcode lines in turn.
     */
    private JSONObject barcode(String options) throws Exception {
        Answers answers = new Answers();
        ble.setBarcodeCallback(answers);
        assertAnswer(0, "success", ble.startBarcode(json(options)));
        return answers.next();
    }

    @Test
    public void connectReachesAReaderInRangeOnce() throws Exception {
        connect();
        // The address was given in lower case and the refusal quotes it in upper case, so the
        // match ignores case.
        assertAnswer(-1, "Bluetooth(AA:BB:CC:DD:EE:FF) is connected", ble.connect(json("{mac:'aa:bb:cc:dd:ee:ff'}")));
    }

    @Test
    public void connectRefusesBadOrAbsentReaders() throws Exception {
        // Colons are required: twelve bare hex digits are refused before any connect is tried.
        assertAnswer(-1, "mac address is invalid", ble.connect(json("{mac:'AABBCCDDEEFF'}")));
        assertAnswer(-1, "params error", ble.connect(json("{}")));
        // A well-formed address that is not in the field still answers success; the failure shows
        // on status as connecting, then disconnected (0).
        assertAnswer(0, "success", ble.connect(json("{mac:'11:22:33:44:55:66'}")));
        assertAnswer(2, "connecting", status.next());
        assertAnswer(0, "disconnected", status.next());
        // No link came up, so later calls are refused.
        assertAnswer(-1, "Bluetooth is not connected", ble.getUhfVersion());
    }

    @Test
    public void disconnectStopsARunningInventoryFirst() throws Exception {
        connect();
        Answers scan = new Answers();
        ble.startRFID(scan);
        assertAnswer(0, "success", scan.next());
        assertAnswer(0, "success", ble.disconnect());
        // disconnect itself clears the shared App's bleInventoryFlag, so the inventory stops
        // without a stopRFID.
        assertFalse(App.getInstance().bleInventoryFlag);
        assertAnswer(0, "disconnected", status.next());
        // A second disconnect is refused.
        assertAnswer(-1, "Bluetooth is not connected", ble.disconnect());
    }

    @Test
    public void inventoryGivesTagsOnceAndContinuously() throws Exception {
        connect();
        assertEquals(EPC1, ble.startSingle().getJSONObject("data").getString("epc"));
        Answers scan = new Answers();
        ble.startRFID(scan);
        assertAnswer(0, "success", scan.next());
        // The first answer acknowledges the start; the next is a tag batch under data that
        // includes EPC2.
        assertTrue(scan.next().getJSONArray("data").toJSONString().contains(EPC2));
        assertAnswer(0, "success", ble.stopRFID());
    }

    @Test
    public void tagsReadJustBeforeStopRFIDAreStillSent() throws Exception {
        connect();
        Answers scan = new Answers();
        ble.startRFID(scan);
        assertAnswer(0, "success", scan.next());
        // The pause lets tags be read before the stop, and the batch sent after stopRFID must
        // still carry them.
        Thread.sleep(100);
        ble.stopRFID();
        assertTrue(scan.next().getJSONArray("data").toJSONString().contains(EPC1));
    }

    @Test
    public void filterAndTagMemoryWork() throws Exception {
        connect();
        assertAnswer(0, "success", ble.setFilter(json("{bank:1,ptr:32,cnt:96,data:'" + EPC2 + "'}")));
        assertEquals(EPC2, ble.startSingle().getJSONObject("data").getString("epc"));
        // data is checked as hex even when cnt is 0, so a bad filter is refused rather than
        // treated as a clear.
        assertAnswer(-1, "Parameter data must be hex string", ble.setFilter(json("{bank:1,ptr:32,cnt:0,data:'QQ'}")));
        assertAnswer(0, "success", ble.setFilter(json("{bank:1,ptr:32,cnt:0}")));

        assertAnswer(0, "success", ble.writeData(json("{accessPwd:'00000000',bank:3,ptr:0,cnt:1,data:'0BAD'," + FILTER2 + "}")));
        assertEquals("0BAD", ble.readData(json("{accessPwd:'00000000',bank:3,ptr:0,cnt:1," + FILTER2 + "}")).getString("data"));
        // The unfiltered read reaches the first tag, EPC1, whose user memory in the field starts
        // with 1111. The filtered write to EPC2 left it untouched.
        assertEquals("1111", ble.readData(json("{accessPwd:'00000000',bank:3,ptr:0,cnt:1}")).getString("data"));
        // A negative bank gets the same range message as one that is too high.
        assertAnswer(-1, "Parameter bank required range: 0-3", ble.readData(json("{accessPwd:'00000000',bank:-1,ptr:0,cnt:1}")));
        // A filterData of '30' without filterBank, filterPtr and filterCnt is answered as a filter
        // error.
        assertAnswer(-1, "filter params error", ble.readData(json("{accessPwd:'00000000',bank:3,ptr:0,cnt:1,filterData:'30'}")));
    }

    @Test
    public void lockAndKillActOnTheChosenTag() throws Exception {
        connect();
        // Unfiltered, so the reserved words go to EPC1: kill password 87654321, then access
        // password 12345678.
        assertAnswer(0, "success", ble.writeData(json("{accessPwd:'00000000',bank:0,ptr:0,cnt:4,data:'8765432112345678'}")));
        assertAnswer(0, "success", ble.lockTag(json("{accessPwd:'12345678',lockBank:[4],lockMode:1}")));
        assertAnswer(-1, "fail", ble.writeData(json("{accessPwd:'00000000',bank:3,ptr:0,cnt:1,data:'0BAD'}")));
        // lockMode is required along with lockBank.
        assertAnswer(-1, "params error", ble.lockTag(json("{accessPwd:'12345678',lockBank:[4]}")));

        // Only EPC1 got this kill password in this test, so the kill aimed at EPC2 fails.
        assertAnswer(-1, "fail", ble.killTag(json("{accessPwd:'87654321'," + FILTER2 + "}")));
        assertAnswer(0, "success", ble.killTag(json("{accessPwd:'87654321'}")));
        // The unfiltered kill reached EPC1, so a single inventory now finds EPC2 first.
        assertEquals(EPC2, ble.startSingle().getJSONObject("data").getString("epc"));
    }

    @Test
    public void settingsAreKeptAndReadBack() throws Exception {
        connect();
        assertAnswer(0, "success", ble.setFrequencyMode(json("{freMode:1}")));
        assertEquals(1, (int) ble.getFrequencyMode().getInteger("data"));
        assertAnswer(0, "success", ble.setPower(json("{power:5}")));
        // Power 0 is refused and leaves the earlier 5 in place.
        assertAnswer(-1, "fail", ble.setPower(json("{power:0}")));
        assertEquals(5, (int) ble.getPower().getInteger("data"));
        assertAnswer(0, "success", ble.setProtocol(json("{protocol:2}")));
        assertEquals(2, (int) ble.getProtocol().getInteger("data"));
        assertAnswer(0, "success", ble.setRFLink(json("{mode:4}")));
        assertEquals(4, (int) ble.getRFLink().getInteger("data"));
        assertAnswer(0, "success", ble.setSession(json("{sessionId:2,target:0}")));
        assertEquals(json("{sessionId:2,target:0}"), ble.getSession().getJSONObject("data"));
        assertAnswer(0, "success", ble.setScanMode(json("{mode:1}")));
        // getScanMode also reports ptr and cnt, which are 0 when setScanMode was given only mode.
        assertEquals(json("{mode:1,ptr:0,cnt:0}"), ble.getScanMode().getJSONObject("data"));
    }

    @Test
    public void switchesReadBackTrueAndFalse() throws Exception {
        connect();
        // Both values are tried, so each getter must follow its setter rather than return a fixed
        // value.
        for (boolean on : new boolean[]{true, false}) {
            assertAnswer(0, "success", ble.setFastID(json("{fastID:" + on + "}")));
            assertEquals(on, ble.getFastID().getBoolean("data"));
            assertAnswer(0, "success", ble.setTagFocus(json("{tagFocus:" + on + "}")));
            assertEquals(on, ble.getTagFocus().getBoolean("data"));
            assertAnswer(0, "success", ble.setRssi(json("{rssi:" + on + "}")));
            assertEquals(on, ble.getRssi().getBoolean("data"));
        }
        // The loop ends with rssi off, so a single inventory leaves rssi out of the tag object.
        assertNull(ble.startSingle().getJSONObject("data").get("rssi"));
    }

    @Test
    public void barcodesReachTheBarcodeCallbackInTurn() throws Exception {
        // Replaces the default field for this test: the reader and three barcodes, read one per
        // startBarcode.
        field("ble AA:BB:CC:DD:EE:FF", "barcode 6901234567892", "barcode AB", "barcode 42");
        connect();
        JSONObject first = barcode("{decodeFormat:'UTF-8'}");
        assertEquals("6901234567892", first.getJSONObject("data").getString("barcode"));
        // '6' is byte 54, the first of the raw bytes sent beside the decoded text.
        assertEquals(54, (int) first.getJSONObject("data").getJSONArray("bytes").getInteger(0));
        // The bytes of "AB" read as UTF-16BE form one char, 0x4142.
        assertEquals("\u4142", barcode("{decodeFormat:'UTF-16BE'}").getJSONObject("data").getString("barcode"));
        // An unsupported format name does not fail the scan; "42" still comes back as its text.
        assertEquals("42", barcode("{decodeFormat:'no such format'}").getJSONObject("data").getString("barcode"));
        // The fourth call has no decodeFormat and finds the field's barcodes used up, and it
        // answers barcode fail.
        assertAnswer(-1, "barcode fail", barcode("{}"));
        assertAnswer(0, "success", ble.stopBarcode());
    }

    @Test
    public void triggerKeySendsKeyDownAndUpUntilRemoved() throws Exception {
        connect();
        Answers keys = new Answers();
        ble.setKeyEvent(keys);
        // setKeyEvent first acknowledges on the same callback, and key events then follow on it.
        assertAnswer(0, "success", keys.next());
        App.getInstance().getBleReader().pressKey(293);
        assertEquals(json("{code:0,msg:'keyDown',data:293}"), keys.next());
        // One press gives keyDown and then keyUp, both carrying the key code as data.
        assertEquals(json("{code:0,msg:'keyUp',data:293}"), keys.next());

        assertAnswer(0, "success", ble.removeKeyEvent());
        App.getInstance().getBleReader().pressKey(293);
        // After removeKeyEvent, a press leaves the callback empty.
        assertTrue(keys.isEmpty());
    }

    @Test
    public void deviceInformationAndSettings() throws Exception {
        connect();
        assertTrue(ble.getBattery().get("data") instanceof Integer);
        assertTrue(ble.getTemperature().get("data") instanceof Integer);
        assertTrue(ble.getUhfVersion().getString("data").length() > 0);
        assertTrue(ble.getMainboardVersion().getString("data").length() > 0);
        // The three keys are firmware, hardware and software, as built by onBluetoothVersion.
        assertEquals(3, ble.getBluetoothVersion().getJSONObject("data").size());
        assertAnswer(0, "success", ble.setBuzzer(json("{buzzer:false}")));
        assertAnswer(0, "success", ble.setBluetoothName(json("{name:'Reader-1'}")));
        // An empty name is a params error.
        assertAnswer(-1, "params error", ble.setBluetoothName(json("{name:''}")));
    }
}
