/*
 * Stand-in for the reader SDK, which no package serves: what every kind of UHF reader does, with
 * the tags of Field in front of its antenna. Each reader kind is a small subclass. A reader works
 * only while CONNECTED; otherwise a call gives null, false or -1. Versions, temperature and battery
 * are this stand-in's own constants.
 */
package com.rscja.deviceapi;

import android.content.Context;

import com.rscja.deviceapi.entity.AntennaPowerEntity;
import com.rscja.deviceapi.entity.AntennaState;
import com.rscja.deviceapi.entity.Gen2Entity;
import com.rscja.deviceapi.entity.InventoryModeEntity;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.enums.AntennaEnum;
import com.rscja.deviceapi.interfaces.ConnectionStatus;
import com.rscja.deviceapi.interfaces.ConnectionStatusCallback;
import com.rscja.deviceapi.interfaces.KeyEventCallback;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Each reader kind shares this class's state: the filter, the settings, and the buffer that the
 * background inventory rounds fill and readTagFromBuffer drains. Antenna enables, session, target,
 * fast ID, tag focus, frequency, protocol, link and beep are only stored and read back. No tag
 * read depends on them, whereas a real reader applies them to its hardware, so turning every
 * antenna off here still finds every tag.
 */
public abstract class RFIDWithUHFBase {
    private volatile ConnectionStatus status = ConnectionStatus.DISCONNECTED;
    private volatile ConnectionStatusCallback<Object> statusCallback;
    private volatile KeyEventCallback keyEventCallback;

    private int filterBank = 1;
    private int filterPtr;
    private int filterCnt;
    private String filterData = "";

    private int power = 30;
    private final int[] antennaPower = {30, 30, 30, 30};
    private final boolean[] antennaEnable = {true, true, true, true};
    private int frequencyMode;
    private int protocol;
    private int rfLink;
    private int session;
    private int target;
    private int mode;
    private int userOffset;
    private int userLength;
    private boolean fastID;
    private boolean tagFocus;
    private boolean beep = true;
    protected boolean reportRssi = true;

    private final Queue<UHFTAGInfo> buffer = new ConcurrentLinkedQueue<>();
    protected volatile boolean inventorying;

    // ---- connection ----

    public boolean init(Context context) {
        if (status != ConnectionStatus.CONNECTED) {
            setStatus(ConnectionStatus.CONNECTING);
            setStatus(ConnectionStatus.CONNECTED);
        }
        return true;
    }

    public boolean free() {
        inventorying = false;
        setStatus(ConnectionStatus.DISCONNECTED);
        return true;
    }

    public ConnectionStatus getConnectStatus() {
        return status;
    }

    public void setConnectionStatusCallback(ConnectionStatusCallback<Object> callback) {
        statusCallback = callback;
    }

    protected void setStatus(ConnectionStatus newStatus) {
        if (status == newStatus) {
            return;
        }
        status = newStatus;
        ConnectionStatusCallback<Object> callback = statusCallback;
        if (callback != null) {
            callback.getStatus(newStatus, null);
        }
    }

    protected boolean connected() {
        return status == ConnectionStatus.CONNECTED;
    }

    // ---- inventory ----

    public UHFTAGInfo inventorySingleTag() {
        Field.Tag tag = firstTag(filterBank, filterPtr, filterCnt, filterData);
        return tag == null ? null : tagInfo(tag);
    }

