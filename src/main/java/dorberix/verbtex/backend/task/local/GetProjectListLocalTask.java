/*
 * Lists local projects: every directory directly under the app directory's local folder becomes a
 * `LocalProject`. For each one it records a git flag and a validity flag, and walks its tree to
 * collect relative paths of project documents and resources. Invalid projects are still returned,
 * only marked, and the list is sorted by project name before being returned.
 */
package dorberix.verbtex.backend.task.local;

import android.content.Context;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

import dorberix.verbnox.utility.Injector;
import dorberix.verbtex.VelaraApplication;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.common.exception.ApplicationException;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.AppFile;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.Filesystem;
import dorberix.verbtex.common.utility.IFilesystem;
import dorberix.verbtex.common.utility.ProjectNameComparator;
import dorberix.verbtex.common.utility.VelaraUtility;
import dorberix.verbtex.domain.ProjectBase;
import dorberix.verbtex.domain.local.LocalProject;
import dorberix.verbtex.service.GitService;

public class GetProjectListLocalTask extends BaseAsyncTask<Void, Vector<ProjectBase>> {
    private static final ILogger logger = LogManager.getLogger();

    private final WeakReference<Context> contextWeak;
    private final IFilesystem filesystem;

    public GetProjectListLocalTask(Context context) {
        this.contextWeak = new WeakReference<>(context);
        this.filesystem = new Filesystem(context);
    }

    @Override
    protected dorberix.verbtex.backend.Result<Vector<ProjectBase>> doAsync(Void[] voids) throws ApplicationException {
        Context c = this.contextWeak.get();

        if (c == null) {
            throw new ApplicationException("[doAsync] Context is not set.");
        }

        // The app directory must be available, and its local subfolder must be a readable
        // directory; each failure throws `ApplicationException`.
        File root = AppFile.getAppDir(VelaraApplication.getAppContext());

        if (root == null) {
            throw new ApplicationException("[doAsync] File can't be read.");
        }

        Vector<ProjectBase> projectResult = new Vector<>();
        File rootFolder = new File(root.getAbsolutePath() + File.separator + Constant.PLACE_LOCAL);
        if (!rootFolder.isDirectory()) {
            throw new ApplicationException("[doAsync] Root folder is not a folder.");
        }

        File[] content = rootFolder.listFiles();
        if (content == null) {
            throw new ApplicationException("[doAsync] Root folder is not readable.");
        }

        // Only directories count as projects; loose files in the root are ignored.
        for (File f : content) {
            if (f.isDirectory()) {
                // Validity is computed before the tree walk, and the project is flagged invalid
                // rather than dropped when the check fails.
                boolean required = VelaraUtility.isProjectValid(f);
                ProjectBase project = new LocalProject(-1, f);
                project.setGit(Injector.inject(GitService.class).exists(f));
                projectResult.add(project);

                // The walk starts at depth 0 with an empty relative path, so collected paths are
                // relative to the project folder.
                getMetaInformation(project, f, "", 0);

                if (required) {
                    project.setValid(true);
                } else {
                    project.setValid(false);
                    logger.warn("[doAsync] Required main file not available. Ignore it: " + f.getAbsolutePath());
                }
            }
        }

        // Sorted only after all projects are filled, so the order does not depend on `listFiles`.
        Collections.sort(projectResult, new ProjectNameComparator());
        return new dorberix.verbtex.backend.Result<>(projectResult);
    }

    private void getMetaInformation(ProjectBase project, File f, String relativePath, int depth) {
        // Recursion stops past depth 10, so at most 11 folder levels (0 to 10) are scanned.
        if (f == null || depth > 10) {
            return;
        }

        File[] content = f.listFiles();
        if (content == null) {
            return;
        }

        for (File next : content) {
            if (next.isDirectory()) {
                // Folders named in `IGNORE_FOLDERS` are skipped along with everything below them.
                // Nested names join with `CHARACTER_SEPARATOR`, for example `img` + sep +
                // `logo.png`.
                if (!Arrays.asList(Filesystem.IGNORE_FOLDERS).contains(next.getName())) {
                    getMetaInformation(project, next, relativePath + next.getName() + Constant.CHARACTER_SEPARATOR, depth + 1);
                }
            } else if (next.isFile()) {
                // Project files go to the meta documents; all other files go to the resources,
                // except the excluded PDFs described below.
                if (VelaraUtility.isProjectFile(next.getName())) {
                    project.addMetaDocument(relativePath + next.getName());
                } else if ((!next.getName().startsWith(project.getName() + "_") ||
                        !next.getName().endsWith(Constant.SUFFIX_PDF)) &&
                        !next.getName().equals(project.getName() + Constant.SUFFIX_PDF)) {
                    // A PDF named after the project, either `<name>.pdf` or `<name>_*.pdf`, is
                    // left out. For example, for `thesis`, `thesis.pdf` and `thesis_v2.pdf` are
                    // skipped but `figure.pdf` is kept.
                    project.addMetaResource(relativePath + next.getName());
                }
            }
        }
    }
}
