/*
 * Splits a full name at its last separator into a folder part and a bare name, and keeps them with
 * the project and one of three entry types. A name without the separator lands at the top level,
 * so its folder is null. Every field is final and set only in the constructor, so a model never
 * changes after it is built.
 */
package dorberix.verbtex.domain;

import dorberix.verbtex.common.utility.Constant;

public class FileModel {
    public enum Type {
        meta,
        file,
        resource
    }

    private final String name;
    private final String project;
    private final String folder;
    private final Type type;

    public FileModel(String fullName, String project, Type type) {
        this.type = type;

        if (fullName.contains(Constant.CHARACTER_SEPARATOR)) {
            // Only the last separator splits the name, so a name with two separators keeps both
            // leading parts, joined by the first separator, as the folder. A name ending in the
            // separator gets an empty name.
            this.folder = fullName.substring(0, fullName.lastIndexOf(Constant.CHARACTER_SEPARATOR));
            this.name = fullName.substring(fullName.lastIndexOf(Constant.CHARACTER_SEPARATOR) + 1);
        } else {
            // Callers of getFolder must handle null for top-level entries.
            this.folder = null;
            this.name = fullName;
        }

        this.project = project;
    }

    public String getName() {
        return this.name;
    }

    public String getProject() {
        return this.project;
    }

    public String getFolder() {
        return this.folder;
    }

    public Type getType() {
        return this.type;
    }
}
