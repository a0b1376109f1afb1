/*
 * Checks the feedback screen, reached from the settings screen, against the tests' ContentServer.
 * A sent form is read back from ContentServer.feedback(), while refused sends show up as toasts
 * and as a count of recorded posts that stays the same. Each test opens a new screen through open,
 * which clicks the settings row and takes the next started activity. The unreachable case stops
 * the server and restarts it in a finally block, so later tests find it running again.
 */
package com.brivolio.android.dmvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import server.ContentServer;

public class FeedBackActivityTest extends AppTestBase {

	@Test // 14: sent feedback reaches the server with the contact, thanks toast, fields cleared
	public void sendFeedback() throws Exception {
		FeedBackActivity f = open();
		EditText text = (EditText) f.findViewById(R.id.feed_con);
		EditText contact = (EditText) f.findViewById(R.id.feed_concat);
		// The leading and trailing spaces check trimming: the stored content starts with the
		// trimmed text followed by " --info(".
		text.setText(" 第二集没有声音 ");
		contact.setText("qq 12345");
		f.findViewById(R.id.feedback_submit).performClick();
		waitForToast(R.string.thanks_feedback);
		List<Map<String, String>> posts = ContentServer.feedback();
		// The last element is taken as this test's post, since earlier tests may already have
		// posted.
		Map<String, String> post = posts.get(posts.size() - 1);
		assertTrue(post.get("content"), post.get("content").startsWith("第二集没有声音 --info("));
		assertEquals("qq 12345", post.get("contact"));
		assertEquals("", text.getText().toString());
		assertEquals("", contact.getText().toString());
		assertTrue(f.findViewById(R.id.feedback_submit).isEnabled());
	}

	@Test // 14: empty or blank text, or no network: a toast and nothing is sent
	public void feedbackNotSent() throws Exception {
		FeedBackActivity f = open();
		EditText text = (EditText) f.findViewById(R.id.feed_con);
		// This count, taken before any click, is the baseline; the last assertion checks that none
		// of the three refused clicks added a post.
		int sent = ContentServer.feedback().size();
		f.findViewById(R.id.feedback_submit).performClick();
		assertEquals(f.getString(R.string.no_feed_content), ShadowToast.getTextOfLatestToast());
		text.setText("   ");
		f.findViewById(R.id.feedback_submit).performClick();
		// Two toasts so far, one for each refused click, so blank text is refused in the same way
		// as empty text.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(f.getString(R.string.no_feed_content), ShadowToast.getTextOfLatestToast());
		setNetwork(-1);
		text.setText("画面卡");
		f.findViewById(R.id.feedback_submit).performClick();
		assertEquals(f.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
		// After the offline refusal the button is still enabled and the typed text is kept.
		assertTrue(f.findViewById(R.id.feedback_submit).isEnabled());
		assertEquals("画面卡", text.getText().toString());
		assertEquals(sent, ContentServer.feedback().size());
	}

	@Test // 14: with the server unreachable: the failure toasts, the text kept, the button enabled again
	public void feedbackUnreachable() throws Exception {
		FeedBackActivity f = open();
		EditText text = (EditText) f.findViewById(R.id.feed_con);
		text.setText("画面卡");
		// Stopping the server inside the try makes the submit fail; the finally restarts it even
		// when the expected toast never arrives.
		ContentServer.stop();
		try {
			f.findViewById(R.id.feedback_submit).performClick();
			waitForToast(R.string.network_timeout);
		} finally {
			ContentServer.start();
		}
		assertTrue(f.findViewById(R.id.feedback_submit).isEnabled());
		assertEquals("画面卡", text.getText().toString());
	}

	/** The feedback screen, opened by the settings screen's feedback row. */
	private static FeedBackActivity open() {
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
		s.findViewById(R.id.feedback).performClick();
		return openNext(s, FeedBackActivity.class);
	}
}
