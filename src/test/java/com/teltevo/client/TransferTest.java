/*
 * Runs the file-queue transfer and the ESRI credential check under Robolectric against three local
 * servers: an OkHttp MockWebServer for HTTP items, a fake FTP server with user fu and folder /up,
 * and ArcGisServer for ESRI items. Each test writes .OUT files and their payload files into a
 * temporary folder. An .OUT file holds the protocol, URL, user, password and a final 0 or 1. The
 * test then starts a transfer on that folder, reads the reported states from the log through
 * waitFor and states, and checks what the servers received and which files remain.
 */
package com.teltevo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.teltevo.stubs.ArcGisServer;

import java.io.File;
import java.io.FileWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Credentials;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransferTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private MockWebServer web = new MockWebServer();
	/**
	 * Port 0 makes the server take any free port. The account ann:pw is the one the ESRI .OUT
	 * files use, and "bad" is the wrong password.
	 */
	private ArcGisServer arc = new ArcGisServer(0, "ann:pw");
	private FakeFtpServer ftp = new FakeFtpServer();
	private NativeHost host;
	private String esri;

	@Before
	public void setUp() throws Exception
	{
		arc.start();
		esri = "http://127.0.0.1:" + arc.getPort();
		// The property is set before any test starts the app, so ESRI calls go to the local
		// server; the ESRI .OUT URLs are also built from esri.
		System.setProperty("arcgis.url", esri);
		ftp.setServerControlPort(21);
		ftp.addUserAccount(new UserAccount("fu", "pw", "/"));
		ftp.setFileSystem(new UnixFakeFileSystem());
		// /up is the folder the FTP items upload into; without it the fake file system would have
		// no target.
		ftp.getFileSystem().add(new DirectoryEntry("/up"));
		ftp.start();
	}

	@After
	public void tearDown() throws Exception
	{
		web.shutdown();
		// esriCredentialCheck has already stopped arc, but stop does nothing on a stopped server.
		arc.stop();
		ftp.stop();
	}

	/** RunActivity's host. */
	/** Runs the main looper until the calls logged match regex; returns them. */
	static String waitFor(String regex) throws Exception
	{
		String log = "";
		// Runs at most 300 rounds 50 ms apart, about 15 s. On timeout it returns whatever was
		// logged, so the caller's assertion fails and shows the log. DOTALL lets .* span the
		// newlines between logged calls.
		for (int i = 0; i < 300 && !Pattern.compile(regex, Pattern.DOTALL).matcher(log).find(); i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			log += Na.log();
		}
		return log;
	}

	private void put(String name, String text) throws Exception
	{
		FileWriter writer = new FileWriter(new File(tmp.getRoot(), name));
		writer.write(text);
		writer.close();
	}

	/** The transfer states seen until the states reported when a run ends. */
	private String states(String endRegex) throws Exception
	{
		// Collects the digits after every "Change(" in the log, each followed by a space; for
		// example "Change(3" and then "Change(7" give "3 7 ".
		Matcher m = Pattern.compile("Change\\((\\d+)").matcher(waitFor(endRegex));
		String states = "";
		while (m.find())
			states += m.group(1) + " ";
		return states;
	}

	private String transfer() throws Exception
	{
		host.StartTransfer(tmp.getRoot() + "/");
		// A run counts as ended once state 7 is followed on the very next logged line by
		// NaTransferChange(0.
		return states("\\(7\\)\nNaTransferChange\\(0");
	}

	@Test
	public void transferSendsEachItemAndDeletesIt() throws Exception
	{
		host = Na.host(Na.start().get());
		web.enqueue(new MockResponse());
		web.enqueue(new MockResponse());
		put("a.OUT", "HTTP\n" + web.url("/in") + "\nu\np\n0");
		put("a.JSON", "{\"a\":1}");
		// The final 1 here and the final 0 on a.OUT go with the checks below: only the first
		// request, carrying !z, is expected to be deflated.
		put("!z.OUT", "HTTP\n" + web.url("/in") + "\nu\np\n1");
		put("!z.JSON", "{\"z\":1}");
		put("f.OUT", "FTP\nftp://127.0.0.1/up\nfu\npw\n0");
		put("f.CTX", "ctx");
		put("e-2.OUT", "ESRI\n" + esri + "/S\nann\npw\n0");
		// After the 21-character prefix written next, the 1002 x's fill bytes 0 to 1022, so the
		// two UTF-8 bytes of é straddle the 1024-byte mark; the feature check below expects it to
		// arrive intact.
		String n = new String(new char[1002]).replace('\0', 'x') + "\u00e9"; // bytes 1023-1024
		put("e-2.JSON", "[{\"attributes\":{\"n\":\"" + n + "\"}}]");
		put("e-2-p.jpg", "jpg");

		String states = transfer();
		// For example, "3 5 5 8 9 5 5 7 7 0 " matches: after "3 5 " come three groups, each "5 "
		// or "8 9 5 ", in any order.
		assertTrue(states, states.matches("3 5 (5 |8 9 5 ){3}7 7 0 "));
		assertEquals(0, tmp.getRoot().list().length);
		RecordedRequest first = web.takeRequest();
		assertEquals("{\"z\":1}", first.getBody().readUtf8());
		assertEquals("deflate", first.getHeader("Content-Encoding"));
		assertEquals(Credentials.basic("u", "p"), first.getHeader("Authorization"));
		assertEquals(null, web.takeRequest().getHeader("Content-Encoding"));
		assertEquals(3, ((FileEntry) ftp.getFileSystem().getEntry("/up/f.CTX")).getSize());
		ArcGisServer.Feature feature = arc.getFeatures().get(0);
		assertEquals("/S 2 {\"attributes\":{\"n\":\"" + n + "\"}}", feature.service + " " + feature.layer + " " + feature.json);
		ArcGisServer.Attachment attachment = arc.getAttachments().get(0);
		assertEquals(feature.objectId + " e-2-p.jpg", attachment.objectId + " " + attachment.fileName);
	}

	@Test
	public void failedItemsStayForTheNextTransfer() throws Exception
	{
		host = Na.host(Na.start().get());
		web.enqueue(new MockResponse().setResponseCode(401));
		web.enqueue(new MockResponse());
		put("a.OUT", "HTTP\n" + web.url("/in") + "\nu\np\n0");
		put("a.JSON", "{}");
		put("f.OUT", "FTP\nftp://127.0.0.1/up\nfu\nbad\n0");
		put("f.CTX", "ctx");
		put("e-2.OUT", "ESRI\n" + esri + "/S\nann\nbad\n0");
		put("e-2.JSON", "[]");

		String states = transfer();
		assertTrue(states, states.contains(" 4 ") && states.contains(" 8 6 "));
		// Six files are left: the .OUT file and the payload file of each of the three failed
		// items.
		assertEquals(6, tmp.getRoot().list().length);
		transfer();
		// The queue still holds the 200 response, so the HTTP item goes through on the second run
		// and its two files go, while the FTP and ESRI items fail again.
		assertEquals(4, tmp.getRoot().list().length);
		host.StartTransfer(tmp.getRoot() + "/none/");
		// A folder that does not exist still gives a complete run, ending in 7 and then 0.
		assertEquals("0 3 7 7 0 ", states("\\(7\\)\nNaTransferChange\\(0"));
	}

	@Test
	public void noWifiStopsTheTransferAndCancelReportsIdle() throws Exception
	{
		host = Na.host(Na.start("TransferRequiresWifi=true").get());
		put("a.OUT", "HTTP\n" + web.url("/in") + "\nu\np\n0");
		put("a.JSON", "{}");
		assertEquals("3 11 7 0 ", transfer());
		assertEquals(2, tmp.getRoot().list().length);

		host.StartTransfer(tmp.getRoot() + "/");
		// Cancel comes straight after the start, and the state is read without waiting on the
		// looper.
		host.CancelTransfer();
		assertEquals("0", Na.last("NaTransferChange"));
		assertEquals(0, host.GetTransferState());
	}

	@Test
	public void esriCredentialCheck() throws Exception
	{
		host = Na.host(Na.start().get());
		host.TestEsriCredentials("ann", "pw");
		assertEquals("8 9 ", states("\\((9|10)\\)"));
		host.TestEsriCredentials("ann", "bad");
		assertEquals("8 10 ", states("\\((9|10)\\)"));
		arc.stop();
		host.TestEsriCredentials("ann", "pw");
		// With the server stopped, an unreachable server gives the same end state as a wrong
		// password.
		assertEquals("8 10 ", states("\\((9|10)\\)"));
	}
}
