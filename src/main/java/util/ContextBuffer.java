package util;

//The console's messages, in HTML, until the host reads them.
public class ContextBuffer {
	private StringBuilder sb = new StringBuilder();

	public synchronized void add(String type, String message) {
		if(type.equals("ERROR")) {
			message = "<span style='color:red;'>" + message + "</span>";
		}
		sb.append(message);
		notifyAll();
	}

	//Returns and clears what was added, waiting up to timeout ms while there is nothing.
	public synchronized String read(long timeout) {
		if(sb.length() == 0) {
			try {
				wait(timeout);
			} catch(InterruptedException e) {
			}
		}
		String ret = sb.toString();
		sb.setLength(0);
		return ret;
	}
}
