// Stand-in for ExoPlayer 2.9's ExtractorMediaSource (a media player is a renderer; Maven Central serves no 2.9).
// Of an mp4 it reads only the duration: the moov box's mvhd duration over its timescale.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class ExtractorMediaSource implements MediaSource {
	private final DataSource.Factory dataSourceFactory;
	private final Uri uri;

	private ExtractorMediaSource(DataSource.Factory dataSourceFactory, Uri uri) {
		this.dataSourceFactory = dataSourceFactory;
		this.uri = uri;
	}

	public static final class Factory {
		private final DataSource.Factory dataSourceFactory;

		public Factory(DataSource.Factory dataSourceFactory) {
			this.dataSourceFactory = dataSourceFactory;
		}

		public ExtractorMediaSource createMediaSource(Uri uri) {
			return new ExtractorMediaSource(dataSourceFactory, uri);
		}
	}

	@Override
	public long readDurationMs() throws IOException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(dataSourceFactory.createDataSource().open(uri)))) {
			long moov = findBox(in, Long.MAX_VALUE, "moov");
			findBox(in, moov, "mvhd");
			int version = in.readUnsignedByte();
			in.skipNBytes(3 + (version == 1 ? 16 : 8));
			long timescale = in.readInt() & 0xffffffffL;
			long duration = version == 1 ? in.readLong() : in.readInt() & 0xffffffffL;
			if (timescale == 0)
				throw new IOException("mvhd has no timescale");
			return duration * 1000 / timescale;
		}
	}

	/** Skips boxes within the next available bytes up to the wanted one's content, and gives that content's size. */
	private static long findBox(DataInputStream in, long available, String wanted) throws IOException {
		while (available >= 8) {
			long size = in.readInt() & 0xffffffffL;
			byte[] type = new byte[4];
			in.readFully(type);
			long header = 8;
			if (size == 1) {
				size = in.readLong();
				header = 16;
			} else if (size == 0) {
				size = available;
			}
			if (size < header)
				throw new IOException("bad box size " + size);
			if (new String(type, StandardCharsets.US_ASCII).equals(wanted))
				return size - header;
			in.skipNBytes(size - header);
			available -= size;
		}
		throw new IOException("no " + wanted + " box");
	}
}
