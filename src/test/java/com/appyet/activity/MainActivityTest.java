/*
 * Robolectric tests of the forum screens against a local XML-RPC forum that is started fresh for
 * each test. Each test posts through the app's own ForumManager and starts MainActivity. It then
 * waits on real background threads by polling while idling the main looper. The static helpers are
 * shared with AppRunner.
 */
package com.appyet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;


import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.manager.ForumManager;
import com.facebook.drawee.view.SimpleDraweeView;

import app.forum.ui.ForumBrowseFragment;
import app.forum.ui.ForumConversationFragment;
import app.model.forum.ConversationPage;
import app.service.result.ServiceResult;
import app.util.BackgroundTask;
import forum.ForumServer;
import in.svnenglishschool.R;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	ForumServer server;
	/**
	 * Robolectric builds a new application for each test, so forum and its sign-in state start
	 * fresh.
	 */
	ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
	ForumManager forum = app.forumManager;

	@Before
	public void startForum() throws Exception {
		// Port 0 lets the system pick a free port; alice gets user id "1" and bob "2", in the
		// order given, and bob's icon URL points at no file.
		server = new ForumServer(0, "alice:secret", "bob:pw:file:///nonexistent/bob.png");
		// The module address must point at this server before any call.
		forum.module.url = "http://127.0.0.1:" + server.webServer.getPort() + "/";
	}

	@After
	public void stopForum() {
		server.webServer.shutdown();
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 500 rounds of 10 ms, about 5 s; idling the main looper runs any onPostExecute a
		// background task has posted.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	void post(String from, String to, int count) {
		// Leaves the module signed in as from, and later loads in the test use that user.
		forum.signIn(1, from, from.equals("bob") ? "pw" : "secret");
		for (int i = 1; i <= count; i++) {
			assertTrue(forum.newConversation(1, new String[] { to }, "Subject " + i, "Hello").success);
		}
	}

	static ForumConversationFragment list(MainActivity activity) {
		// The first fragment is MainActivity's ForumBrowseFragment; the list is its child under
		// the tag that MainActivityCallback also looks up.
		return (ForumConversationFragment) activity.getSupportFragmentManager().getFragments().get(0)
				.getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
	}

	static ForumConversationFragment loaded(MainActivity activity) throws InterruptedException {
		// FINISHED is set only after onPostExecute, so by then the adapter already holds the page.
		await(() -> list(activity) != null && list(activity).loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
		return list(activity);
	}

	static MainActivity start() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("in.svnenglishschool");
		// setup runs create, start and resume, so the fragment begins its first load.
		return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
	}

	static View row(ForumConversationFragment list, int index) {
		// Builds a row as the list would, with no view to reuse.
		return list.adapter.getView(index, null, list.listView);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void forumManagerPagesWhatWasPosted() {
		// 25 are posted by bob. Page 0 spans items 0 to 19, newest first, so "Subject 25" leads,
		// and its authorId "2" is bob. Page 1 spans 20 to 39, which the server clips to 20 to 24,
		// giving 5.
		post("bob", "alice", 25);
		ServiceResult<ConversationPage> first = forum.getConversations(1, 0, 20);
		assertEquals(20, first.data.conversations.size());
		assertEquals("Subject 25", first.data.conversations.get(0).title);
		assertEquals("2", first.data.conversations.get(0).authorId);
		assertNotNull(first.data.conversations.get(0).date);
		assertEquals(5, forum.getConversations(1, 1, 20).data.conversations.size());
	}

	@Test
	public void forumManagerErrors() {
		// Nobody has signed in, so the server's refusal text becomes the message; the rejected
		// login keeps username null.
		ServiceResult<?> result = forum.getConversations(1, 0, 20);
		assertFalse(result.success);
		assertEquals("Please sign in first.", result.message);
		assertEquals("Wrong user name or password.", forum.signIn(1, "alice", "wrong").message);
		assertFalse(forum.getModule(1).isLoggedIn());
	}

	@Test
	public void startShowsTheFirstPage() throws Exception {
		// After both posts the module is signed in as bob, who is in all 21 conversations, so the
		// first page holds 20 and the newest is bob's.
		post("alice", "bob", 1);
		post("bob", "alice", 20);
		MainActivity activity = start();
		ForumConversationFragment list = loaded(activity);
		assertEquals(1, ((ForumBrowseFragment) activity.getSupportFragmentManager().getFragments().get(0)).moduleId);
		assertEquals(20, list.adapter.getCount());
		View newest = row(list, 0);
		assertEquals("bob", text(newest, R.id.conversationauthor));
		assertEquals("Subject 20", text(newest, R.id.conversationtitle));
		assertTrue(text(newest, R.id.conversationtime).contains(":"));
		// The icon gets a controller even though bob's icon file is missing, and the light theme
		// gives a white card.
		assertNotNull(((SimpleDraweeView) newest.findViewById(R.id.usericon)).getController());
		assertEquals(0xFFFFFFFF, ((ColorDrawable) newest.getBackground()).getColor());
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPage() throws Exception {
		post("bob", "alice", 25);
		ForumConversationFragment list = loaded(start());
		// Item positions run one ahead of the adapter: 20 rows sit at positions 1 to 20, so
		// position 21 is the footer.
		assertEquals(1, list.listView.getFooterViewsCount());
		list.listView.performItemClick(list.footerView, 21, 0);
		// Clearing the user name makes the next call anonymous, so scrolling to the footer asks
		// for page 1 and fails with the server's sign-in text while the list stays shown.
		forum.module.username = null;
		list.listView.setSelection(21);
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(View.VISIBLE, list.listView.getVisibility());
		// The password is still bob's from post, so restoring the name lets the next load add the
		// last 5; the short page removes the footer.
		forum.module.username = "bob";
		list.listView.setSelection(21);
		await(() -> list.adapter.getCount() == 25);
		assertEquals(0, list.listView.getFooterViewsCount());
		// Refresh goes back to page 0 alone, 20 rows, and the footer returns.
		shadowOf(list.getActivity()).clickMenuItem(R.id.menu_refresh);
		await(() -> list.adapter.getCount() == 20);
		assertEquals(1, list.listView.getFooterViewsCount());
	}

	@Test
	public void emptyListAndFailedLoad() throws Exception {
		// alice is in no conversation, so the first load is empty.
		forum.signIn(1, "alice", "secret");
		ForumConversationFragment list = loaded(start());
		assertEquals(View.VISIBLE, list.emptyView.getVisibility());
		// Each start builds a new activity and list. A signed-out load shows the server's text. A
		// stopped server gives the standard message, because fail sets no message for transport
		// errors.
		forum.module.username = null;
		loaded(start());
		assertEquals("Please sign in first.", ShadowToast.getTextOfLatestToast());
		server.webServer.shutdown();
		list = loaded(start());
		assertEquals(app.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, list.emptyView.getVisibility());
	}

	@Test
	public void refreshReloadsPageZero() throws Exception {
		post("alice", "bob", 1);
		MainActivity activity = start();
		ForumConversationFragment list = loaded(activity);
		post("alice", "bob", 2);
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		// The second refresh arrives while the first load runs and must leave that task in place.
		BackgroundTask<?, ?, ?> running = list.loadTask;
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		assertSame(running, list.loadTask);
		loaded(activity);
		// alice now has three conversations; the newest is the second batch's "Subject 2".
		assertEquals(3, list.adapter.getCount());
		assertEquals("Subject 2", list.adapter.getItem(0).title);
	}

	@Test
	public void tappingARowShowsItsConversation() throws Exception {
		post("alice", "bob", 2);
		MainActivity activity = start();
		ForumConversationFragment list = loaded(activity);
		// Position 2 is adapter row 1, the older "Subject 1"; the tap fills the cache, and
		// MainActivity titles its dialog from it.
		list.listView.performItemClick(null, 2, 0);
		assertEquals("Subject 1", app.forumCache.selectedConversation.title);
		assertEquals("Subject 1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void darkThemePicksTheDarkCard() throws Exception {
		post("alice", "bob", 1);
		// Set before start so the rows are bound with the dark colors.
		app.themeManager.darkTheme = true;
		View row = row(loaded(start()), 0);
		assertEquals(0xFF424242, ((ColorDrawable) row.getBackground()).getColor());
		assertEquals(app.getColor(R.color.theme_dark_title), ((TextView) row.findViewById(R.id.conversationtitle)).getCurrentTextColor());
	}

	@Test
	public void newConversationPostsAndTheListReloads() throws Exception {
		forum.signIn(1, "alice", "secret");
		MainActivity activity = start();
		ForumConversationFragment list = loaded(activity);
		// Signed in, the menu starts the form for a result with request code 8, and the intent
		// carries the module id the form reads.
		shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
		org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(8, started.requestCode);
		ForumNewConversationActivity form = Robolectric.buildActivity(ForumNewConversationActivity.class, started.intent).setup().get();
		((EditText) form.findViewById(R.id.recipients)).setText("bob");
		((EditText) form.findViewById(R.id.message)).setText("Hi");
		// The subject is the only empty field, so submit marks it and sends nothing.
		form.findViewById(R.id.send).performClick();
		assertNotNull(((EditText) form.findViewById(R.id.subject)).getError());
		((EditText) form.findViewById(R.id.subject)).setText("Lunch");
		form.findViewById(R.id.send).performClick();
		// The form finishes with result code 1 once the forum accepts.
		await(form::isFinishing);
		assertEquals(1, shadowOf(form).getResultCode());
		// Handing the result to MainActivity reaches the list through its MainActivityCallback,
		// which reloads the list.
		shadowOf(activity).receiveResult(started.intent, 1, null);
		loaded(activity);
		assertEquals("Lunch", list.adapter.getItem(0).title);
	}

	@Test
	public void signedOutTheMenuOpensSignIn() throws Exception {
		MainActivity activity = start();
		loaded(activity);
		// Signed out, the same menu item opens sign-in with a plain start.
		shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ForumSignInActivity.class.getName(), started.getComponent().getClassName());
		ForumSignInActivity form = Robolectric.buildActivity(ForumSignInActivity.class, started).setup().get();
		((EditText) form.findViewById(R.id.username)).setText("alice");
		((EditText) form.findViewById(R.id.password)).setText("wrong");
		form.findViewById(R.id.send).performClick();
		// The wrong password keeps the form open and shows the server's text as a toast; the right
		// one finishes the form and stores the credentials.
		await(() -> "Wrong user name or password.".equals(ShadowToast.getTextOfLatestToast()));
		((EditText) form.findViewById(R.id.password)).setText("secret");
		form.findViewById(R.id.send).performClick();
		await(form::isFinishing);
		assertTrue(forum.getModule(1).isLoggedIn());
	}
}
