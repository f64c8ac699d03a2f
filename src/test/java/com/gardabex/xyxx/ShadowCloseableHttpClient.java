/*
 * A Robolectric shadow for CloseableHttpClient.execute. It throws NetworkOnMainThreadException
 * when called on the main looper's thread, and otherwise passes the request on to the real client
 * method through a direct reflector.
 */
package com.gardabex.xyxx;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Looper;
import android.os.NetworkOnMainThreadException;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** The host's rule that Robolectric lacks: as on a device, a request from the main thread throws. */
@Implements(CloseableHttpClient.class)
public class ShadowCloseableHttpClient {
	@RealObject
	private CloseableHttpClient client;

	@Implementation
	public CloseableHttpResponse execute(HttpUriRequest request) throws IOException {
		if (Looper.getMainLooper().isCurrentThread()) {
			throw new NetworkOnMainThreadException();
		}
		// The @Direct reflector calls the unshadowed execute, so the call does not loop back into
		// this shadow.
		return reflector(ClientReflector.class, client).execute(request);
	}

	@ForType(CloseableHttpClient.class)
	interface ClientReflector {
		@Direct
		CloseableHttpResponse execute(HttpUriRequest request) throws IOException;
	}
}
