/*
 * Closes LaTeX environments against a stack of open environment names whose last element is the
 * innermost. leaveEnv pops the stack and appends a LeaveEnvironment display item only when the
 * name matches the top of the stack. On any mismatch, including an empty stack, it only adds a
 * warning and leaves both lists unchanged.
 */
package dorberix.verbnox.parser;

import java.util.List;

import dorberix.verbnox.generator.DisplayItem;
import dorberix.verbnox.generator.DisplayItemFactory;
import dorberix.verbnox.pdf.PdfState;
import dorberix.verbnox.utility.VerbnoxMessage;

public class EnvUtility
{
	public static void leaveEnv(String envName, List<String> activeEnvs, List<DisplayItem> displayItems)
	{
		if (!isInCurrentEnvironment(envName, activeEnvs))
		{
			String currEnv = null;

			// With an empty stack, currEnv stays null and the warning reads \end{null}.
			if (activeEnvs.size() > 0)
				currEnv = activeEnvs.get(activeEnvs.size() - 1);

			PdfState.messages.add(new VerbnoxMessage("Leaving wrong environment \\end{" + envName
				+ "}. Should be \\end{" + currEnv + "}.", VerbnoxMessage.Level.Warn,
				VerbnoxMessage.Location.EnvUtility));
		}
		else // Environment of command is current environment.
		{
			// Only the top entry is removed, because isInCurrentEnvironment has just confirmed
			// that it equals envName.
			activeEnvs.remove(activeEnvs.size() - 1);

			// Add display item to leave environment.
			DisplayItem displayItem = DisplayItemFactory.createFormat(DisplayItem.FormatType.LeaveEnvironment);
			displayItem.environment = envName;
			displayItems.add(displayItem);
		}
	}

	private static boolean isInCurrentEnvironment(String envName, List<String> activeEnvs)
	{
		return activeEnvs.size() > 0 && activeEnvs.get(activeEnvs.size() - 1).equals(envName);
	}

	private static boolean isInEnvironment(String environment, List<String> activeEnvs)
	{
		for (String currentEnv : activeEnvs)
		{
			if (currentEnv.equals(environment))
				return true;
		}

		return false;
	}
}
