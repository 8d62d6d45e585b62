/*
 * Robolectric tests that start the app's launcher activity through the package manager, then drive
 * its address field, mask slider and options menu and check the seven result views. All helpers
 * read the single activity field that launch() sets, so every test must call launch() first. The
 * tests assert straight after each type() or setProgress(), so they rely on the results and field
 * being updated synchronously. chooseMenuItem() idles the main looper so that posted work such as
 * dialogs or finishing has run before anything is checked.
 */
package com.sydaro.ipcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IPCalcTest {

	/**
	 * The order here must match the order of the values passed to assertResults().
	 */
	private static final int[] RESULTS = { R.id.resultHostAddressCount, R.id.resultSubnetMask, R.id.resultWildcard,
			R.id.resultNetworkAddress, R.id.resultFirstHost, R.id.resultLastHost, R.id.resultBroadcastAddress };

	private Activity activity;

	/** Starts the package's MAIN/LAUNCHER activity, as a launcher does. */
	private void launch() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.sydaro.ipcalc");
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(intent, 0);
		// Exactly one launcher activity must exist in the package, so the choice of what to start
		// is never ambiguous.
		assertEquals(1, found.size());
		Class<? extends Activity> start = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
		// setup() runs create, start and resume, so the views exist before the helpers look them
		// up.
		activity = Robolectric.buildActivity(start, intent).setup().get();
	}

	private void type(String text) {
		((EditText) activity.findViewById(R.id.IPAddress)).setText(text);
	}

	private String field() {
		return ((EditText) activity.findViewById(R.id.IPAddress)).getText().toString();
	}

	private SeekBar slider() {
		return activity.findViewById(R.id.MaskSlider);
	}

	/** The results in the layout's order: count, mask, wildcard, network, first, last, broadcast. */
	private void assertResults(String... expected) {
		// Callers must pass at least seven values, or this throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < RESULTS.length; i++) {
			assertEquals(expected[i], ((TextView) activity.findViewById(RESULTS[i])).getText().toString());
		}
	}

	private void assertAllNA() {
		assertResults("N/A", "N/A", "N/A", "N/A", "N/A", "N/A", "N/A");
	}

	private void chooseMenuItem(String title) {
		// A fresh menu filled by onCreateOptionsMenu supplies the items; a title that matches
		// nothing is skipped silently and shows up only as a later assertion failure.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(title)) {
				shadowOf(activity).clickMenuItem(menu.getItem(i).getItemId());
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startsOnMainScreenFromLauncher() throws Exception {
		launch();
		assertEquals("", field());
		assertEquals(32, slider().getMax());
		assertAllNA();
	}

	@Test
	public void typedAddressFillsResultsInEachForm() throws Exception {
		launch();
		type("10.1.2.3/24");
		// A /24 leaves 8 host bits, so 2^8 - 2 = 254 usable hosts between network .0 and broadcast
		// .255.
		assertResults("254", "255.255.255.0 = 24", "0.0.0.255", "10.1.2.0", "10.1.2.1", "10.1.2.254", "10.1.2.255");
		assertEquals(24, slider().getProgress());
		type("10.1.2.3/255.255.0.0");
		assertResults("65,534", "255.255.0.0 = 16", "0.0.255.255", "10.1.0.0", "10.1.0.1", "10.1.255.254",
				"10.1.255.255");
		assertEquals(16, slider().getProgress());
		// A /0 gives 2^32 - 2 hosts, more than Integer.MAX_VALUE, shown with grouping separators.
		type("10.1.2.3/0");
		assertEquals("4,294,967,294", ((TextView) activity.findViewById(R.id.resultHostAddressCount)).getText());
	}

	@Test
	public void slash31And32GiveTheirNotesAndHosts() throws Exception {
		launch();
		type("192.168.7.4");
		// An address with no mask is treated as /32: one host, and no network, last or broadcast
		// address.
		assertResults("1 (Host)", "255.255.255.255 = 32", "0.0.0.0", "N/A", "192.168.7.4", "N/A", "N/A");
		assertEquals(32, slider().getProgress());
		type("10.0.0.6/31");
		// A /31 pair, .6 and .7, has both addresses as hosts and no network or broadcast address.
		assertResults("2 (PtP/RFC 3021)", "255.255.255.254 = 31", "0.0.0.1", "N/A", "10.0.0.6", "10.0.0.7", "N/A");
	}

	@Test
	public void invalidInputLeavesEveryResultNA() throws Exception {
		launch();
		for (String bad : new String[] { "10.1.2", "10.1.2.3/33", "10.1.2.3/255.0.255.0", "10.1.2.3/",
				"10.1.2.3/99999999999" }) {
			// Entering a valid value first proves that each bad entry clears results that were
			// already shown, rather than finding them never set.
			type("10.1.2.3/24");
			type(bad);
			assertAllNA();
		}
		type("1x0.0.0.1/8");
		// The letter is dropped from the field, not just rejected by the results.
		assertEquals("10.0.0.1/8", field());
	}

	@Test
	public void sliderRewritesMaskInTheFieldsForm() throws Exception {
		launch();
		type("10.1.2.3/24");
		slider().setProgress(16);
		assertEquals("10.1.2.3/16", field());
		assertResults("65,534", "255.255.0.0 = 16", "0.0.255.255", "10.1.0.0", "10.1.0.1", "10.1.255.254",
				"10.1.255.255");
		type("10.1.2.3/255.255.255.0");
		slider().setProgress(8);
		// A mask given in dotted form keeps that form when the slider moves.
		assertEquals("10.1.2.3/255.0.0.0", field());
		type("10.1.2.3");
		slider().setProgress(20);
		assertEquals("10.1.2.3/20", field());
		EditText address = activity.findViewById(R.id.IPAddress);
		// The cursor is left at the end of the rewritten text.
		assertEquals(field().length(), address.getSelectionStart());
	}

	@Test
	public void sliderOnEmptyFieldGivesSelectedSample() throws Exception {
		launch();
		slider().setProgress(8);
		// On an empty field the slider inserts a sample address and selects all of it, so the next
		// typing replaces it.
		assertEquals("192.168.0.1/8", field());
		EditText address = activity.findViewById(R.id.IPAddress);
		assertEquals(0, address.getSelectionStart());
		assertEquals(field().length(), address.getSelectionEnd());
		assertEquals("192.0.0.0", ((TextView) activity.findViewById(R.id.resultNetworkAddress)).getText());
	}

	@Test
	public void menuAboutQuitAndBack() throws Exception {
		launch();
		type("10.1.2.3/24");
		// Back closes the menu without finishing the activity or clearing the results.
		chooseMenuItem("Back");
		assertFalse(activity.isFinishing());
		assertResults("254", "255.255.255.0 = 24", "0.0.0.255", "10.1.2.0", "10.1.2.1", "10.1.2.254", "10.1.2.255");

		chooseMenuItem("About");
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		assertEquals(activity.getString(R.string.aboutDialogTitle), shadowOf(about).getTitle().toString());
		assertEquals(activity.getString(R.string.aboutDialogText), shadowOf(about).getMessage().toString());
		assertEquals("OK", about.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		about.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(about.isShowing());

		chooseMenuItem("Quit");
		assertTrue(activity.isFinishing());
	}
}
