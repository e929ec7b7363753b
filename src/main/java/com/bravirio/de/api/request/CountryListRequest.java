/*
 * Describes a GET request for the country list: once buildPath sets the path "/countrydb",
 * getPhone yields the method and getEmail the path, while getAccountId and getToken yield null, so
 * no body and no auth token are sent.
 */
package com.bravirio.de.api.request;

import com.fasterxml.jackson.databind.ObjectMapper;

import com.bravirio.de.network.http.HttpMethod;
import com.bravirio.de.m.settings.Flags;
import com.bravirio.de.m.settings.SettingsSource;

public class CountryListRequest implements SettingsSource {

	private String path;

	public CountryListRequest() {
		new ObjectMapper();
	}

	@Override
	public String getPhone() {
		return HttpMethod.GET.toString();
	}

	@Override
	public String getEmail() {
		return path;
	}

	@Override
	public String getAccountId() {
		return null;
	}

	@Override
	public String getToken() {
		return null;
	}

	/**
	 * Must run before getEmail, which returns null until then.
	 */
	public void buildPath() throws Exception {
		path = "/countrydb";
	}

	@Override
	public Boolean isActive() {
		return Flags.toTrue(this);
	}
}
