package casa.dodwan.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.PrintStream;

/**
 * Typed commands for a service. Each line is split into words at blanks, the first being the
 * command, and handed to processCommand; blank lines are skipped.
 */
public abstract class Console
{
    protected String prompt_ = "% ";

    public abstract void help(String offset, PrintStream out);

    /**
     * arguments is the trimmed line split at runs of blanks, the command first, and is never
     * empty. reader is the input being read, so a command can read further lines from it.
     */
    public abstract void processCommand(String[] arguments, BufferedReader reader, PrintStream out);

    /**
     * The read-eval loop: shows the prompt, runs the line read, and ends on 'quit' or at the end of
     * the input.
     */
    public void loop(BufferedReader reader, PrintStream out)
    {
	interpret(reader, out, true);
    }

    /**
     * Runs each line of the file as a command, until its end or a 'quit' line.
     */
    public void parseCommandFile(String file, PrintStream out)
    {
	// Any failure, a missing file included, ends in the single message below; commands already run
	// stay run.
	try {
	    BufferedReader reader = new BufferedReader(new FileReader(file));
	    interpret(reader, out, false);
	    reader.close();
	}
	catch (Exception e) {
	    out.println("Could not read command file '" + file + "'");
	}
    }

    private void interpret(BufferedReader reader, PrintStream out, boolean prompt)
    {
	while (true) {
	    if (prompt) {
		out.print(prompt_);
		out.flush();
	    }
	    String line = Command.readLine(reader);
	    // A null line ends the input as 'quit' does; blanks around 'quit' are ignored.
	    if (line == null || line.trim().equals("quit"))
		return;
	    if (line.trim().isEmpty())
		continue;
	    processCommand(line.trim().split("\\s+"), reader, out);
	}
    }
}
