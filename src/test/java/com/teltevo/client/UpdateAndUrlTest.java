/*
 * Checks three NativeHost services under Robolectric against a local MockWebServer. URL requests
 * save a successful body to a file and report each result by id, and one pending request can be
 * cancelled. Update checks download only when the server's ETag differs from the given version.
 * The backup path appears once external storage is mounted. Results are read from the log through
 * TransferTest.waitFor.
 */
package com.teltevo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateAndUrlTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private MockWebServer web = new MockWebServer();

	@After
	public void tearDown() throws Exception
	{
		web.shutdown();
	}

	private String read(String path) throws Exception
	{
		// Decodes the whole file as UTF-8 so the test can compare it with the body the server
		// sent.
		return new String(Files.readAllBytes(Paths.get(path)), "UTF-8");
	}

	@Test
	public void urlRequestsWriteSuccessfulBodies() throws Exception
	{
		NativeHost host = Na.host(Na.start().get());
		web.enqueue(new MockResponse().setBody("one"));
		web.enqueue(new MockResponse().setBody("two"));
		web.enqueue(new MockResponse().setResponseCode(401).setBody("no"));
		String url = web.url("/q").toString(), d = tmp.getRoot() + "/";
		host.RequestUrl(url, "u", "p", "{\"a\":1}", d + "1", 1);
		host.RequestUrl(url, "u", "p", "{}", d + "2", 2);
		host.RequestUrl(url, "u", "p", "{}", d + "3", 3);
		// Nothing listens on port 1, so this request fails; the test expects it to be reported as
		// 404 and to write no file.
		host.RequestUrl("http://127.0.0.1:1/", "u", "p", "{}", d + "4", 4);

		// Because waitFor uses DOTALL, this matches four Completed calls on separate log lines.
		String log = TransferTest.waitFor("(Completed.*){4}");
		for (String call : new String[] { "1, " + d + "1, 200", "2, " + d + "2, 200", "3, " + d + "3, 401",
				"4, " + d + "4, 404" })
			assertTrue(log, log.contains("NaUrlRequestCompleted(" + call + ")"));
		assertEquals("one", read(d + "1"));
		assertEquals("two", read(d + "2"));
		// The 401 body "no" is not written, and neither is anything for the failed request.
		assertFalse(new File(d + "3").exists() || new File(d + "4").exists());
		RecordedRequest request = web.takeRequest();
		assertEquals("{\"a\":1}", request.getBody().readUtf8());
		assertEquals(Credentials.basic("u", "p"), request.getHeader("Authorization"));

		// A server that holds its answer back; cancelling request 45 leaves request 46 alone.
		web.enqueue(new MockResponse().throttleBody(1, 100, TimeUnit.MILLISECONDS).setBody("held back"));
		web.enqueue(new MockResponse().setBody("six"));
		host.RequestUrl(url, "u", "p", "{}", d + "45", 45);
		// The three earlier requests to web make the count 3, so this waits until request 45
		// reaches the server, for at most 500 × 10 ms. Throttled to one byte per 100 ms, its
		// 9-byte body takes about 0.9 s, which leaves time to cancel it.
		for (int i = 0; i < 500 && web.getRequestCount() < 4; i++)
			Thread.sleep(10);
		host.CancelUrl(45);
		host.RequestUrl(url, "u", "p", "{}", d + "46", 46);
		log = TransferTest.waitFor("Completed\\(46");
		// Request 46 takes the "six" response.
		assertTrue(log, log.contains("(46, " + d + "46, 200)") && !log.contains("Completed(45"));
		assertFalse(new File(d + "45").exists());
	}

	@Test
	public void updateCheckDownloadsOnlyANewVersion() throws Exception
	{
		NativeHost host = Na.host(Na.start().get());
		web.enqueue(new MockResponse().setHeader("ETag", "v2").setBody("apk"));
		web.enqueue(new MockResponse().setResponseCode(304).setHeader("ETag", "v2"));
		String url = web.url("/app").toString(), d = tmp.getRoot() + "/";
		// The server answers v1 with ETag v2 and a body. The expected report names file a, the new
		// version v2 and status 200.
		host.CheckForUpdate(url, "v1", "pkg", d + "a");
		// The 304 answer writes no file, and the report leaves the path and the new version empty.
		host.CheckForUpdate(url, "v2", "pkg", d + "b");
		// The unreachable address is expected to be reported with status 0.
		host.CheckForUpdate("http://127.0.0.1:1/", "v2", "pkg", d + "c");

		String log = TransferTest.waitFor("(UpdateReady.*){3}");
		for (String call : new String[] { "v1, " + d + "a, v2, " + url + ", 200", "v2, , , " + url + ", 304",
				"v2, , , http://127.0.0.1:1/, 0" })
			assertTrue(log, log.contains("NaUpdateReady(pkg, " + call + ")"));
		assertEquals("apk", read(d + "a"));
		// Only file a exists, because neither b nor c was written.
		assertEquals(1, tmp.getRoot().list().length);
		// Each If-None-Match header carries the version passed to CheckForUpdate.
		assertEquals("v1", web.takeRequest().getHeader("If-None-Match"));
		assertEquals("v2", web.takeRequest().getHeader("If-None-Match"));
	}

	@Test
	public void backupPathIsTheMountedStorageFolder() throws Exception
	{
		RunActivity activity = Na.start().get();
		NativeHost host = Na.host(activity);
		// Stays null until the storage state of that folder is set to mounted.
		assertNull(host.GetBackupPath());
		File folder = activity.getExternalFilesDir(null);
		ShadowEnvironment.setExternalStorageState(folder, Environment.MEDIA_MOUNTED);
		assertEquals(folder.getPath(), host.GetBackupPath());
	}
}
