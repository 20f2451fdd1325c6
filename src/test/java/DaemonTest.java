/*
 * Sends requests to the test daemon over sockets and checks the one-line replies to good and bad
 * requests.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** J2: the daemon serves the line protocol. */
class DaemonTest {

	@Test
	void servesSeveralRequestsOnOneConnection() throws Exception {
		try (Daemon.Connection c = new Daemon.Connection()) {
			// Command names match in any case, and the final empty field may be left out.
			assertEquals("i1;", c.send("a;sABC;sverifyserialnumber;;"));
			assertEquals("i1;", c.send("a;sXYZ-2;sVerifySerialNumber;"));
		}
	}

	@Test
	void unknownCommandOrWrongParametersAnswerAnError() throws Exception {
		assertEquals("eUnknown Command!;", Daemon.request("a;sx;sfoo;;"));
		assertEquals("eexportICT requires one long parameter.;", Daemon.request("a;i42;sExportToICD;;"));
		try (Daemon.Connection c = new Daemon.Connection()) {
			assertTrue(c.send("a;l1;sverifyserialnumber;;").startsWith("eVerifySerialNumber command requires"));
			// After an error reply the daemon closes the socket, so readLine returns null.
			assertNull(c.send("a;sABC;sverifyserialnumber;;"), "the connection is closed after an error");
		}
	}
}
