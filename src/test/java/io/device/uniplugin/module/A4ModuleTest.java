/*
 * Drives A4Module against the two-tag field set up by the base class and checks the exact code and
 * msg of each answer. Every test starts from a module opened in openA4. The status callback given
 * to open keeps receiving connection states afterwards, while startRFID and setPower answer
 * through their own Answers callbacks, read in order with next(). The tests go from connection
 * through inventory, tag memory, lock and kill, and settings to per-antenna power and enable and
 * device information.
 */
package io.device.uniplugin.module;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import org.junit.Before;
import org.junit.Test;

import io.device.uniplugin.ModuleTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class A4ModuleTest extends ModuleTestBase {
    private A4Module a4;
    /**
     * Kept for the whole test so that the connection states open sends later can be read in order.
     */
    private Answers status;

    @Before
    public void openA4() throws Exception {
        a4 = module(A4Module.class);
        status = new Answers();
        // open answers at once. The connecting and connected states arrive on status afterwards
        // and stay queued in tests that never read them.
        assertAnswer(0, "A4 open success", a4.open(status));
    }

    /**
     * Sets the given antenna powers, then reads every antenna back. The set must answer success,
     * or the test stops here before any get.
     */
    private JSONArray powerAfter(String antArray) throws Exception {
        Answers set = new Answers();
        a4.setPower(JSON.parseArray(antArray), set);
        assertAnswer(0, "success", set.next());
        Answers get = new Answers();
        a4.getPower(get);
        // getPower answers with a JSONArray of {ant,power} objects under data.
        return get.next().getJSONArray("data");
    }

    @Test
    public void openReportsConnectingThenConnectedAndCloseDisconnects() throws Exception {
        // The states must come in this order: 2 for connecting, then 1 for connected.
        assertAnswer(2, "A4 connecting", status.next());
        assertAnswer(1, "A4 connected", status.next());
        // A second open while connected is refused with -1.
        assertAnswer(-1, "A4 already open", a4.open(status));

        assertAnswer(0, "success", a4.close());
        // close answers success directly; the disconnected state, code 0, then arrives through the
        // status callback registered by open.
        assertAnswer(0, "A4 disconnected", status.next());
        // After close, each call answers with its own wording: "not connected" for link calls,
        // "not opened" for close and "not open" for startRFID.
        assertAnswer(-1, "A4 is not connected", a4.getRFLink());
        assertAnswer(-1, "A4 is not opened", a4.close());
        Answers scan = new Answers();
        a4.startRFID(scan);
        // startRFID has no return value, so even its refusal is read from the callback.
        assertAnswer(-1, "A4 is not open", scan.next());
    }

    @Test
    public void inventoryGivesTagsOnceAndContinuously() throws Exception {
        // With no filter set, a single inventory reports EPC1, the first tag of the field.
        assertEquals(EPC1, a4.startSingle().getJSONObject("data").getString("epc"));
        Answers scan = new Answers();
        a4.startRFID(scan);
        // The first answer only acknowledges the start. Later answers are tag batches under data,
        // and EPC2 appearing shows that the whole field is read.
        assertAnswer(0, "success", scan.next());
        assertTrue(scan.next().getJSONArray("data").toJSONString().contains(EPC2));
        Answers again = new Answers();
        a4.startRFID(again);
        // Starting while already running is not an error: the new callback gets code 0 with its
        // own message.
        assertAnswer(0, "inventory is running", again.next());
        assertAnswer(0, "success", a4.stopRFID());
    }

    @Test
    public void tagsReadJustBeforeStopRFIDAreStillSent() throws Exception {
        Answers scan = new Answers();
        a4.startRFID(scan);
        assertAnswer(0, "success", scan.next());
        // The pause lets the inventory read tags. The batch checked after stopRFID shows that tags
        // read before the stop are still delivered.
        Thread.sleep(100);
        a4.stopRFID();
        assertTrue(scan.next().getJSONArray("data").toJSONString().contains(EPC1));
    }

    @Test
    public void filterAndTagMemoryWork() throws Exception {
        // Filters take banks 1-3 only, while readData and writeData accept 0-3, as the bank 4
        // check below shows.
        assertAnswer(-1, "Parameter bank required range: 1-3", a4.setFilter(json("{bank:0,ptr:32,cnt:0}")));
        // Bank 1 from bit 32 for 96 bits covers the 24 hex digits of EPC2, so a single inventory
        // now finds EPC2 instead of EPC1.
        assertAnswer(0, "success", a4.setFilter(json("{bank:1,ptr:32,cnt:96,data:'" + EPC2 + "'}")));
        assertEquals(EPC2, a4.startSingle().getJSONObject("data").getString("epc"));
        // cnt 0 clears the filter, so later steps see the whole field again.
        assertAnswer(0, "success", a4.setFilter(json("{bank:1,ptr:32,cnt:0}")));

        // One word, four hex digits, of user memory (bank 3) is written on the tag that FILTER2
        // picks and then read back.
        assertAnswer(0, "success", a4.writeData(json("{accessPwd:'00000000',bank:3,ptr:0,cnt:1,data:'0BAD'," + FILTER2 + "}")));
        assertEquals("0BAD", a4.readData(json("{accessPwd:'00000000',bank:3,ptr:0,cnt:1," + FILTER2 + "}")).getString("data"));
        assertAnswer(0, "success", a4.writeData(json("{accessPwd:'00000000',bank:3,ptr:0,cnt:1,data:'BEEF'}")));
        // Without filter fields, the unfiltered read returns the word the unfiltered write just
        // stored.
        assertEquals("BEEF", a4.readData(json("{accessPwd:'00000000',bank:3,ptr:0,cnt:1}")).getString("data"));
        // Leaving out accessPwd gives the generic params error, not a message that names the
        // field.
        assertAnswer(-1, "params error", a4.readData(json("{bank:3,ptr:0,cnt:1}")));
        assertAnswer(-1, "Parameter bank required range: 0-3", a4.writeData(json("{accessPwd:'00000000',bank:4,ptr:0,cnt:1,data:'0BAD'}")));
        // An empty filterData is a filter error even when no other filter field is given.
        assertAnswer(-1, "filter params error", a4.readData(json("{accessPwd:'00000000',bank:3,ptr:0,cnt:1,filterData:''}")));
    }

    @Test
    public void lockAndKillActOnTheChosenTag() throws Exception {
        // Reserved memory, bank 0, words 0-3 of EPC2: the kill password 87654321 goes in the first
        // two words and the access password 12345678 in the next two.
        assertAnswer(0, "success", a4.writeData(json("{accessPwd:'00000000',bank:0,ptr:0,cnt:4,data:'8765432112345678'," + FILTER2 + "}")));
        // The lock uses the access password just written. After it, the write below with the old
        // password fails on that tag.
        assertAnswer(0, "success", a4.lockTag(json("{accessPwd:'12345678',lockBank:[4],lockMode:1," + FILTER2 + "}")));
        assertAnswer(-1, "fail", a4.writeData(json("{accessPwd:'00000000',bank:3,ptr:0,cnt:1,data:'0BAD'," + FILTER2 + "}")));
        // An empty lockBank array is a params error.
        assertAnswer(-1, "params error", a4.lockTag(json("{accessPwd:'12345678',lockBank:[],lockMode:1}")));

        assertAnswer(0, "success", a4.killTag(json("{accessPwd:'87654321'," + FILTER2 + "}")));
        // The kill password set above works once; the same kill repeated then answers fail.
        assertAnswer(-1, "fail", a4.killTag(json("{accessPwd:'87654321'," + FILTER2 + "}")));
        assertAnswer(-1, "params error", a4.killTag(json("{}")));
    }

    @Test
    public void settingsAreKeptAndReadBack() throws Exception {
        assertAnswer(0, "success", a4.setFrequencyMode(json("{freMode:3}")));
        assertEquals(3, (int) a4.getFrequencyMode().getInteger("data"));
        assertAnswer(0, "success", a4.setProtocol(json("{protocol:2}")));
        assertEquals(2, (int) a4.getProtocol().getInteger("data"));
        assertAnswer(0, "success", a4.setRFLink(json("{mode:1}")));
        assertEquals(1, (int) a4.getRFLink().getInteger("data"));
        assertAnswer(0, "success", a4.setSession(json("{sessionId:3,target:1}")));
        // The session comes back as an object equal to the one that was set.
        assertEquals(json("{sessionId:3,target:1}"), a4.getSession().getJSONObject("data"));
        assertAnswer(0, "success", a4.setScanMode(json("{mode:1}")));
        // Scan mode 1 makes a single inventory report the TID as well, here TID1 of the first tag.
        assertEquals(TID1, a4.startSingle().getJSONObject("data").getString("tid"));
        assertAnswer(-1, "mode must be 0, 1 or 2", a4.setScanMode(json("{mode:3}")));
        // On this reader the FastID and TagFocus setters succeed, but their getters answer Not
        // support.
        assertAnswer(0, "success", a4.setFastID(json("{fastID:true}")));
        assertAnswer(0, "success", a4.setTagFocus(json("{tagFocus:false}")));
        assertAnswer(-1, "Not support", a4.getFastID());
        assertAnswer(-1, "Not support", a4.getTagFocus());
    }

    @Test
    public void powerIsSetAndReadPerAntenna() throws Exception {
        JSONArray powers = powerAfter("[{ant:1,power:20},{ant:2,power:25}]");
        // Antennas left out of the list keep power 30, and the get always lists all four antennas.
        assertEquals(JSON.parseArray("[{ant:1,power:20},{ant:2,power:25},{ant:3,power:30},{ant:4,power:30}]"), powers);

        Answers refused = new Answers();
        a4.setPower(JSON.parseArray("[{ant:1,power:10},{ant:3,power:40}]"), refused);
        // 40 is refused for ant 3, and the message names that antenna. Ant 1's 10 from the same
        // list is still applied, as the last read shows.
        assertAnswer(-1, "ant [3] setPower fail", refused.next());
        Answers bad = new Answers();
        a4.setPower(JSON.parseArray("[{ant:5,power:10}]"), bad);
        // Ant 5 is outside the four antennas; the message quotes the offending entry as compact
        // JSON.
        assertAnswer(-1, "params error:{\"ant\":5,\"power\":10}", bad.next());
        assertEquals(10, (int) powerAfter("[{ant:2,power:25}]").getJSONObject(0).getInteger("power"));
    }

    @Test
    public void oneBadAntennaEntryRejectsTheWholeList() throws Exception {
        assertAnswer(0, "success", a4.setAntEnable(JSON.parseArray("[{ant:2,enable:false}]")));
        // The ant 3 entry is valid, but {ant:1} lacks enable, so nothing is applied and ant 3
        // reads back enabled below.
        assertAnswer(-1, "params error:{\"ant\":1}", a4.setAntEnable(JSON.parseArray("[{ant:3,enable:false},{ant:1}]")));
        assertEquals(JSON.parseArray("[{ant:1,enable:true},{ant:2,enable:false},{ant:3,enable:true},{ant:4,enable:true}]"),
                a4.getAntEnable().getJSONArray("data"));
    }

    @Test
    public void deviceInformationAndSignals() throws Exception {
        // Only types and non-empty strings are checked here, not particular values.
        assertTrue(a4.getTemperature().get("data") instanceof Integer);
        assertTrue(a4.getUhfVersion().getString("data").length() > 0);
        assertTrue(a4.getHardwareVersion().getString("data").length() > 0);
        assertAnswer(0, "success", a4.buzzer());
        assertAnswer(0, "success", a4.led());
    }
}
