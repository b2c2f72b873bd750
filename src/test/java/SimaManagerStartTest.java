/*
 * Starts SimaManager in a new JVM with the given -D options, collects its standard error and
 * returns its exit code. Without sima_server it must print usage and exit with 1. With a server
 * name but nothing listening on Utils.SERVER_PORT it must report the address and exit with 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.junit.Test;

/*
 * The start's error paths, each run in a JVM of its own as a user starts it.
 * No server listens in this test's JVM.
 */
public class SimaManagerStartTest {
	
	/**
	 * Set by each start and read by the test right after it.
	 */
	private static String errorOutput;
	
	private static int startSimaManager(String... properties) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + 
				File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"));
		// The options go before the class name, so java takes them as system properties.
		pb.command().addAll(java.util.Arrays.asList(properties));
		pb.command().add("SimaManager");
		Process p = pb.start();
		InputStream err = p.getErrorStream();
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		// Standard error is read to its end before waitFor, so a full pipe cannot stall the child.
		for(int n ; (n = err.read(b)) != -1 ; )
			buffer.write(b, 0, n);
		errorOutput = buffer.toString();
		return p.waitFor();
	}
	
	@Test
	public void withoutServerPropertyPrintsUsage() throws Exception {
		assertEquals(1, startSimaManager());
		assertTrue(errorOutput, errorOutput.startsWith(
				"Run as: java -Dsima_server=<server_address> [-Ddebug] SimaManager"));
	}
	
	@Test
	public void withNoServerListeningExitsWithTwo() throws Exception {
		assertEquals(2, startSimaManager("-Dsima_server=localhost"));
		assertTrue(errorOutput, errorOutput.startsWith(
				"Could not establish a connection to localhost:" + Utils.SERVER_PORT));
	}
}
