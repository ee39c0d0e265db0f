/*
 * A fragment that lists the TeX commands and environments the Verbnox engine reports as supported.
 * After the help_verbnox layout is inflated, and only when VerbnoxWrapper reports it is loaded, it
 * copies the supported names and known command entries into arrays. Each name is sorted, replaced
 * by a matching command's description when one exists, bolded up to its first colon, and added as
 * a new TextView to the commands or environments list. When the engine is not loaded, both lists
 * keep whatever the layout defines.
 */
package dorberix.verbtex.frontend;

import static android.graphics.Typeface.BOLD;
import static android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.Arrays;

import dorberix.verbnox.TexCommand;
import dorberix.verbnox.VerbnoxWrapper;
import dorberix.verbtex.R;

/**
 * No fields: the lists are filled straight into the inflated view and are rebuilt when the view is
 * recreated.
 */
public class HelpVerbnoxActivity extends Fragment {

    @Nullable
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passes false so the fragment manager attaches the view; the container is only used to
        // resolve layout parameters.
        return inflater.inflate(R.layout.help_verbnox, container, false);
    }

    @Override
    public void onViewCreated (@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Converts 4 dp to pixels for the current display; at a density of 2.0 this gives 8 px,
        // and the int cast truncates any fraction.
        final int marginInDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, this.getResources().getDisplayMetrics());

        // Skips the whole fill when the engine is not loaded, so the wrapper's lists are only read
        // once it reports itself ready.
        if (VerbnoxWrapper.isLoaded) {
            // Each list is copied into an array once, and the loops below work on these copies.
            final TexCommand[] texCommands = VerbnoxWrapper.getInstance().getTexCmds().toArray(new TexCommand[0]);
            final String[] supportedTexCmds = VerbnoxWrapper.getInstance().getSupportedTexCmds().toArray(new String[0]);
            final String[] supportedEnvs = VerbnoxWrapper.getInstance().getSupportedEnvs().toArray(new String[0]);

            // Displays the list of currently supported tex commands.
            final LinearLayout llHelpCommands = view.findViewById(R.id.llHelpCommands);
            // Names are sorted in natural String order, which is case-sensitive, so names starting
            // with an uppercase letter come before lowercase ones.
            for (String command : Arrays.stream(supportedTexCmds).sorted().toArray(String[]::new)) {
                final String commandName = command;
                // Looks for a command entry whose command text equals the name exactly; findAny
                // returns any match when there are several, or null when there is none.
                final Object dynamicTexCommand = Arrays.stream(texCommands).filter(c -> c.getCommand().equals(commandName)).findAny().orElse(null);
                if (dynamicTexCommand != null) command = ((TexCommand) dynamicTexCommand).getDescription();
                final SpannableString spannableCmds = new SpannableString(command);
                // The bold part ends just after the first colon: for "abc: text" the colon is at
                // 3, so indices 0 to 3 are bold. Without a colon the whole line is bold.
                final int indexOfColon = command.indexOf(":");
                if (indexOfColon == -1)
                    spannableCmds.setSpan(new StyleSpan(BOLD), 0, command.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
                else spannableCmds.setSpan(new StyleSpan(BOLD), 0, indexOfColon + 1, SPAN_EXCLUSIVE_EXCLUSIVE);

                // One TextView per entry, padded 4 dp above and below, appended in sorted order.
                final TextView tvCommand = new TextView(this.getContext());
                tvCommand.setPadding(0, marginInDp, 0, marginInDp);
                tvCommand.setText(spannableCmds);
                llHelpCommands.addView(tvCommand);
            }

            // Displays the list of currently supported environments.
            final LinearLayout llHelpEnvironments = view.findViewById(R.id.llHelpEnvironments);
            for (String environment : Arrays.stream(supportedEnvs).sorted().toArray(String[]::new)) {
                final String environmentName = environment;
                // Environments are matched against a command written as \begin{name}, so an entry
                // for "itemize" would need the command text \begin{itemize}.
                final Object dynamicTexCommand = Arrays.stream(texCommands).filter(c -> c.getCommand().equals("\\begin{" + environmentName + "}")).findAny().orElse(null);
                if (dynamicTexCommand != null) environment = ((TexCommand) dynamicTexCommand).getDescription();
                final SpannableString spannableEnvs = new SpannableString(environment);
                final int indexOfColon = environment.indexOf(":");
                if (indexOfColon == -1)
                    spannableEnvs.setSpan(new StyleSpan(BOLD), 0, environment.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
                else spannableEnvs.setSpan(new StyleSpan(BOLD), 0, indexOfColon + 1, SPAN_EXCLUSIVE_EXCLUSIVE);

                final TextView tvEnvironment = new TextView(this.getContext());
                tvEnvironment.setPadding(0, marginInDp, 0, marginInDp);
                tvEnvironment.setText(spannableEnvs);
                llHelpEnvironments.addView(tvEnvironment);
            }
        }
    }
}
