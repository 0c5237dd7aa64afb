/* Stand-in for the PDF library the app links with (not available): the document class. It hands
 * the real work on to Apache PDFBox. */
package com.radaee.pdf;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

public class Document {

	/**
	 * Source of document bytes. read returns how many bytes were copied, 0 or less at the end.
	 */
	public interface PDFStream {
		int get_size();
		void seek(int position);
		int read(byte[] data);
	}

	/**
	 * One outline (bookmark) entry, with links to its first child and next sibling.
	 */
	public class Outline {
		private final PDOutlineItem m_item;

		private Outline(PDOutlineItem item) {
			m_item = item;
		}

		public String GetLabel() {
			String s = m_item.getTitle();
			return s==null ? "" : s;
		}

		/**
		 * 0-based page index of the destination, -1 when the entry has no page.
		 */
		public int GetDest() {
			if (m_doc==null) return -1;
			try {
				PDPage page = m_item.findDestinationPage(m_doc);
				if (page==null) return -1;
				return m_doc.getPages().indexOf(page);
			} catch (Exception e) {
				return -1;
			}
		}

		public Outline GetChild() {
			PDOutlineItem item = m_item.getFirstChild();
			return item==null ? null : new Outline(item);
		}

		public Outline GetNext() {
			PDOutlineItem item = m_item.getNextSibling();
			return item==null ? null : new Outline(item);
		}
	}

	private static final byte[] EOF_MARK = {'%', '%', 'E', 'O', 'F'};

	private PDDocument m_doc = null;
	private boolean m_bCanSave = false;

	public Document() {
	}

	/**
	 * Returns 0 on success, -1 for a missing file, -2 for data that is not a PDF, -3 for a wrong
	 * password. An empty password means none.
	 */
	public int Open(String path, String password) {
		Close();
		if (path==null) return -1;
		File file = new File(path);
		if (!file.isFile()) return -1;
		try {
			m_doc = Loader.loadPDF(file, password==null ? "" : password);
		} catch (org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException e) {
			return -3;
		} catch (Exception e) {
			return -2;
		}
		m_bCanSave = file.canWrite();
		return 0;
	}

	/**
	 * Reads the whole stream from position 0 and loads it. Bytes after the last %%EOF (block
	 * padding) are cut off. Returns 0 on success, a negative number on failure.
	 */
	public int OpenStream(PDFStream stream, String password) {
		Close();
		if (stream==null) return -1;
		byte[] data;
		try {
			int size = stream.get_size();
			if (size<=0) return -1;
			ByteArrayOutputStream bos = new ByteArrayOutputStream(size);
			byte[] buf = new byte[16384];
			stream.seek(0);
			while (bos.size()<size) {
				int len = stream.read(buf);
				if (len<=0) break;
				bos.write(buf, 0, len);
			}
			data = bos.toByteArray();
		} catch (Exception e) {
			return -1;
		}
		int end = lastEof(data);
		if (end>0 && end<data.length) data = Arrays.copyOf(data, end);
		try {
			m_doc = Loader.loadPDF(data, password==null ? "" : password);
		} catch (org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException e) {
			return -3;
		} catch (Exception e) {
			return -2;
		}
		m_bCanSave = false;
		return 0;
	}

	/**
	 * Position just after the last %%EOF and its line end, or -1 when there is none.
	 */
	private static int lastEof(byte[] data) {
		for (int i = data.length - EOF_MARK.length; i >= 0; i--) {
			int k = 0;
			while (k<EOF_MARK.length && data[i+k]==EOF_MARK[k]) k++;
			if (k==EOF_MARK.length) {
				int end = i + EOF_MARK.length;
				if (end<data.length && data[end]=='\r') end++;
				if (end<data.length && data[end]=='\n') end++;
				return end;
			}
		}
		return -1;
	}

	/**
	 * Value of the document information entry as stored, "" when absent.
	 */
	public String GetMeta(String key) {
		if (m_doc==null || key==null) return "";
		try {
			PDDocumentInformation info = m_doc.getDocumentInformation();
			String s = info.getCOSObject().getString(key);
			return s==null ? "" : s;
		} catch (Exception e) {
			return "";
		}
	}

	public int GetPageCount() {
		if (m_doc==null) return 0;
		return m_doc.getNumberOfPages();
	}

	public boolean CanSave() {
		return m_doc!=null && m_bCanSave;
	}

	/**
	 * First top-level outline entry, or null.
	 */
	public Outline GetOutlines() {
		if (m_doc==null) return null;
		PDDocumentOutline outline = m_doc.getDocumentCatalog().getDocumentOutline();
		if (outline==null) return null;
		PDOutlineItem item = outline.getFirstChild();
		return item==null ? null : new Outline(item);
	}

	public void Close() {
		if (m_doc!=null) {
			try {
				m_doc.close();
			} catch (Exception e) {
			}
		}
		m_doc = null;
		m_bCanSave = false;
	}
}
