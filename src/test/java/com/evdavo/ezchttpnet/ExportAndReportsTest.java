package com.evdavo.ezchttpnet;

import static org.junit.Assert.*;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.http.HttpServlet;

import com.evdavo.ezcnet.Base64Codec;
import com.evdavo.ezcnet.XmlParser;
import com.evdavo.storage.StorageTestSupport;
import com.evdavo.test.HttpFakes;
import com.evdavo.test.TestAccounts;

import org.jdom2.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/** export… commands with EzcExportDownloadServlet, and EzcReportDownload: each file is handed over once. */
public class ExportAndReportsTest {

	@BeforeClass
	public static void setUp() throws Exception {
		TestAccounts.prepare();
	}

	static HttpFakes.Response get(HttpServlet servlet, String... params) throws Exception {
		HttpFakes.Request request = new HttpFakes.Request("GET", null);
		for (int i = 0; i < params.length; i += 2)
			request.param(params[i], params[i + 1]);
		HttpFakes.Response response = new HttpFakes.Response();
		servlet.service(request.build(), response.build());
		return response;
	}

	/** Ends the wait of the program's TempFileDeleter threads, which then delete their file at once. */
	static void deleteHandedOverFileNow(File file) throws Exception {
		for (int i = 0; i < 100 && file.exists(); i++) {
			for (Thread thread : Thread.getAllStackTraces().keySet())
				for (StackTraceElement frame : thread.getStackTrace())
					if (frame.getClassName().equals("com.evdavo.ezcnet.TempFileDeleter")) {
						thread.interrupt();
						thread.join(5000);
						break;
					}
			Thread.sleep(20);
		}
	}

	@Test
	public void anExportWritesTheDeskResourcesAndIsDownloadedOnce() throws Exception {
		File resources = new File(StorageTestSupport.dataDir, "FILESEXP/RESOURCES");
		resources.mkdirs();
		Files.write(new File(resources, "exported.txt").toPath(), "exported content".getBytes(StandardCharsets.UTF_8));
		Element info = TestAccounts.admin("FILESEXP", "<exportresources generatemd5=\"1\"/>");
		assertEquals(0, TestAccounts.status(info));
		String url = info.getChildText("gotourl");
		assertTrue(url, url.startsWith("EzcExportDownloadServlet?nodeid=FILESEXP&id="));
		String id = url.substring(url.indexOf("&id=") + 4);
		assertTrue(new File(StorageTestSupport.dataDir, "FILESEXP/EXPORT/export-" + id + ".md5").exists());

		HttpFakes.Response export = get(new EzcExportDownloadServlet(), "nodeid", "filesexp", "id", id);
		assertEquals("attachment; filename=\"export-" + id + ".ezc\"", export.headers.get("content-disposition"));
		Element resource = XmlParser.parse(new StringReader(export.text())).getRootElement();
		assertEquals("exported.txt", resource.getAttributeValue("filename"));
		assertEquals("exported content", new String(Base64Codec.decode(resource.getTextNormalize()), StandardCharsets.UTF_8));

		deleteHandedOverFileNow(new File(StorageTestSupport.dataDir, "FILESEXP/EXPORT/export-" + id + ".ezc"));
		assertTrue(get(new EzcExportDownloadServlet(), "nodeid", "FILESEXP", "id", id).text().contains("File Not Found"));
		assertTrue(get(new EzcExportDownloadServlet(), "nodeid", "FILESEXP", "id", "../" + id).text().contains("File Not Found"));
	}

	@Test
	public void aReportOfTheDeskIsDownloadedOnce() throws Exception {
		File reports = new File(StorageTestSupport.dataDir, "FILESEXP/REPORTS");
		reports.mkdirs();
		Files.write(new File(reports, "report-42.pdf").toPath(), "%PDF-1.4 report".getBytes(StandardCharsets.UTF_8));
		HttpFakes.Response report = get(new EzcReportDownload(), "nodeid", "FILESEXP", "id", "42", "printidfield", "invoice");
		assertEquals("application/pdf", report.contentType);
		assertEquals("inline;filename=invoice.pdf", report.headers.get("content-disposition"));
		assertEquals("%PDF-1.4 report", report.text());
		deleteHandedOverFileNow(new File(reports, "report-42.pdf"));
		assertFalse(new File(reports, "report-42.pdf").exists());
		assertTrue(get(new EzcReportDownload(), "nodeid", "FILESEXP", "id", "42").text().contains("File Not Found"));
	}
}
