/*
 * Tests GenericContext end to end with real processes and tools such as javac, sh, ls and cat.
 * Each context fetches its files from the JUnit temporary folder. The tests cover compiling on
 * configure and save, an interactive run followed by its prompt, uploading an output file to a
 * local HTTP server, and exec in the work folder.
 */
package samples.generic;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GenericContextTest {
	@Rule public TemporaryFolder dir = new TemporaryFolder();
	private HashMap<String,String> contents = new HashMap<String,String>();
	private GenericContext context;

	//Configures a context whose url is a folder holding B.java.
	private void configure(String... pairs) throws Exception {
		Files.writeString(new File(dir.getRoot(), "B.java").toPath(), "class B {}");
		HashMap<String,String> prop = new HashMap<String,String>();
		// A file URI for a directory ends in "/", so "B.java" resolves inside it.
		prop.put("url", dir.getRoot().toURI().toString());
		prop.put("compileCommand.java", "javac %1$s%2$s.%3$s");
		// The arguments are read as key and value pairs put after the defaults, so they can
		// override those defaults.
		for(int i = 0; i < pairs.length; i += 2) {
			prop.put(pairs[i], pairs[i+1]);
		}
		// Shares the contents map, so texts put into it before configure are the ones the context
		// sees.
		context = new GenericContext(contents);
		context.configure(prop);
	}

	private String exec(String... command) throws Exception {
		// Blocks until the process closes its output.
		return new String(context.exec(command).getInputStream().readAllBytes());
	}

	private String readToPrompt() {
		String console = "";
		// Makes at most 100 reads of up to 100 ms each, stopping once the prompt text appears.
		for(int i = 0; i < 100 && !console.contains("WappenGeneric"); i++) {
			console += context.read(100);
		}
		return console;
	}

	@Test
	public void configureCompilesSourcesAndGoesOnPastMissingFiles() throws Exception {
		// A.java exists only in contents and B.java only in the folder, so both routes of fetching
		// a source are exercised.
		contents.put("A.java", "class A {}");
		configure("sources", "A.java,B.java", "hiddens", "none.txt");
		// The (?s) flag lets .* span newlines, and ls lists A.class before B.class.
		assertTrue(exec("ls").matches("(?s)A.class.*B.class.*"));
		assertTrue(context.read(100).contains("<span style='color:red;'>cannot download none.txt"));
	}

	@Test(timeout = 20000)
	public void saveReturnsCompilerErrors() throws Exception {
		configure("compileCommand.sh", "sh %1$s%2$s.%3$s");
		assertEquals("", context.save("C.java", "class C {}"));
		assertTrue(exec("ls").contains("C.class"));
		assertTrue(context.save("C.java", "class C {").contains("error"));
		// Tens of thousands of lines on both streams exceed pipe buffers, so save must drain
		// stdout and stderr while the script runs. The timeout catches a hang.
		assertTrue(context.save("E.sh", "seq 99999; seq 99999 >&2; exit 1").endsWith("99999\n"));
	}

	@Test
	public void runTakesInputAndShowsOutputThenPrompt() throws Exception {
		configure();
		context.run(new String[] {"sh", "-c", "read x; echo $x; test -d %s && echo dir"});
		// The expected console holds only "hi" and "dir" before the prompt, so this second run
		// must not start while the first is waiting for input.
		context.run(new String[] {"echo", "again"});
		context.input("hi\n");
		assertTrue(readToPrompt().startsWith("hi\ndir\n<span style='color:orange;'>WappenGeneric"));
	}

	@Test
	public void runUploadsOutput() throws Exception {
		int port;
		// Port 0 picks a free port, which is released again before the server binds it.
		try(ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Process server = new ProcessBuilder("java", "stubs/UploadServer.java", "" + port, dir.getRoot().getPath()).start();
		// Polls for up to about 30 seconds until the server accepts connections.
		for(int i = 0; i < 300; i++) {
			try(Socket socket = new Socket("127.0.0.1", port)) {
				break;
			} catch(Exception e) {
				Thread.sleep(100);
			}
		}
		configure("output", "out.txt", "upload", "http://127.0.0.1:" + port + "/up/out.txt");
		context.run(new String[] {"echo", "hello"});
		assertTrue(readToPrompt().contains("out.txt</a>]"));
		assertEquals("hello\n", Files.readString(new File(dir.getRoot(), "up/out.txt").toPath()));
		// With the server gone, the upload fails, and the test expects a red error message.
		server.destroyForcibly().waitFor();
		context.run(new String[] {"echo", "hello"});
		assertTrue(readToPrompt().contains("color:red"));
	}

	@Test
	public void execRunsInWorkFolder() throws Exception {
		configure();
		context.save("D.txt", "saved");
		assertEquals("saved", exec("cat", "D.txt"));
	}
}
