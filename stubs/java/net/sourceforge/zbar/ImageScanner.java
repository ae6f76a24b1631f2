/*
 * Stand-in for ZBar's ImageScanner (see Config.java for what the stand-in is). scanImage hands the
 * frame's luminance plane to ZXing (com.google.zxing:core) and keeps every barcode that ZXing finds
 * in it; getResults returns them. The density settings are kept but do not change the decoding:
 * ZXing always scans the whole frame.
 */
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageScanner {
	private final Map<Integer, Integer> config = new HashMap<Integer, Integer>();
	private List<Symbol> results = new ArrayList<Symbol>();

	public ImageScanner() {
	}

	public void setConfig(int symbology, int config, int value) {
		this.config.put(config, value);
	}

	/**
	 * Decodes the image and returns the number of barcodes found (0 for none).
	 */
	public int scanImage(Image image) {
		results = new ArrayList<Symbol>();
		byte[] data = image.getData();
		int width = image.getWidth();
		int height = image.getHeight();
		if (data == null || data.length < width * height) {
			return 0;
		}
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try {
			Result[] found = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bitmap, hints);
			for (Result r : found) {
				results.add(new Symbol(r.getText()));
			}
		} catch (NotFoundException e) {
			// nothing readable in this frame
		}
		return results.size();
	}

	public SymbolSet getResults() {
		return new SymbolSet(results);
	}
}
