package io.device.uniplugin;

import com.rscja.deviceapi.RFIDWithUHFA4;
import com.rscja.deviceapi.RFIDWithUHFBLE;
import com.rscja.deviceapi.RFIDWithUHFUART;
import com.rscja.deviceapi.RFIDWithUHFUR4;
import com.rscja.deviceapi.RFIDWithUHFUSB;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one object every module shares: one reader of each kind, created once, the flags that keep
 * each reader's inventory thread running, and a background executor for work off the calling
 * thread.
 */
public class App {
    private static App instance;

    private final RFIDWithUHFUART reader = new RFIDWithUHFUART();
    private final RFIDWithUHFA4 a4Reader = new RFIDWithUHFA4();
    private final RFIDWithUHFUR4 ur4Reader = new RFIDWithUHFUR4();
    private final RFIDWithUHFBLE bleReader = new RFIDWithUHFBLE();
    private final RFIDWithUHFUSB usbReader = new RFIDWithUHFUSB();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Set by a module when its inventory starts and cleared when it stops; the reader threads read
     * them on every pass, so they are volatile.
     */
    public volatile boolean inventoryFlag = false;
    public volatile boolean a4InventoryFlag = false;
    public volatile boolean bleInventoryFlag = false;
    public volatile boolean usbInventoryFlag = false;

    private App() {
    }

    public static synchronized App getInstance() {
        if (instance == null) {
            instance = new App();
        }
        return instance;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    public RFIDWithUHFUART getReader() {
        return reader;
    }

    public RFIDWithUHFA4 getA4Reader() {
        return a4Reader;
    }

    public RFIDWithUHFUR4 getUR4Reader() {
        return ur4Reader;
    }

    public RFIDWithUHFBLE getBleReader() {
        return bleReader;
    }

    public RFIDWithUHFUSB getUsbReader() {
        return usbReader;
    }

    public boolean freeReader() {
        return reader.free();
    }

    public boolean freeA4Reader() {
        return a4Reader.free();
    }

    public boolean freeBleReader() {
        return bleReader.free();
    }

    public boolean freeUsbReader() {
        return usbReader.free();
    }
}
