/*
 * Exercises USBModule against the USB reader held by App, opening it before each test with status
 * as the connection callback. The open call answers "USB open success" itself, while status
 * receives connecting (2) then connected (1), and disconnected (0) after close. The tests cover
 * single and continuous inventory, filters and tag memory, settings, the trigger key, barcode
 * reading and device information, all relying on that open.
 */
package io.device.uniplugin.module;

import org.junit.Before;
import org.junit.Test;

import io.device.uniplugin.App;
import io.device.uniplugin.ModuleTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class USBModuleTest extends ModuleTestBase {
    private USBModule usb;
    private Answers status;

    @Before
    public void openUsb() throws Exception {
        usb = module(USBModule.class);
        status = new Answers();
        // Each test starts with an open reader; the status events from this open stay queued until
        // a test reads them.
        assertAnswer(0, "USB open success", usb.open(status));
    }

    @Test
    public void openReportsConnectingThenConnectedAndCloseDisconnects() throws Exception {
        assertAnswer(2, "USB connecting", status.next());
        assertAnswer(1, "USB connected", status.next());
        // A second open is refused while open; closing twice and setting a key event after close
        // each get their own refusal.
        assertAnswer(-1, "USB already open", usb.open(status));

        assertAnswer(0, "success", usb.close());
        assertAnswer(0, "USB disconnected", status.next());
        assertAnswer(-1, "USB is not opened", usb.close());
        Answers keys = new Answers();
        usb.setKeyEvent(keys);
        assertAnswer(-1, "USB is not connected", keys.next());
    }

    @Test
    public void inventoryGivesTagsOnceAndContinuously() throws Exception {
        assertEquals(EPC1, usb.startSingle().getJSONObject("data").getString("epc"));
        Answers scan = new Answers();
        usb.startRFID(scan);
        assertAnswer(0, "success", scan.next());
        assertTrue(scan.next().getJSONArray("data").toJSONString().contains(EPC2));
        assertAnswer(0, "success", usb.stopRFID());
    }

    @Test
    public void tagsReadJustBeforeStopRFIDAreStillSent() throws Exception {
        Answers scan = new Answers();
        usb.startRFID(scan);
        assertAnswer(0, "success", scan.next());
        Thread.sleep(100);
        usb.stopRFID();
        assertTrue(scan.next().getJSONArray("data").toJSONString().contains(EPC1));
    }

    @Test
    public void filterAndTagMemoryWork() throws Exception {
        // cnt 0 with no data is refused as non-hex here, while UR4Module accepts it; with data 00
        // a cnt 0 filter is accepted.
        assertAnswer(-1, "Parameter data must be hex string", usb.setFilter(json("{bank:1,ptr:32,cnt:0}")));
        assertAnswer(0, "success", usb.setFilter(json("{bank:1,ptr:32,cnt:96,data:'" + EPC2 + "'}")));
        assertEquals(EPC2, usb.startSingle().getJSONObject("data").getString("epc"));
        assertAnswer(0, "success", usb.setFilter(json("{bank:1,ptr:32,cnt:0,data:'00'}")));

        assertAnswer(0, "success", usb.writeData(json("{accessPwd:'00000000',bank:3,ptr:0,cnt:1,data:'0BAD'," + FILTER2 + "}")));
        assertEquals("0BAD", usb.readData(json("{accessPwd:'00000000',bank:3,ptr:0,cnt:1," + FILTER2 + "}")).getString("data"));
        // Bank 0 gets kill password 87654321 and access password 12345678, which the lock and kill
        // below use.
        assertAnswer(0, "success", usb.writeData(json("{accessPwd:'00000000',bank:0,ptr:0,cnt:4,data:'8765432112345678'}")));
        assertAnswer(0, "success", usb.lockTag(json("{accessPwd:'12345678',lockBank:[3],lockMode:3}")));
        // After a lockMode 3 lock on lockBank 3, even the access password cannot write bank 2.
        assertAnswer(-1, "fail", usb.writeData(json("{accessPwd:'12345678',bank:2,ptr:0,cnt:1,data:'0BAD'}")));
        assertAnswer(0, "success", usb.killTag(json("{accessPwd:'87654321'}")));
        assertEquals(EPC2, usb.startSingle().getJSONObject("data").getString("epc"));
        assertAnswer(-1, "params error", usb.readData(json("{bank:3,ptr:0,cnt:1}")));
    }

    @Test
    public void settingsAreKeptAndReadBack() throws Exception {
        // Each setting is set and then read back by its getter.
        assertAnswer(0, "success", usb.setFrequencyMode(json("{freMode:8}")));
        assertEquals(8, (int) usb.getFrequencyMode().getInteger("data"));
        assertAnswer(0, "success", usb.setPower(json("{power:12}")));
        assertEquals(12, (int) usb.getPower().getInteger("data"));
        assertAnswer(0, "success", usb.setProtocol(json("{protocol:1}")));
        assertEquals(1, (int) usb.getProtocol().getInteger("data"));
        assertAnswer(0, "success", usb.setRFLink(json("{mode:2}")));
        assertEquals(2, (int) usb.getRFLink().getInteger("data"));
        assertAnswer(0, "success", usb.setSession(json("{sessionId:1,target:1}")));
        assertEquals(json("{sessionId:1,target:1}"), usb.getSession().getJSONObject("data"));
        // Scan mode 2 from word 2 for one word reports user 3333.
        assertAnswer(0, "success", usb.setScanMode(json("{mode:2,ptr:2,cnt:1}")));
        assertEquals("3333", usb.startSingle().getJSONObject("data").getString("user"));
        assertAnswer(0, "success", usb.setFastID(json("{fastID:true}")));
        // Unlike on UR4Module, fast ID and tag focus can be read back here.
        assertEquals(true, usb.getFastID().getBoolean("data"));
        assertAnswer(0, "success", usb.setTagFocus(json("{tagFocus:true}")));
        assertEquals(true, usb.getTagFocus().getBoolean("data"));
    }

    @Test
    public void triggerKeySendsKeyDownAndUpUntilRemoved() throws Exception {
        Answers keys = new Answers();
        usb.setKeyEvent(keys);
        assertAnswer(0, "success", keys.next());
        // One pressKey with code 139 gives keyDown then keyUp; after removeKeyEvent the same press
        // sends nothing.
        App.getInstance().getUsbReader().pressKey(139);
        assertAnswer(0, "keyDown", keys.next());
        assertAnswer(0, "keyUp", keys.next());
        assertAnswer(0, "success", usb.removeKeyEvent());
        App.getInstance().getUsbReader().pressKey(139);
        assertTrue(keys.isEmpty());
    }

    @Test
    public void startBarcodeReturnsTheNextBarcode() throws Exception {
        // With decodeFormat UTF-8 the barcode comes back in data.barcode; a null option answers
        // "barcode fail".
        assertEquals("6901234567892", usb.startBarcode(json("{decodeFormat:'UTF-8'}")).getJSONObject("data").getString("barcode"));
        assertAnswer(-1, "barcode fail", usb.startBarcode(null));
    }

    @Test
    public void deviceInformationAndBuzzer() throws Exception {
        // Only the value types and non-empty versions are checked; setBuzzer without a buzzer
        // value is a params error.
        assertTrue(usb.getBattery().get("data") instanceof Integer);
        assertTrue(usb.getTemperature().get("data") instanceof Integer);
        assertTrue(usb.getUhfVersion().getString("data").length() > 0);
        assertTrue(usb.getMainboardVersion().getString("data").length() > 0);
        assertAnswer(0, "success", usb.setBuzzer(json("{buzzer:true}")));
        assertAnswer(-1, "params error", usb.setBuzzer(json("{}")));
    }
}
