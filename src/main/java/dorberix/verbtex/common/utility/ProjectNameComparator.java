/*
 * Gives a case-insensitive alphabetical order of projects by their names.
 */
package dorberix.verbtex.common.utility;

import java.util.Comparator;

import dorberix.verbtex.domain.ProjectBase;

/**
 * Orders projects by name, ignoring case.
 */
public class ProjectNameComparator implements Comparator<ProjectBase> {

    @Override
    public int compare(ProjectBase p1, ProjectBase p2) {
        // Example: "alpha" now comes before "Beta", which plain ordering puts first.
        return String.CASE_INSENSITIVE_ORDER.compare(p1.getName(), p2.getName());
    }
}
