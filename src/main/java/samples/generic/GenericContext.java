package samples.generic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.StringTokenizer;

import util.AbstractContext;
import util.ContextBuffer;
import util.TrivialContext;

public class GenericContext extends TrivialContext {
	private static final String PROMPT = "<span style='color:orange;'>WappenGeneric&gt; </span>";
	private String compileCommand;
	private HashMap<String,String> compileCommands;

	protected GenericContext() throws IOException {
		this(new HashMap<String,String>());
	}

	public GenericContext(HashMap<String,String> contents) throws IOException {
		super(contents);
	}

	//Fills the format with the directory (under baseDir), the base name and the extension of path.
	private String commandFormat(String format, String path) {
		return String.format(format, (Object[]) commandValues(path));
	}

	//Fills the format like commandFormat and splits it into arguments, keeping each value of path within its argument.
	private String[] commandArgs(String format, String path) {
		String[] values = commandValues(path);
		String[] marks = new String[values.length];
		for(int i = 0; i < values.length; i++) {
			marks[i] = "\u0000" + i + "\u0000";
		}
		StringTokenizer st = new StringTokenizer(String.format(format, (Object[]) marks));
		String[] args = new String[st.countTokens()];
		for(int i = 0; i < args.length; i++) {
			String arg = st.nextToken();
			for(int j = 0; j < marks.length; j++) {
				arg = arg.replace(marks[j], values[j]);
			}
			args[i] = arg;
		}
		return args;
	}

	private String[] commandValues(String path) {
		String dir = "";
		String ext = "";
		int idx = path.lastIndexOf('/');
		if(idx >= 0) {
			dir = path.substring(0,idx+1);
			path = path.substring(idx + 1);
		} else {
			idx = path.lastIndexOf('\\');
			if(idx >= 0) {
				dir = path.substring(0,idx+1);
				path = path.substring(idx + 1);
			}
		}
		idx = path.lastIndexOf('.');
		if(idx >= 0) {
			ext = path.substring(idx + 1);
			path = path.substring(0,idx);
		}
		dir = baseDir + File.separator + dir;
		return new String[] {dir, path, ext};
	}

	protected void loadContents() throws IOException {
		for(String path: hiddens) { downloadBinaryFileWithPath(path); }
		for(String path: jars) { 
			File file = downloadBinaryFileWithPath(path);
			if(file != null) {
				classpath += file.getCanonicalPath();
				classpath += File.pathSeparator;
			}
		}
		for(String path: sources) {
			downloadTextFileWithPath(path);
			String command = findCommandFromExt(path);
			if(command != null) {
				execCommand(commandArgs(command,path));
			}
		}
		if(compileCommand != null) {
			execCommand(commandArgs(compileCommand,""));
		}
	}

	public void configure(HashMap<String,String> prop) throws IOException {
		initialize(prop);
		if(compileCommand == null) {
			compileCommand = prop.get("compileCommand");
		}
		for(String key: prop.keySet()) {
			String prefix = "compileCommand.";
			if(key.startsWith(prefix)) {
				String ext = key.substring(prefix.length());
				if(compileCommands == null) {
					compileCommands = new HashMap<String,String>();
				}
				compileCommands.put(ext,prop.get(key));
			}
		}
		if(buf == null) {
			buf = new ContextBuffer();
		}
		classpath = baseDir.getCanonicalPath();
		classpath += File.pathSeparator;
		loadContents();
	}

	private String findCommandFromExt(String path) {
		String ret = null;
		if(compileCommands != null) {
			int dot = path.lastIndexOf('.');
			if(dot >= 0) {
				ret = compileCommands.get(path.substring(dot+1));
			}
		}
		return ret;
	}

	private String execCommand(String command) throws IOException {
		Process p = Runtime.getRuntime().exec(command,null,baseDir);
		return collectCommand(p);
	}

	private String execCommand(String[] command) throws IOException {
		Process p = Runtime.getRuntime().exec(command,null,baseDir);
		return collectCommand(p);
	}

	private String collectCommand(Process p) throws IOException {
		final InputStream err = p.getErrorStream();
		final StringBuilder sb = new StringBuilder();
		p.getOutputStream().close();
		Thread reader = new Thread() {
			@Override
				public void run() {
					byte[] bytes = new byte[1024];
					int len;
					while(true) {
						try {
							while((len = err.read(bytes)) >= 0) {
								sb.append(new String(bytes,0,len));
							}
							return;
						} catch(IOException e) {
						}
					}
				}
		};
		reader.start();
		p.getInputStream().transferTo(OutputStream.nullOutputStream());
		try {
			p.waitFor();
			reader.join();
		} catch(InterruptedException e) {
		}
		p.getInputStream().close();
		err.close();
		int ret = p.exitValue();
		addMessage("STDOUT",sb.toString());
		return ret == 0 ? "" : sb.toString();
	}

	//Saves the contents and runs the matching compile commands.
	public String save(String path, String contents) throws IOException {
		saveContents(path, contents);
		String command = findCommandFromExt(path);
		String ret = "";
		if(command != null) {
			ret += execCommand(commandArgs(command,path));
		}
		if(compileCommand != null) {
			ret += execCommand(commandArgs(compileCommand,path));
		}
		return ret;
	}
	

	public int run(String[] command) throws IOException {
		if(isRunning()) return 0;
		for(int i = 0; i < command.length; i++) {
			command[i] = String.format(command[i],baseDir.getAbsolutePath());
		}
		process = Runtime.getRuntime().exec(command,null,baseDir);
		setRunning(true);
		final File outfile;
		if(output == null) {
			outfile = null;
			connectStream("STDOUT",process.getInputStream());
		} else {
			outfile = new File(baseDir,output);
			connectStream("STDOUT",process.getInputStream(), new FileOutputStream(outfile));
		}
		connectStream("ERROR",process.getErrorStream());
		out = process.getOutputStream();
		new Thread() {
			@Override
			public void run() {
				try {
					process.waitFor();
					joinStreams();
				} catch(InterruptedException e) {
				}
				if(output != null) {
					String path;
					try {
						path = outfile.getCanonicalPath();
					} catch(IOException e) {
						path = null;
					}
					String message = String.format("<span style='color:grey;'>[output redirected to: <a href='#' onclick='view(\"%s\"); return false;'>%s</a>]</span>\n",output,path);
					addMessage("STDOUT",message);
					if(upload != null) {
						try {
							uploadFile(path,upload);
						} catch(IOException e) {
							addMessage("ERROR",e.getMessage());
						}
					}
				}
				setRunning(false);
				process = null;
				addMessage("STDOUT",PROMPT);
			}
		}.start();
		return 0;
	}

	public Process exec(String[] command) throws IOException {
		return Runtime.getRuntime().exec(command,null,baseDir);
	}
}
