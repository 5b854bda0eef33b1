// Stand-in for ExoPlayer 2.9's HlsMediaSource (a media player is a renderer; Maven Central serves no 2.9).
// Of an HLS media playlist it reads only the duration: the sum of its #EXTINF values.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Throws IOException when the first line is not #EXTM3U, an #EXTINF number fails to parse, or no
 * segment exists; tags of 9.5 and 4.25 give 13750 ms, whereas ExoPlayer's class has no such
 * method.
 */
public final class HlsMediaSource implements MediaSource {
	private final DataSource.Factory dataSourceFactory;
	private final Uri uri;

	private HlsMediaSource(DataSource.Factory dataSourceFactory, Uri uri) {
		this.dataSourceFactory = dataSourceFactory;
		this.uri = uri;
	}

	public static final class Factory {
		private final DataSource.Factory dataSourceFactory;

		public Factory(DataSource.Factory dataSourceFactory) {
			this.dataSourceFactory = dataSourceFactory;
		}

		public HlsMediaSource createMediaSource(Uri uri) {
			return new HlsMediaSource(dataSourceFactory, uri);
		}
	}

	@Override
	public long readDurationMs() throws IOException {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(dataSourceFactory.createDataSource().open(uri), StandardCharsets.UTF_8))) {
			String line = in.readLine();
			if (line == null || !line.trim().equals("#EXTM3U"))
				throw new IOException("not an HLS playlist");
			double seconds = 0;
			boolean segments = false;
			while ((line = in.readLine()) != null) {
				if (line.startsWith("#EXTINF:")) {
					String value = line.substring("#EXTINF:".length());
					int comma = value.indexOf(',');
					try {
						seconds += Double.parseDouble((comma < 0 ? value : value.substring(0, comma)).trim());
					} catch (NumberFormatException e) {
						throw new IOException("bad #EXTINF: " + line);
					}
					segments = true;
				}
			}
			if (!segments)
				throw new IOException("no media segments in the playlist");
			return Math.round(seconds * 1000);
		}
	}
}
