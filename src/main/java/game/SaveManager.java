/*
 * Keeps two MIDP record stores: saveStore holds three fixed settings records (vibration flag,
 * sound flag, slot), and settingsStore holds a downloaded key list as record 1 followed by one
 * downloaded data record per key. openStores must run first; it opens both stores and seeds the
 * settings records. loadGame either rebuilds the key-to-record map from data already stored
 * (commitIndex) or, when asked, downloads the key list and then a data file and stores each entry.
 * The keys array, keyPos and entryCount form a cursor that loadIndex fills and nextKey walks. The
 * buffer and dataOut pair is reused by every settings write.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class SaveManager {
    
    /**
     * Number of keys parsed by the last loadIndex; savedCount is later set to this plus one, for
     * the key-list record.
     */
    private int entryCount = 0;
    
    // Stores
    private RecordStore settingsStore = null;
    private RecordStore saveStore = null;    
    private String settingsStoreName = "sgdata";
    private String saveStoreName = "sgsave";
    
    // Record compilation
    private ByteArrayOutputStream buffer = null;    
    private DataOutputStream dataOut = null;    
    
    /**
     * Static, so shared by every instance; after a full load or rebuild it equals the number of
     * records in settingsStore (keys plus record 1).
     */
    private static int savedCount = 0;    
    private byte[] recordBytes = null;
    
    private String baseUrl = "http://downloads.example/mw/sg40/data";
    
    /**
     * Maps each key string to the Integer record id of its data in settingsStore.
     */
    private Hashtable keyIndex = null;
    /**
     * Used two ways: by the write helpers as the record id expected next in saveStore, and by
     * commitIndex as a running record id that starts at 1 for the key list.
     */
    int nextRecordId = 3;
    /**
     * Holds up to 40 keys; loadIndex fails if a newline-terminated key would become the 40th, so
     * only a final unterminated key can fill the last slot.
     */
    private String[] keys = null;
    /**
     * Read position of nextKey within keys; loadIndex resets it to 0.
     */
    private int keyPos = 0;
    /**
     * Content length and bytes received so far for the download in progress, used in the status
     * text.
     */
    public long downloadTotal = 0;
    public long downloadPos;
    /**
     * Derived from savedCount as it stands when the instance is created, so a fresh count of 0
     * gives -2.
     */
    public long recordOffset = savedCount - 2;
    /**
     * Counts data records added during downloads and is shown in the "Saving: " status.
     */
    public long recordsLoaded = 0;
    /**
     * Selected slot; persisted as saveStore record 3 and appended to the key-list and data file
     * names.
     */
    public int slot = 0;
    /**
     * Set through progress(): 1 when a download starts, 2 after the data file arrives, 0
     * otherwise.
     */
    public int progressStep = 0;
    public static boolean ready = false;
    
    /**
     * Settings are saved first so they survive the reset. Only the data store is deleted;
     * saveStore is closed and reopened with its three records intact. The result is whatever
     * openStores returns.
     */
    public final boolean resetAll() {
        this.saveSettings();
        this.keyIndex = null;
        this.nextRecordId = 3;        
        this.keys = null;
        this.keyPos = 0;
        this.downloadTotal = 0;
        this.downloadPos = 0;
        savedCount = 0;
        // savedCount was zeroed just above, so recordOffset becomes -2 here.
        this.recordOffset = savedCount - 2;
        this.recordsLoaded = 0;
        this.entryCount = 0;
        System.gc();
        // Both stores are closed before the delete because RMS refuses to delete a store that is
        // still open; a failed delete is ignored.
        this.closeStores();
        try {
            if (this.settingsStore != null) {
                RecordStore.deleteRecordStore(this.settingsStoreName);
                this.settingsStore = null;
            }
        } catch (Exception ex) {}
        this.saveStore = null;
        this.keyIndex = new Hashtable();
        System.gc();
        return this.openStores();
    }
    
    /**
     * Each close has its own try, so a failure on the first store still lets the second close. The
     * references are left unchanged.
     */
    public final void closeStores() {
        try {
            if (settingsStore != null) {
                settingsStore.closeRecordStore();
            }
        } catch (Exception ex) {}
        try {
            if (saveStore != null) {
                saveStore.closeRecordStore();
            }
        } catch (Exception ex) {}
    }
    
    /**
     * One stream pair is created here and reused by all write and update helpers, which reset the
     * buffer before and after each use.
     */
    public SaveManager() {
        this.keyIndex = new Hashtable();
        this.buffer = new ByteArrayOutputStream();
        this.dataOut = new DataOutputStream(this.buffer);
    }
    
    /**
     * Opens both stores, creating them if absent. saveStore must hold exactly 0 or 3 records. Any
     * other count, such as 2 after an interrupted first write, deletes and recreates it empty, and
     * an empty store is then seeded with defaults from GameManager and slot. Returns false on any
     * RecordStoreException.
     */
    public final boolean openStores() {
        try {
            // Open save store INDICES: 1=vibrationOn, 2=soundOn, 3=slot
            this.saveStore = RecordStore.openRecordStore(this.saveStoreName, true);
            this.settingsStore = RecordStore.openRecordStore(this.settingsStoreName, true);            
            
            int numRecords = this.saveStore.getNumRecords();
                        
            if (numRecords == 0 || numRecords == 3) {
                // Good to go                
            } else { // Unexpected record count, recreate the store
                this.saveStore.closeRecordStore();
                RecordStore.deleteRecordStore(this.saveStoreName);
                this.saveStore = RecordStore.openRecordStore(this.saveStoreName, true);
                numRecords = this.saveStore.getNumRecords();
            }
            
            // In a new store addRecord hands out ids 1, 2 and 3 in this order, matching the fixed
            // indices used by saveSettings and loadSettings.
            if (numRecords == 0) {
                // Fresh stores, initialize indices
                this.writeBooleanRecord(GameManager.vibrationOn); // 1
                this.writeBooleanRecord(GameManager.soundOn);   // 2
                this.writeByteRecord((byte)this.slot);                     // 3
            }
        } catch (RecordStoreException ex) {
            return false;
        }
        GameManager.lastStatus = "";
        return true;
    }
    
    /**
     * Returns 0 when the store is closed or null, because the exception is swallowed.
     */
    public final int recordCount(RecordStore r) {
        int num = 0;
        try {
            num += r.getNumRecords();
        } catch (Exception ex) {}
        return num;
    }
    
    /**
     * Rebuilds keyIndex from data already stored, assuming data records follow the key list in key
     * order. For example, 3 keys map to ids 2, 3 and 4, nextRecordId ends at 4, and the store must
     * then hold exactly 4 records. When loadIndex returns false the block is skipped and the
     * method still returns true.
     */
    private boolean commitIndex() {
        try {            
            if (this.loadIndex(this.slot)) {
                this.nextRecordId = 1; // Record 1 holds the key list
                String key = this.nextKey();                
                while (key != "" && key != null) {
                    this.nextRecordId++;
                    keyIndex.put(key, new Integer(this.nextRecordId));
                    key = this.nextKey();
                }
                
                // Confirm record count matches key count
                this.settingsStore.getNumRecords();
                if (this.nextRecordId != this.settingsStore.getNumRecords()) {
                    return false;
                }
                
                // Only the strings are released; the array and entryCount stay as they are.
                for (int i=0; i < this.keys.length; i++) {
                    this.keys[i] = null;
                }
                System.gc();
            }
        } catch (Exception ex) {
            return false;
        }
        // Adds one for the key-list record.
        SaveManager.savedCount = (this.entryCount + 1);
        return true;
    }
    
    /**
     * Progress reporting never aborts a load, because repaint failures are ignored.
     */
    private void progress(int value) {
        this.progressStep = value;
        try { GameManager.repaintCurrent();
        } catch (Exception ex) {}
    }
    
    /**
     * Returns true at once if stored data can be re-indexed. If that fails, everything is reset.
     * With download false it then returns true without fetching. Otherwise it downloads the key
     * list and then the data file, storing one record per entry.
     */
    public final boolean loadGame(boolean download) {
        try {
            // Check if already exists
            if (this.recordCount(this.settingsStore) > 1) {
                if (this.commitIndex() == true) {
                    return true;
                } else {
                    if (this.resetAll() == false) {
                        return false;
                    }
                }
            }

            // Ignore mode
            if (download == false) {
                return true;
            }

            try {
                // Download
                if (this.loadIndex(this.slot) == false) {
                    return false;
                }
                
                this.recordOffset = this.entryCount;
                // For slot 2 the name appended to baseUrl is "/sgp2.dat".
                byte[] file = this.download(this.baseUrl + "/sgp" + this.slot + ".dat");
                
                if (file == null || file.length <= 0) {
                    return false;
                }            
                
                this.progress(2);
                
                DataInputStream fileIn = null;
                
                try {
                    fileIn = new DataInputStream(new ByteArrayInputStream(file));
                    if (fileIn == null) {
                        return false;
                    }

                    GameManager.lastStatus = "Saving: ";

                    String nextKey = "";
                    int nextLength = 0;

                    // Each entry is a 4-byte big-endian length, a 32-byte key padded with zero
                    // bytes, then the payload. A 5-byte payload keyed "abc" takes 4 + 32 + 5 = 41
                    // bytes. The loop ends when readInt reaches the end of the data.
                    while (true) {                
                        try {                
                            nextLength = fileIn.readInt();
                            // The cursor advances once per entry, so entries must appear in
                            // key-list order. If the file has more entries than keys, nextKey
                            // returns null and the compareTo below throws, which returns false.
                            nextKey = this.nextKey();
                            String fileKey = "";
                            for (int i = 0; i < 32; i++) {
                                char c = (char)fileIn.readByte();
                                if (c != 0x00) {
                                    fileKey += c;
                                }                        
                            }
                            // Rejects a negative length, or one larger than the bytes left in the
                            // array, before allocating.
                            if (nextLength < 0 || nextLength > fileIn.available()) {
                                return false;
                            }
                            byte[] nextData = new byte[nextLength];
                            fileIn.read(nextData, 0, nextLength);                    
                            if (nextKey.compareTo(fileKey) != 0) {                        
                                return false;
                            }                    
                            // Each payload gets the id that addRecord assigns, and keyIndex
                            // records it under its key.
                            int newId = this.settingsStore.addRecord(nextData, 0, nextLength);
                            this.keyIndex.put(nextKey, new Integer(newId));
                            this.recordsLoaded++;
                            GameManager.lastStatus = "Saving: " + this.recordsLoaded;
                            nextData = null;
                            System.gc();
                            System.gc();
                            GameManager.repaintCurrent();
                        } catch (EOFException ioex) {
                            break;
                        } catch (OutOfMemoryError ex) {
                            this.recordBytes = null;
                            System.gc();     
                            return false;
                        } catch (Exception ex) {
                            return false;
                        }
                    }

                    SaveManager.savedCount = (this.entryCount + 1);
                
                } finally {
                    fileIn = null;
                    System.gc();
                }
            } catch (Exception ex) {
                return false;
            } finally {
                // Runs on every exit from the inner try, including early returns, to release the
                // key strings.
                for (int i=0; i < this.keys.length; i++) {
                    this.keys[i] = null;
                }            
                System.gc();
            }

        } catch (Exception ex) {
            this.progress(0);
            return false;
        }
        this.progress(0);
        return true;
    }
    
    /**
     * Reads the whole response into one array sized by the content length, in blocks of at most
     * 1024 bytes written at downloadPos. Returns null on a zero length or on any exception. The
     * status is shown in whole kilobytes: 3000 of 10240 bytes shows "Downloading: 2/10KB".
     */
    private byte[] download(String url) {            
        ContentConnection connection = null;
        byte[] data = null;
        try {
            // Open connection
            connection = (ContentConnection)Connector.open(url, Connector.READ_WRITE, true);           
            InputStream inStream = ((InputConnection)connection).openInputStream();
            long total = connection.getLength();            
            this.downloadPos = 0;
            this.downloadTotal = total;
            this.progress(1);
            // A content length of -1, meaning unknown, makes this allocation throw, so such
            // responses yield null through the catch below.
            data = new byte[(int)this.downloadTotal];
            int read = 0;
            int offset = 0;
            int bytesToGet = (int)total;
            if (bytesToGet == 0) return null;
            int block = 1024;
                
            // Read data
            while(bytesToGet > 0) {
                if (bytesToGet >= block) {
                    read = inStream.read(data, offset + (int)this.downloadPos, block);
                } else {
                    read = inStream.read(data, offset + (int)this.downloadPos, bytesToGet);
                }
                this.downloadPos += read;
                bytesToGet -= read;
                GameManager.setStatus("Downloading: " + (this.downloadPos / 1024) + "/" + (this.downloadTotal / 1024) + "KB");
                // Repaints only when the position lands on an exact multiple of 1024, as it does
                // after each full block.
                if (this.downloadPos % 1024 == 0) GameManager.repaintCurrent();
            }            
            GameManager.repaintCurrent();
            inStream.close();
            ((Connection)connection).close();            
            connection = null;
            System.gc();
            System.gc();
        } catch (Exception ex) {
            data = null; // In case partially downloaded
            System.gc();
        }
        // Closes the connection if an exception left it open; on success it is already null.
        try {
            if (connection != null) ((Connection)connection).close();
        } catch (Exception ex) {}
        return data;   
    }

    
    /**
     * If the data store is empty, the key list is downloaded and stored as its first record;
     * otherwise record 1 is read. Each byte is one character. A newline ends a key, a carriage
     * return is skipped, and a zero byte stops parsing. For example "a\r\nb\n" gives keys "a" and
     * "b" with entryCount 2. Returns false if the list cannot be fetched, stored or read, or if it
     * has too many keys.
     */
    private boolean loadIndex(int saveSlot) {
        this.progress(0);
        GameManager.repaintCurrent();
        byte[] file = null;
        // If needed download the file list, else read record 1 (always the file list)
        if (this.recordCount(this.settingsStore) == 0) {
            // For slot 1 the list is fetched from "/fl1.txt" under baseUrl.
            file = this.download(this.baseUrl + "/fl" + saveSlot + ".txt");        
            if (file == null) {
                return false;
            }
            try {
                this.settingsStore.addRecord(file, 0, file.length);
            } catch (Exception ex) {
                return false;
            }            
            this.progress(0);
        } else {
            file = this.readRecord(1, this.settingsStore);
        }
        if (file == null) return false;

        this.keys = null; // Just in case
        this.entryCount = 0;
        char c = 0x00;
        
        // Extract keys, one per line
        String key = "";
        if (this.keys == null) {
            this.keys = new String[40];
        }
        this.keys[this.entryCount] = "";
        int errorCount = 0;
        for (int i=0; i < file.length; i++) {
            c = (char)file[i];
            // A carriage return is skipped and a zero byte ends parsing, so only a newline stores
            // the key collected so far.
            if (c == '\r' || c == '\n' || c == 0x00) {
                if (c != '\n') {
                    if (c == 0x00) break;
                    continue;
                }
                this.keys[this.entryCount] = key;
                this.entryCount++;
                // Fails before writing past the 40-slot array.
                if (this.entryCount >= this.keys.length) {
                    return false;
                }
                this.keys[this.entryCount] = "";
                key = "";
            } else {
                key += c;
            }
        }
        // A last key with no newline after it still counts.
        if (key.length() > 0) {
            this.keys[this.entryCount] = key;
            this.entryCount++;
        }
        
        file = null;
        System.gc();
        this.keyPos = 0;        
        
        return true;
    }
    
    /**
     * Returns keys in parse order, and null once entryCount keys have been returned or when no
     * list is loaded.
     */
    private String nextKey() {
        if (this.keys != null) {
            if (this.keyPos < this.entryCount) {
                String nextKey = this.keys[this.keyPos];
                this.keyPos++;
                return nextKey;                
            } else {
                return null;
            }
        } else {
            return null;
        }
    }
        
    // Record commands
    
    private int writeByteRecord(byte value) {        
        // If the store already holds at least nextRecordId records, that record counts as present:
        // the id is returned and advanced without writing. Otherwise one byte is appended and
        // nextRecordId becomes the new id plus one. In a fresh store ids come out as 1, 2 and 3.
        // Returns -1 if writing fails.
        int num = this.nextRecordId;
        try {
            if (this.saveStore.getNumRecords() >= this.nextRecordId) { // Already exists
                this.nextRecordId++;
                return num;
            } else {
                num = -1;
            }           
            this.buffer.reset();
            this.dataOut.writeByte(value);
            this.dataOut.flush();
            this.recordBytes = this.buffer.toByteArray();            
            num = this.saveStore.addRecord(this.recordBytes, 0, this.recordBytes.length);            
            this.buffer.reset();
            this.recordBytes = null;
            if (num > 0) {
                this.nextRecordId = num + 1;
            }
        } catch (RecordStoreException ex) {
        } catch (IOException ex) {
        }
        return num;
    }
    
    /**
     * Same scheme as writeByteRecord; writeBoolean stores one byte, 1 for true and 0 for false.
     */
    private int writeBooleanRecord(boolean value) {
        int num = this.nextRecordId;
        try {
            if (this.saveStore.getNumRecords() >= this.nextRecordId) { // Already exists
                this.nextRecordId++;
                return num;
            } else {
                num = -1;
            }            
            this.buffer.reset();
            this.dataOut.writeBoolean(value);
            this.dataOut.flush();
            this.recordBytes = this.buffer.toByteArray();            
            num = this.saveStore.addRecord(this.recordBytes, 0, this.recordBytes.length);            
            this.buffer.reset();
            this.recordBytes = null;
            if (num > 0) {
                this.nextRecordId = num + 1;
            }
        } catch (RecordStoreException ex) {
        } catch (IOException ex) {
        }
        return num;
    }
    
    /**
     * Overwrites record index in place, treating ids as positions, so a store with fewer records
     * than index returns false without writing.
     */
    private boolean updateByteRecord(int index, byte value) {
        try {
            if (this.saveStore.getNumRecords() < index) { // Record missing
                return false;
            }
            this.buffer.reset();
            this.dataOut.writeByte(value);
            this.dataOut.flush();
            this.recordBytes = this.buffer.toByteArray();
            this.saveStore.setRecord(index, this.recordBytes, 0, this.recordBytes.length);
            this.buffer.reset();
            this.recordBytes = null;
            return true;
        } catch (RecordStoreException ex) {
        } catch (IOException ex) {
        }
        return false;
    }
    
    /**
     * Boolean form of updateByteRecord, with the same missing-record and error results.
     */
    private boolean updateBooleanRecord(int index, boolean value) {
        try {
            if (this.saveStore.getNumRecords() < index) { // Record missing
                return false;
            }
            this.buffer.reset();
            this.dataOut.writeBoolean(value);
            this.dataOut.flush();
            this.recordBytes = this.buffer.toByteArray();
            this.saveStore.setRecord(index, this.recordBytes, 0, this.recordBytes.length);
            this.buffer.reset();
            this.recordBytes = null;
            return true;
        } catch (RecordStoreException ex) {
        } catch (IOException ex) {
        }
        return false;
    }
    
    /**
     * getRecord copies into the 6-byte array that the stream already wraps, so the stream reads
     * the copied bytes. A missing record, or one longer than 6 bytes, returns -1.
     */
    private byte readByteRecord(int index) {
        try {
            byte[] record = new byte[6];
            ByteArrayInputStream b = new ByteArrayInputStream(record);
            DataInputStream d = new DataInputStream(b);
            this.saveStore.getRecord(index, record, 0);
            return d.readByte();
        } catch (Exception ex) {
            return -1;
        }
    }
    
    /**
     * Returns false for a missing or unreadable record, so a failed read and a stored false look
     * the same.
     */
    private boolean readBooleanRecord(int index) {
        try {
            byte[] record = new byte[6];
            ByteArrayInputStream b = new ByteArrayInputStream(record);
            DataInputStream d = new DataInputStream(b);
            this.saveStore.getRecord(index, record, 0);
            return d.readBoolean();
        } catch (Exception ex) {
            return false;
        }
    }
    
    /**
     * Return values are ignored, so a missing record is skipped without notice.
     */
    public final void saveSettings() {
        this.updateBooleanRecord(1, GameManager.vibrationOn);        
        this.updateBooleanRecord(2, GameManager.soundOn);
        this.updateByteRecord(3, (byte)this.slot);
    }
    
    /**
     * A failed slot read sets slot to -1.
     */
    public final void loadSettings() {
        boolean vibrationOn = this.readBooleanRecord(1);
        boolean soundOn = this.readBooleanRecord(2);
        this.slot = (int)this.readByteRecord(3);
        GameManager.vibrationOn = vibrationOn;
        GameManager.soundOn = soundOn;
    }
    
    /**
     * Resource names resolve through Object's class, so a name without a leading slash is looked
     * up relative to the java.lang package. The stream is copied in chunks of up to 32767 bytes
     * into a growing buffer. A missing resource makes the read throw, so null is returned.
     */
    public final byte[] readResource(String resource) {        
        InputStream s = null;
        try {
            Object o = new Object();
            Class c = o.getClass();
            s = c.getResourceAsStream(resource);
            DataInputStream isr = new DataInputStream(s);
            
            if (s != null) {
               o = null;
               c = null;
            }

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] bff = new byte[32767];
            int count;
            while ((count = isr.read(bff)) != -1) {
                bytes.write(bff, 0, count);
            }
            System.out.println("size:"+bytes.size());
            return bytes.toByteArray();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            try {
                if (s != null) s.close();
            } catch (Exception ex) {}
        }
    }
    
    /**
     * The caller owns and must close the returned stream; null means the resource was not found.
     */
    public final InputStream openResource(String resource) {        
        try {
            InputStream s = null;
            Object o = new Object();
            Class c = o.getClass();
            s = c.getResourceAsStream(resource);
            if (s != null) {
               o = null;
               c = null;
            }
            return s;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }                    
    }
    
    /**
     * Returns the record's bytes, or null for an invalid id, a closed store or a null store.
     */
    public final byte[] readRecord(int index, RecordStore r) {
        try {            
            byte[] record = r.getRecord(index);
            return record;
        } catch (Exception ex) {
            return null;
        }
    }

}
