package dorberix.verbtex.common.utility;

import java.util.Comparator;

import dorberix.verbtex.database.DropboxSync;

/**
 * Orders sync entries by path, ignoring case. A folder comes before everything inside it.
 */
public class PathComparator implements Comparator<DropboxSync> {

    @Override
    public int compare(DropboxSync s1, DropboxSync s2) {
        return String.CASE_INSENSITIVE_ORDER.compare(s1.getPath(), s2.getPath());
    }
}
