package com.drarivel.bestsong;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/** Reads an asset track's title and bitrate from its bytes; the descriptor is closed afterwards. */
public class AssetInfoTask extends UrlInfoTask<AssetFileDescriptor> {

	public AssetInfoTask(IUrlInfoListener listener) {
		super(listener);
	}

	@Override
	TrackMetadata request(AssetFileDescriptor descriptor) throws IOException {
		// Closing the stream from createInputStream also closes the descriptor, even when
		// readMetadata throws.
		try (InputStream in = descriptor.createInputStream()) {
			return readMetadata(in);
		}
	}
}
