/*
 * Decides, from fixed flavor flags, which kind of project the app handles, and derives the file
 * rules from that choice: engine type, document root, main-file suffixes, document types, limits,
 * template text and store link. Most methods walk the same if/else chain of isAnoc, isRlytic and
 * isPialytic and fall through to the LaTeX branch, so with the flags as shown every flavor check
 * resolves to LaTeX, with .tex and .bib as main files. The factories, type checks and counters
 * share these suffix rules, so a file that createDocument or getDocumentType classes as a main
 * document is counted by getFileCount and not by getResourceCount. The temp-folder and
 * project-validity helpers work on disk through the application context.
 */
package dorberix.verbtex.common.utility;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

import dorberix.verbtex.R;
import dorberix.verbtex.VelaraApplication;
import dorberix.verbtex.backend.model.ResourceData;
import dorberix.verbtex.backend.model.VelaraGenerateEngineType;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.domain.Document;
import dorberix.verbtex.domain.DocumentType;
import dorberix.verbtex.domain.ProjectBase;

public class VelaraUtility {

    private static final ILogger logger = LogManager.getLogger();

    public VelaraUtility() {

    }

    /**
     * Flavor flags: callers throughout the class test isAnoc, isRlytic and isPialytic in that
     * order and treat all-false as LaTeX; returning true here switches suffixes, types, limits and
     * links to the .m flavor.
     */
    public static boolean isAnoc() {
        return false;
    }

    public static boolean isRlytic() {
        return false;
    }

    public static boolean isPialytic() {
        return false;
    }

    /**
     * Only getEngineType reads this; the other methods reach their LaTeX branch because the three
     * flags above are false.
     */
    public static boolean isVerbTeX() {
        return true;
    }

    /**
     * True when any of the three non-LaTeX flags is set; false with the current constants, which
     * makes getLimitUpload and getDocumentPath use their LaTeX values.
     */
    public static boolean isVelara() {
        return isAnoc() || isRlytic() || isPialytic();
    }

    /**
     * Maps the active flavor to an engine; none is reached only if all four flags, including
     * isVerbTeX, return false, so the result is currently latex.
     */
    public static VelaraGenerateEngineType getEngineType() {
        if (VelaraUtility.isAnoc()) {
            return VelaraGenerateEngineType.octave;
        } else if (VelaraUtility.isRlytic()) {
            return VelaraGenerateEngineType.r;
        } else if (VelaraUtility.isPialytic()) {
            return VelaraGenerateEngineType.julia;
        } else if (VelaraUtility.isVerbTeX()) {
            return VelaraGenerateEngineType.latex;
        } else {
            return VelaraGenerateEngineType.none;
        }
    }

    /**
     * Unlike getEngineType there is no none case: any flavor other than the three named ones gets
     * the LaTeX root.
     */
    public static String getDocumentRoot() {
        if (VelaraUtility.isAnoc()) {
            return Constant.DOCUMENT_ROOT_ANOC;
        } else if (VelaraUtility.isRlytic()) {
            return Constant.DOCUMENT_ROOT_RLYTIC;
        } else if (VelaraUtility.isPialytic()) {
            return Constant.DOCUMENT_ROOT_JULIA;
        } else {
            return Constant.DOCUMENT_ROOT_LATEX;
        }
    }

    /**
     * The place argument is not consulted; the limit is 2 for any place.
     */
    public static int getLimitFiles(String place) {
        return 2;
    }

    /**
     * Remote places allow 2; other places allow 0 for the non-LaTeX flavors and 2 for LaTeX, so
     * with the current flags the result is 2 everywhere. A null place throws NullPointerException
     * from equals.
     */
    public static int getLimitUpload(String place) {
        return place.equals(Constant.PLACE_REMOTE) ? 2 :
                isVelara() ? 0 : 2;
    }

    public static int getLimitProjects() {
        return 2;
    }

    /**
     * Compares the lowercased path against the suffix constant. In the LaTeX branch both tex and
     * bib paths count as project files, while isFileOpenable accepts only tex.
     */
    public static boolean isProjectFile(String path) {
        if (VelaraUtility.isAnoc()) {
            return path.toLowerCase().endsWith(Constant.SUFFIX_M);
        } else if (VelaraUtility.isRlytic()) {
            return path.toLowerCase().endsWith(Constant.SUFFIX_R);
        } else if (VelaraUtility.isPialytic()) {
            return path.toLowerCase().endsWith(Constant.SUFFIX_JL);
        } else {
            return path.toLowerCase().endsWith(Constant.SUFFIX_TEX) ||
                    path.toLowerCase().endsWith(Constant.SUFFIX_BIB);
        }
    }

