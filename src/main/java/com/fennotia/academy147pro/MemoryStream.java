/*
 * An in-memory byte buffer that the PDF library reads and writes as a stream through one shared
 * position, growing the array when a write passes its end. save dumps the bytes before the current
 * position to a file, and saveDRMZ rewrites an existing protected file by keeping its header and
 * appending the whole buffer scrambled. After close drops the array, reads, writes and size report
 * zero or false.
 */
package com.fennotia.academy147pro;

import com.radaee.pdf.Document;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class MemoryStream implements Document.PDFStream {
	
	private byte[] m_data = null;
	private int m_nPos = 0;
	private int m_nWritten = 0;

	public MemoryStream(int nSize) {
		m_data = new byte[nSize];
	}
	
	/**
	 * Wraps the given array as it is; the position starts at 0 and no bytes count as written.
	 */
	public MemoryStream(byte[] data) {
		m_data = data;
	}
	
	public void close() {
		m_data = null;
		m_nPos = 0;
		System.runFinalization();
		Runtime.getRuntime().gc();
		System.gc();		
	}	    
    
	public boolean writeable() {
		if (m_data==null)
			return false;
		else return true;
	}
	
	public int get_size() {
		if (m_data==null)
			return 0;
		else return m_data.length;
	}
	
	/**
	 * Copies from the current position, clamped to the bytes left: with 100 bytes, position 90 and
	 * a 16-byte buffer, 10 bytes are copied and the position becomes 100.
	 */
	public int read(byte[] data) {
		if (m_data==null) return 0;
		try {
			int len = data.length;
			if (m_nPos+data.length>m_data.length) len = m_data.length-m_nPos;
			System.arraycopy(m_data, m_nPos, data, 0, len);
			m_nPos += len;
			return len;
		} catch (Exception e) {
			return 0;
		}
	}
	
	public int write(byte[] data) {
		if (m_data==null) 
			return 0;
        try {
            // Grows by the shortfall but by at least 100 KB: at length 1000, position 990 and a
            // 20-byte write, the shortfall is 10, so the array grows to 1000 + 102400 bytes.
            if (m_data.length<m_nPos+data.length) {
            	int newSize = m_nPos+data.length - m_data.length;
            	if (newSize<100*1024) newSize = 100*1024;
            	m_data = Arrays.copyOf(m_data, m_data.length+newSize);
            }
            System.arraycopy(data, 0, m_data, m_nPos, data.length);
            m_nPos += data.length;
            m_nWritten += data.length;
            return data.length;
        } 
        catch (Exception e) {
        	return 0;
        }
	}
	
	public void seek(int position) {
		m_nPos = position;
	}

	public int tell() {
		return m_nPos;
	}
	    
	public boolean save(String path) {
		if (m_data==null) return false;
		OutputStream out = null;
		try {
            FileOutputStream fileOut = new FileOutputStream(path);
            out = new BufferedOutputStream(fileOut);
            // Only bytes before the current position are written, so the position must mark the
            // end of the content when this is called.
            out.write(m_data, 0, m_nPos);
		}
		catch (Exception e) {
			return false;
		} finally {
			try {out.close();}catch(Exception ee){return false;}
		}		
		return true;
	}
	
	public boolean saveDRMZ(String path) {
        if (m_data==null) 
            return false;

	FileOutputStream out = null;
	try {
	        // The header of the file already on disk gives the offset; the bytes read from it up
	        // to that offset are written back before the rest of the file is replaced, since
	        // opening the output stream truncates the file.
	        DocInfo dinfo = JavelinFiles.getHeader(path);
	        if (dinfo==null) return false;
	        byte[] buffer = JavelinFiles.readBinary(path, dinfo.nOffset);
	        if (buffer==null) return false;
            File file = new File(path);
            out = new FileOutputStream(file);
            out.write(buffer, 0, dinfo.nOffset);

            // The first nOffset bytes of the old file are kept. The whole stream then follows from
            // position 0, scrambled in 16 KB blocks, until a read returns less than a full block;
            // of that last block only the bytes read are written.
            buffer = new byte[Encryption.BLOCK_SIZE];
            seek(0);
            
            int len;
            do {
                len = read(buffer);
                byte[] sdata = Encryption.scrambleData(buffer, 0);
                if (sdata==null) 
                        break;
                else 
                        out.write(sdata, 0, len);
            } while (len==buffer.length);
           
            out.close();
            return true;
	} catch (Exception e) {
	    try {if (out!=null) out.close();} catch (Exception ee) {}
	    return false;
	}
        
	}	
	
	public int writeBytes(byte[] data, int len) {
        if (m_data==null) 
            return 0;
        try {
            // Same as write but for only the first len bytes of data, and growing by at least 1
            // KB.
            if (m_data.length<m_nPos+len) {
            	int newSize = m_nPos+len - m_data.length;
            	if (newSize<1024) newSize = 1024;
            	m_data = Arrays.copyOf(m_data, m_data.length+newSize);
            }
            System.arraycopy(data, 0, m_data, m_nPos, len);
            m_nPos += len;
            m_nWritten += len;
            return len;
        } 
        catch (Exception e) {
        	return 0;
        }
	}
}
