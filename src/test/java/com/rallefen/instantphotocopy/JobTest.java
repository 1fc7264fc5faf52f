/*
 * Follows a print job from picked pictures through computer selection to PhotoUploadService
 * storing each page in the pages folder of serve(). readyJob, connect and send build the job in
 * that order and record jobId from the service's start intent; storedPages and notification then
 * read what the upload left under that id. upload runs onHandleIntent on the calling thread, so it
 * returns only after the whole job. The cancel test instead runs the upload on its own thread and
 * holds the server's answers.
 */
package com.rallefen.instantphotocopy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

public class JobTest extends AppTestBase {
	File[] pictures;
	/**
	 * jobId is set by send and used by storedPages and notification, so those need send first; it
	 * stays null when no upload was started.
	 */
	String jobId;

	/** Signs up, adds a computer and picks three pictures for a job of two copies. */
	InstantPhotocopy readyJob(boolean delete) throws Exception {
		serve();
		ManagePCs managePCs = listComputers("kim");
		returnResult(managePCs, answer(addComputer(managePCs, "printer-pc", "pc_pw")));
		// The second name holds a non-ASCII letter, which the stored page name must keep.
		pictures = new File[] { image("a.png", Color.RED), image("b\u00e9.png", Color.GREEN), image("c.png", Color.BLUE) };
		InstantPhotocopy photocopy = pick(launch(Starter.class, new Intent()), Uri.fromFile(pictures[0]), Uri.fromFile(pictures[1]), Uri.fromFile(pictures[2]));
		type(photocopy, R.id.copies, "2");
		if (delete) {
			// With delete chosen, the picture files are expected to be gone after a full upload.
			click(photocopy, R.id.delete);
		}
		return photocopy;
	}

	/** Done and the first computer selected; returns the screen that sends the job. */
	Activity connect(InstantPhotocopy photocopy) throws Exception {
		click(photocopy, R.id.done);
		Activity select = follow(photocopy);
		ListView computers = (ListView) select.findViewById(R.id.computers);
		// Clicking the first row selects the first computer.
		computers.performItemClick(computers.getChildAt(0), 0, 0);
		returnResult(photocopy, select);
		return follow(photocopy);
	}

	/** The job sent to the first computer; returns the upload's start. */
	Intent send(InstantPhotocopy photocopy) throws Exception {
		returnResult(photocopy, connect(photocopy));
		Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// When no service was started, the job was refused and jobId is null.
		jobId = upload == null ? null : upload.getStringExtra("job_id");
		return upload;
	}

	static ServiceController<PhotoUploadService> upload(Intent intent) {
		ServiceController<PhotoUploadService> service = Robolectric.buildService(PhotoUploadService.class, intent).create();
		// Calling onHandleIntent directly runs the whole upload on this thread before returning.
		service.get().onHandleIntent(intent);
		return service;
	}

	/** The stored pages of the job, in page order, as "page_file". */
	List<String> storedPages() {
		String[] names = new File(pages, jobId).list();
		// list returns null when the job's folder does not exist, which gives an empty list here.
		List<String> stored = new ArrayList<String>(Arrays.asList(names == null ? new String[0] : names));
		// The names start with their page number, so sorting gives page order (1_a.png, 2_bé.png,
		// 3_c.png); this holds up to nine pages, since "10_" would sort before "2_".
		stored.sort(null);
		return stored;
	}