    /**
     * Same as isProjectFile except that in the LaTeX branch a bib path is not openable.
     */
    public static boolean isFileOpenable(String path) {
        if (VelaraUtility.isAnoc()) {
            return path.toLowerCase().endsWith(Constant.SUFFIX_M);
        } else if (VelaraUtility.isRlytic()) {
            return path.toLowerCase().endsWith(Constant.SUFFIX_R);
        } else if (VelaraUtility.isPialytic()) {
            return path.toLowerCase().endsWith(Constant.SUFFIX_JL);
        } else {
            return path.toLowerCase().endsWith(Constant.SUFFIX_TEX);
        }
    }

    /**
     * Type-based counterpart of isProjectFile: it decides from the DocumentType stored in the
     * Document rather than its name, so it depends on the type assigned by createDocument or
     * getDocumentType.
     */
    public static boolean isDocumentFile(Document document) {
        if (VelaraUtility.isAnoc()) {
            return document.getDocumentType() == DocumentType.M;
        } else if (VelaraUtility.isRlytic()) {
            return document.getDocumentType() == DocumentType.R;
        } else if (VelaraUtility.isPialytic()) {
            return document.getDocumentType() == DocumentType.Julia;
        } else {
            return document.getDocumentType() == DocumentType.Tex
                    || document.getDocumentType() == DocumentType.Bib;
        }
    }

    public static boolean isDocumentResource(Document document) {
        return document.getDocumentType() == DocumentType.Resource;
    }

    /**
     * Only the main-script type passes; in LaTeX a Bib document passes isDocumentFile but not this
     * check, matching getFileDocumentTypesPreferred.
     */
    public static boolean isDocumentFilePreferred(Document document) {
        if (VelaraUtility.isAnoc()) {
            return document.getDocumentType() == DocumentType.M;
        } else if (VelaraUtility.isRlytic()) {
            return document.getDocumentType() == DocumentType.R;
        } else if (VelaraUtility.isPialytic()) {
            return document.getDocumentType() == DocumentType.Julia;
        } else {
            return document.getDocumentType() == DocumentType.Tex;
        }
    }

    /**
     * Matches the raw file name without lowercasing, so unlike isProjectFile the suffix case must
     * match exactly. LaTeX also allows class, style and definition files to be edited even though
     * isProjectFile does not treat them as project files.
     */
    public static boolean isDocumentEditable(String fileName) {
        if (VelaraUtility.isAnoc()) {
            return fileName.endsWith(Constant.SUFFIX_M);
        } else if (VelaraUtility.isRlytic()) {
            return fileName.endsWith(Constant.SUFFIX_R);
        } else if (VelaraUtility.isPialytic()) {
            return fileName.endsWith(Constant.SUFFIX_JL);
        } else {
            return fileName.endsWith(Constant.SUFFIX_TEX) ||
                    fileName.endsWith(Constant.SUFFIX_BIB) ||
                    fileName.endsWith(Constant.SUFFIX_CLS) ||
                    fileName.endsWith(Constant.SUFFIX_STY) ||
                    fileName.endsWith(Constant.SUFFIX_DEF);
        }
    }

