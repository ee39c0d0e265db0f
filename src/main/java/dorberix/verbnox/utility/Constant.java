package dorberix.verbnox.utility;

public class Constant {
    /**
     * Indent of a paragraph's first line, LaTeX's 15pt \parindent. \setlength{\parindent}
     * changes FIRST_WORD_PADDING for the run; PdfState.reset sets it back.
     */
    public static final float DEFAULT_FIRST_WORD_PADDING = 15f;
    public static float FIRST_WORD_PADDING = DEFAULT_FIRST_WORD_PADDING;

    /**
     * Commands ParseItemProcessor renders. Any other command in the document body is warned about
     * and skipped with its required arguments. \begin and \end are handled before this check.
     */
    public static final String[] SUPPORTED_COMMANDS = {
            "\\\\", "\\#", "\\$", "\\%", "\\&", "\\_", "\\{", "\\}", "\\ ", "\\\"",
            "\\HUGE", "\\Huge", "\\huge", "\\LARGE", "\\Large", "\\large", "\\normalsize",
            "\\small", "\\footnotesize", "\\scriptsize", "\\ssmall", "\\tiny",
            "\\LaTeX", "\\and", "\\author", "\\bfseries", "\\bibliography", "\\printbibliography",
            "\\bigskip", "\\medskip", "\\smallskip", "\\blindtext", "\\lipsum",
            "\\caption", "\\centering", "\\centerline", "\\chapter", "\\section", "\\subsection",
            "\\subsubsection", "\\paragraph", "\\subparagraph", "\\cite", "\\ref", "\\label",
            "\\clearpage", "\\newpage", "\\pagebreak", "\\date", "\\title", "\\maketitle",
            "\\em", "\\emph", "\\textbf", "\\textit", "\\texttt", "\\underline", "\\fbox",
            "\\footnote", "\\includegraphics", "\\item", "\\ldots", "\\textbackslash",
            "\\linebreak", "\\newline", "\\noindent", "\\par", "\\renewcommand", "\\setlength",
            "\\ss", "\\verb", "\\vfill", "\\vspace"
    };
}
