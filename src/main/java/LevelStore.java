/*
 * Keeps game progress in a record store named by storeName with two records: record 1 holds eight
 * ints, gateBits then seven scores, and record 2 holds 2250 bytes of custom map cells. The
 * constructor creates both records when the store is missing, so the load and save methods can
 * address them by the fixed ids 1 and 2. Each method opens the store, reads or writes one record
 * and closes it again; exceptions are caught and only logged, leaving loads with zero-filled
 * entries and saves with the old record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class LevelStore {
	String storeName = "game77";

	RecordStore store, spareStore;

	byte cellByte, zeroByte, spareByte;

	ByteArrayOutputStream byteOut;

	DataOutputStream dataOut;

	ByteArrayInputStream byteIn;

	DataInputStream dataIn;

	/**
	 * Tests for the store by opening it without create; only a thrown exception leads to building
	 * it.
	 */
	public LevelStore() {
		try {
			store = RecordStore.openRecordStore(storeName, false);
			if (store != null)
				store.closeRecordStore();
		} catch (Exception ex0) {
			// store missing: create record 1 (progress) and record 2 (board)
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream outStream = new DataOutputStream(byteStream);
			try {
				store = RecordStore.openRecordStore(storeName, true);

				// A fresh record 1 starts with gateBits 1, so decodeGateFlags unlocks entries 0 to
				// 9 of level, followed by seven zero scores.
				outStream.writeInt(1);
				for (int j = 0; j < 7; ++j) {
					outStream.writeInt(0);
				}

				byte[] d = byteStream.toByteArray();
				store.addRecord(d, 0, d.length);
				d = null;
				// The buffer is reset so record 2 holds only the board bytes.
				byteStream.reset();

				outStream.flush();
				zeroByte = 0;
				for (int i = 0; i < 10 * 15 * 15; ++i) {
					outStream.writeByte(zeroByte);
				}
				d = byteStream.toByteArray();
				store.addRecord(d, 0, d.length);
				d = null;
				if (byteStream != null) {
					byteStream.close();
				}
				if (outStream != null) {
					outStream.close();
				}
				if (store != null) {
					store.closeRecordStore();
				}

			} catch (Exception ex1) {
				// Drop a half-made store, so the next start makes both records again
				try {
					store.closeRecordStore();
					RecordStore.deleteRecordStore(storeName);
				} catch (Exception ex2) {
				}
			}
		}
	}

	/**
	 * Reads eight ints from record 1; on any failure the entries not yet read stay 0.
	 */
	public int[] loadProgress() {
		int[] progress = new int[8];
		try {
			store = RecordStore.openRecordStore(storeName, true);
			byte[] record = store.getRecord(1);
			byteIn = new ByteArrayInputStream(record);
			dataIn = new DataInputStream(byteIn);
			for (int i = 0; i < progress.length; ++i) {
				progress[i] = dataIn.readInt();
			}
			if (byteOut != null) {
				byteOut.close();
			}
			if (dataOut != null) {
				dataOut.close();
			}
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			System.out.println("get level error");
		}
		return progress;
	}

	/**
	 * Reads 2250 bytes from record 2; on any failure the bytes not yet read stay 0.
	 */
	public byte[] loadBoard() {
		byte[] tileMarkers = new byte[10 * 15 * 15];

		try {
			store = RecordStore.openRecordStore(storeName, true);
			byte[] record = store.getRecord(2);
			byteIn = new ByteArrayInputStream(record);
			dataIn = new DataInputStream(byteIn);
			for (int i = 0; i < tileMarkers.length; ++i) {
				tileMarkers[i] = dataIn.readByte();
			}
			if (byteOut != null) {
				byteOut.close();
			}
			if (dataOut != null) {
				dataOut.close();
			}
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			System.out.println("get level error");
		}

		return tileMarkers;

	}

	/**
	 * Overwrites record 1 with progress.length ints; loadProgress reads back exactly eight, so
	 * callers pass eight.
	 */
	public void saveProgress(int[] progress) {
		byteOut = new ByteArrayOutputStream();
		dataOut = new DataOutputStream(byteOut);
		try {
			store = RecordStore.openRecordStore(storeName, true);
			for (int i = 0; i < progress.length; ++i) {
				dataOut.writeInt(progress[i]);
			}
			byte[] record = byteOut.toByteArray();
			store.setRecord(1, record, 0, record.length);
			if (byteOut != null) {
				byteOut.close();
			}
			if (dataOut != null) {
				dataOut.close();
			}
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
			System.out.println("save last level!");
		}
	}

	/**
	 * Overwrites record 2 with the bytes of a in order, so a must hold 2250 bytes for loadBoard to
	 * read a full board.
	 */
	public void saveBoard(byte[] a) {
		try {
			store = RecordStore.openRecordStore(storeName, true);
			byteOut = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(byteOut);
			for (int i = 0; i < a.length; ++i) {
				cellByte = a[i];
				dataOut.writeByte(cellByte);
			}
			byte[] record = byteOut.toByteArray();
			store.setRecord(2, record, 0, record.length);
			if (byteOut != null) {
				byteOut.close();
			}
			if (dataOut != null) {
				dataOut.close();
			}
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
			System.out.println("save last level!");
		}
	}

}
