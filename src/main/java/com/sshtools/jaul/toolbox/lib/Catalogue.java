package com.sshtools.jaul.toolbox.lib;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

/**
 * A catalogue of remote apps, a JSON array of entries read by
 * {@link RemoteAppDef}.
 */
public final class Catalogue {

	/**
	 * The catalogue used when none is given, served on this machine as in the
	 * README's example.
	 */
	public static final String DEFAULT_CATALOGUE = "http://127.0.0.1:8000/catalogue.json";

	private final URI uri;

	private Catalogue(URI uri) {
		this.uri = uri;
	}

	/**
	 * Create a catalogue from its URI.
	 * 
	 * @param uri http(s) or file URI
	 * @return catalogue
	 */
	public static Catalogue of(String uri) {
		// URI.create throws IllegalArgumentException on a malformed string; the scheme is only
		// checked later, when content or baseUrl calls toURL.
		return new Catalogue(URI.create(uri));
	}

	/**
	 * Get the default catalogue.
	 * 
	 * @return catalogue
	 */
	public static Catalogue defaultCatalogue() {
		return of(DEFAULT_CATALOGUE);
	}

	/**
	 * Open the catalogue.
	 * 
	 * @return content
	 * @throws IOException on error
	 */
	public InputStream content() throws IOException {
		return uri.toURL().openStream();
	}

	/**
	 * Get the URL of the folder that holds the catalogue, against which
	 * entries resolve.
	 * 
	 * @return base URL
	 * @throws MalformedURLException if the URI is not a URL
	 */
	public URL baseUrl() throws MalformedURLException {
		return uri.resolve(".").toURL();
	}

	@Override
	public String toString() {
		return uri.toString();
	}
}
