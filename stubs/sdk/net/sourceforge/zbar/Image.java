// Stand-in for the ZBar library: scanning is handed on to ZXing (com.google.zxing:core).
package net.sourceforge.zbar;

/** A camera frame; "Y800" (and NV21, whose first width*height bytes are the same) is read as luminance. */
public class Image {
	int width;
	int height;
	String format;
	byte[] data;

	/**
	 * ZBar's Image also has getters and convert(); this stub has neither.
	 */
	public Image(int width, int height, String format) {
		this.width = width;
		this.height = height;
		this.format = format;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
