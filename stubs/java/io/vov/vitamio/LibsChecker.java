// Stand-in for Vitamio's library check (io.vov.vitamio): the stand-in MediaPlayer is plain Java and
// needs no native libraries, so they are always present.
package io.vov.vitamio;

import android.app.Activity;

public class LibsChecker {
	public static boolean checkVitamioLibs(Activity context) {
		// Always true, where Vitamio's check answers false while its native libraries are not yet
		// initialized.
		return true;
	}
}
