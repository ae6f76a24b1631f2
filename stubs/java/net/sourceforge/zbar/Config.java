/*
 * Stand-in for ZBar's Java binding (net.sourceforge.zbar), a native library that no registry
 * serves. Only the members that BarcodeScannerActivity calls are here; the decoding itself is
 * handed to ZXing (com.google.zxing:core), see ImageScanner. The real binding needs native
 * libraries (BarcodeScannerActivity loads "iconv" for it); this one has nothing native and needs
 * none. Under Robolectric that System.loadLibrary call is a no-op, because robolectric.properties
 * instruments com.galnera.barcodescanner; on a device the library would have to be present.
 *
 * Config: the configuration keys that the app sets through ImageScanner.setConfig.
 */
package net.sourceforge.zbar;

public class Config {
	/** Scan density (stride in pixels) across the image. */
	public static final int X_DENSITY = 1;
	/** Scan density (stride in pixels) down the image. */
	public static final int Y_DENSITY = 2;
}
