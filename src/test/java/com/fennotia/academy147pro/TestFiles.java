package com.fennotia.academy147pro;

import android.content.Context;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Calendar;

/**
 * Documents the tests work on: PDFs made with PDFBox, .drmz files made with the app's own
 * MemoryStream.saveDRMZ, and counters stored as an authorised install has them.
 */
final class TestFiles
{
	/**
	 * A PDF of five pages with a title and author, and outlines nested two deep: "Chapter 1"
	 * (page 2) holds "Section 1.1" (page 3); "Chapter 2" (no page) holds "Section 2.1" (page 5).
	 */
	static File pdf(File file) throws IOException
	{
		PDDocument doc = new PDDocument();
		for (int i = 0; i < 5; i++)
			doc.addPage(new PDPage());
		doc.getDocumentInformation().setTitle("Course notes");
		doc.getDocumentInformation().setAuthor("Academy 147");
		doc.getDocumentInformation().getCOSObject().setString("CreationDate", "D:20231015123000+02'00'");

		PDDocumentOutline outline = new PDDocumentOutline();
		PDOutlineItem chapter1 = item(doc, "Chapter 1", 1);
		chapter1.addLast(item(doc, "Section 1.1", 2));
		PDOutlineItem chapter2 = item(doc, "Chapter 2", -1);
		chapter2.addLast(item(doc, "Section 2.1", 4));
		outline.addLast(chapter1);
		outline.addLast(chapter2);
		doc.getDocumentCatalog().setDocumentOutline(outline);

		file.getParentFile().mkdirs();
		doc.save(file);
		doc.close();
		return file;
	}

	private static PDOutlineItem item(PDDocument doc, String sTitle, int nPage)
	{
		PDOutlineItem item = new PDOutlineItem();
		item.setTitle(sTitle);
		if (nPage >= 0)
		{
			PDPageFitDestination dest = new PDPageFitDestination();
			dest.setPage(doc.getPage(nPage));
			item.setDestination(dest);
		}
		return item;
	}

	/**
	 * A header valid from yesterday to a year ahead, no days-after-authorisation limit.
	 */
	static DocInfo header(int nDocID, int nOpenings)
	{
		DocInfo info = new DocInfo();
		info.dwDocID = nDocID;
		info.dwStartDate = dateFromToday(-1);
		info.dwExpiryDate = dateFromToday(365);
		info.dwOpeningCount = nOpenings;
		info.dwPagesToPrint = 10;
		info.dwPrintingCount = 2;
		info.szDocName = "Protected notes";
		info.szWatermark = "Licensed %C";
		return info;
	}

	static int dateFromToday(int nDays)
	{
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, nDays);
		return JavelinGlobal.getIntDate(cal.getTime());
	}

	/**
	 * Writes the header, then the PDF scrambled by the app's MemoryStream.saveDRMZ.
	 */
	static File drmz(File file, DocInfo info) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("DRMZ");
		out.writeInt(0);
		out.writeInt(info.dwDocID);
		out.writeInt(info.dwStartDate);
		out.writeInt(info.dwExpiryDate);
		out.writeInt(info.nExpiresAfter);
		out.writeInt(info.dwOpeningCount);
		out.writeInt(info.dwPagesToPrint);
		out.writeInt(info.dwPrintingCount);
		out.writeUTF(info.szDocName);
		out.writeUTF(info.szWatermark);
		byte[] header = bytes.toByteArray();
		int n = header.length;
		header[4] = (byte)(n >> 24);
		header[5] = (byte)(n >> 16);
		header[6] = (byte)(n >> 8);
		header[7] = (byte)n;
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), header);

		File pdf = pdf(new File(file.getParentFile(), ".source.pdf"));
		MemoryStream ms = new MemoryStream(Files.readAllBytes(pdf.toPath()));
		pdf.delete();
		if (!ms.saveDRMZ(file.getAbsolutePath()))
			throw new IOException("saveDRMZ failed");
		return file;
	}

	/**
	 * Stores the counters an authorised install keeps for the document.
	 */
	static DocumentCounters authorise(Context context, DocInfo info, int nOpenings)
	{
		DocumentCounters dc = new DocumentCounters();
		dc.setCode("ABCD-1234");
		dc.setOpenCounter(nOpenings);
		dc.setPageCounter(info.dwPagesToPrint);
		dc.setPrintCounter(info.dwPrintingCount);
		DocumentDB_New.putCounters(context, info.dwDocID, dc);
		return dc;
	}
}
