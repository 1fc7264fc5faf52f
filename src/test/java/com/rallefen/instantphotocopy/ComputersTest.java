/*
 * Covers listing, adding, refusing and removing a signed-up user's computers in ManagePCs, reading
 * Starter.computerNames and computerPasswords as the shared lists the screens fill. Each change is
 * made through the screen and then fetched again with a swipe-down refresh, so the tests check
 * what the service keeps and not only the local lists. Every screen that sends a request is
 * followed with answer or returnResult, so its reply reaches ManagePCs before the next step.
 */
package com.rallefen.instantphotocopy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

public class ComputersTest extends AppTestBase {

	/** The refresh that SwipeRefreshLayout asks for once the user has dragged the list down. */
	void swipeDown(ManagePCs managePCs) throws Exception {
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) managePCs.findViewById(R.id.swipe_container);
		// The listener is a private field of SwipeRefreshLayout, read by reflection in place of a
		// real drag; answer then runs the list request that the refresh starts.
		ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
		answer(managePCs);
	}

	/** Long-presses the first computer and confirms its removal. */
	void removeFirst(ManagePCs managePCs) throws Exception {
		ListView list = (ListView) managePCs.findViewById(R.id.computers);
		// Calls the long-click listener directly on the first row; confirming the dialog and
		// running answer carry out the removal request.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Remove this computer?", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		answer(managePCs);
	}

	@Test
	public void computersAreListedWithTheirPasswordsAndRefreshedBySwipingDown() throws Exception {
		serve();
		ManagePCs managePCs = listComputers("gina");
		// A new user has no computers, so the empty-list notice shows.
		assertEquals(View.VISIBLE, managePCs.findViewById(R.id.noPCs).getVisibility());

		returnResult(managePCs, answer(addComputer(managePCs, "office", "pass_1")));
		returnResult(managePCs, answer(addComputer(managePCs, "home-pc", "pass-2")));
		// Emptying the passwords proves that the refresh fills them again from the service's
		// reply, in the order the computers were added.
		Starter.computerPasswords.clear();
		swipeDown(managePCs);
		assertEquals(Arrays.asList("office", "home-pc"), Starter.computerNames);
		assertEquals(Arrays.asList("pass_1", "pass-2"), Starter.computerPasswords);
		assertEquals(2, ((ListView) managePCs.findViewById(R.id.computers)).getAdapter().getCount());
		assertEquals(View.GONE, managePCs.findViewById(R.id.noPCs).getVisibility());
	}

	@Test
	public void addingChecksTheNameAndRefusesADuplicate() throws Exception {
		serve();
		ManagePCs managePCs = listComputers("hank");
		// Each field is checked on its own: a space in the name is refused, and then a space in
		// the password.
		addComputer(managePCs, "my pc", "pw");
		assertEquals("Username may only contain alphanumeric characters, underscores, and/or dashes.", dialogMessage());
		addComputer(managePCs, "desk", "p w");
		assertEquals("Password may only contain alphanumeric characters, underscores, and/or dashes.", dialogMessage());

		returnResult(managePCs, answer(addComputer(managePCs, "desk", "pw")));
		// The second add of the same name is refused by the service, and the list still holds one
		// entry.
		answer(addComputer(managePCs, "desk", "pw"));
		assertEquals("You already have this computer in your list", dialogMessage());
		assertEquals(Arrays.asList("desk"), Starter.computerNames);
	}

	@Test
	public void aLongPressRemovesTheComputer() throws Exception {
		serve();
		ManagePCs managePCs = listComputers("ivy");
		returnResult(managePCs, answer(addComputer(managePCs, "first", "a")));
		returnResult(managePCs, answer(addComputer(managePCs, "second", "b")));
		removeFirst(managePCs);
		assertEquals(Arrays.asList("second"), Starter.computerNames);

		swipeDown(managePCs);
		// The refresh shows that the service kept the removal, not only the local list.
		assertEquals(Arrays.asList("second"), Starter.computerNames);
	}

	@Test
	public void theStoredUserManagesTheComputersWhenTheAppRestartedAndBackReturnsToStarter() throws Exception {
		serve();
		Starter starter = signUp("lou", "pw");
		// A restarted app holds no signed-in user until Starter runs again.
		Starter.username = null;
		Starter.password = null;
		click(starter, R.id.manageComputers);
		ManagePCs managePCs = (ManagePCs) follow(starter);
		answer(managePCs);
		returnResult(managePCs, answer(addComputer(managePCs, "den", "pw")));
		swipeDown(managePCs);
		assertEquals(Arrays.asList("den"), Starter.computerNames);
		removeFirst(managePCs);
		swipeDown(managePCs);
		// Removing the only computer leaves the list empty after a refresh.
		assertEquals(Arrays.asList(), Starter.computerNames);

		managePCs.onBackPressed();
		returnResult(starter, managePCs);
		// Back from ManagePCs leaves Starter open.
		assertFalse(starter.isFinishing());
	}

	@Test
	public void addMachinesLinkOpensTheLinkScreen() throws Exception {
		Activity addMachine = launch(AddMachine.class, new Intent());
		click(addMachine, R.id.link);
		assertEquals(Link.class, follow(addMachine).getClass());
	}
}
