package dorberix.verbnox.generator.tabular;

import java.util.ArrayList;
import java.util.List;

import dorberix.verbnox.generator.DisplayItem;

/**
 * One table row: the display items of each cell, and the rules above it from \hline (ruleAbove)
 * and \cline (partialRules, each the 0-based first and last column it spans).
 */
public class DisplayRow {
    public final List<List<DisplayItem>> cells = new ArrayList<>();
    public final List<int[]> partialRules = new ArrayList<>();
    public boolean ruleAbove = false;
}
