/*
 * Reads one line from standard input and prints it as a greeting.
 */
import java.util.Scanner;

public class Hello {
	public static void main(String[] args) {
		System.out.println("Hello, " + new Scanner(System.in).nextLine() + "!");
	}
}
