package com.talsatra.es;

import com.google.common.net.HostAndPort;

import java.util.Objects;

import org.apache.commons.lang3.RandomStringUtils;

public class NameGenerator {
	private final String prefix;

	/**
	 * Create generator with given prefix.
	 *
	 * @param prefix name prefix, cannot be {@code null}
	 */
	public NameGenerator(String prefix) {
		this.prefix = Objects.requireNonNull(prefix);
	}

	/**
	 * Create new randomized node name.
	 *
	 * @return new node random name
	 */
	public String getRandomNodeName() {
		// Eight random characters from 0-9 and A-F follow the prefix. Distinct names are likely
		// but not guaranteed.
		return prefix + RandomStringUtils.random(8, "ABCDEF0123456789");
	}

	/**
	 * Get node name by given network address.
	 *
	 * @param hostAndPort address to construct name from, cannot be {@code null}
	 * @return node name
	 */
	public String getNetworkAddressNodeName(HostAndPort hostAndPort) {
		return prefix + hostAndPort.getHostText() + ":" + hostAndPort.getPort();
	}
}
