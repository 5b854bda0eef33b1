// Stand-in for ExoPlayer 2.9's DefaultDataSourceFactory (a media player is a renderer; Maven Central serves no 2.9).
// Its sources open a path or a file:// Uri as a file, and any other Uri through java.net.URL with the user agent.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public final class DefaultDataSourceFactory implements DataSource.Factory {
	private final String userAgent;

	public DefaultDataSourceFactory(Context context, String userAgent, DefaultBandwidthMeter listener) {
		this.userAgent = userAgent;
	}

	@Override
	public DataSource createDataSource() {
		return new DataSource() {
			@Override
			public InputStream open(Uri uri) throws IOException {
				String scheme = uri.getScheme();
				if (scheme == null || scheme.equals("file"))
					return new FileInputStream(uri.getPath());
				URLConnection connection = new URL(uri.toString()).openConnection();
				connection.setRequestProperty("User-Agent", userAgent);
				return connection.getInputStream();
			}
		};
	}
}
