package com.raldanix.social;

import com.raldanix.nas.NasServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.rules.ExternalResource;

/**
 * The NAS replacement of stubs/nas, started on a free port over a folder of the run's own.
 */
public class NasRule extends ExternalResource {
	public static final String USER = "admin";
	public static final String PASSWORD = "secret";
	public static final String NAME = "mynas";

	public File dir;
	public NasServer nas;
	public final String user;
	private final String lan;
	private final String upnp;

	public NasRule() {
		this("self", "");
	}

	public NasRule(String lan, String upnp) {
		this(lan, upnp, USER);
	}

	public NasRule(String lan, String upnp, String user) {
		this.lan = lan;
		this.upnp = upnp;
		this.user = user;
	}

	@Override
	protected void before() throws Throwable {
		dir = Files.createTempDirectory("nas").toFile();
		nas = new NasServer("127.0.0.1", 0, dir, user, PASSWORD, NAME, lan, upnp).start();
	}

	@Override
	protected void after() {
		try {
			nas.stop();
		} catch (Exception e) {
			// after() declares no checked exceptions, so a failing stop is rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}
}
