/*
 * Provides the shared machinery for contexts that work in a fresh temporary folder. It keeps the
 * settings read by initialize, writes user texts held in contents to the folder, and fetches other
 * files relative to url. Threads copy child-process streams into the message buffer or into
 * another stream, and files are uploaded through a URL connection. Subclasses must assign buf
 * before any message is added, because the constructor leaves it null. They should call
 * joinStreams after connectStream to wait until copying ends.
 */
package util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;

//A context with a work folder, the exercise's files and settings, and a console.
public abstract class TrivialContext extends AbstractContext {
	/**
	 * Maps a path to the text the user saved for it. It is the caller's own map, stored by
	 * reference.
	 */
	protected HashMap<String,String> contents;
	/**
	 * Each instance gets its own new directory under the system temporary folder.
	 */
	protected File baseDir;
	protected ContextBuffer buf;
	protected String classpath;
	protected URL url;
	protected String[] sources;
	protected String[] jars;
	protected String[] hiddens;
	protected String output;
	protected String upload;
	protected Process process;
	protected OutputStream out;
	/**
	 * Volatile, so a change made on one thread is seen by isRunning on another.
	 */
	private volatile boolean running;
	/**
	 * Holds the copy threads started by connectStream until joinStreams waits for them.
	 */
	private ArrayList<Thread> streams = new ArrayList<Thread>();

	public TrivialContext(HashMap<String,String> contents) throws IOException {
		this.contents = contents;
		baseDir = Files.createTempDirectory("context").toFile();
	}

	protected void initialize(HashMap<String,String> prop) throws IOException {
		url = new URL(prop.get("url"));
		sources = paths(prop.get("sources"));
		jars = paths(prop.get("jars"));
		hiddens = paths(prop.get("hiddens"));
		output = prop.get("output");
		upload = prop.get("upload");
	}

	private String[] paths(String list) {
		// Splits without trimming, so "A.java,B.java" gives {"A.java","B.java"}, and an absent key
		// gives an empty array.
		return list == null ? new String[0] : list.split(",");
	}

	//Writes the user's saved text of path, or fetches the exercise's file.
	protected void downloadTextFileWithPath(String path) throws IOException {
		// A text the user saved takes precedence over the server's copy.
		if(contents.containsKey(path)) {
			saveContents(path, contents.get(path));
		} else {
			downloadBinaryFileWithPath(path);
		}
	}

	protected File downloadBinaryFileWithPath(String path) {
		File file = new File(baseDir, path);
		try(InputStream in = new URL(url, path).openStream()) {
			// Creates parent folders for nested paths such as "lib/x.jar".
			file.getParentFile().mkdirs();
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return file;
		} catch(IOException e) {
			addMessage("ERROR", "cannot download " + path + "\n");
			return null;
		}
	}

	protected void saveContents(String path, String text) throws IOException {
		// The map is updated before the write, so the new text stays in contents even if writing
		// fails.
		contents.put(path, text);
		File file = new File(baseDir, path);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
	}

	protected void addMessage(String type, String message) {
		buf.add(type, message);
	}

	protected void connectStream(String type, InputStream in) {
		connectStream(type, in, null);
	}

	//Copies the stream into messages of type, or into os when it is given.
	protected void connectStream(final String type, final InputStream in, final OutputStream os) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				byte[] bytes = new byte[1024];
				int len;
				try {
					while((len = in.read(bytes)) >= 0) {
						if(os == null) {
							addMessage(type, new String(bytes,0,len));
						} else {
							os.write(bytes,0,len);
						}
					}
					// Closing os on end of input lets the reader on the other side see the end. An
					// IOException ends the thread without a message.
					if(os != null) {
						os.close();
					}
				} catch(IOException e) {
				}
			}
		};
		thread.start();
		streams.add(thread);
	}

	//Waits until the connected streams have ended.
	protected void joinStreams() throws InterruptedException {
		for(Thread thread: streams) {
			thread.join();
		}
		// Cleared so that the next run's threads start from an empty list.
		streams.clear();
	}

	//Sends the file at path to upload, resolved against url.
	protected void uploadFile(String path, String upload) throws IOException {
		URLConnection con = new URL(url, upload).openConnection();
		// On an HTTP URL, enabling output turns the request into a POST.
		con.setDoOutput(true);
		try(OutputStream os = con.getOutputStream()) {
			// The path is used as given, relative to the JVM's working directory, not to baseDir.
			Files.copy(new File(path).toPath(), os);
		}
		// Opening the response completes the exchange, and HttpURLConnection throws an IOException
		// on an error status.
		con.getInputStream().close();
	}

	public boolean isRunning() {
		return running;
	}

	protected void setRunning(boolean running) {
		this.running = running;
	}

	public String read(long timeout) {
		return buf.read(timeout);
	}

	//Writes text to the running program's standard input.
	public void input(String text) throws IOException {
		// Needs out to have been set by a subclass. The bytes are encoded with the platform
		// default charset.
		out.write(text.getBytes());
		out.flush();
	}
}