	Notification notification() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification's id is the job id read as a number.
		return shadowOf(manager).getNotification(Integer.valueOf(jobId));
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 250 times, 20 ms apart, about five seconds, before the final assertion.
		for (int wait = 0; wait < 250 && !condition.getAsBoolean(); wait++) {
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	static String text(Notification notification) {
		// String.valueOf turns missing text into "null", so a comparison fails instead of
		// throwing.
		return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	/** Opens what the notification leads to and answers yes. */
	static void tapNotificationAndConfirm(Notification notification) {
		// The notification's content intent is unwrapped and launched directly as CancelJob.
		Activity cancelJob = launch(CancelJob.class, shadowOf(notification.contentIntent).getSavedIntent());
		click(cancelJob, R.id.yesButton);
	}

	@Test
	public void aJobIsUploadedPageByPageAndItsFilesDeleted() throws Exception {
		Intent start = send(readyJob(true));
		// The bytes are read before the upload, because this job deletes the pictures.
		byte[] second = Files.readAllBytes(pictures[1].toPath());
		upload(start);
		assertEquals(Arrays.asList("1_a.png", "2_b\u00e9.png", "3_c.png"), storedPages());
		assertArrayEquals(second, Files.readAllBytes(new File(pages, jobId + "/2_b\u00e9.png").toPath()));
		assertEquals("Upload complete", text(notification()));
		for (File picture : pictures) {
			assertFalse(picture.exists());
		}
	}

	@Test
	public void aJobWithoutCopiesOrToAComputerWhosePasswordChangedIsRefused() throws Exception {
		InstantPhotocopy photocopy = readyJob(false);
		type(photocopy, R.id.copies, "");
		click(photocopy, R.id.done);
		assertEquals("Copies should be at least 1", dialogMessage());
		type(photocopy, R.id.copies, "2");

		// A wrong stored password for the first computer makes the job refused after selection.
		Starter.computerPasswords.set(0, "stale");
		// Back on the sending screen leaves the job screen as it was.
		Activity connect = connect(photocopy);
		connect.onBackPressed();
		returnResult(photocopy, connect);
		assertFalse(photocopy.isFinishing());
		// send returns null because no upload was started.
		assertEquals(null, send(photocopy));
		assertEquals("The password to this computer seems to have been changed. Contact the computer administrator for the new password.", dialogMessage());
	}

	@Test
	public void aCancelledUploadSendsNoLaterPage() throws Exception {
		Intent start = send(readyJob(false));
		CountDownLatch cancelled = new CountDownLatch(1);
		server.removeContext("/");
		// The new handler holds every request until the latch opens, so the first page is in
		// flight while the cancel is confirmed.
		server.createContext("/", exchange -> {
			try {
				cancelled.await();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			stub.handle(exchange);
		});
		ServiceController<PhotoUploadService> service = Robolectric.buildService(PhotoUploadService.class, start).create();
		// The upload runs on its own thread because onHandleIntent blocks on the held request.
		Thread uploading = new Thread(() -> service.get().onHandleIntent(start));
		uploading.start();
		// The first page is sent and its notification shown; the server has not answered yet.
		waitFor(() -> notification() != null);
		tapNotificationAndConfirm(notification());
		cancelled.countDown();
		uploading.join();
		// Only the page in flight when the cancel was confirmed was stored.
		assertEquals(Arrays.asList("1_a.png"), storedPages());
		service.destroy();
		waitFor(() -> "Job canceled".equals(text(notification())));
		assertTrue(pictures[2].exists());
	}

	@Test
	public void aRetryResumesFromThePageThatFailed() throws Exception {
		Intent start = send(readyJob(false));
		byte[] second = Files.readAllBytes(pictures[1].toPath());
		// Removing the second picture makes its page fail after the first page is stored.
		pictures[1].delete();
		upload(start);
		assertEquals("Tap to retry.", text(notification()));
		assertEquals(Arrays.asList("1_a.png"), storedPages());
		// Deleting the stored first page reveals whether the retry sends it again; the later check
		// expects it does not.
		new File(pages, jobId + "/1_a.png").delete();

		Files.write(pictures[1].toPath(), second);
		tapNotificationAndConfirm(notification());
		// The confirm starts a new upload, which runs here to completion.
		upload(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		// Only pages 2 and 3 arrive, so the retry resumed at the page that failed.
		assertEquals(Arrays.asList("2_b\u00e9.png", "3_c.png"), storedPages());
		assertEquals("Upload complete", text(notification()));
	}
}
