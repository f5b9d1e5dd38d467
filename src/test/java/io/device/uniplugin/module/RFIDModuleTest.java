/*
 * Exercises RFIDModule's JSON-in, JSON-out calls against the reader held by App, checking each
 * answer's code and message. Most tests first call powerOn, which runs init through an Answers
 * callback and expects code 0 "success"; calls that need a powered reader come only after it.
 * Continuous inventory is checked by taking tag batches from the Answers given to startScan, so
 * those tests depend on timing: sleeps give a scan time to read tags, or to fall silent after
 * stopScan. Filter, memory, lock and kill tests chain writes and reads on the same tags, so their
 * steps must keep their order.
 */
package io.device.uniplugin.module;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;

import io.device.uniplugin.App;
import io.device.uniplugin.ModuleTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RFIDModuleTest extends ModuleTestBase {
    /**
     * Created anew before every test by createModule.
     */
    private RFIDModule rfid;

    @Before
    public void createModule() throws Exception {
        rfid = module(RFIDModule.class);
    }

    /**
     * Powers the reader through init and fails the test unless the first callback answer is code 0
     * "success"; a repeated init answers differently, as the first test shows.
     */
    private void powerOn() throws Exception {
        Answers answers = new Answers();
        rfid.init(answers);
        assertAnswer(0, "success", answers.next());
    }

    /**
     * Pulls the epc string out of an answer's data object; if data is absent, as on a failed
     * inventory, getJSONObject gives null and getString then throws NullPointerException.
     */
    private static String epc(JSONObject answer) {
        return answer.getJSONObject("data").getString("epc");
    }

    /**
     * Lets tests pass readData options as JSON text.
     */
    private JSONObject read(String option) {
        return rfid.readData(json(option));
    }

    /**
     * Lets tests pass writeData options as JSON text.
     */
    private JSONObject write(String option) {
        return rfid.writeData(json(option));
    }

    @Test
    public void initPowersOnOnceAndFreePowersOff() throws Exception {
        powerOn();
        // A second init on a powered reader does not power it again: it answers code 0 with
        // "RFIDModule init success" instead of "success", and the reader stays on.
        Answers again = new Answers();
        rfid.init(again);
        assertAnswer(0, "RFIDModule init success", again.next());
        assertTrue(App.getInstance().getReader().isPowerOn());

        // free answers success, and the reader's power flag then reads false.
        assertAnswer(0, "success", rfid.free());
        assertFalse(App.getInstance().getReader().isPowerOn());
    }

    @Test
    public void startSingleGivesATagOfTheFieldOrFail() throws Exception {
        powerOn();
        // With no filter set, a single inventory reports EPC1.
        assertEquals(EPC1, epc(rfid.startSingle()));
        field();
        // After field(), a single inventory answers -1 "fail" instead of a tag.
        assertAnswer(-1, "fail", rfid.startSingle());
    }

    @Test
    public void startScanSendsTagBatchesUntilStopScan() throws Exception {
        // startScan before init is refused through the callback, not by an exception.
        Answers early = new Answers();
        rfid.startScan(early);
        assertAnswer(-1, "please init RFID first", early.next());

        powerOn();
        Answers scan = new Answers();
        rfid.startScan(scan);
        // The first callback answer only confirms the start; tag batches follow as later answers
        // whose data is an array.
        assertAnswer(0, "success", scan.next());
        String batch = scan.next().getJSONArray("data").toJSONString();
        // batch is passed as the message so a failing check shows the array it saw.
        assertTrue(batch, batch.contains(EPC1) && batch.contains(EPC2));

        assertAnswer(0, "success", rfid.stopScan());
        // Batches already queued when stopScan returned are drained after 100 ms; a further 300 ms
        // with nothing new shows no batch arrives once scanning has stopped.
        Thread.sleep(100);
        while (!scan.isEmpty()) {
            scan.next();
        }
        Thread.sleep(300);
        assertTrue(scan.isEmpty());
    }

    @Test
    public void tagsReadJustBeforeStopScanAreStillSent() throws Exception {
        powerOn();
        Answers scan = new Answers();
        rfid.startScan(scan);
        assertAnswer(0, "success", scan.next());
        // Tags read in the 100 ms before stopScan must still arrive as a batch after it, so a stop
        // delivers what was read instead of dropping it.
        Thread.sleep(100);
        rfid.stopScan();
        assertTrue(scan.next().getJSONArray("data").toJSONString().contains(EPC1));
    }

    @Test
    public void filterLimitsSingleAndContinuousInventory() throws Exception {
        powerOn();
        // Filters on EPC memory (bank 1) from bit 32 for 96 bits with EPC2's value, so only the
        // EPC2 tag should answer.
        assertAnswer(0, "success", rfid.setFilter(json("{bank:1,ptr:32,cnt:96,data:'" + EPC2 + "'}")));
        assertEquals(EPC2, epc(rfid.startSingle()));

        Answers scan = new Answers();
        rfid.startScan(scan);
        // Skips the start confirmation; the next answer is the first batch.
        scan.next();
        JSONArray batch = scan.next().getJSONArray("data");
        rfid.stopScan();
        // Every tag in the batch must be EPC2, showing the filter also limits continuous scans.
        for (int i = 0; i < batch.size(); i++) {
            assertEquals(EPC2, batch.getJSONObject(i).getString("epc"));
        }

        // A filter with cnt 0 and empty data is accepted, and single inventory returns EPC1 again.
        assertAnswer(0, "success", rfid.setFilter(json("{bank:1,ptr:32,cnt:0,data:''}")));
        assertEquals(EPC1, epc(rfid.startSingle()));
    }

    @Test
    public void setFilterRefusesBadParameters() throws Exception {
        powerOn();
        // Each bad filter is refused: bank 0 is outside 1-3, data missing, data not hex, a
        // negative ptr (generic "params error"), and a null option.
        assertAnswer(-1, "Parameter bank required range: 1-3", rfid.setFilter(json("{bank:0,ptr:32,cnt:8,data:'30'}")));
        assertAnswer(-1, "Parameter data can't be empty", rfid.setFilter(json("{bank:1,ptr:32,cnt:8}")));
        assertAnswer(-1, "Parameter data must be hex string", rfid.setFilter(json("{bank:1,ptr:32,cnt:8,data:'3G'}")));
        assertAnswer(-1, "params error", rfid.setFilter(json("{bank:1,ptr:-1,cnt:8,data:'30'}")));
        assertAnswer(-1, "params can not be null", rfid.setFilter(null));
    }

    @Test
    public void writtenDataIsReadBack() throws Exception {
        powerOn();
        // Writes two words (cnt 2, so eight hex digits) to user memory from word 1, then reads
        // three words from word 0: word 0 still holds 1111 and words 1-2 hold 1234 and 5678,
        // giving 111112345678.
        assertAnswer(0, "success", write("{accessPwd:'00000000',bank:3,ptr:1,cnt:2,data:'12345678'}"));
        assertEquals("111112345678", read("{accessPwd:'00000000',bank:3,ptr:0,cnt:3}").getString("data"));
    }

    @Test
    public void filteredReadAndWriteActOnTheMatchingTag() throws Exception {
        powerOn();
        // With FILTER2 the write goes to the tag that filter matches; an unfiltered read of the
        // same word still returns 1111, so the tag an unfiltered call reaches was left alone.
        assertAnswer(0, "success", write("{accessPwd:'00000000',bank:3,ptr:0,cnt:1,data:'0BAD'," + FILTER2 + "}"));
        assertEquals("0BAD", read("{accessPwd:'00000000',bank:3,ptr:0,cnt:1," + FILTER2 + "}").getString("data"));
        assertEquals("1111", read("{accessPwd:'00000000',bank:3,ptr:0,cnt:1}").getString("data"));
    }

    @Test
    public void readAndWriteRefuseBadParameters() throws Exception {
        powerOn();
        // Missing accessPwd, missing data and non-hex data all give the generic error; for memory
        // access bank 4 is outside 0-3, a wider range than setFilter's 1-3.
        assertAnswer(-1, "params error", read("{bank:3,ptr:0,cnt:1}"));
        assertAnswer(-1, "params error", write("{bank:3,ptr:0,cnt:1,data:'0BAD'}"));
        assertAnswer(-1, "params error", write("{accessPwd:'00000000',bank:3,ptr:0,cnt:1,data:'XBAD'}"));
        assertAnswer(-1, "Parameter bank required range: 0-3", read("{accessPwd:'00000000',bank:4,ptr:0,cnt:1}"));
        assertAnswer(-1, "Parameter bank required range: 0-3", write("{accessPwd:'00000000',bank:4,ptr:0,cnt:1,data:'0BAD'}"));
        // A filter whose filterData is empty is refused as a filter error, not treated as no
        // filter.
        String emptyFilter = "filterBank:1,filterPtr:32,filterCnt:96,filterData:''";
        assertAnswer(-1, "filter params error", read("{accessPwd:'00000000',bank:3,ptr:0,cnt:1," + emptyFilter + "}"));
        assertAnswer(-1, "filter params error", write("{accessPwd:'00000000',bank:3,ptr:0,cnt:1,data:'0BAD'," + emptyFilter + "}"));
    }

    @Test
    public void aFailedReadAnswersWithoutData() throws Exception {
        powerOn();
        // Reading from word 100 fails, and the answer then carries no data value at all.
        assertNull(read("{accessPwd:'00000000',bank:3,ptr:100,cnt:1}").get("data"));
    }

    @Test
    public void lockedTagRefusesWritesWithoutItsAccessPassword() throws Exception {
        powerOn();
        // Words 2-3 of bank 0 hold the access password, set here to 12345678 so the lock below can
        // use it.
        assertAnswer(0, "success", write("{accessPwd:'00000000',bank:0,ptr:2,cnt:2,data:'12345678'}"));
        assertAnswer(0, "success", rfid.lockTag(json("{accessPwd:'12345678',lockBank:[4],lockMode:1}")));

        // Once locked, a user-memory write with 00000000 fails while the same write with the new
        // password succeeds.
        assertAnswer(-1, "fail", write("{accessPwd:'00000000',bank:3,ptr:0,cnt:1,data:'0BAD'}"));
        assertAnswer(0, "success", write("{accessPwd:'12345678',bank:3,ptr:0,cnt:1,data:'0BAD'}"));
    }

    @Test
    public void permanentLockRefusesEveryWriteAndEveryUnlock() throws Exception {
        powerOn();
        // After a lockMode 3 lock, user-memory writes fail and a lockMode 0 call on the same bank
        // is refused too, so the lock cannot be undone.
        assertAnswer(0, "success", rfid.lockTag(json("{accessPwd:'00000000',lockBank:[4],lockMode:3}")));
        assertAnswer(-1, "fail", write("{accessPwd:'00000000',bank:3,ptr:0,cnt:1,data:'0BAD'}"));
        assertAnswer(-1, "fail", rfid.lockTag(json("{accessPwd:'00000000',lockBank:[4],lockMode:0}")));
        // A write to bank 1 still succeeds; the lock does not reach that bank.
        assertAnswer(0, "success", write("{accessPwd:'00000000',bank:1,ptr:2,cnt:1,data:'0BAD'}"));
    }

    @Test
    public void lockTagRefusesBadParameters() throws Exception {
        powerOn();
        // lockTag needs both lockBank and accessPwd; filterData without the other filter fields is
        // a filter error.
        assertAnswer(-1, "params error", rfid.lockTag(json("{accessPwd:'00000000',lockMode:1}")));
        assertAnswer(-1, "params error", rfid.lockTag(json("{lockBank:[4],lockMode:1}")));
        assertAnswer(-1, "filter params error", rfid.lockTag(json("{accessPwd:'00000000',lockBank:[4],lockMode:1,filterData:'30'}")));
    }

    @Test
    public void killTagWithItsKillPasswordRemovesItFromTheField() throws Exception {
        powerOn();
        // Killing with 00000000 fails, and so does a wrong password once words 0-1 of bank 0, the
        // kill password, hold 87654321.
        assertAnswer(-1, "fail", rfid.killTag(json("{accessPwd:'00000000'}")));
        assertAnswer(0, "success", write("{accessPwd:'00000000',bank:0,ptr:0,cnt:2,data:'87654321'}"));
        assertAnswer(-1, "fail", rfid.killTag(json("{accessPwd:'11111111'}")));

        // The right kill password removes the tag, so the next single inventory reports EPC2.
        assertAnswer(0, "success", rfid.killTag(json("{accessPwd:'87654321'}")));
        assertEquals(EPC2, epc(rfid.startSingle()));
    }

    @Test
    public void filteredKillActsOnTheMatchingTag() throws Exception {
        powerOn();
        // Kill password and kill both go through FILTER2; a filter for EPC2 then finds no tag, so
        // FILTER2 had matched the EPC2 tag.
        assertAnswer(0, "success", write("{accessPwd:'00000000',bank:0,ptr:0,cnt:2,data:'87654321'," + FILTER2 + "}"));
        assertAnswer(0, "success", rfid.killTag(json("{accessPwd:'87654321'," + FILTER2 + "}")));
        assertAnswer(0, "success", rfid.setFilter(json("{bank:1,ptr:32,cnt:96,data:'" + EPC2 + "'}")));
        assertAnswer(-1, "fail", rfid.startSingle());
    }

    @Test
    public void settingsAreKeptAndReadBack() throws Exception {
        // Settings cannot be set before init; after powerOn each set is read back by its getter.
        assertAnswer(-1, "fail", rfid.setSession(json("{sessionId:2,target:1}")));
        powerOn();
        assertAnswer(0, "success", rfid.setFrequencyMode(json("{freMode:4}")));
        assertEquals(4, (int) rfid.getFrequencyMode().getInteger("data"));
        assertAnswer(0, "success", rfid.setPower(json("{power:20}")));
        // Power 40 is refused and the earlier 20 stays in effect.
        assertAnswer(-1, "fail", rfid.setPower(json("{power:40}")));
        assertEquals(20, (int) rfid.getPower().getInteger("data"));
        assertAnswer(0, "success", rfid.setProtocol(json("{protocol:1}")));
        assertEquals(1, (int) rfid.getProtocol().getInteger("data"));
        assertAnswer(0, "success", rfid.setRFLink(json("{mode:2}")));
        assertEquals(2, (int) rfid.getRFLink().getInteger("data"));
        assertAnswer(0, "success", rfid.setSession(json("{sessionId:2,target:1}")));
        assertEquals(json("{sessionId:2,target:1}"), rfid.getSession().getJSONObject("data"));
        assertAnswer(0, "success", rfid.setFastID(json("{fastID:true}")));
        assertAnswer(0, "success", rfid.setTagFocus(json("{tagFocus:true}")));
        // setTagFocus without a tagFocus value is a params error.
        assertAnswer(-1, "params error", rfid.setTagFocus(json("{}")));
    }

    @Test
    public void scanModeChoosesWhatEachTagReports() throws Exception {
        powerOn();
        // Scan mode 1 adds a tid to each tag report but no user field.
        assertAnswer(0, "success", rfid.setScanMode(json("{mode:1}")));
        JSONObject tag = rfid.startSingle().getJSONObject("data");
        assertEquals(TID1, tag.getString("tid"));
        assertNull(tag.get("user"));

        // Scan mode 2 also reports cnt words of user memory from word ptr: words 1-2 give
        // 22223333, and getScanMode returns the same three values.
        assertAnswer(0, "success", rfid.setScanMode(json("{mode:2,ptr:1,cnt:2}")));
        assertEquals("22223333", rfid.startSingle().getJSONObject("data").getString("user"));
        assertEquals(json("{mode:2,ptr:1,cnt:2}"), rfid.getScanMode().getJSONObject("data"));
    }

    @Test
    public void setScanModeRefusesBadParameters() throws Exception {
        powerOn();
        // Mode 2 needs both ptr and cnt; mode 5 is refused with the allowed values.
        assertAnswer(-1, "params error", rfid.setScanMode(json("{mode:2,ptr:0}")));
        assertAnswer(-1, "mode should be 0, 1 or 2", rfid.setScanMode(json("{mode:5}")));
    }

    @Test
    public void versionsAndTemperatureComeFromTheReader() throws Exception {
        powerOn();
        // Only non-empty version strings and an Integer temperature are checked, not exact values.
        assertTrue(rfid.getUhfVersion().getString("data").length() > 0);
        assertTrue(rfid.getHardwareVersion().getString("data").length() > 0);
        assertAnswer(0, "success", rfid.getTemperature());
        assertTrue(rfid.getTemperature().get("data") instanceof Integer);
    }
}
