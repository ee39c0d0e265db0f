package dorberix.verbtex.backend.task;

import dorberix.verbtex.domain.ProjectBase;

/**
 * Injected singleton that hands the current project between activities.
 */
public class DataHolder {

    private ProjectBase project;

    public ProjectBase getProject() {
        return project;
    }

    public void setProject(ProjectBase project) {
        this.project = project;
    }
}
