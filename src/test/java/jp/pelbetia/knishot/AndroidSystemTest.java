/*
 * Robolectric tests that drive mainActivity's engine-facing methods by name through Engine.call,
 * then check what reached Android: started intents, the primary clip, and the text dialog. Each
 * test launches a fresh activity. Started activities are read back in order from the shadow's
 * queue, so each getNextStartedActivity consumes one intent and the assertions have to follow the
 * order of the calls.
 */
package jp.pelbetia.knishot;

import static jp.pelbetia.knishot.Engine.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AndroidSystemTest {
	/**
	 * Pops the next started intent, asserts that it is a view intent, and returns its data URI as
	 * a string.
	 */
	private static String nextViewUrl(mainActivity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	@Test
	public void pagesOpenInABrowserTheLobiAppOrTheStore() throws Exception {
		mainActivity activity = Engine.launch().get();
		call(activity, "browserDisplay", "https://example.com/news");
		assertEquals("https://example.com/news", nextViewUrl(activity));
		// Without the community app installed, this call opens the page as a web URL.
		call(activity, "lobiGotoOfficialPage", "g1", "back");
		assertEquals("https://web.lobi.co/special/community-lp/g1?backScheme=back", nextViewUrl(activity));
		ComponentName lobi = new ComponentName("com.kayac.nakamap", "com.kayac.nakamap.Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// Registering a launcher activity under that package makes the package manager report the
		// app as installed, so the same call switches to the app's own URI scheme.
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(lobi);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(lobi, launcher);
		call(activity, "lobiGotoOfficialPage", "g1", "back");
		assertEquals("lobi://game_community?gameId=g1&backScheme=back", nextViewUrl(activity));
		// Called with no arguments, it builds the store URI from the app's own package name.
		call(activity, "goStore");
		assertEquals("market://details?id=jp.pelbetia.knishot", nextViewUrl(activity));
	}

	@Test
	public void copyPutsTheTextOnThePrimaryClip() throws Exception {
		mainActivity activity = Engine.launch().get();
		call(activity, "copyToClipboard", "friend code 1234");
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("friend code 1234", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void mailOpensWithAddressSubjectAndBodyPiecesInOrderAndResetClearsThem() throws Exception {
		mainActivity activity = Engine.launch().get();
		call(activity, "mailerResetSetting");
		call(activity, "mailerSetAddress", "support@example.com");
		call(activity, "mailerSetTitle", "Inquiry");
		// The pieces are put out of order to show that the body is joined by number, not by call
		// order.
		call(activity, "mailerSetBodyStr", "second", 1);
		call(activity, "mailerSetBodyStr", "first ", 0);
		call(activity, "mailerStart");
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:support@example.com", mail.getDataString());
		assertEquals("Inquiry", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("first second", mail.getStringExtra(Intent.EXTRA_TEXT));

		// After a reset, the mail has an empty address, subject and body, which shows that no
		// earlier setting survives.
		call(activity, "mailerResetSetting");
		call(activity, "mailerStart");
		mail = shadowOf(activity).getNextStartedActivity();
		assertEquals("mailto:", mail.getDataString());
		assertEquals("", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * Fills every dialog setting, starts the input, and returns the dialog Robolectric saw shown
	 * last.
	 */
	private static AlertDialog startInput(mainActivity activity) throws Exception {
		call(activity, "inputTextSetMaxLength", 8);
		call(activity, "inputTextSetTitle", "Your name");
		call(activity, "inputTextSetOKString", "Decide");
		call(activity, "inputTextSetCancelString", "Back");
		call(activity, "inputTextSetDefaultStr", "Player");
		call(activity, "inputTextStart");
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void textInputDialogGivesTheTypedTextOnOkAndNotOkOnCancel() throws Exception {
		mainActivity activity = Engine.launch().get();
		AlertDialog dialog = startInput(activity);
		EditText edit = (EditText) shadowOf(dialog).getView();
		assertEquals("Your name", shadowOf(dialog).getTitle().toString());
		assertEquals("Player", edit.getText().toString());
		assertEquals("Decide", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals("Back", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		// Still 0 while the dialog is open and no button has been pressed.
		assertEquals(0, call(activity, "inputTextIsFinish"));
		// 19 characters typed against a limit of 8; the length filter keeps "Knight o".
		edit.setText("Knight of the round");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the dismiss listener, which sets the finish flag.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, call(activity, "inputTextIsFinish"));
		assertEquals(1, call(activity, "inputTextIsOk"));
		assertEquals("Knight o", call(activity, "inputTextGetString"));

		dialog = startInput(activity);
		assertEquals(0, call(activity, "inputTextIsFinish"));
		// Cancel has no click listener of its own, so only the dismiss listener runs: finish
		// becomes 1 and ok stays 0.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals(1, call(activity, "inputTextIsFinish"));
		assertEquals(0, call(activity, "inputTextIsOk"));
	}
}
