// Stand-in for the ZBar library: scanning is handed on to ZXing (com.google.zxing:core).
package net.sourceforge.zbar;

/** One decoded code. */
public class Symbol {
	/**
	 * Only the text; ZBar's Symbol also gives the type and other details.
	 */
	private String data;

	Symbol(String data) {
		this.data = data;
	}

	public String getData() {
		return data;
	}
}
