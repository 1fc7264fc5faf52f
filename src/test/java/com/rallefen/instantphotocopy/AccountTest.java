/*
 * Drives sign-up, sign-in, sign-out and their error dialogs end to end through Starter and Login.
 * serve() answers the requests unless a test installs its own handler. The AppTestBase helpers
 * open each started screen and hand its result back, so a test sees the dialog or stored
 * preference that the whole round trip leaves. Tests that stop before any request, on bad input or
 * with no network, do not call serve().
 */
package com.rallefen.instantphotocopy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class AccountTest extends AppTestBase {

	/**
	 * The password goes into both fields so that sign-up's match check passes. Mode button1
	 * submits with signin and any other mode with signup; answer then runs the screen Login starts
	 * and returns its result to Login.
	 */
	Login submit(int mode, String user, String password) throws Exception {
		Login login = launch(Login.class, new Intent());
		click(login, mode);
		type(login, R.id.user, user);
		type(login, R.id.pass, password);
		type(login, R.id.confirmPass, password);
		click(login, mode == R.id.button1 ? R.id.signin : R.id.signup);
		answer(login);
		return login;
	}

	@Test
	public void starterWithNoStoredUserOpensLogin() {
		Starter starter = launch(Starter.class, new Intent());
		Intent next = shadowOf(starter).getNextStartedActivity();
		assertEquals(Login.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void signUpStoresTheUserAndATakenNameIsRefused() throws Exception {
		serve();
		signUp("alice", "secret-1");
		assertEquals("alice", prefs().getString("username", null));
		assertEquals("secret-1", prefs().getString("password", null));

		submit(R.id.button2, "alice", "other_2");
		assertEquals("This username already exists. Please choose another and retry.", dialogMessage());
	}

	@Test
	public void loginOpensInSignInModeAndChecksItsInput() {
		Login login = launch(Login.class, new Intent());
		assertEquals(View.GONE, login.findViewById(R.id.confirmPass).getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.signup).getVisibility());

		// The text contains spaces, so the input check refuses it before anything is sent.
		type(login, R.id.pass, "no spaces");
		click(login, R.id.signin);
		assertEquals("Password may only contain alphanumeric characters, underscores, and/or dashes.", dialogMessage());

		click(login, R.id.button2);
		assertEquals(View.VISIBLE, login.findViewById(R.id.confirmPass).getVisibility());
		type(login, R.id.pass, "one");
		type(login, R.id.confirmPass, "two");
		click(login, R.id.signup);
		assertEquals("Password fields do not match", dialogMessage());
		// No screen was started, so neither failed check led to a request.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void signInSucceedsOnlyWithTheRightPassword() throws Exception {
		serve();
		signUp("bob", "pw");
		Login login = submit(R.id.button1, "bob", "wrong");
		assertFalse(login.isFinishing());
		assertEquals("Username / password combination incorrect.", dialogMessage());

		login = submit(R.id.button1, "bob", "pw");
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("bob", shadowOf(login).getResultIntent().getStringExtra("username"));
	}

	@Test
	public void signInOutlastsARotationAndABackFromTheConnectionScreen() throws Exception {
		serve();
		// Registers the user with the service only; the preferences still hold no one, so Starter
		// opens Login.
		submit(R.id.button2, "fay", "pw");
		ActivityController<Starter> starter = Robolectric.buildActivity(Starter.class, new Intent()).setup();
		Intent toLogin = shadowOf(starter.get()).getNextStartedActivity();
		// After recreate no second Login is started, so a rotation does not stack login screens.
		starter.recreate();
		assertNull(shadowOf(starter.get()).getNextStartedActivity());

		Login login = launch(Login.class, toLogin);
		type(login, R.id.user, "fay");
		type(login, R.id.pass, "pw");
		click(login, R.id.signin);
		Activity connect = follow(login);
		// Leaving the connection screen with back hands its result to a Login that stays open for
		// another try.
		connect.onBackPressed();
		returnResult(login, connect);
		assertFalse(login.isFinishing());
		click(login, R.id.signin);
		answer(login);
		// Only once Login's result reaches Starter is the user stored.
		returnResult(starter.get(), login);
		assertEquals("fay", prefs().getString("username", null));
	}

	@Test
	public void signOutClearsTheStoredUserAndOpensLogin() throws Exception {
		serve();
		Starter starter = signUp("carol", "pw");
		click(starter, R.id.signout);
		assertFalse(prefs().contains("username"));
		assertEquals(Login.class.getName(), shadowOf(starter).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void noNetworkShowsItsDialog() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the app shows its offline dialog instead of sending.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		submit(R.id.button1, "dave", "pw");
		assertEquals("You are not connected to the internet. You need a working internet connection to use InstantPhotocopy.", dialogMessage());
	}

	@Test
	public void anExpiredAnswerShowsTheExpiryDialog() throws Exception {
		serve(exchange -> {
			// 7 is the byte length of "expired", which is the whole body the handler returns.
			exchange.sendResponseHeaders(200, 7);
			exchange.getResponseBody().write("expired".getBytes());
			exchange.close();
		});
		submit(R.id.button1, "erin", "pw");
		assertEquals("The beta version has expired. Please download the release version of Instant Photocopy from the Play Store", dialogMessage());
	}
}
