// Stand-in for the ZBar library: scanning is handed on to ZXing (com.google.zxing:core).
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/** Decodes the luminance plane of an Image with ZXing's MultiFormatReader. */
public class ImageScanner {
	private SymbolSet results = new SymbolSet();

	/** Density settings tune ZBar's line scan; ZXing reads the whole frame, so they are accepted and not needed. */
	public void setConfig(int symbology, int config, int value) {
	}

	/** Returns the number of codes found (0 or 1). */
	public int scanImage(Image image) {
		results = new SymbolSet();
		if (image.data == null || image.data.length < image.width * image.height) {
			return 0;
		}
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height,
				0, 0, image.width, image.height, false);
		try {
			// ZXing's MultiFormatReader gives at most one code per frame, whereas ZBar's scanner
			// reports every symbol it finds.
			Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
			results.put(new Symbol(result.getText()));
		} catch (ReaderException e) {
			// nothing readable in this frame
		}
		return results.size();
	}

	public SymbolSet getResults() {
		return results;
	}
}
