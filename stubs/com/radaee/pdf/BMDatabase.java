/* Stand-in for the PDF library the app links with (not available): the bookmark database. Keeps
 * named page bookmarks per document in its own simple file format (DataOutputStream), loaded on
 * open and saved after every change. */
package com.radaee.pdf;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class BMDatabase {

	private static final int MAGIC = 0x424D4442; // "BMDB"
	private static final int VERSION = 1;

	private static class Item {
		String name;
		int page;

		Item(String name, int page) {
			this.name = name;
			this.page = page;
		}
	}

	private String m_path = null;
	/** Document name to its items, in page order. */
	private LinkedHashMap<String, ArrayList<Item>> m_recs = null;
	/** Open record handle to document name. */
	private HashMap<Long, String> m_handles = null;
	private long m_nextHandle = 1;

	/**
	 * Loads the file, or creates it empty when missing. Parent folders are not created. Returns
	 * false when the file cannot be read or created.
	 */
	public boolean OpenOrCreate(String path) {
		Close();
		if (path==null) return false;
		LinkedHashMap<String, ArrayList<Item>> recs = new LinkedHashMap<String, ArrayList<Item>>();
		File file = new File(path);
		if (file.exists()) {
			if (!load(file, recs)) return false;
			m_path = path;
			m_recs = recs;
		} else {
			m_path = path;
			m_recs = recs;
			if (!save()) {
				m_path = null;
				m_recs = null;
				return false;
			}
		}
		m_handles = new HashMap<Long, String>();
		return true;
	}

	public void Close() {
		m_path = null;
		m_recs = null;
		m_handles = null;
	}

	/**
	 * Returns a handle to the record of this document, creating an empty one for a new name.
	 * Returns 0 when the database is not open.
	 */
	public long RecOpen(String docName) {
		if (m_recs==null) return 0;
		if (docName==null) docName = "";
		if (!m_recs.containsKey(docName)) {
			m_recs.put(docName, new ArrayList<Item>());
			save();
		}
		long rec = m_nextHandle++;
		m_handles.put(rec, docName);
		return rec;
	}

	public int RecGetCount(long rec) {
		ArrayList<Item> items = items(rec);
		return items==null ? 0 : items.size();
	}

	public String RecItemGetName(long rec, int index) {
		Item item = item(rec, index);
		return item==null ? null : item.name;
	}

	public int RecItemGetPage(long rec, int index) {
		Item item = item(rec, index);
		return item==null ? -1 : item.page;
	}

	/**
	 * Inserts after any items on the same or earlier pages, so the items stay in page order.
	 */
	public boolean RecItemInsert(long rec, String name, int page) {
		ArrayList<Item> items = items(rec);
		if (items==null || name==null) return false;
		int idx = 0;
		while (idx<items.size() && items.get(idx).page<=page) idx++;
		items.add(idx, new Item(name, page));
		return save();
	}

	public boolean RecItemRemove(long rec, int index) {
		ArrayList<Item> items = items(rec);
		if (items==null || index<0 || index>=items.size()) return false;
		items.remove(index);
		return save();
	}

	public void RecClose(long rec) {
		if (m_handles!=null) m_handles.remove(rec);
	}

	private ArrayList<Item> items(long rec) {
		if (m_handles==null) return null;
		String name = m_handles.get(rec);
		if (name==null) return null;
		return m_recs.get(name);
	}

	private Item item(long rec, int index) {
		ArrayList<Item> items = items(rec);
		if (items==null || index<0 || index>=items.size()) return null;
		return items.get(index);
	}

	private static boolean load(File file, LinkedHashMap<String, ArrayList<Item>> recs) {
		DataInputStream in = null;
		try {
			in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			if (file.length()==0) return true;
			if (in.readInt()!=MAGIC || in.readInt()!=VERSION) return false;
			int nRecs = in.readInt();
			for (int r = 0; r < nRecs; r++) {
				String docName = in.readUTF();
				int nItems = in.readInt();
				ArrayList<Item> items = new ArrayList<Item>();
				for (int i = 0; i < nItems; i++) {
					String name = in.readUTF();
					int page = in.readInt();
					items.add(new Item(name, page));
				}
				recs.put(docName, items);
			}
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			try {if (in!=null) in.close();} catch (Exception e) {}
		}
	}

	private boolean save() {
		if (m_path==null || m_recs==null) return false;
		DataOutputStream out = null;
		try {
			out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(m_path)));
			out.writeInt(MAGIC);
			out.writeInt(VERSION);
			out.writeInt(m_recs.size());
			for (java.util.Map.Entry<String, ArrayList<Item>> rec : m_recs.entrySet()) {
				out.writeUTF(rec.getKey());
				out.writeInt(rec.getValue().size());
				for (Item item : rec.getValue()) {
					out.writeUTF(item.name);
					out.writeInt(item.page);
				}
			}
			out.close();
			out = null;
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			try {if (out!=null) out.close();} catch (Exception e) {}
		}
	}
}
