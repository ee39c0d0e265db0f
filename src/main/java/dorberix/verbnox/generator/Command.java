/*
 * Maps each deprecated font switch to its replacements in a static array; in every entry the first
 * alternative takes an argument, and the second, where present, is a declaration.
 */
package dorberix.verbnox.generator;

/**
 * Old LaTeX 2.09 font commands and the LaTeX2e commands that replace them.
 */
public class Command {

    public static class Deprecated {
        public final String cmd;
        public final String[] alternatives;

        /**
         * The varargs take one or more names, so \cal keeps only \mathcal.
         */
        public Deprecated(String cmd, String... alternatives) {
            this.cmd = cmd;
            this.alternatives = alternatives;
        }
    }

    public static final Deprecated[] deprecated = {
            new Deprecated("\\bf", "\\textbf", "\\bfseries"),
            new Deprecated("\\it", "\\textit", "\\itshape"),
            new Deprecated("\\sl", "\\textsl", "\\slshape"),
            new Deprecated("\\sc", "\\textsc", "\\scshape"),
            new Deprecated("\\tt", "\\texttt", "\\ttfamily"),
            new Deprecated("\\rm", "\\textrm", "\\rmfamily"),
            new Deprecated("\\sf", "\\textsf", "\\sffamily"),
            new Deprecated("\\cal", "\\mathcal")
    };
}
