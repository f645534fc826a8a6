/*
 * Drives the account features of the web application, over HTTP and directly. Over HTTP it uses
 * the /Restful login, verify, password, logout and users endpoints; directly it calls
 * ProxyConfigProcessing, which requires a logged-in UserManager. Only the web application is
 * started, and one Fixture serves all tests. Requests share one session through the default
 * CookieManager that Fixture installs, so login state carries from call to call and from test to
 * test.
 */
package edu.stanford.aim.proxy.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.stanford.aim.proxy.Fixture;
import edu.stanford.aim.proxy.helpers.UserManager;
import edu.stanford.aim.proxy.retrieve.RetrievalManager;

import java.io.File;
import java.io.IOException;

import org.jalvolin.aim.displayframe.processors.ProxyConfigProcessing;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The accounts of etc/login: login and its companions in /Restful, the account list, and the
 * proxy settings of a logged-in account.
 */
public class AccountsTest {
	private static Fixture fixture;

	@BeforeClass
	public static void start() throws Exception {
		fixture = Fixture.started(false, true);
	}

	@AfterClass
	public static void stop() throws Exception {
		fixture.stop();
	}

	@Test
	public void restfulLogsInChecksAndChangesPasswords() throws Exception {
		// The demo account copied from etc/login/demo.properties has the password demo.
		assertTrue(fixture.get("/Restful/login?account=demo&password=wrong").contains("\"result\":\"failure\""));
		assertTrue(fixture.get("/Restful/login?account=demo&password=demo").contains("Login succeeded demo USER"));
		// Logged in as demo, a USER and not an ADMIN, the account list is refused.
		assertTrue(fixture.get("/Restful/users").contains("Must have administrative privileges"));
		assertTrue(fixture.get("/Restful/verify?account=demo&password=demo").contains("\"result\":\"success\""));
		assertTrue(fixture.get("/Restful/password?account=demo&oldpassword=wrong&newpassword=x").contains("failure"));
		assertTrue(fixture.get("/Restful/password?account=demo&oldpassword=demo&newpassword=secret").contains("Password changed"));
		assertTrue(fixture.get("/Restful/logout").contains("Logged out"));
		// After logout and the password change, the old password no longer works.
		assertTrue(fixture.get("/Restful/login?account=demo&password=demo").contains("failure"));
		assertTrue(fixture.get("/Restful/login?account=demo&password=secret").contains("success"));
		// Restores the demo password so the other tests can still log in with it.
		assertTrue(fixture.get("/Restful/password?account=demo&oldpassword=secret&newpassword=demo").contains("success"));
	}

	@Test
	public void restfulUsersListsTheAccountsForAnAdministrator() throws Exception {
		// An admin account is made by copying demo's file with admin=no switched to admin=yes, so
		// chief shares demo's password.
		String admin = Fixture.read(new File(fixture.config, "etc/login/demo.properties")).replace("admin=no", "admin=yes");
		Fixture.write(new File(fixture.config, "etc/login/chief.properties"), admin);
		// A file without the .properties suffix must not show up as an account.
		Fixture.write(new File(fixture.config, "etc/login/README"), "Not an account");
		assertTrue(fixture.get("/Restful/login?account=chief&password=demo").contains("Login succeeded chief ADMIN"));
		String users = fixture.get("/Restful/users");
		assertTrue(users.startsWith("{ \"result\":\"success\""));
		// Splitting on "account" and subtracting one counts its occurrences, so exactly the two
		// accounts demo and chief are listed.
		assertEquals(2, users.split("\"account\"").length - 1);
		assertTrue(users.contains("{\"account\":\"demo\"}") && users.contains("{\"account\":\"chief\"}"));
	}

	@Test
	public void proxyConfigurationIsReadAndWrittenForALoggedInAccount() throws Exception {
		RetrievalManager manager = (RetrievalManager) fixture.context().getAttribute("manager");
		// The new UserManager starts logged out, so read must fail with "Not logged in".
		UserManager user = new UserManager(fixture.context());
		try {
			new ProxyConfigProcessing(manager, user).read();
			fail("read while logged out");
		} catch (IOException e) {
			assertEquals("Not logged in", e.getMessage());
		}
		user.login("demo", "demo");
		ProxyConfigProcessing processing = new ProxyConfigProcessing(manager, user);
		// Once logged in, read loads the etc/proxy-config.properties that Fixture wrote, which
		// carries the archive's port.
		assertEquals("success", processing.read());
		assertEquals(Integer.toString(fixture.archivePort), processing.getDicomServerPort());
		assertEquals("PROXYSERVER", new ProxyConfigProcessing(manager, user).getPropertiesFile().getProperty("ListenAETitle"));
		processing.setDicomServerAETitle("OTHERARCHIVE");
		// write saves the changed AE title and keeps the other settings, such as ListenPort.
		processing.write();
		String written = Fixture.read(new File(fixture.config, "etc/proxy-config.properties"));
		assertTrue(written.contains("DicomServerAETitle=OTHERARCHIVE"));
		assertTrue(written.contains("ListenPort=" + fixture.listenPort));
	}
}
