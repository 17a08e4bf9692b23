package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * One save record: the SaveableObjects write into it, save() keeps the bytes in the RecordStore
 * of the same name (save prefix + slot), and getBytes() reads that record back.
 */
public final class InputEvent {

	private String name;
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	/**
	 * Writes collect in buffer until save, which takes a snapshot of everything written so far.
	 */
	private DataOutputStream out = new DataOutputStream(buffer);

	public InputEvent(String name) {
		this.name = name;
	}

	public final void writeInt(int v) {
		try {
			out.writeInt(v);
		} catch (IOException e) {
			// Write errors are logged and swallowed, so the record may end up shorter than the
			// writer expects.
			ErrorLogger.logError(e);
		}
	}

	public final void writeShort(int v) {
		try {
			out.writeShort(v);
		} catch (IOException e) {
			ErrorLogger.logError(e);
		}
	}

	public final void writeByte(int v) {
		try {
			out.writeByte(v);
		} catch (IOException e) {
			ErrorLogger.logError(e);
		}
	}

	public final void writeBoolean(boolean v) {
		try {
			out.writeBoolean(v);
		} catch (IOException e) {
			ErrorLogger.logError(e);
		}
	}

	public final void writeUTF(String s) {
		try {
			out.writeUTF(s);
		} catch (IOException e) {
			ErrorLogger.logError(e);
		}
	}

	/**
	 * Stores everything written so far as the record, replacing the one saved before.
	 */
	public final void save() {
		byte[] data = buffer.toByteArray();
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			// Record ids start at 1. The first save adds record 1, and later saves overwrite it,
			// so the store keeps a single record.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			ErrorLogger.logError(e);
		}
	}

	/**
	 * The stored record; an empty array when there is none, so a reader meets end of file at once.
	 */
	public final byte[] getBytes() {
		try {
			// false means a read never creates a store. A missing store or record throws, and the
			// caller gets the empty array.
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			if (data != null) {
				return data;
			}
		} catch (Exception e) {
		}
		return new byte[0];
	}
}
