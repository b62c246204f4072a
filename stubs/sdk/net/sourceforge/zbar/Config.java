// Stand-in for the ZBar library: scanning is handed on to ZXing (com.google.zxing:core).
package net.sourceforge.zbar;

/** Scanner settings, as ZBar names them. */
public class Config {
	/**
	 * Only the two density keys; ZBar's Config also has ENABLE and other settings.
	 */
	public static final int X_DENSITY = 0x100;
	public static final int Y_DENSITY = 0x101;
}