    /** Starts inventory rounds: every 50 ms each tag that passes the filter is read again. */
    public synchronized boolean startInventoryTag() {
        if (!connected() || inventorying) {
            return false;
        }
        buffer.clear();
        inventorying = true;
        Thread rounds = new Thread(new Runnable() {
            @Override
            public void run() {
                while (inventorying) {
                    for (Field.Tag tag : Field.get().tags) {
                        if (tag.matches(filterBank, filterPtr, filterCnt, filterData)) {
                            buffer.add(tagInfo(tag));
                        }
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "inventory rounds");
        rounds.setDaemon(true);
        rounds.start();
        return true;
    }

    public UHFTAGInfo readTagFromBuffer() {
        return buffer.poll();
    }

    public boolean stopInventory() {
        if (!connected()) {
            return false;
        }
        inventorying = false;
        return true;
    }

    public boolean setFilter(int bank, int ptr, int cnt, String data) {
        if (!connected() || bank < 1 || bank > 3 || ptr < 0 || cnt < 0
                || (cnt > 0 && (data == null || data.length() * 4 < cnt))) {
            return false;
        }
        filterBank = bank;
        filterPtr = ptr;
        filterCnt = cnt;
        filterData = data;
        return true;
    }

    private synchronized UHFTAGInfo tagInfo(Field.Tag tag) {
        String tid = mode >= 1 ? tag.bank(2) : null;
        String user = mode == 2 ? tag.read(3, userOffset, userLength) : null;
        // RSSI comes from the set power, not from the tag: at power 30 every tag reports "-60.00",
        // and at power 10 it reports "-80.00". A real reader reports the strength it measured for
        // each tag.
        String rssi = reportRssi ? String.format(Locale.ROOT, "%.2f", power - 90.0) : null;
        return new UHFTAGInfo(tag.epc(), tid, user, rssi);
    }

    private Field.Tag firstTag(int bank, int ptr, int cnt, String data) {
        if (!connected()) {
            return null;
        }
        for (Field.Tag tag : Field.get().tags) {
            if (tag.matches(bank, ptr, cnt, data)) {
                return tag;
            }
        }
        return null;
    }

    // ---- tag memory ----

    public String readData(String accessPwd, int bank, int ptr, int cnt) {
        return read(firstTag(filterBank, filterPtr, filterCnt, filterData), accessPwd, bank, ptr, cnt);
    }

    public String readData(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData,
                           int bank, int ptr, int cnt) {
        return read(firstTag(filterBank, filterPtr, filterCnt, filterData), accessPwd, bank, ptr, cnt);
    }

    public boolean writeData(String accessPwd, int bank, int ptr, int cnt, String data) {
        return write(firstTag(filterBank, filterPtr, filterCnt, filterData), accessPwd, bank, ptr, cnt, data);
    }

    public boolean writeData(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData,
                             int bank, int ptr, int cnt, String data) {
        return write(firstTag(filterBank, filterPtr, filterCnt, filterData), accessPwd, bank, ptr, cnt, data);
    }

    public boolean lockMem(String accessPwd, String lockCode) {
        return lock(firstTag(filterBank, filterPtr, filterCnt, filterData), accessPwd, lockCode);
    }

    public boolean lockMem(String accessPwd, int filterBank, int filterPtr, int filterCnt, String filterData,
                           String lockCode) {
        return lock(firstTag(filterBank, filterPtr, filterCnt, filterData), accessPwd, lockCode);
    }

    public boolean killTag(String killPwd) {
        return kill(firstTag(filterBank, filterPtr, filterCnt, filterData), killPwd);
    }

    public boolean killTag(String killPwd, int filterBank, int filterPtr, int filterCnt, String filterData) {
        return kill(firstTag(filterBank, filterPtr, filterCnt, filterData), killPwd);
    }

    /**
     * The Gen2 lock payload as hex, for banks 0 kill password, 1 access password, 2 EPC, 3 TID,
     * 4 USER and modes 0 unlock, 1 lock, 2 permanent unlock, 3 permanent lock; null for others.
     */
    public String generateLockCode(List<Integer> banks, int mode) {
        if (mode < 0 || mode > 3) {
            return null;
        }
        int payload = 0;
        for (Integer bank : banks) {
            if (bank == null || bank < 0 || bank > 4) {
                return null;
            }
            payload |= 3 << (18 - 2 * bank);
            payload |= (mode & 1) << (9 - 2 * bank);
            payload |= (mode >> 1) << (8 - 2 * bank);
        }
        return String.format("%06X", payload);
    }

    private static String read(Field.Tag tag, String accessPwd, int bank, int ptr, int cnt) {
        return tag != null && tag.opens(accessPwd) ? tag.read(bank, ptr, cnt) : null;
    }

    private static boolean write(Field.Tag tag, String accessPwd, int bank, int ptr, int cnt, String data) {
        return tag != null && tag.opens(accessPwd) && tag.write(bank, ptr, cnt, data);
    }

    private static boolean lock(Field.Tag tag, String accessPwd, String lockCode) {
        if (tag == null || lockCode == null || !tag.opens(accessPwd)) {
            return false;
        }
        return tag.lock(Integer.parseInt(lockCode, 16));
    }

    private static boolean kill(Field.Tag tag, String killPwd) {
        if (tag == null || tag.killPassword().equals("00000000") || !tag.killPassword().equalsIgnoreCase(killPwd)) {
            return false;
        }
        return Field.get().tags.remove(tag);
    }

    // ---- settings ----

    public boolean setPower(int power) {
        if (!connected() || power < 1 || power > 30) {
            return false;
        }
        this.power = power;
        return true;
    }

    public int getPower() {
        return connected() ? power : -1;
    }

    public boolean setAntennaPower(AntennaEnum ant, int power) {
        if (!connected() || power < 1 || power > 30) {
            return false;
        }
        antennaPower[ant.getValue() - 1] = power;
        return true;
    }

    public List<AntennaPowerEntity> getAntennaPower() {
        if (!connected()) {
            return null;
        }
        List<AntennaPowerEntity> list = new ArrayList<>();
        for (AntennaEnum ant : AntennaEnum.values()) {
            list.add(new AntennaPowerEntity(ant, antennaPower[ant.getValue() - 1]));
        }
        return list;
    }

    public boolean setANT(List<AntennaState> states) {
        if (!connected()) {
            return false;
        }
        for (AntennaState state : states) {
            antennaEnable[state.getAntennaName().getValue() - 1] = state.isEnable();
        }
        return true;
    }

    public List<AntennaState> getANT() {
        List<AntennaState> list = new ArrayList<>();
        for (AntennaEnum ant : AntennaEnum.values()) {
            list.add(new AntennaState(ant, antennaEnable[ant.getValue() - 1]));
        }
        return list;
    }

    public boolean setFrequencyMode(int frequencyMode) {
        if (connected()) {
            this.frequencyMode = frequencyMode;
        }
        return connected();
    }

    public int getFrequencyMode() {
        return connected() ? frequencyMode : -1;
    }

    public boolean setProtocol(int protocol) {
        if (connected()) {
            this.protocol = protocol;
        }
        return connected();
    }

    public int getProtocol() {
        return connected() ? protocol : -1;
    }

    public boolean setRFLink(int rfLink) {
        if (connected()) {
            this.rfLink = rfLink;
        }
        return connected();
    }

    public int getRFLink() {
        return connected() ? rfLink : -1;
    }

    public Gen2Entity getGen2() {
        if (!connected()) {
            return null;
        }
        Gen2Entity gen2 = new Gen2Entity();
        gen2.setQuerySession(session);
        gen2.setQueryTarget(target);
        return gen2;
    }

    public boolean setGen2(Gen2Entity gen2) {
        if (!connected() || gen2 == null) {
            return false;
        }
        session = gen2.getQuerySession();
        target = gen2.getQueryTarget();
        return true;
    }

    public boolean setEPCMode() {
        return setMode(0, 0, 0);
    }

    public boolean setEPCAndTIDMode() {
        return setMode(1, 0, 0);
    }

    public boolean setEPCAndTIDUserMode(int userOffset, int userLength) {
        return setMode(2, userOffset, userLength);
    }

    private synchronized boolean setMode(int mode, int userOffset, int userLength) {
        if (!connected()) {
            return false;
        }
        this.mode = mode;
        this.userOffset = userOffset;
        this.userLength = userLength;
        return true;
    }

    public synchronized InventoryModeEntity getEPCAndTIDUserMode() {
        return connected() ? new InventoryModeEntity(mode, userOffset, userLength) : null;
    }

    public boolean setFastID(boolean fastID) {
        if (connected()) {
            this.fastID = fastID;
        }
        return connected();
    }

    public int getFastID() {
        return connected() ? (fastID ? 1 : 0) : -1;
    }

    public boolean setTagFocus(boolean tagFocus) {
        if (connected()) {
            this.tagFocus = tagFocus;
        }
        return connected();
    }

    public int getTagfocus() {
        return connected() ? (tagFocus ? 1 : 0) : -1;
    }

    public boolean setBeep(boolean beep) {
        if (connected()) {
            this.beep = beep;
        }
        return connected();
    }

    // ---- device ----

    public int getTemperature() {
        return connected() ? 35 : -1;
    }

    public int getBattery() {
        return connected() ? 87 : -1;
    }

    public String getVersion() {
        return connected() ? "UHF-1.0.0-standin" : null;
    }

    public String getHardwareVersion() {
        return connected() ? "HW-1.0-standin" : null;
    }

    public String getSTM32Version() {
        return connected() ? "MB-1.0.0-standin" : null;
    }

    /** The next barcode of the field as bytes, or null when none is left. */
    public byte[] scanBarcodeToBytes() {
        String barcode = connected() ? Field.get().barcodes.poll() : null;
        return barcode == null ? null : barcode.getBytes(StandardCharsets.UTF_8);
    }

    public void setKeyEventCallback(KeyEventCallback callback) {
        keyEventCallback = callback;
    }

    /** The trigger key pressed and let go, as the host example does with its key line. */
    public void pressKey(int keyCode) {
        KeyEventCallback callback = keyEventCallback;
        if (connected() && callback != null) {
            callback.onKeyDown(keyCode);
            callback.onKeyUp(keyCode);
        }
    }
}
