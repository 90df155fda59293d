package com.sshtools.jaul.toolbox.lib;

import com.sshtools.jaul.AppDef;
import com.sshtools.jaul.Phase;
import com.sshtools.jaul.UpdateDescriptor;
import com.sshtools.jaul.UpdateDescriptor.Media;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Optional;

import javax.json.Json;
import javax.json.JsonObject;

/**
 * An app in the {@link Catalogue}, with its update descriptor.
 */
public final class RemoteAppDef implements AppDef {

	private final String id;
	private final String name;
	private final String updatesUrl;
	private final UpdateDescriptor descriptor;

	/**
	 * Read a catalogue entry and load its update descriptor.
	 * 
	 * @param json entry
	 * @param baseUrl URL the entry's update descriptor resolves against
	 * @param phase phase
	 * @throws IOException on error, {@link java.io.FileNotFoundException} if the descriptor is missing
	 */
	public RemoteAppDef(JsonObject json, URL baseUrl, Phase phase) throws IOException {
		// getString throws NullPointerException for a missing key and ClassCastException for a
		// non-string value, so an entry that lacks any of the three fails here.
		id = json.getString("id");
		name = json.getString("name");
		updatesUrl = json.getString("updatesUrl");
		try {
			descriptor = UpdateDescriptor.get(
					baseUrl.toURI().resolve(updatesUrl.replace("${phase}", phase.name().toLowerCase())));
		} catch (URISyntaxException e) {
			throw new IOException("Invalid URL.", e);
		}
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Get the media to install on this machine.
	 * 
	 * @return media
	 */
	public Optional<Media> getMedia() {
		return descriptor.getMedia();
	}

	/**
	 * Write this app as a catalogue entry.
	 * 
	 * @return entry
	 */
	public JsonObject toJsonObject() {
		// Writes updatesUrl with ${phase} unexpanded, so saved entries read back the same for any
		// phase.
		return Json.createObjectBuilder().add("id", id).add("name", name).add("updatesUrl", updatesUrl).build();
	}
}
