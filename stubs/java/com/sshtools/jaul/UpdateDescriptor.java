/* Stand-in for the update library's UpdateDescriptor, written from its callers. */
package com.sshtools.jaul;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javax.json.Json;
import javax.json.JsonObject;

/**
 * A JSON update descriptor, an object whose array <code>media</code> lists
 * the installers of an app.
 */
public final class UpdateDescriptor {

	/** Operating systems. */
	public enum MediaOs {
		LINUX, MACOS, WINDOWS
	}

	/** Architectures. */
	public enum MediaArch {
		XPLATFORM, X86_64, AARCH64
	}

	/** Kinds of media. */
	public enum MediaType {
		INSTALLER
	}

	/**
	 * What media is for. A <code>null</code> variant matches any.
	 * 
	 * @param os os
	 * @param arch arch
	 * @param type type
	 * @param variant variant
	 */
	public record MediaKey(MediaOs os, MediaArch arch, MediaType type, String variant) {

		/**
		 * Get the key for this machine.
		 * 
		 * @return key
		 */
		public static MediaKey get() {
			var os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
			return new MediaKey(
					os.contains("win") ? MediaOs.WINDOWS : os.contains("mac") ? MediaOs.MACOS : MediaOs.LINUX,
					switch (System.getProperty("os.arch")) {
					case "amd64", "x86_64" -> MediaArch.X86_64;
					case "aarch64", "arm64" -> MediaArch.AARCH64;
					default -> MediaArch.XPLATFORM;
					}, MediaType.INSTALLER, null);
		}
	}

	/**
	 * One installer.
	 * 
	 * @param key what it is for
	 * @param version version
	 * @param name file name
	 * @param url where to download it, <code>null</code> if relative to an unknown location
	 * @param fileSize size
	 * @param sha256Sum SHA-256 in hex, or <code>null</code>
	 * @param md5Sum MD5 in hex, or <code>null</code>
	 */
	public record Media(MediaKey key, String version, String name, URL url, long fileSize, String sha256Sum,
			String md5Sum) {
	}

	private final List<Media> media = new ArrayList<>();

	/**
	 * Read a descriptor.
	 * 
	 * @param in content
	 * @throws IOException on error
	 */
	public UpdateDescriptor(InputStream in) throws IOException {
		this(in, null);
	}

	private UpdateDescriptor(InputStream in, URI base) throws IOException {
		try (var rdr = Json.createReader(in)) {
			for (var el : rdr.readObject().getJsonArray("media")) {
				var o = (JsonObject) el;
				var uri = base == null ? URI.create(o.getString("url")) : base.resolve(o.getString("url"));
				media.add(new Media(
						new MediaKey(MediaOs.valueOf(o.getString("os")), MediaArch.valueOf(o.getString("arch")),
								MediaType.valueOf(o.getString("type")), o.getString("variant", null)),
						o.getString("version"), o.getString("name"), uri.isAbsolute() ? uri.toURL() : null,
						o.getJsonNumber("fileSize").longValue(), o.getString("sha256Sum", null),
						o.getString("md5Sum", null)));
			}
		}
	}

	/**
	 * Load a descriptor, resolving media URLs against its location.
	 * 
	 * @param uri location
	 * @return descriptor
	 * @throws IOException on error, {@link java.io.FileNotFoundException} if missing
	 */
	public static UpdateDescriptor get(URI uri) throws IOException {
		try (var in = uri.toURL().openStream()) {
			return new UpdateDescriptor(in, uri);
		}
	}

	/**
	 * Find the media that matches a key exactly.
	 * 
	 * @param key key
	 * @return media
	 */
	public Optional<Media> find(MediaKey key) {
		return media.stream().filter(m -> m.key().os() == key.os() && m.key().arch() == key.arch()
				&& m.key().type() == key.type() && (key.variant() == null || key.variant().equals(m.key().variant())))
				.findFirst();
	}

	/**
	 * Get the media for this machine, else the cross-platform media of the same
	 * operating system and type.
	 * 
	 * @return media
	 */
	public Optional<Media> getMedia() {
		var key = MediaKey.get();
		return find(key).or(() -> find(new MediaKey(key.os(), MediaArch.XPLATFORM, key.type(), null)));
	}
}
