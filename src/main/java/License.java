/*
 * Keeps the game's data between runs in one record of the RMS store: the constructor reads record
 * 1 when the store has any records, and save() writes the same fields back, replacing record 1 or
 * adding it when the store is empty. Reading and writing must stay field for field in the same
 * order: status, musicOn, selected, nextId, name, then for each of the ten table places a score, a
 * name, a sendable flag and an id. hasFreeSpace checks the store on its own. Every RMS or stream
 * failure is swallowed, so fields not yet read keep their defaults.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Данные, которые игра хранит между запусками в RMS: принято ли
 * соглашение, звук, таблица рекордов и очередь рекламы.
 */
public class License {

    /**
     * The constructor, save and hasFreeSpace all open this store; under a different name they
     * would open a new, empty store and no longer find earlier saves.
     */
    protected static final String storeName = "cosmobar";

    protected byte      status   = 0;
    protected boolean   musicOn  = true;
    /**
     * scores, names, sendable and ids are parallel arrays: the same index in each describes one
     * place of the record table.
     */
    protected int[]     scores   = new int[10];
    protected String[]  names    = new String[10];
    protected boolean[] sendable = new boolean[10];
    protected short[]   ids      = new short[10];
    protected short     nextId   = 1;
    protected String    name     = "";
    protected byte      selected = 0;
    /**
     * count is set again on every start, since save does not write it.
     */
    protected byte      count    = (byte) GameData.adTexts.length;

    // true if the saved data is there already or there is room for it
    protected static boolean hasFreeSpace() {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            // An existing record counts as room, because save then replaces it with setRecord; an
            // empty store needs at least App.dataSize bytes free, so 1000 bytes available against
            // a dataSize of 2048 gives false.
            boolean free = (store.getNumRecords() > 0)
              || (store.getSizeAvailable() >= App.dataSize);
            store.closeRecordStore();
            return free;
        } catch (Exception e) {
            // Failing to open or create the store also reports no room.
            return false;
        }
    }

    public License() {
        // Names start as "" so that they are never null, even with no record or a read that fails
        // partway, and save's writeUTF can still write every one.
        for (int i = 0; i < names.length; i++) names[i] = "";
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            // An empty store means a first start, and every field keeps its default.
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(
                  new ByteArrayInputStream(store.getRecord(1)));
                status = in.readByte();
                musicOn = in.readBoolean();
                selected = in.readByte();
                nextId = in.readShort();
                name = in.readUTF();
                // A record with fewer than ten entries ends in an EOFException, caught below; the
                // entries read before it keep their new values and the rest keep their defaults.
                for (int i = 0; i < scores.length; i++) {
                    scores[i] = in.readInt();
                    names[i] = in.readUTF();
                    sendable[i] = in.readBoolean();
                    ids[i] = in.readShort();
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    protected void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(status);
            out.writeBoolean(musicOn);
            out.writeByte(selected);
            out.writeShort(nextId);
            out.writeUTF(name);
            for (int i = 0; i < scores.length; i++) {
                out.writeInt(scores[i]);
                out.writeUTF(names[i]);
                out.writeBoolean(sendable[i]);
                out.writeShort(ids[i]);
            }
            // The whole record is built in memory before the store is opened.
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            // Overwriting record 1 when any record exists keeps a single record in the store
            // rather than adding one on each save.
            if (store.getNumRecords() > 0) store.setRecord(1, data, 0, data.length);
            else store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
