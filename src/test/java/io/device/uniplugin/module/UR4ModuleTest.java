/*
 * Exercises UR4Module, which connects to a UR4 reader over the network, RS232 or a Type-C-to-RS232
 * USB link and answers in the same JSON code and message form. Before each test, status is
 * registered as the connection-status callback, so connecting (2), connected (1) and disconnected
 * (0) events can be asserted in arrival order. Most tests open RS232 through connect and then
 * cover inventory, filters, tag memory, lock and kill, settings, and per-antenna power and enable
 * lists, using the tag constants of ModuleTestBase.
 */
package io.device.uniplugin.module;

import com.alibaba.fastjson.JSON;

import org.junit.Before;
import org.junit.Test;

import io.device.uniplugin.ModuleTestBase;
import io.device.uniplugin.UniAppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class UR4ModuleTest extends ModuleTestBase {
    private UR4Module ur4;
    /**
     * Collects connection events; it must be registered before any connect so no event is missed.
     */
    private Answers status;

    @Before
    public void watchStatus() throws Exception {
        ur4 = module(UR4Module.class);
        status = new Answers();
        ur4.setConnectionStatusCallback(status);
    }

    private void connect() throws Exception {
        Answers answers = new Answers();
        // Asserts only this call's own answer, leaving the status events queued for the test to
        // read.
        ur4.connectRS232(json("{uart:'/dev/ttyS4'}"), answers);
        assertAnswer(0, "success", answers.next());
    }

    @Test
    public void connectNetworkConnectsAndDisconnectFrees() throws Exception {
        Answers answers = new Answers();
        ur4.connectNetwork(json("{ip:'127.0.0.1',port:8888}"), answers);
        // Network connect answers "init success" on its own callback, while status separately
        // receives connecting then connected.
        assertAnswer(0, "init success", answers.next());
        assertAnswer(2, "UR4 connecting", status.next());
        assertAnswer(1, "UR4 connected", status.next());

        assertAnswer(0, "success", ur4.disconnect());
        assertAnswer(0, "UR4 disconnected", status.next());
        // After disconnect, inventory is refused with a disconnected message.
        assertAnswer(-1, "UR4 is disconnected", ur4.startSingle());
    }

    @Test
    public void badAddressesAreRefused() throws Exception {
        // An octet above 255, only three octets, and no ip at all give the same ip error; port -1
        // and an empty uart get their own messages.
        for (String option : new String[]{"{ip:'256.0.0.1',port:8888}", "{ip:'127.0.0',port:8888}", "{port:8888}"}) {
            Answers answers = new Answers();
            ur4.connectNetwork(json(option), answers);
            assertAnswer(-1, "ip is invalid", answers.next());
        }
        Answers port = new Answers();
        ur4.connectNetwork(json("{ip:'127.0.0.1',port:-1}"), port);
        assertAnswer(-1, "port is invalid", port.next());
        Answers uart = new Answers();
        ur4.connectRS232(json("{uart:''}"), uart);
        assertAnswer(-1, "uart is invalid", uart.next());
    }

    @Test
    public void connectRS232Connects() throws Exception {
        connect();
        assertAnswer(2, "UR4 connecting", status.next());
        assertAnswer(1, "UR4 connected", status.next());
    }

    @Test
    public void typeCToRS232NeedsAUsbDevice() throws Exception {
        Answers none = new Answers();
        // With no USB device attached, Type-C connect answers "Device not found"; after
        // UniAppHost.attachUsbDevice the next attempt succeeds.
        ur4.connectTypeCToRS232(none);
        assertAnswer(-1, "Device not found", none.next());

        UniAppHost.attachUsbDevice();
        Answers found = new Answers();
        ur4.connectTypeCToRS232(found);
        assertAnswer(0, "success", found.next());
    }

    @Test
    public void inventoryRunsWhileTheReaderInventories() throws Exception {
        connect();
        assertEquals(EPC1, ur4.startSingle().getJSONObject("data").getString("epc"));
        Answers scan = new Answers();
        ur4.startRFID(scan);
        assertAnswer(0, "success", scan.next());
        assertTrue(scan.next().getJSONArray("data").toJSONString().contains(EPC2));
        assertAnswer(0, "success", ur4.stopRFID());
        // A new startRFID after stopRFID must answer success, so a stop leaves the module ready to
        // scan again.
        Answers again = new Answers();
        ur4.startRFID(again);
        assertAnswer(0, "success", again.next());
        ur4.stopRFID();
    }

    @Test
    public void tagsReadJustBeforeStopRFIDAreStillSent() throws Exception {
        connect();
        Answers scan = new Answers();
        ur4.startRFID(scan);
        assertAnswer(0, "success", scan.next());
        // Tags read in the 100 ms before stopRFID must still arrive as a batch after it.
        Thread.sleep(100);
        ur4.stopRFID();
        assertTrue(scan.next().getJSONArray("data").toJSONString().contains(EPC1));
    }

    @Test
    public void filterAndTagMemoryWork() throws Exception {
        connect();
        // Empty filter data is refused, yet a later cnt 0 filter with no data at all is accepted.
        assertAnswer(-1, "Parameter data can't be empty", ur4.setFilter(json("{bank:1,ptr:32,cnt:8}")));
        assertAnswer(0, "success", ur4.setFilter(json("{bank:1,ptr:32,cnt:96,data:'" + EPC2 + "'}")));
        assertEquals(EPC2, ur4.startSingle().getJSONObject("data").getString("epc"));
        assertAnswer(0, "success", ur4.setFilter(json("{bank:1,ptr:32,cnt:0}")));

        assertAnswer(0, "success", ur4.writeData(json("{accessPwd:'00000000',bank:3,ptr:0,cnt:1,data:'0BAD'," + FILTER2 + "}")));
        assertEquals("0BAD", ur4.readData(json("{accessPwd:'00000000',bank:3,ptr:0,cnt:1," + FILTER2 + "}")).getString("data"));
        assertAnswer(0, "success", ur4.writeData(json("{accessPwd:'00000000',bank:3,ptr:0,cnt:1,data:'BEEF'}")));
        assertEquals("BEEF", ur4.readData(json("{accessPwd:'00000000',bank:3,ptr:0,cnt:1}")).getString("data"));
        assertAnswer(-1, "params error", ur4.writeData(json("{accessPwd:'00000000',bank:3,ptr:0,cnt:1}")));
        // A non-hex filterData is a filter error even though the rest of the option is valid.
        assertAnswer(-1, "filter params error", ur4.writeData(json("{accessPwd:'00000000',bank:3,ptr:0,cnt:1,data:'0BAD',filterData:'XY'}")));
    }

    @Test
    public void lockAndKillActOnTheChosenTag() throws Exception {
        connect();
        // Four words to bank 0: kill password 87654321 in words 0-1 and access password 12345678
        // in words 2-3.
        assertAnswer(0, "success", ur4.writeData(json("{accessPwd:'00000000',bank:0,ptr:0,cnt:4,data:'8765432112345678'}")));
        assertAnswer(-1, "params error", ur4.lockTag(json("{accessPwd:'12345678',lockMode:1}")));
        // After lockBank 2 with lockMode 1, a bank-1 write with 00000000 fails.
        assertAnswer(0, "success", ur4.lockTag(json("{accessPwd:'12345678',lockBank:[2],lockMode:1}")));
        assertAnswer(-1, "fail", ur4.writeData(json("{accessPwd:'00000000',bank:1,ptr:2,cnt:1,data:'0BAD'}")));
        // Through FILTER2, lockBank 3 with lockMode 3 makes bank-2 writes to that tag fail.
        assertAnswer(0, "success", ur4.lockTag(json("{accessPwd:'00000000',lockBank:[3],lockMode:3," + FILTER2 + "}")));
        assertAnswer(-1, "fail", ur4.writeData(json("{accessPwd:'00000000',bank:2,ptr:0,cnt:1,data:'0BAD'," + FILTER2 + "}")));

        // The unfiltered kill succeeds and EPC2 is found next; a second kill through FILTER2 with
        // the same password fails.
        assertAnswer(0, "success", ur4.killTag(json("{accessPwd:'87654321'}")));
        assertEquals(EPC2, ur4.startSingle().getJSONObject("data").getString("epc"));
        assertAnswer(-1, "fail", ur4.killTag(json("{accessPwd:'87654321'," + FILTER2 + "}")));
    }

    @Test
    public void settingsAreKeptAndReadBack() throws Exception {
        connect();
        assertAnswer(0, "success", ur4.setFrequencyMode(json("{freMode:2}")));
        assertEquals(2, (int) ur4.getFrequencyMode().getInteger("data"));
        assertAnswer(0, "success", ur4.setProtocol(json("{protocol:1}")));
        assertEquals(1, (int) ur4.getProtocol().getInteger("data"));
        assertAnswer(0, "success", ur4.setRFLink(json("{mode:3}")));
        assertEquals(3, (int) ur4.getRFLink().getInteger("data"));
        assertAnswer(0, "success", ur4.setSession(json("{sessionId:1,target:1}")));
        assertEquals(json("{sessionId:1,target:1}"), ur4.getSession().getJSONObject("data"));
        assertAnswer(0, "success", ur4.setScanMode(json("{mode:2,ptr:0,cnt:1}")));
        assertEquals(json("{mode:2,ptr:0,cnt:1}"), ur4.getScanMode().getJSONObject("data"));
        // Scan mode 2 from word 0 for one word reports user 1111.
        assertEquals("1111", ur4.startSingle().getJSONObject("data").getString("user"));
        assertAnswer(0, "success", ur4.setFastID(json("{fastID:true}")));
        assertAnswer(0, "success", ur4.setTagFocus(json("{tagFocus:true}")));
        // Fast ID and tag focus can be set but not read back here, unlike on USBModule.
        assertAnswer(-1, "Not support", ur4.getFastID());
        assertAnswer(-1, "Not support", ur4.getTagFocus());
        assertTrue(ur4.getTemperature().get("data") instanceof Integer);
        assertTrue(ur4.getUhfVersion().getString("data").length() > 0);
    }

    @Test
    public void aRefusedPowerNamesItsAntenna() throws Exception {
        connect();
        Answers set = new Answers();
        // Power is a per-antenna array; antenna 1's 40 is refused and the message names that
        // antenna.
        ur4.setPower(JSON.parseArray("[{ant:1,power:40},{ant:2,power:25}]"), set);
        assertAnswer(-1, "ant [1] setPower fail", set.next());
        Answers get = new Answers();
        ur4.getPower(get);
        // Antenna 2 took 25 even though antenna 1 failed before it, and the other antennas stay at
        // 30.
        assertEquals(JSON.parseArray("[{ant:1,power:30},{ant:2,power:25},{ant:3,power:30},{ant:4,power:30}]"),
                get.next().getJSONArray("data"));
    }

    @Test
    public void antennasAreEnabledAndReadBack() throws Exception {
        connect();
        assertAnswer(0, "success", ur4.setAntEnable(JSON.parseArray("[{ant:4,enable:false}]")));
        // ant 9 is refused with the offending entry in the message; antenna 1 still reads back
        // enabled, so the call's earlier entry did not take effect.
        assertAnswer(-1, "params error:{\"ant\":9,\"enable\":true}", ur4.setAntEnable(JSON.parseArray("[{ant:1,enable:false},{ant:9,enable:true}]")));
        assertEquals(JSON.parseArray("[{ant:1,enable:true},{ant:2,enable:true},{ant:3,enable:true},{ant:4,enable:false}]"),
                ur4.getAntEnable().getJSONArray("data"));
    }
}
