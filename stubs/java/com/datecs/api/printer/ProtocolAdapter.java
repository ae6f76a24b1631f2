/*
 * Stand-in for the Datecs printer SDK's ProtocolAdapter (the SDK is not served). It has only the
 * members that the app calls. It speaks no framing protocol of its own: isProtocolEnabled() is
 * false, and the raw streams, as well as each channel's streams, are the streams it was given.
 */
package com.datecs.api.printer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ProtocolAdapter {

	/** Printer status and reader events of a channel. */
	public interface ChannelListener {
		void onReadEncryptedCard();

		void onReadCard();

		void onReadBarcode();

		void onPaperReady(boolean state);

		void onOverHeated(boolean state);

		void onLowBattery(boolean state);
	}

	/** A logical channel; here it carries the raw streams unchanged. */
	public class Channel {
		private ChannelListener listener;

		public InputStream getInputStream() {
			return in;
		}

		public OutputStream getOutputStream() {
			return out;
		}

		public void setListener(ChannelListener listener) {
			this.listener = listener;
		}

		/** Without the protocol there are no events to pull; fails once the adapter is released. */
		public void pullEvent() throws IOException {
			if (released) {
				throw new IOException("Channel is closed");
			}
		}
	}

	private final InputStream in;
	private final OutputStream out;
	private volatile boolean released;

	public ProtocolAdapter(InputStream in, OutputStream out) throws IOException {
		this.in = in;
		this.out = out;
	}

	public boolean isProtocolEnabled() {
		return false;
	}

	public Channel getChannel(int number) throws IOException {
		return new Channel();
	}

	public InputStream getRawInputStream() {
		return in;
	}

	public OutputStream getRawOutputStream() {
		return out;
	}

	public void release() {
		released = true;
	}
}
