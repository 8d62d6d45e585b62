/*
 * Calculates IPv4 subnet details from a typed address and a 0 to 32 slider, and keeps the two in
 * step. Each edit runs ipAddressWatcher, which parses the text in one of three forms, moves the
 * slider and fills seven result views. Moving the slider runs maskSliderWatcher, which rewrites
 * the part after the slash and so re-runs the watcher. The shared flag updatingAddress stops this
 * from looping, and ipAddressValue carries the latest text between the two listeners. Addresses
 * are unsigned 32-bit values held in longs, and onCreate must bind the views before either
 * listener fires.
 */
package com.sydaro.ipcalc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IPCalc extends Activity {

	EditText IPAddress;

	TextView resultHostAddressCount;
	TextView resultSubnetMask;
	TextView resultWildcard;
	TextView resultFirstHost;
	TextView resultLastHost;
	TextView resultBroadcastAddress;
	TextView resultNetworkAddress;

	/**
	 * Progress runs from 0 to 32 once onCreate has run, and equals the prefix length.
	 */
	SeekBar maskSlider;

	private static final int MENU_BACK = 3;
	private static final int MENU_QUIT = 5;
	private static final int MENU_ABOUT = 7;

	/**
	 * The three patterns use full matches and digit-only groups, so a string matches at most one
	 * of them: "a.b.c.d/nn", "a.b.c.d/m.m.m.m" or a bare "a.b.c.d". A part has at most nine digits,
	 * so it always fits in an int.
	 */
	Pattern regexBits = Pattern.compile("([0-9]{1,9})\\.([0-9]{1,9})\\.([0-9]{1,9})\\.([0-9]{1,9})/([0-9]{1,9})");
	Pattern regexMask = Pattern
			.compile("([0-9]{1,9})\\.([0-9]{1,9})\\.([0-9]{1,9})\\.([0-9]{1,9})/"
					+ "([0-9]{1,9})\\.([0-9]{1,9})\\.([0-9]{1,9})\\.([0-9]{1,9})");
	Pattern regexAddressOnly = Pattern.compile("([0-9]{1,9})\\.([0-9]{1,9})\\.([0-9]{1,9})\\.([0-9]{1,9})");
	/**
	 * Holds the last text seen by ipAddressWatcher; the slider listener rebuilds the entry from
	 * it, and while it is empty the first slider move seeds a default entry.
	 */
	CharSequence ipAddressValue = "";
	/**
	 * ANDing a shifted value with this keeps it in the low 32 bits of the long.
	 */
	long allOnes = 0xFFFFFFFFL;
	/**
	 * True only while ipAddressWatcher moves the slider itself.
	 */
	boolean updatingAddress = false;

	/**
	 * Also runs when maskSliderWatcher calls setText, so results are refreshed after every slider
	 * move.
	 */
	TextWatcher ipAddressWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			boolean updateTextFields = false;
			int maskBits = -1;
			long addressBits = 0;

			ipAddressValue = s;

			// Everything is reset first, so input that matches no pattern, has an octet above 255 or
			// has a non-contiguous mask, leaves all results at "N/A".
			resultHostAddressCount.setText("N/A");
			resultFirstHost.setText("N/A");
			resultLastHost.setText("N/A");
			resultBroadcastAddress.setText("N/A");
			resultNetworkAddress.setText("N/A");
			resultWildcard.setText("N/A");
			resultSubnetMask.setText("N/A");

			Matcher m = regexMask.matcher(s);
			if (m.matches()) {
				addressBits = quadToLong(new Integer(m.group(1)), new Integer(m.group(2)), new Integer(m.group(3)),
						new Integer(m.group(4)));
				maskBits = maskToBits(quadToLong(new Integer(m.group(5)), new Integer(m.group(6)), new Integer(
						m.group(7)), new Integer(m.group(8))));
				// A non-contiguous mask returns here, before the slider moves.
				if (maskBits == -1) {
					return;
				}
				// Raised so maskSliderWatcher ignores this setProgress and does not rewrite the
				// text now being parsed.
				updatingAddress = true;
				maskSlider.setProgress(maskBits);
				updatingAddress = false;
				updateTextFields = true;
			}
			m = regexBits.matcher(s);
			if (m.matches()) {
				addressBits = quadToLong(new Integer(m.group(1)), new Integer(m.group(2)), new Integer(m.group(3)),
						new Integer(m.group(4)));
				maskBits = new Integer(m.group(5));
				// A prefix above 32 returns with the slider left where it was.
				if (maskBits == -1 || maskBits > 32) {
					return;
				}
				updatingAddress = true;
				maskSlider.setProgress(maskBits);
				updatingAddress = false;
				updateTextFields = true;
			}
			m = regexAddressOnly.matcher(s);
			if (m.matches()) {
				addressBits = quadToLong(new Integer(m.group(1)), new Integer(m.group(2)), new Integer(m.group(3)),
						new Integer(m.group(4)));
				// A bare address is treated as a single host, /32.
				maskBits = 32;
				updatingAddress = true;
				maskSlider.setProgress(maskBits);
				updatingAddress = false;
				updateTextFields = true;
			}
			// addressBits is -1 when quadToLong rejected an address octet; the slider move above
			// still stands.
			if (updateTextFields && addressBits != -1) {
				String notes = "";
				if (maskBits == 32) {
					notes = " (Host)";
				}
				if (maskBits == 31) {
					notes = " (PtP/RFC 3021)";
				}
				resultSubnetMask.setText(netmaskFromMaskBits(maskBits) + " = " + maskBits);
				resultWildcard.setText(wildcardFromMaskBits(maskBits));
				resultHostAddressCount.setText(usableCountFromMaskBits(maskBits) + notes);
				resultFirstHost.setText(firstHost(addressBits, maskBits));
				// A /32 leaves last host at N/A, and both /31 and /32 leave broadcast and network
				// at N/A.
				if (maskBits < 32) {
					resultLastHost.setText(lastHost(addressBits, maskBits));
				}
				if (maskBits < 31) {
					resultBroadcastAddress.setText(broadcastAddress(addressBits, maskBits));
					resultNetworkAddress.setText(networkAddress(addressBits, maskBits));
				}
			}
			return;
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
	};

	SeekBar.OnSeekBarChangeListener maskSliderWatcher = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
			// Skips progress changes made by ipAddressWatcher itself.
			if (!updatingAddress) {
				boolean goToEnd = false;
				boolean selectAll = false;
				// With an empty field, the first slider move starts from a default entry that is
				// selected whole, so typing replaces it.
				if (ipAddressValue.length() == 0) {
					ipAddressValue = "192.168.0.1/24";
					selectAll = true;
				}

				// A bare address gets a /32 suffix first, so it can then be rewritten in prefix
				// form.
				Matcher m = regexAddressOnly.matcher(ipAddressValue);
				if (m.matches()) {
					ipAddressValue = ipAddressValue + "/32";
					IPAddress.setText(ipAddressValue);
					goToEnd = true;
				}

				String maskString;
				// The new mask uses the form the entry already has: a dotted mask for
				// a.b.c.d/m.m.m.m, or a prefix number for a.b.c.d/nn. Any other text, such as a
				// half-typed address, is left alone.
				m = regexMask.matcher(ipAddressValue);
				if (m.matches()) {
					maskString = bitsToQuadMask(progress);
				} else {
					m = regexBits.matcher(ipAddressValue);
					if (!m.matches()) {
						return;
					}
					maskString = progress + "";
				}
				if (maskString != null) {
					// The selection is saved because setText moves the cursor; an edge that sat at
					// the end of the old text follows the end of the new one, which may change
					// length, e.g. /8 to /24.
					int start = IPAddress.getSelectionStart();
					int end = IPAddress.getSelectionEnd();

					boolean isStartAtEnd;
					if (start == ipAddressValue.length()) {
						isStartAtEnd = true;
					} else {
						isStartAtEnd = false;
					}
					boolean isEndAtEnd;
					if (end == ipAddressValue.length()) {
						isEndAtEnd = true;
					} else {
						isEndAtEnd = false;
					}
					// The address octets are kept as typed and only the mask changes; setText
					// re-runs ipAddressWatcher.
					ipAddressValue = m.group(1) + "." + m.group(2) + "." + m.group(3) + "." + m.group(4) + "/"
							+ maskString;
					IPAddress.setText(ipAddressValue);
					if (isStartAtEnd) {
						start = ipAddressValue.length();
					}
					if (isEndAtEnd) {
						end = ipAddressValue.length();
					}
					if (selectAll) {
						IPAddress.setSelection(0, ipAddressValue.length());
					} else if (goToEnd) {
						IPAddress.setSelection(ipAddressValue.length());
					} else if (start >= 0) {
						IPAddress.setSelection(min(start, ipAddressValue.length()), min(end, ipAddressValue.length()));
					}
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		resultHostAddressCount = findViewById(R.id.resultHostAddressCount);

		resultSubnetMask = findViewById(R.id.resultSubnetMask);

		resultWildcard = findViewById(R.id.resultWildcard);

		resultFirstHost = findViewById(R.id.resultFirstHost);

		resultLastHost = findViewById(R.id.resultLastHost);

		resultBroadcastAddress = findViewById(R.id.resultBroadcastAddress);

		resultNetworkAddress = findViewById(R.id.resultNetworkAddress);

		IPAddress = findViewById(R.id.IPAddress);

		maskSlider = findViewById(R.id.MaskSlider);
		// A maximum of 32 makes the slider's progress equal to the prefix length.
		maskSlider.setMax(32);
		maskSlider.setOnSeekBarChangeListener(maskSliderWatcher);
		maskSlider.setKeyProgressIncrement(1);

		// Only digits, dots and slashes can be entered, so the patterns only have to reject bad
		// layout.
		InputFilter[] filters = new InputFilter[] { DigitsKeyListener.getInstance("0123456789./") };
		IPAddress.setFilters(filters);

		// Attached after all result views are bound, because the watcher writes to them.
		IPAddress.addTextChangedListener(ipAddressWatcher);

	}

	// Returns -1, which no address or mask has, if an octet is above 255.
	private long quadToLong(int octet1, int octet2, int octet3, int octet4) {
		if (octet1 > 255 || octet2 > 255 || octet3 > 255 || octet4 > 255) {
			return -1;
		}
		return (((long) octet1) << 24) | (((long) octet2) << 16) | (((long) octet3) << 8) | ((long) octet4);
	}

	// Returns the prefix length of a contiguous netmask, or -1 if the mask is not contiguous.
	private int maskToBits(long mask) {
		long testMask = 0;
		int bit = 0;
		while (bit <= 32) {
			testMask = (allOnes << bit) & allOnes;
			if (testMask == mask) {
				if ((mask ^ testMask) == 0) {
					return 32 - bit;
				} else {
					return -1;
				}
			}
			bit++;
		}
		return -1;
	}

	private String octetToStr(long octet) {
		// Keeps the low eight bits, so callers can pass an address that has been shifted right.
		return (octet & 0xFF) + "";
	}

	private long bitsToLongMask(int bits) {
		// Example: 24 gives 0xFF ^ 0xFFFFFFFF = 0xFFFFFF00; 0 gives 0, and 32 gives allOnes
		// because a long shift by 32 clears all 32 low bits.
		return (allOnes >> bits) ^ allOnes;
	}

	private String bitsToQuadMask(int bits) {
		return addrToDottedQuad(bitsToLongMask(bits));
	}

	private String addrToDottedQuad(long addr) {
		return octetToStr(addr >> 24) + "." + octetToStr(addr >> 16) + "." + octetToStr(addr >> 8) + "."
				+ octetToStr(addr >> 0);
	}

	/**
	 * Below /31 the count is 2^(32-bits) less the network and broadcast addresses: /24 gives 255 -
	 * 1 = 254.
	 */
	private String usableCountFromMaskBits(long bits) {
		if (bits == 32) {
			return "1";
		}
		if (bits == 31) {
			return "2";
		}
		String usable = ((allOnes >> (int) bits) - 1) + "";
		String dest = "";
		int count = 0;
		// Insert a thousands separator every three digits
		while (count < usable.length()) {
			dest = dest + usable.charAt(count);
			// A comma follows a digit when a multiple of three digits remain after it, so
			// 4294967294 for /0 becomes 4,294,967,294.
			if (((usable.length() - count) % 3 == 1) && (count != usable.length() - 1)) {
				dest = dest + ",";
			}
			count++;
		}
		return dest;
	}

	private String netmaskFromMaskBits(int bits) {
		return addrToDottedQuad(bitsToLongMask(bits));
	}

	private String wildcardFromMaskBits(int bits) {
		// The wildcard is the inverted mask, e.g. /24 gives 0.0.0.255.
		return addrToDottedQuad(bitsToLongMask(bits) ^ allOnes);
	}

	// Below /31 the network and broadcast addresses are not hosts, so the first and last host are one
	// step inside them; a /31 uses both of its addresses, and a /32 is the host itself.
	private String firstHost(long addr, int bits) {
		return addrToDottedQuad((addr & bitsToLongMask(bits)) | (bits < 31 ? 1L : 0L));
	}

	private String lastHost(long addr, int bits) {
		return addrToDottedQuad((addr & bitsToLongMask(bits))
				| ((bitsToLongMask(bits) ^ allOnes) - (bits < 31 ? 1L : 0L)));
	}

	private String networkAddress(long addr, int bits) {
		return addrToDottedQuad(addr & bitsToLongMask(bits));
	}

	private String broadcastAddress(long addr, int bits) {
		return addrToDottedQuad((addr & bitsToLongMask(bits)) | (bitsToLongMask(bits) ^ allOnes));
	}

	private int min(int i, int j) {
		if (i < j) {
			return i;
		} else {
			return j;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_BACK, Menu.NONE, "Back").setIcon(R.drawable.back);
		menu.add(Menu.NONE, MENU_ABOUT, Menu.NONE, "About").setIcon(R.drawable.icon);
		menu.add(Menu.NONE, MENU_QUIT, Menu.NONE, "Quit").setIcon(R.drawable.quit);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Back is consumed with no action, only Quit and About do anything, and other ids go to
		// the superclass.
		switch (item.getItemId()) {
		case MENU_QUIT:
			finish();
			break;
		case MENU_BACK:
			break;
		case MENU_ABOUT:
			// The dialog closes from its OK button, the back key, or a touch outside it.
			Dialog aboutDialog = new AlertDialog.Builder(IPCalc.this).setIcon(R.drawable.world)
					.setTitle(R.string.aboutDialogTitle).setPositiveButton(R.string.aboutDialogOK, null)
					.setMessage(R.string.aboutDialogText).setCancelable(true).create();
			aboutDialog.setCanceledOnTouchOutside(true);
			aboutDialog.show();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
