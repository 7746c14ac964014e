/*
 * Runs a GenericContext from a terminal, with settings loaded from the properties file named by
 * the first argument. A daemon thread prints the context's console messages as plain text. The
 * main loop reads typed lines. While a program runs, each line goes to that program's input.
 * Otherwise the lines "save NAME FILE", "run ARGS..." and "exec ARGS..." are handled, and any
 * other line is ignored.
 */
package samples.generic;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

//The start: does the host's part for a GenericContext in a terminal.
public class GenericConsole {
	public static void main(String[] args) throws IOException {
		Properties props = new Properties();
		// The properties are copied into a HashMap of strings because configure takes that type.
		props.load(new FileReader(args[0]));
		HashMap<String,String> prop = new HashMap<String,String>();
		for(String key: props.stringPropertyNames()) {
			prop.put(key, props.getProperty(key));
		}
		final GenericContext context = new GenericContext(new HashMap<String,String>());
		context.configure(prop);
		Thread console = new Thread() {
			@Override
			public void run() {
				while(true) {
					// ContextBuffer.read(0) calls wait(0), which waits with no time limit until
					// add notifies. Tags such as the red span around errors are stripped, and only
					// "&gt;" is unescaped.
					System.out.print(context.read(0).replaceAll("<[^>]*>","").replace("&gt;",">"));
					System.out.flush();
				}
			}
		};
		// As a daemon, the thread does not keep the JVM alive once standard input ends, even while
		// it is still blocked in read.
		console.setDaemon(true);
		console.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while((line = in.readLine()) != null) {
			String[] words = line.trim().split("\\s+");
			// Drops the command word, so "run a b" gives {"a","b"}.
			String[] command = Arrays.copyOfRange(words, 1, words.length);
			if(context.isRunning()) {
				context.input(line + "\n");
			} else if(words[0].equals("save")) {
				System.out.println(context.save(words[1], Files.readString(Paths.get(words[2]))));
			} else if(words[0].equals("run")) {
				context.run(command);
			} else if(words[0].equals("exec")) {
				context.exec(command).getInputStream().transferTo(System.out);
			}
		}
	}
}