    /**
     * Counts project documents that share the tested document's main suffix: a main script is
     * deletable only while at least one other exists, so this check refuses removal of the last
     * one. Example: with main.tex and ch1.tex, main.tex gives a count of 2 and may be deleted;
     * with only main.tex the count is 1 and the answer is false.
     */
    public static boolean isDeletable(Document document, ProjectBase projectBase, String projectDocumentRoot) {
        if (VelaraUtility.isAnoc()) {
            if (document.getName().endsWith(Constant.SUFFIX_M)) {
                // The loop includes the tested document itself when it is in the project list,
                // which is why the test is > 1 rather than > 0.
                int countMainCode = 0;
                for (Document documentLoop : projectBase.getDocuments()) {
                    if (documentLoop.getName().endsWith(Constant.SUFFIX_M)) {
                        countMainCode++;
                    }
                }
                return countMainCode > 1;
            } else {
                // Not a main script, can be deleted anyway.
                return true;
            }
        } else if (VelaraUtility.isRlytic()) {
            if (document.getName().endsWith(Constant.SUFFIX_R)) {
                int countMainCode = 0;
                for (Document documentLoop : projectBase.getDocuments()) {
                    if (documentLoop.getName().endsWith(Constant.SUFFIX_R)) {
                        countMainCode++;
                    }
                }
                return countMainCode > 1;
            } else {
                // Not a main script, can be deleted anyway.
                return true;
            }
        } else if (VelaraUtility.isPialytic()) {
            if (document.getName().endsWith(Constant.SUFFIX_JL)) {
                int countMainCode = 0;
                for (Document documentLoop : projectBase.getDocuments()) {
                    if (documentLoop.getName().endsWith(Constant.SUFFIX_JL)) {
                        countMainCode++;
                    }
                }
                return countMainCode > 1;
            } else {
                // Not a main script, can be deleted anyway.
                return true;
            }
        } else {
            if (document.getName().endsWith(Constant.SUFFIX_TEX)) {
                int countMainCode = 0;
                for (Document documentLoop : projectBase.getDocuments()) {
                    if (documentLoop.getName().endsWith(Constant.SUFFIX_TEX)) {
                        countMainCode++;
                    }
                }
                // Allow to delete main script only if there are several main scripts.
                return countMainCode > 1;
            } else if (document.getName().endsWith(Constant.SUFFIX_BIB)) {
                // Counting includes the document itself when it is listed, so a listed bib file
                // yields a count of at least 1 and is reported deletable.
                int countBibFiles = 0;
                for (Document documentLoop : projectBase.getDocuments()) {
                    if (documentLoop.getName().endsWith(Constant.SUFFIX_BIB)) {
                        countBibFiles++;
                    }
                }
                // Allow to delete a bib file if the project contains bib files.
                return countBibFiles > 0;
            } else {
                // Not a main script, can be deleted anyway.
                return true;
            }
        }
    }

