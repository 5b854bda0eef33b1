// Stand-in for ExoPlayer 2.9's DataSource (a media player is a renderer; Maven Central serves no 2.9).
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public interface DataSource {
	interface Factory {
		DataSource createDataSource();
	}

	InputStream open(Uri uri) throws IOException;
}
