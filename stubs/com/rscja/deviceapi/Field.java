/*
 * Stand-in for what the readers face, which no package serves: the tags in front of the antenna,
 * the Bluetooth readers in range and the barcodes under the scanner. It is read from the text
 * file named by the system property "field" (default stubs/field.txt), one thing a line:
 *   tag <EPC> <TID> <USER>   (hex; TID and USER may be left out)
 *   ble <MAC>
 *   barcode <text>           (read in turn, each once)
 * A new file name gives a new field; the same one keeps what was written to, locked or killed.
 */
package com.rscja.deviceapi;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

final class Field {
    private static Field current;
    private static String currentPath;

    final List<Tag> tags = new CopyOnWriteArrayList<>();
    final Set<String> bluetoothMacs = new CopyOnWriteArraySet<>();
    final Queue<String> barcodes = new ConcurrentLinkedQueue<>();

    static synchronized Field get() {
        String path = System.getProperty("field", "stubs/field.txt");
        if (!path.equals(currentPath)) {
            current = load(path);
            currentPath = path;
        }
        return current;
    }

    private static Field load(String path) {
        Field field = new Field();
        List<String> lines;
        try {
            lines = Files.readAllLines(Paths.get(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (String line : lines) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("tag")) {
                field.tags.add(new Tag(words[1], words.length > 2 ? words[2] : "", words.length > 3 ? words[3] : ""));
            } else if (words[0].equals("ble")) {
                field.bluetoothMacs.add(words[1].toUpperCase(Locale.ROOT));
            } else if (words[0].equals("barcode")) {
                field.barcodes.add(line.trim().substring("barcode".length()).trim());
            }
        }
        return field;
    }

    /**
     * A Gen2 tag's memory, a hex string per bank: 0 reserved (kill password, access password, two
     * words each), 1 EPC (CRC word, PC word, EPC), 2 TID, 3 USER. A word is 4 hex digits.
     */
    static final class Tag {
        private final StringBuilder[] banks = new StringBuilder[4];
        /** Lock state of kill password, access password, EPC, TID, USER (lockable fields 0-4). */
        private final boolean[] locked = new boolean[5];
        private final boolean[] permanent = new boolean[5];

        Tag(String epc, String tid, String user) {
            banks[0] = new StringBuilder("0000000000000000");
            banks[1] = new StringBuilder("0000" + String.format("%04X", epc.length() / 4 << 11) + epc.toUpperCase(Locale.ROOT));
            banks[2] = new StringBuilder(tid.toUpperCase(Locale.ROOT));
            banks[3] = new StringBuilder(user.toUpperCase(Locale.ROOT));
            updateCrc();
        }

        synchronized String epc() {
            int words = Integer.parseInt(banks[1].substring(4, 8), 16) >>> 11;
            return banks[1].substring(8, Math.min(banks[1].length(), 8 + words * 4));
        }

        synchronized String bank(int bank) {
            return banks[bank].toString();
        }

        synchronized String killPassword() {
            return banks[0].substring(0, 8);
        }

        /** A zero access password opens the tag to anyone; any other must be given. */
        synchronized boolean opens(String accessPwd) {
            String own = banks[0].substring(8, 16);
            return own.equals("00000000") || own.equalsIgnoreCase(accessPwd);
        }

        /** cnt words from word ptr of a bank, or null when they are not all there. */
        synchronized String read(int bank, int ptr, int cnt) {
            if (bank < 0 || bank > 3 || ptr < 0 || cnt <= 0 || (ptr + cnt) * 4 > banks[bank].length()) {
                return null;
            }
            return banks[bank].substring(ptr * 4, (ptr + cnt) * 4);
        }

        synchronized boolean write(int bank, int ptr, int cnt, String data) {
            if (read(bank, ptr, cnt) == null || data.length() < cnt * 4) {
                return false;
            }
            // A permanently locked field takes no writes at all; in the reserved bank words 0-1
            // are the kill password (field 0) and words 2-3 the access password (field 1).
            for (int word = ptr; word < ptr + cnt; word++) {
                int field = bank == 0 ? word / 2 : bank + 1;
                if (locked[field] && permanent[field]) {
                    return false;
                }
            }
            banks[bank].replace(ptr * 4, (ptr + cnt) * 4, data.substring(0, cnt * 4).toUpperCase(Locale.ROOT));
            if (bank == 1 && ptr + cnt > 1) {
                updateCrc();
            }
            return true;
        }

        /** True when bits ptr to ptr+cnt of the bank equal the first cnt bits of data. */
        synchronized boolean matches(int bank, int ptr, int cnt, String data) {
            if (cnt == 0) {
                return true;
            }
            if (bank < 0 || bank > 3 || ptr < 0 || data == null || ptr + cnt > banks[bank].length() * 4
                    || cnt > data.length() * 4) {
                return false;
            }
            for (int i = 0; i < cnt; i++) {
                if (bit(banks[bank], ptr + i) != bit(data, i)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Applies a Gen2 lock payload: bits 19-10 are the mask, 9-0 the action, two bits a field
         * (lock, then permanent), kill password first. A permanent field refuses any change.
         */
        synchronized boolean lock(int payload) {
            for (int pass = 0; pass < 2; pass++) {
                for (int field = 0; field < 5; field++) {
                    int lockBit = 9 - 2 * field;
                    int permBit = 8 - 2 * field;
                    boolean maskLock = (payload >> (lockBit + 10) & 1) == 1;
                    boolean maskPerm = (payload >> (permBit + 10) & 1) == 1;
                    boolean newLock = maskLock ? (payload >> lockBit & 1) == 1 : locked[field];
                    boolean newPerm = maskPerm ? (payload >> permBit & 1) == 1 : permanent[field];
                    if (pass == 0 && permanent[field] && (newLock != locked[field] || !newPerm)) {
                        return false;
                    }
                    if (pass == 1) {
                        locked[field] = newLock;
                        permanent[field] = newPerm;
                    }
                }
            }
            return true;
        }

        private void updateCrc() {
            String pcAndEpc = banks[1].substring(4);
            int crc = 0xFFFF;
            for (int i = 0; i + 1 < pcAndEpc.length(); i += 2) {
                crc ^= Integer.parseInt(pcAndEpc.substring(i, i + 2), 16) << 8;
                for (int b = 0; b < 8; b++) {
                    crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
                }
                crc &= 0xFFFF;
            }
            banks[1].replace(0, 4, String.format("%04X", ~crc & 0xFFFF));
        }

        private static int bit(CharSequence hex, int index) {
            return Character.digit(hex.charAt(index / 4), 16) >> (3 - index % 4) & 1;
        }
    }
}
