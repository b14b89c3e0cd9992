/*
 * Persists the settings and four page buffers in the MIDP record store SettingDbMTH, which is
 * created if it does not exist. Records use fixed IDs: 1 holds five setting bytes, 2 to 5 hold
 * page buffers A to D, and 6 holds the encoded index value. load either seeds an empty store from
 * the current Settings values or copies the stored records into Settings. save writes Settings
 * back into the same IDs, and close releases the store.
 */
package prilavel.com;

import javax.microedition.rms.RecordStore;

public final class SettingStore
{
    private RecordStore store;
    /**
     * Five bytes in the order font index, page style, layout type, sound, vibration. load and save
     * both use this order.
     */
    private byte[] settings;
    private MBook book;
    
    public SettingStore(final MBook book) {
        this.settings = new byte[] { 0, 0, 0, 0, 0 };
        this.book = book;
        try {
            this.store = RecordStore.openRecordStore("SettingDbMTH", true);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Overwrites an existing record in place. Returns false, after printing the trace, when the ID
     * does not exist or the write fails.
     */
    private boolean writeRecord(final byte[] array, final int n) {
        try {
            this.store.setRecord(n, array, 0, array.length);
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
    
    /**
     * Returns null when the record cannot be read.
     */
    private byte[] readRecord(final int n) {
        byte[] record = null;
        try {
            record = this.store.getRecord(n);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return record;
    }
    
    public final void load() {
        // A one-byte placeholder stands in for a null page buffer, because a record is always
        // written from an array here.
        final byte[] array = { 0 };
        try {
            // An empty store means first run. The six records are added in this order so they get
            // IDs 1 to 6, which every read and write in this class relies on.
            if (this.store.getNumRecords() == 0) {
                this.settings[0] = Settings.fontIndex;
                this.settings[1] = Settings.pageStyle;
                this.settings[2] = Settings.layoutType;
                this.settings[3] = Settings.sound;
                this.settings[4] = Settings.vibration;
                this.store.addRecord(this.settings, 0, this.settings.length);
                byte[] dataA;
                if (Settings.pageBufferA == null) {
                    dataA = array;
                }
                else {
                    dataA = Settings.pageBufferA;
                }
                this.store.addRecord(dataA, 0, dataA.length);
                byte[] dataB;
                if (Settings.pageBufferB == null) {
                    dataB = array;
                }
                else {
                    dataB = Settings.pageBufferB;
                }
                this.store.addRecord(dataB, 0, dataB.length);
                byte[] dataC;
                if (Settings.pageBufferC == null) {
                    dataC = array;
                }
                else {
                    dataC = Settings.pageBufferC;
                }
                this.store.addRecord(dataC, 0, dataC.length);
                byte[] dataD;
                if (Settings.pageBufferD == null) {
                    dataD = array;
                }
                else {
                    dataD = Settings.pageBufferD;
                }
                this.store.addRecord(dataD, 0, dataD.length);
                final byte[] encodeIndex = ImageUtil.encodeIndex(Settings.indexValue);
                this.store.addRecord(encodeIndex, 0, encodeIndex.length);
            }
            else {
                this.settings = this.readRecord(1);
                final byte[] record = this.readRecord(2);
                // A one-byte record is read as the placeholder for no buffer, so a buffer of
                // exactly one byte also comes back as null.
                if (record == null || record.length == 1) {
                    Settings.pageBufferA = null;
                }
                else {
                    Settings.pageBufferA = record;
                }
                final byte[] record2 = this.readRecord(3);
                if (record2 == null || record2.length == 1) {
                    Settings.pageBufferB = null;
                }
                else {
                    Settings.pageBufferB = record2;
                }
                final byte[] record3 = this.readRecord(4);
                if (record3 == null || record3.length == 1) {
                    Settings.pageBufferC = null;
                }
                else {
                    Settings.pageBufferC = record3;
                }
                final byte[] record4 = this.readRecord(5);
                if (record4 == null || record4.length == 1) {
                    Settings.pageBufferD = null;
                }
                else {
                    Settings.pageBufferD = record4;
                }
                final byte[] record5 = this.readRecord(6);
                // Record 6 must hold at least two bytes for this read.
                Settings.indexValue = (short)(record5[0] * 127 + record5[1]);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // These copies run after the try block, so they also happen after a caught exception. On
        // first run they write back the same values that were just stored.
        Settings.fontIndex = this.settings[0];
        Settings.pageStyle = this.settings[1];
        Settings.layoutType = this.settings[2];
        Settings.sound = this.settings[3];
        Settings.vibration = this.settings[4];
    }
    
    public final void save() {
        // The same one-byte placeholder as in load, so a null array comes back as null.
        final byte[] array = { 0 };
        this.settings[0] = Settings.fontIndex;
        this.settings[1] = Settings.pageStyle;
        this.settings[2] = Settings.layoutType;
        this.settings[3] = Settings.sound;
        this.settings[4] = Settings.vibration;
        // Records 1 to 6 must already exist, so save depends on a prior load having seeded the
        // store. A failing write is printed, and the remaining records are still written.
        this.writeRecord(this.settings, 1);
        byte[] dataA;
        if (Settings.pageBufferA != null) {
            dataA = Settings.pageBufferA;
        }
        else {
            dataA = array;
        }
        this.writeRecord(dataA, 2);
        byte[] dataB;
        if (Settings.pageBufferB != null) {
            dataB = Settings.pageBufferB;
        }
        else {
            dataB = array;
        }
        this.writeRecord(dataB, 3);
        byte[] dataC;
        if (Settings.pageBufferC == null) {
            dataC = array;
        }
        else {
            dataC = Settings.pageBufferC;
        }
        this.writeRecord(dataC, 4);
        byte[] dataD;
        if (Settings.pageBufferD == null) {
            dataD = array;
        }
        else {
            dataD = Settings.pageBufferD;
        }
        this.writeRecord(dataD, 5);
        this.writeRecord(ImageUtil.encodeIndex(Settings.indexValue), 6);
    }
    
    /**
     * Writes nothing itself; call save first to persist changes.
     */
    public final void close() {
        try {
            this.store.closeRecordStore();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
