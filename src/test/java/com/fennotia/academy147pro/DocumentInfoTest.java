/*
 * Drives the browser's long-press menu to start DocumentInfoActivity, then reads its text views
 * and which of its three tab layouts is visible. Each test builds its files in the home folder
 * with TestFiles. It then picks option 3 for a file or option 0 for a catalog item and checks what
 * the info screen shows.
 */
package com.fennotia.academy147pro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

/**
 * Document info: the browser's long-press Info for a PDF, a .drmz and a catalog item, and the
 * three tabs.
 */
public class DocumentInfoTest extends AppTestBase
{
	/** Long-presses the grid item, picks the option, and starts the info screen it asks for. */
	private static DocumentInfoActivity info(FileBrowserActivity browser, String sName, int nOption)
	{
		AdapterView<?> grid = browser.findViewById(R.id.gridView1);
		int n = gridNames(browser).indexOf(sName);
		// The view argument is null and both position and id are n; a name missing from the grid
		// gives n = -1, which is passed on as is.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, n, n);
		idle();
		// Picks the nth entry of the options dialog that the long-press opened.
		shadowOf(latestAlert()).clickOnItem(nOption);
		idle();
		// Robolectric records the launch instead of running it, so the recorded intent is taken
		// here and the activity is built and set up by hand.
		Intent i = shadowOf(browser).getNextStartedActivity();
		return Robolectric.buildActivity(DocumentInfoActivity.class, i).setup().get();
	}

	private static String text(Activity a, int id)
	{
		return ((TextView)a.findViewById(id)).getText().toString();
	}

	/** The title and which of the pdf, drmz and catalog tabs is visible, e.g. "Counters 010". */
	private static String shown(Activity a)
	{
		String s = text(a, R.id.textView_title_main) + " ";
		for (int id : new int[] { R.id.pdf_layout, R.id.drmz_layout, R.id.catalog_layout })
			s += a.findViewById(id).getVisibility() == View.VISIBLE ? "1" : "0";
		return s;
	}

	@Test
	public void pdfInfoShowsMetadataSizeAndDatesAndTabsSwitch() throws Exception
	{
		File pdf = TestFiles.pdf(new File(home, "Notes.pdf"));
		DocumentInfoActivity a = info(startBrowser(), "Notes.pdf", 3);

		assertEquals("Document Info 100", shown(a));
		assertEquals("Course notes", text(a, R.id.textView_title));
		assertEquals("Academy 147", text(a, R.id.textView_author));
		assertEquals("2023-10-15 12:30:00", text(a, R.id.textView_created));
		assertEquals("5", text(a, R.id.textView_pages));
		assertEquals(pdf.getAbsolutePath(), text(a, R.id.textView_name));
		// DecimalFormat groups by thousands, so a 12345-byte file is expected as "12,345" in an
		// English locale.
		assertEquals(new java.text.DecimalFormat("###,###,###").format(pdf.length()), text(a, R.id.textView_size));

		// Each tab button leaves exactly one layout visible and sets the matching title; the last
		// click brings back the starting state.
		a.findViewById(R.id.imageButton_drmz).performClick();
		assertEquals("Counters 010", shown(a));
		a.findViewById(R.id.imageButton_cat).performClick();
		assertEquals("Catalog Info 001", shown(a));
		a.findViewById(R.id.imageButton_pdf).performClick();
		assertEquals("Document Info 100", shown(a));
	}

	@Test
	public void drmzInfoShowsCountersAndDatesOnlyWhenAuthorised() throws Exception
	{
		// The 77 and 5 of this header come back below as the document ID and as the limit in "4 /
		// 5".
		DocInfo header = TestFiles.header(77, 5);
		TestFiles.drmz(new File(home, "Protected.drmz"), header);
		// Locked.drmz has a different ID and is never authorised, so it has no counters.
		TestFiles.drmz(new File(home, "Locked.drmz"), TestFiles.header(78, 5));
		FileBrowserActivity browser = startBrowser();
		TestFiles.authorise(app, header, 4);

		DocumentInfoActivity a = info(browser, "Protected.drmz", 3);
		assertEquals("Counters 010", shown(a));
		assertEquals("77", text(a, R.id.textView_docID));
		assertEquals("4 / 5", text(a, R.id.textView_opened));
		assertEquals("2 / 2", text(a, R.id.textView_printed));
		assertEquals("10 / 10", text(a, R.id.textView_pageCnt));
		assertEquals(JavelinGlobal.getStringDate(TestFiles.dateFromToday(-1)), text(a, R.id.textView_validFrom));
		assertEquals(JavelinGlobal.getStringDate(TestFiles.dateFromToday(365)), text(a, R.id.textView_validTo));
		assertEquals("Course notes", text(a, R.id.textView_title));
		assertEquals("5", text(a, R.id.textView_pages));

		// Without counters the screen stays on the document tab and leaves the opened count empty.
		a = info(browser, "Locked.drmz", 3);
		assertEquals("Document Info 100", shown(a));
		assertEquals("", text(a, R.id.textView_opened));
	}

	@Test
	public void catalogItemInfoShowsItsCatalogFields()
	{
		FileBrowserActivity browser = startBrowser();
		// Enters the catalog folder first, since its items appear in the same grid.
		clickGrid(browser, "Academy 147 Courses");
		DocumentInfoActivity a = info(browser, "Introduction to Safety", 0);

		assertEquals("Catalog Info 001", shown(a));
		assertEquals("Introduction to Safety", text(a, R.id.textView_cat_title));
		assertEquals("Course notes, module 1", text(a, R.id.textView_cat_subtitle));
		assertEquals("Academy 147 Training Team", text(a, R.id.textView_cat_authors));
		assertEquals("2nd edition", text(a, R.id.textView_cat_edition));
		assertEquals("48", text(a, R.id.textView_cat_pages));
		assertEquals("2019", text(a, R.id.textView_cat_year));
		assertTrue(text(a, R.id.textView_cat_description).startsWith("The basic safety rules"));
	}
}
