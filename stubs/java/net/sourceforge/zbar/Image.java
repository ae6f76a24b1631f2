/*
 * Stand-in for ZBar's Image (see Config.java for what the stand-in is): a frame of the given
 * size and format. Only "Y800" (and its alias "GREY") is supported: the leading width*height
 * bytes of the data are the luminance plane, as in a camera's NV21 preview frame.
 */
package net.sourceforge.zbar;

public class Image {
	private final int width;
	private final int height;
	private final String format;
	private byte[] data;

	public Image(int width, int height, String format) {
		if (!"Y800".equals(format) && !"GREY".equals(format)) {
			throw new IllegalArgumentException("unsupported image format: " + format);
		}
		this.width = width;
		this.height = height;
		this.format = format;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	byte[] getData() {
		return data;
	}

	int getWidth() {
		return width;
	}

	int getHeight() {
		return height;
	}

	String getFormat() {
		return format;
	}
}
