package com.rallefen.instantphotocopy;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

import webservice.WebServiceStub;

/**
 * Plays the device's part for the app under Robolectric: it starts the activities that the app asks
 * for, runs the app's background work, and hands each result back as Android does at finish().
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	final Queue<Runnable> background = new ArrayDeque<Runnable>();
	HttpsServer server;
	WebServiceStub stub;
	File pages;

	@Before
	public void resetApp() {
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		Starter.username = null;
		Starter.password = null;
		Starter.computerNames.clear();
		Starter.computerPasswords.clear();
		InstantPhotocopy.stopCamera = false;
		InstantPhotocopy.indexToCrop = -1;
		ImageDisplayAdapter.selected = -1;
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	/** Starts the web service stand-in on a free port and points the app at it. */
	void serve() throws Exception {
		pages = folder.newFolder("pages");
		stub = new WebServiceStub(pages);
		serve(stub);
	}

	void serve(HttpHandler handler) throws Exception {
		server = WebServiceStub.https(0);
		server.createContext("/", handler);
		server.start();
		String site = "localhost:" + server.getAddress().getPort() + "/instantphotocopy";
		System.setProperty("instantphotocopy.site", site);
		System.setProperty("instantphotocopy.uploadsite", site);
	}

	/** The app's preferences, where Starter keeps the signed-in user. */
	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("instantphotocopyappprefs", Context.MODE_PRIVATE);
	}

	/** A user signed in earlier, as Starter stored it. */
	static void signedIn(String user) {
		prefs().edit().putString("username", user).putString("password", "pw").commit();
	}

	static <T extends Activity> T launch(Class<T> activity, Intent intent) {
		return Robolectric.buildActivity(activity, intent).setup().get();
	}

	/** Opens the activity of the app that the given one started last. */
	static Activity follow(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	/** Runs background work and the main thread until the callee finishes, then gives its result to the caller. */
	void returnResult(Activity caller, Activity callee) {
		while (!callee.isFinishing()) {
			Runnable task = background.poll();
			if (task != null) {
				task.run();
			} else {
				idle();
				assertFalse("nothing left to finish " + callee, background.isEmpty() && !callee.isFinishing());
			}
		}
		shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
		idle();
	}

	/** Opens what the caller started last and hands its result back. */
	Activity answer(Activity caller) throws Exception {
		Activity callee = follow(caller);
		returnResult(caller, callee);
		return callee;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		view.performClick();
		idle();
	}

	static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	static ListView list(Activity photocopy) {
		return (ListView) photocopy.findViewById(R.id.computers);
	}

	static List<String> pages(Activity photocopy) {
		return ((ImageDisplayAdapter) list(photocopy).getAdapter()).paths;
	}

	/** Shows the list's rows with their thumbnails, as the screen draws them. */
	void draw() {
		idle();
		for (Runnable task; (task = background.poll()) != null;) {
			task.run();
		}
		idle();
	}

	ImageDisplayAdapter.Holder row(Activity photocopy, int position) {
		draw();
		return holder(photocopy, position);
	}

	/** A row as it is now, with any thumbnail still loading. */
	static ImageDisplayAdapter.Holder holder(Activity photocopy, int position) {
		ListView list = list(photocopy);
		return (ImageDisplayAdapter.Holder) list.getChildAt(position - list.getFirstVisiblePosition()).getTag();
	}

	/** A page picture on the device: a PNG file of one colour. */
	File image(String name, int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = new File(folder.getRoot(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** Starts a job from the gallery, as Starter's pick button does, with the given pictures picked. */
	InstantPhotocopy pick(Starter starter, Uri... pictures) throws Exception {
		click(starter, R.id.pick);
		InstantPhotocopy photocopy = (InstantPhotocopy) follow(starter);
		Intent picker = shadowOf(photocopy).getNextStartedActivity();
		ClipData clip = ClipData.newRawUri("", pictures[0]);
		for (int i = 1; i < pictures.length; i++) {
			clip.addItem(new ClipData.Item(pictures[i]));
		}
		Intent picked = new Intent();
		picked.setClipData(clip);
		shadowOf(photocopy).receiveResult(picker, Activity.RESULT_OK, picked);
		idle();
		return photocopy;
	}

	/** Signs up through Starter's Login as a new user does; Starter then holds the user. */
	Starter signUp(String user, String password) throws Exception {
		Starter starter = launch(Starter.class, new Intent());
		Activity login = follow(starter);
		click(login, R.id.button2);
		type(login, R.id.user, user);
		type(login, R.id.pass, password);
		type(login, R.id.confirmPass, password);
		click(login, R.id.signup);
		answer(login);
		returnResult(starter, login);
		return starter;
	}

	/** Signs up and opens Starter's computer list. */
	ManagePCs listComputers(String user) throws Exception {
		Starter starter = signUp(user, "pw");
		click(starter, R.id.manageComputers);
		ManagePCs managePCs = (ManagePCs) follow(starter);
		answer(managePCs);
		return managePCs;
	}

	/** Adds a computer through ManagePCs' add button; returns AddMachine with its request sent. */
	static Activity addComputer(ManagePCs managePCs, String name, String password) throws Exception {
		click(managePCs, R.id.addPC);
		Activity addMachine = follow(managePCs);
		type(addMachine, R.id.user, name);
		type(addMachine, R.id.pass, password);
		click(addMachine, R.id.signin);
		return addMachine;
	}
}
