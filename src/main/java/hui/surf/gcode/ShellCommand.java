package hui.surf.gcode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;

/**
 * Runs an operating system command and hands its console output to the subclass.
 */
public abstract class ShellCommand {

	private Process process;

	/**
	 * Runs the command (split on whitespace) and returns its console output, lines ended by "\n".
	 */
	protected String run(String cmd) throws IOException {
		// No shell runs the command, so quotes, pipes and redirects are passed as plain arguments.
		// An argument cannot contain spaces.
		ProcessBuilder builder = new ProcessBuilder(cmd.trim().split("\\s+"));
		// With one merged stream to drain, the command cannot stall on a full error pipe.
		builder.redirectErrorStream(true);
		process = builder.start();
		// The command sees end of input at once instead of waiting for input.
		process.getOutputStream().close();
		StringBuilder output = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line;
		while ((line = reader.readLine()) != null) {
			output.append(line).append('\n');
		}
		return output.toString();
	}

	/**
	 * Waits for the last command to end and releases its streams.
	 */
	protected void finish() {
		if (process != null) {
			try {
				process.waitFor();
			} catch (InterruptedException e) {
				process.destroy();
				// The interrupt flag is restored so callers still see it.
				Thread.currentThread().interrupt();
			}
			try {
				process.getInputStream().close();
				process.getErrorStream().close();
			} catch (IOException e) {
				// the streams are already closed once the process has ended
			}
			// A second call does nothing.
			process = null;
		}
	}

	public abstract String getMacAddress() throws ParseException;
}
