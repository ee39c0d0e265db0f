/*
 * Accepts a file when its lowercased name ends with any suffix in a fixed list of extension
 * constants; a name matching none is rejected.
 */
package dorberix.verbtex.common.filefilter;

import java.io.File;
import java.io.FileFilter;

import dorberix.verbtex.common.utility.Constant;

public class ResourceFileFilter implements FileFilter {

    public static final String[] okFileExtensions = new String[]{
            Constant.SUFFIX_PNG,
            Constant.SUFFIX_JPG,
            Constant.SUFFIX_BST,
            Constant.SUFFIX_STY,
            Constant.SUFFIX_CLS,
            Constant.SUFFIX_CLO,
            Constant.SUFFIX_PDF,
            Constant.SUFFIX_DEF,
            Constant.SUFFIX_TXT,
            Constant.SUFFIX_PDF_T,
            Constant.SUFFIX_PDF_TEX,
            Constant.SUFFIX_TTF,
            Constant.SUFFIX_OTF,
            Constant.SUFFIX_IST};

    @Override
    public boolean accept(File pathname) {
        for (String extension : okFileExtensions) {
            // Only the file name is lowercased, so a suffix constant holding an uppercase letter
            // could never match.
            if (pathname.getName().toLowerCase().endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

}