    /**
     * Counts documents whose type is one of the flavor's main types; for LaTeX, a project holding
     * documents typed Tex, Bib and Resource gives 2. A null project gives 0, checked only after
     * the filter is chosen.
     */
    public static int getFileCount(ProjectBase projectBase) {
        DocumentType[] filterTypes;
        if (VelaraUtility.isAnoc()) {
            filterTypes = new DocumentType[]{
                    DocumentType.M
            };
        } else if (VelaraUtility.isRlytic()) {
            filterTypes = new DocumentType[]{
                    DocumentType.R
            };
        } else if (VelaraUtility.isPialytic()) {
            filterTypes = new DocumentType[]{
                    DocumentType.Julia
            };
        } else {
            // Only for TeX (LaTeX)
            filterTypes = new DocumentType[]{
                    DocumentType.Tex,
                    DocumentType.Bib
            };
        }
        // Count all files listed in "filterTypes"
        int count = 0;
        if (projectBase == null) {
            return count;
        }
        for (Document docLoop : projectBase.getDocuments()) {
            if (Arrays.stream(filterTypes).anyMatch(type -> type == docLoop.getDocumentType())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Complement of getFileCount over the same filter: it counts documents whose type is not a
     * main type, so for any non-null project the two counts add up to the document total. The
     * example above gives 1.
     */
    public static int getResourceCount(ProjectBase projectBase) {
        DocumentType[] filterTypes;
        if (VelaraUtility.isAnoc()) {
            filterTypes = new DocumentType[]{
                    DocumentType.M
            };
        } else if (VelaraUtility.isRlytic()) {
            filterTypes = new DocumentType[]{
                    DocumentType.R
            };
        } else if (VelaraUtility.isPialytic()) {
            filterTypes = new DocumentType[]{
                    DocumentType.Julia
            };
        } else {
            // Only for TeX (LaTeX)
            filterTypes = new DocumentType[]{
                    DocumentType.Tex,
                    DocumentType.Bib
            };
        }
        // Include all files not listed in "filterTypes"
        int count = 0;
        if (projectBase == null) {
            return count;
        }
        for (Document docLoop : projectBase.getDocuments()) {
            if (!Arrays.stream(filterTypes).anyMatch(type -> type == docLoop.getDocumentType())) {
                count++;
            }
        }
        return count;
    }

    /**
     * A new array is built on each call, so a caller changing it does not affect later calls.
     */
    public static DocumentType[] getFileDocumentTypes() {
        if (VelaraUtility.isAnoc()) {
            return new DocumentType[]{
                    DocumentType.M
            };
        } else if (VelaraUtility.isRlytic()) {
            return new DocumentType[]{
                    DocumentType.R
            };
        } else if (VelaraUtility.isPialytic()) {
            return new DocumentType[]{
                    DocumentType.Julia
            };
        } else {
            // Only for TeX (LaTeX)
            return new DocumentType[]{
                    DocumentType.Tex,
                    DocumentType.Bib
            };
        }
    }

    /**
     * Like getFileDocumentTypes, but LaTeX excludes Bib and leaves only the type of a compilable
     * main file.
     */
    public static DocumentType[] getFileDocumentTypesPreferred() {
        if (VelaraUtility.isAnoc()) {
            return new DocumentType[]{
                    DocumentType.M
            };
        } else if (VelaraUtility.isRlytic()) {
            return new DocumentType[]{
                    DocumentType.R
            };
        } else if (VelaraUtility.isPialytic()) {
            return new DocumentType[]{
                    DocumentType.Julia
            };
        } else {
            // Only for TeX (LaTeX)
            return new DocumentType[]{
                    DocumentType.Tex
            };
        }
    }

    /**
     * Builds an unsaved document (id -1) from the file's absolute path when its lowercased name
     * has a main suffix; LaTeX tests tex before bib. Any other file gives null, and createResource
     * covers exactly those files.
     */
    public static Document createDocument(File file) {
        if (VelaraUtility.isAnoc()) {
            // An .m document
            if (file.getName().toLowerCase().endsWith(Constant.SUFFIX_M)) {
                return new Document(-1, file.getAbsolutePath(), DocumentType.M);
            }
        } else if (VelaraUtility.isRlytic()) {
            // An .r document
            if (file.getName().toLowerCase().endsWith(Constant.SUFFIX_R)) {
                return new Document(-1, file.getAbsolutePath(), DocumentType.R);
            }
        } else if (VelaraUtility.isPialytic()) {
            // An .jl document
            if (file.getName().toLowerCase().endsWith(Constant.SUFFIX_JL)) {
                return new Document(-1, file.getAbsolutePath(), DocumentType.Julia);
            }
        } else {
            // A .tex document
            if (file.getName().toLowerCase().endsWith(Constant.SUFFIX_TEX)) {
                return new Document(-1, file.getAbsolutePath(), DocumentType.Tex);
            }
            // A .bib document
            if (file.getName().toLowerCase().endsWith(Constant.SUFFIX_BIB)) {
                return new Document(-1, file.getAbsolutePath(), DocumentType.Bib);
            }
        }
        return null;
    }

    /**
     * Unlike the File overload this never returns null: a name without a main suffix becomes a
     * Resource document. The resource's id is kept and the bare name, not an absolute path, is
     * stored.
     */
    public static Document createDocument(ResourceData resourceData) {
        String fileName = resourceData.getName();
        if (VelaraUtility.isAnoc()) {
            // An .m document
            if (fileName.toLowerCase().endsWith(Constant.SUFFIX_M)) {
                return new Document(resourceData.getId(), fileName,
                        DocumentType.M);
            } else {
                return new Document(resourceData.getId(), fileName,
                        DocumentType.Resource);
            }
        } else if (VelaraUtility.isRlytic()) {
            // An .r document
            if (fileName.toLowerCase().endsWith(Constant.SUFFIX_R)) {
                return new Document(resourceData.getId(), fileName,
                        DocumentType.R);
            } else {
                return new Document(resourceData.getId(), fileName,
                        DocumentType.Resource);
            }
        } else if (VelaraUtility.isPialytic()) {
            // A .jl document
            if (fileName.toLowerCase().endsWith(Constant.SUFFIX_JL)) {
                return new Document(resourceData.getId(), fileName,
                        DocumentType.Julia);
            } else {
                return new Document(resourceData.getId(), fileName,
                        DocumentType.Resource);
            }
        } else {
            // A .tex document
            if (fileName.toLowerCase().endsWith(Constant.SUFFIX_TEX)) {
                return new Document(resourceData.getId(), fileName,
                        DocumentType.Tex);
            }
            // A .bib document
            if (fileName.toLowerCase().endsWith(Constant.SUFFIX_BIB)) {
                return new Document(resourceData.getId(), fileName,
                        DocumentType.Bib);
            }
            return new Document(resourceData.getId(), fileName,
                    DocumentType.Resource);
        }
    }

    /**
     * Mirror of createDocument(File): it returns a Resource document exactly when that method
     * returns null, and null when that method would build a main document. Example for LaTeX:
     * fig.png gives a Resource, main.tex gives null.
     */
    public static Document createResource(File file) {
        if (VelaraUtility.isAnoc()) {
            // Not an .m document
            if (!file.getName().toLowerCase().endsWith(Constant.SUFFIX_M)) {
                return new Document(-1, file.getAbsolutePath(), DocumentType.Resource);
            }
        } else if (VelaraUtility.isRlytic()) {
            // Not an .r document
            if (!file.getName().toLowerCase().endsWith(Constant.SUFFIX_R)) {
                return new Document(-1, file.getAbsolutePath(), DocumentType.Resource);
            }
        } else if (VelaraUtility.isPialytic()) {
            // Not a .jl document
            if (!file.getName().toLowerCase().endsWith(Constant.SUFFIX_JL)) {
                return new Document(-1, file.getAbsolutePath(), DocumentType.Resource);
            }
        } else {
            // Not a .tex or .bib document
            if (!file.getName().toLowerCase().endsWith(Constant.SUFFIX_TEX)
                    && !file.getName().toLowerCase().endsWith(Constant.SUFFIX_BIB)) {
                return new Document(-1, file.getAbsolutePath(), DocumentType.Resource);
            }
        }
        return null;
    }

    /**
     * Appends the flavor's main suffix when the entered name lacks it; for LaTeX a name already
     * ending in the bib suffix is left unchanged. Matching is case-sensitive. Example: entering
     * main yields main followed by SUFFIX_TEX.
     */
    public static String fixNewDocumentName(String enteredName) {
        if (VelaraUtility.isAnoc()) {
            // Add .m
            if (!enteredName.endsWith(Constant.SUFFIX_M)) {
                enteredName += Constant.SUFFIX_M;
            }
        } else if (VelaraUtility.isRlytic()) {
            // Add .r
            if (!enteredName.endsWith(Constant.SUFFIX_R)) {
                enteredName += Constant.SUFFIX_R;
            }
        } else if (VelaraUtility.isPialytic()) {
            // Add .jl
            if (!enteredName.endsWith(Constant.SUFFIX_JL)) {
                enteredName += Constant.SUFFIX_JL;
            }
        } else {
            // Add .tex
            if (!enteredName.endsWith(Constant.SUFFIX_TEX) &&
                    !enteredName.endsWith(Constant.SUFFIX_BIB)) {
                enteredName += Constant.SUFFIX_TEX;
            }
        }
        return enteredName;
    }

    /**
     * Writes the templateNewProject string into the file only when its name has the flavor's main
     * suffix; other files are left untouched. FileWriter truncates, so a matching file's existing
     * content is replaced.
     */
    public static void writeNewProjectTemplateText(File file, Context context) throws IOException {
        String templateText = null;
        if (VelaraUtility.isAnoc()) {
            // Check for .m document
            if (file.getName().endsWith(Constant.SUFFIX_M))
                templateText = context.getString(R.string.templateNewProject);
        } else if (VelaraUtility.isRlytic()) {
            // Check for .r document
            if (file.getName().endsWith(Constant.SUFFIX_R))
                templateText = context.getString(R.string.templateNewProject);
        } else if (VelaraUtility.isPialytic()) {
            // Check for .jl document
            if (file.getName().endsWith(Constant.SUFFIX_JL))
                templateText = context.getString(R.string.templateNewProject);
        } else {
            // Check for .tex document
            if (file.getName().endsWith(Constant.SUFFIX_TEX))
                templateText = context.getString(R.string.templateNewProject);
        }
        if (templateText != null) {
            FileWriter writer = new FileWriter(file);
            writer.append(templateText);
            writer.close();
        }
    }

    /**
     * Same as writeNewProjectTemplateText but uses templateNewDocument; in LaTeX a bib file gets
     * no template.
     */
    public static void writeNewDocumentTemplateText(File file, Context context) throws IOException {
        String templateText = null;
        if (VelaraUtility.isAnoc()) {
            // Check for .m document
            if (file.getName().endsWith(Constant.SUFFIX_M))
                templateText = context.getString(R.string.templateNewDocument);
        } else if (VelaraUtility.isRlytic()) {
            // Check for .r document
            if (file.getName().endsWith(Constant.SUFFIX_R))
                templateText = context.getString(R.string.templateNewDocument);
        } else if (VelaraUtility.isPialytic()) {
            // Check for .jl document
            if (file.getName().endsWith(Constant.SUFFIX_JL))
                templateText = context.getString(R.string.templateNewDocument);
        } else {
            // Check for .tex document
            if (file.getName().endsWith(Constant.SUFFIX_TEX))
                templateText = context.getString(R.string.templateNewDocument);
        }
        if (templateText != null) {
            FileWriter writer = new FileWriter(file);
            writer.append(templateText);
            writer.close();
        }
    }

    /**
     * Trims and lowercases the name before matching, so surrounding whitespace or letter case does
     * not hide the suffix; LaTeX checks tex before bib. Any unmatched name maps to Resource, so
     * the result is never null.
     */
    public static DocumentType getDocumentType(String name) {
        if (VelaraUtility.isAnoc()) {
            if (name.toLowerCase().trim().endsWith(Constant.SUFFIX_M)) {
                return DocumentType.M;
            } else {
                // Others treated as resources
                return DocumentType.Resource;
            }
        } else if (VelaraUtility.isRlytic()) {
            if (name.toLowerCase().trim().endsWith(Constant.SUFFIX_R)) {
                return DocumentType.R;
            } else {
                // Others treated as resources
                return DocumentType.Resource;
            }
        } else if (VelaraUtility.isPialytic()) {
            if (name.toLowerCase().trim().endsWith(Constant.SUFFIX_JL)) {
                return DocumentType.Julia;
            } else {
                // Others treated as resources
                return DocumentType.Resource;
            }
        } else {
            if (name.toLowerCase().trim().endsWith(Constant.SUFFIX_TEX)) {
                return DocumentType.Tex;
            } else if (name.toLowerCase().trim().endsWith(Constant.SUFFIX_BIB)) {
                return DocumentType.Bib;
            } else {
                // Others treated as resources
                return DocumentType.Resource;
            }
        }
    }

    /**
     * Non-LaTeX flavors use one server output path regardless of place; LaTeX picks the local
     * documents path only when place equals PLACE_LOCAL, and the server documents path for any
     * other place.
     */
    public static String getDocumentPath(String place) {
        if (VelaraUtility.isVelara()) {
            return Constant.VELARA_SERVER_OUTPUT;
        } else {
            return place.equals(Constant.PLACE_LOCAL) ?
                    Constant.SERVER_DOCUMENTS_LOCAL
                    : Constant.SERVER_DOCUMENTS;
        }
    }

    /**
     * Resolves the PLACE_TEMP folder under the app directory and creates it with its parents when
     * missing. When the app directory is unavailable it logs and returns null, so callers must
     * check for null.
     */
    public static File getTempFolder() {
        final File appDir = AppFile.getAppDir(VelaraApplication.getAppContext());
        final String rootPath = appDir != null
                ? appDir.getAbsolutePath()
                : null;
        if (rootPath == null) {
            logger.error("[prepareTempFolder] Root path not available.");
            return null;
        }
        File dir = new File(rootPath + File.separator + Constant.PLACE_TEMP);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Empties the temp folder before returning it, so each use starts with no leftover files; a
     * null result means no app directory and nothing was removed.
     */
    public static File prepareTempFolder() {
        File file = getTempFolder();
        if (file != null) {
            new Filesystem(VelaraApplication.getAppContext()).
                    removeAllFilesAndFolders(file, 0);
        }
        return file;
    }

    /**
     * A directory counts as a valid project when the filesystem finds a file of the flavor's main
     * type in it; for LaTeX only Tex counts, so a folder holding only bib files is rejected.
     */
    public static boolean isProjectValid(File dir) {
        IFilesystem filesystem = new Filesystem(VelaraApplication.getAppContext());
        if (VelaraUtility.isAnoc()) {
            return filesystem.isFileTypeAvailable(dir, DocumentType.M);
        } else if (VelaraUtility.isRlytic()) {
            return filesystem.isFileTypeAvailable(dir, DocumentType.R);
        } else if (VelaraUtility.isPialytic()) {
            return filesystem.isFileTypeAvailable(dir, DocumentType.Julia);
        } else {
            return filesystem.isFileTypeAvailable(dir, DocumentType.Tex);
        }
    }

    /**
     * Store link for the active flavor, with VerbTeX as the fallback when none of the other three
     * flags is set.
     */
    public static Uri getRateUrl() {
        if (VelaraUtility.isAnoc()) {
            return Constant.MARKET_URI_ANOC;
        } else if (VelaraUtility.isRlytic()) {
            return Constant.MARKET_URI_RLYTIC;
        } else if (VelaraUtility.isPialytic()) {
            return Constant.MARKET_URI_PIALYTIC;
        } else {
            return Constant.MARKET_URI_VERBTEX;
        }
    }

}
