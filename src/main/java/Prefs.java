import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Persists the purchased-mode flags as record 1 of a record store of their own.
 */
public class Prefs {
	String storeName = "prefs77";

	RecordStore store;

	/**
	 * Answers -1 while nothing is stored yet.
	 */
	public int loadFlags() {
		int flags = -1;
		try {
			store = RecordStore.openRecordStore(storeName, false);
			byte[] data = store.getRecord(1);
			flags = new DataInputStream(new ByteArrayInputStream(data)).readInt();
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println("no flags stored");
		}
		return flags;
	}

	/**
	 * Writes record 1, adding it on the first save.
	 */
	public void saveFlags(int flags) {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		try {
			new DataOutputStream(byteOut).writeInt(flags);
			byte[] data = byteOut.toByteArray();
			store = RecordStore.openRecordStore(storeName, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println("save flags error");
		}
	}
}
