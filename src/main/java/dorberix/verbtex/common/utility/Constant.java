/*
 * Holds the app's shared configuration as static fields on one class, which other classes read by
 * name without creating an instance. The groups cover server endpoint paths and string status
 * codes, timeouts in milliseconds, preference and storage key names, file-name roots and suffixes,
 * LaTeX command prefixes, and UI defaults. Final fields with literal values are compile-time
 * constants that javac copies into every class that reads them, so changing one means rebuilding
 * those classes. The non-final fields are read at run time, and any code can reassign them for
 * every later reader.
 */
package dorberix.verbtex.common.utility;

import android.graphics.Typeface;
import android.net.Uri;

/**
 * Holds only static members, and the Uri fields are built when the class is first initialized.
 */
public class Constant {
    // App flavour
    public static boolean APP_AMAZON = false;
    /**
     * Folder name the app used on shared external storage before its own app folder.
     */
    public static final String APP_NAME = "VerbTeX";
    
    // Application wide constants
    public static int MAX_TIMEOUT = 180000; // in ms -> 3 minutes

    // VerbTeX service URL
    public static String SERVER_ADDRESS = "https://www.dorberix.com";
    /**
     * Bare scheme prefixes ending in the double slash; the server address above already starts
     * with a scheme, so putting one of these in front of it would give a URL with two schemes.
     */
    public static String SERVER_HTTP = "http://"; 
    public static String SERVER_HTTPS = "https://";
    /**
     * Connect and short-read limits are equal, and the long read allows six times as long. The
     * overall maximum above is three times the long read: 180,000 against 60,000 ms.
     */
    public static int SERVER_TIMEOUT_CONNECT = 10 * 1000; // in ms -> 10 seconds
    public static int SERVER_TIMEOUT_READ_SHORT = 10 * 1000; // in ms -> 10 seconds
    public static int SERVER_TIMEOUT_READ_LONG = 1 * 60 * 1000; // in ms -> 1 minute
    
    // Length constants
    public static final int MIN_USERNAME_LENGTH = 4;
    /**
     * Minimum lengths for user-entered names; the cloud root location is the only value in this
     * group with both a lower and an upper bound, 3 and 36.
     */
    public static final int MIN_PROJECTNAME_LENGTH = 2;
    public static final int MIN_DOCUMENTNAME_LENGTH = 2;
    public static final int MIN_CLOUD_ROOT_LOCATION_LENGTH = 3;
    public static final int MAX_CLOUD_ROOT_LOCATION_LENGTH = 36;
    
    // Cloud service API
    public static final String HEADER_KEY_MOBILE = "mobile";
    /**
     * Each KEY_ constant is a header name and the matching VALUE_ constant is its value; the
     * client id header has a name only, so its value has to be supplied elsewhere.
     */
    public static final String HEADER_VALUE_MOBILE = "a";
    public static final String HEADER_KEY_CONTENT_TYPE = "Content-Type";
    /**
     * Declares a URL-encoded form body in UTF-8, so a request body sent with this header has to be
     * key=value pairs joined by & with reserved characters percent-encoded.
     */
    public static final String HEADER_VALUE_CONTENT_TYPE = "application/x-www-form-urlencoded; charset=UTF-8";
    public static final String HEADER_KEY_CLIENT_ID = "clientId";

    // Application result codes
    public static final int RESULT_CODE_LOG_NOX = 1500;
    /**
     * The two result codes, 1500 and 1550, are distinct so a result handler can tell which flow
     * returned to it; a new code added here needs a value different from both.
     */
    public static final int RESULT_CODE_GIT = 1550;
    
    // Supported languages
    public static String LANGUAGE_EN = "en";
    /**
     * Lowercase two-letter codes, the same form Locale.getLanguage returns for these languages, so
     * such a value compares with equals directly.
     */
    public static String LANGUAGE_DE = "de";
    public static String LANGUAGE_FR = "fr";
    
    // Market URIs
    public static Uri MARKET_URI_VERBTEX = Uri.parse("market://details?id=dorberix.verbtex");
    /**
     * Parsed once at class initialization; Uri.parse does not check the string, so a typo here
     * shows up only when something tries to open the URI.
     */
    public static Uri MARKET_URI_VERBTEX_PRO = Uri.parse("market://details?id=dorberix.verbtexpro");
    public static Uri MARKET_URI_ANOC = Uri.parse("market://details?id=dorberix.anoclite");
    public static Uri MARKET_URI_ANOC_PRO = Uri.parse("market://details?id=dorberix.anocpro");
    public static Uri MARKET_URI_RLYTIC = Uri.parse("market://details?id=dorberix.rlytic");
    public static Uri MARKET_URI_PIALYTIC = Uri.parse("market://details?id=dorberix.pialytic");
    
    // Server backend
    public static String SERVER_ACTION = "/action";
    /**
     * Every command path begins with a slash and has none at the end, so appending one to a base
     * without a trailing slash puts exactly one separator at the join.
     */
    public static String SERVER_CMD_LOGIN = "/login";
    public static String SERVER_CMD_POLL_SCA = "/pollSca";
    public static String SERVER_CMD_REGISTER = "/enroll";
    public static String SERVER_CMD_LOADPROJECTLIST = "/loadProjectList";
    public static String SERVER_CMD_CREATEPROJECT = "/createProject";
    public static String SERVER_CMD_REMOVEPROJECT = "/removeProject";
    public static String SERVER_CMD_SWITCHPROJECT = "/switchProject";
    public static String SERVER_CMD_RENAMEPROJECT = "/renameProject";
    public static String SERVER_CMD_GETRESOURCES = "/getResources";
    public static String SERVER_CMD_LOADTEXT = "/loadText";
    public static String SERVER_CMD_SAVE = "/save";
    public static String SERVER_CMD_CREATEDOCUMENT = "/createDocument";
    public static String SERVER_CMD_REMOVEDOCUMENT = "/removeDocument";
    public static String SERVER_CMD_REMOVERESOURCE = "/removeResource";
    public static String SERVER_CMD_GENERATEPDF = "/generatePdfV3";
    public static String SERVER_CMD_UPLOAD = "/upload";
    /**
     * The stateless PDF-generation and upload commands have their own paths, and both
     * PDF-generation paths end in V3, so a version change means editing the pair together.
     */
    public static String SERVER_CMD_GENERATEPDFSTATELESS = "/generatePdfLocalV3";
    public static String SERVER_CMD_UPLOADSTATELESS = "/uploadLocal";
    public static String SERVER_CMD_IMPORTPROJECT = "/importProject";
    public static String SERVER_CMD_USEROWNSPROJECT = "/userOwnsProject";
    public static String SERVER_CMD_ADDSHARE = "/addShare";
    public static String SERVER_CMD_LOADSHARELIST = "/loadShareList";
    public static String SERVER_CMD_LOADSHAREDPROJECTLIST = "/loadSharedProjectList";
    public static String SERVER_CMD_REMOVEOWNEDSHARE = "/removeOwnedShare";
    public static String SERVER_CMD_REMOVECOLLABORATEDSHARE = "/removeCollaboratedShare";
    public static String SERVER_CMD_GENERATEZIP = "/generateZip";
    public static String SERVER_CMD_SEND_FEEDBACK = "/sendFeedback";
    public static String SERVER_CMD_CALCULATEDIFF = "/calculateDiff";
    public static String SERVER_CMD_MOVE_FILE = "/moveFile";
    public static String SERVER_CMD_RENAME_FILE = "/renameFile";
    /**
     * Every path in this set starts with /velara, so none of them collides with the unprefixed
     * commands above.
     */
    public static String SERVER_CMD_VELARA_UPLOAD = "/velaraUpload";
    public static String SERVER_CMD_VELARA_UPLOAD_STATELESS = "/velaraUploadStateless";
    public static String SERVER_CMD_VELARA_GENERATE = "/velaraGenerate";
    public static String SERVER_CMD_VELARA_GET_PROJECTS = "/velaraGetProjects";
    public static String SERVER_CMD_VELARA_CREATE_PROJECT = "/velaraCreateProject";
    public static String SERVER_CMD_VELARA_REMOVE_PROJECT = "/velaraRemoveProject";
    public static String SERVER_CMD_VELARA_RENAME_PROJECT = "/velaraRenameProject";
    public static String SERVER_CMD_VELARA_CHANGE_PROJECT = "/velaraChangeProject";
    public static String SERVER_CMD_VELARA_GET_FILES = "/velaraGetFiles";
    public static String SERVER_CMD_VELARA_LOAD_TEXT = "/velaraLoadText";
    public static String SERVER_CMD_VELARA_CREATE_FILE = "/velaraCreateFile";
    public static String SERVER_CMD_VELARA_REMOVE_FILE = "/velaraRemoveFile";
    public static String SERVER_CMD_VELARA_SAVE = "/velaraSave";
    public static String SERVER_CMD_VELARA_MOVE_FILE = "/velaraMoveFile";
    public static String SERVER_CMD_VELARA_RENAME_FILE = "/velaraRenameFile";
    public static String SERVER_CMD_VELARA_IMPORTPROJECT = "/velaraImportProject";
    
    public static String SERVER_DOCUMENTS_LOCAL = "/documents_local";
    /**
     * SERVER_DOCUMENTS is a prefix of SERVER_DOCUMENTS_LOCAL, so a startsWith test against the
     * shorter value also matches the local one.
     */
    public static String SERVER_DOCUMENTS = "/documents";
    
    /**
     * Status codes are strings, so equality is textual: "0" matches STATUS_OK, but "00" or "0 "
     * does not.
     */
    public static String STATUS_OK = "0";
    /**
     * STATUS_NOT_VERIFIED (7) and STATUS_LOGIN_NOT_VERIFIED (23) are different strings, so a check
     * for one never matches the other.
     */
    public static String STATUS_NOK = "5";
    public static String STATUS_NOT_VERIFIED = "7";
    
    /**
     * Codes are grouped by leading digits: registration in the tens, login in the twenties,
     * projects in the thirties, resources in the forties, previewer in the fifties, documents in
     * the sixties and sharing from 140. Gaps such as 17 and 31 are not used anywhere in this
     * class.
     */
    public static String STATUS_REGISTER_PASSWORDS_DONT_MATCH = "10";
    public static String STATUS_REGISTER_USERNAME_EXISTS = "11";
    public static String STATUS_REGISTER_MISSING_FIELD = "12";
    public static String STATUS_REGISTER_DOESNT_ACCEPT_TERMS = "13";
    public static String STATUS_REGISTER_INVALID_CREDENTIALS = "14";
    public static String STATUS_REGISTER_TOO_SHORT_INTERVAL = "15";
    public static String STATUS_REGISTER_EMAIL_EXISTS = "16";
    public static String STATUS_REGISTER_WEAK_PASSWORD = "18";
    
    public static String STATUS_LOGIN_MISSING_FIELD = "20";
    public static String STATUS_LOGIN_INVALID_CREDENTIALS = "21";
    public static String STATUS_LOGIN_INACTIVE = "22";
    public static String STATUS_LOGIN_NOT_VERIFIED = "23";
    
    public static String STATUS_PROJECT_INVALID_NAME = "30";
    public static String STATUS_PROJECT_EXISTS = "32";
    public static String STATUS_PROJECT_USER_DOESNT_OWN_PROJECT = "33";
    public static String STATUS_PROJECT_CHANGE_IS_THE_SAME = "34";    
    public static String STATUS_INVALID_STRUCTURE = "36";
    public static String STATUS_PROJECT_MAX_EXCEEDED = "39";
    
    public static String STATUS_RESOURCE_FILE_TOO_BIG = "40";
    public static String STATUS_RESOURCE_EXISTS = "43";
    public static String STATUS_RESOURCE_MAX_EXCEEDED = "49";
    
    public static String STATUS_PREVIEWER_TOO_SHORT_INTERVAL = "53";
    public static String STATUS_PREVIEWER_MAX_DOCUMENTS_EXCEEDED = "54";
    public static String STATUS_PREVIEWER_MAX_UPLOAD_SIZE_REACHED = "55";
    
    public static String STATUS_DOCUMENT_INVALID_NAME = "60";
    public static String STATUS_DOCUMENT_EXISTS = "61";
    
    public static String STATUS_ZIP_PROCESSING = "83";
    
    public static String STATUS_ERROR_USER_NOT_LOGGED_IN = "90";
    
    public static String STATUS_SHARE_USER_NOT_EXISTS = "140";
    public static String STATUS_SHARE_USER_ALREADY_AUTHORIZED = "141";
    public static String STATUS_SHARE_MAX_EXCEEDED = "142";
    public static String STATUS_SHARE_NOT_PROJECT_OWNER = "143";
    public static String STATUS_SHARE_NOT_ALLOWED_YOURSELF = "144";
    public static String STATUS_SHARE_NOT_WRITABLE = "145";
    public static String STATUS_SHARE_CONFLICTING_CHANGE = "146";
    
    /**
     * 301 lies outside every other group, and the velara document limit further down uses a
     * five-digit code, so the two document limits are separate strings.
     */
    public static String STATUS_LOCAL_DOCUMENT_LIMIT = "301";
    
    public static String STATUS_SCA_ACTIVE = "380";
    public static String STATUS_SCA_WAIT = "385";

    // Velara status codes
    public static final String STATUS_VELARA_GENERATE_STATELESS_TOO_SHORT_INTERVAL = "10010";
    /**
     * Five-digit codes keep these apart from every shorter status code above; unlike those, these
     * are final, so javac inlines them into the classes that read them.
     */
    public static final String STATUS_VELARA_GENERATE_STATELESS_MAX_FILE_COUNT_EXCEEDED = "10015";
    public static final String STATUS_VELARA_UPLOAD_STATELESS_MAX_SINGLE_FILE_SIZE_REACHED = "10050";
    public static final String STATUS_VELARA_UPLOAD_LIMIT = "20002";
    public static final String STATUS_VELARA_DOCUMENT_LIMIT = "20003";
    public static final String STATUS_VELARA_UPLOAD_TOOK_TOO_LONG = "20004";
    
    // Client status codes
    public static String STATUS_NO_INTERNET_CONNECTION = "500";    
    /**
     * 500 and 501 differ from every other status string in this class, so a check for either
     * cannot match any of the listed server codes.
     */
    public static String STATUS_TASK_CANCELED = "501";
         
    // Application constants
    public static String VELARA_SERVER_OUTPUT = "/velara/output";
    
    // Place constants 
    public static String PLACE_LOCAL = "Local";
    /**
     * PLACE_LOCAL is the folder name FileOpener joins to the app directory before cutting the path
     * it hands to the synchronizer; changing it moves where that relative path is measured from.
     */
    public static String PLACE_REMOTE = "Remote";
    public static String PLACE_TEMP = "__project_data__";

    /**
     * Each root file name ends with the suffix constant of its kind, for example document.tex with
     * .tex and main.jl with .jl, so a suffix test also recognizes the root file as that kind.
     */
    public static String DOCUMENT_ROOT_LATEX = "document.tex";
    public static String DOCUMENT_ROOT_BIB = "document.bib";
    public static String DOCUMENT_ROOT_ANOC = "main.m";
    public static String DOCUMENT_ROOT_RLYTIC = "main.r";
    public static String DOCUMENT_ROOT_JULIA = "main.jl";
    /**
     * Suffixes include the leading dot, the same form DocumentUtility.getExtension returns, so its
     * result compares directly with these.
     */
    public static String SUFFIX_TEX = ".tex";
    public static String SUFFIX_BIB = ".bib";
    public static String SUFFIX_M = ".m";
    public static String SUFFIX_R = ".r";
    public static String SUFFIX_JL = ".jl";
    
    // Local file constants    
    public static final int LIMIT_UPLOAD = 2;
    public static final int LIMIT_PROJECTS = 2;
    public static final int LIMIT_FILES = 2;
    public static final int LIMIT_LOCAL_DOCUMENTS_PRO_UPLOAD = 250;
    
    /**
     * TYPE is a key name, and the two int families below both use 0, 1 and 2. A stored number
     * therefore means a place (none, local, remote) or a kind (document, image, other) only by
     * context: 1 is both TYPE_LOCAL and TYPE_IMAGE.
     */
    public static final String TYPE = "type";
    public static final int TYPE_NONE = 0;
    public static final int TYPE_LOCAL = 1;
    public static final int TYPE_REMOTE = 2;
    public static final int TYPE_DOCUMENT = 0;
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_OTHER = 2;
    
    // Application preference
    public static final float DEFAULT_FONTSIZE = 16;
    /**
     * Index into DIALOG_FONTSTYLE_STYLES, so 1 selects Typeface.BOLD; reordering that array
     * changes the default style.
     */
    public static final int DEFAULT_FONT_STYLE_INDEX = 1;
    /**
     * One indent step is four space characters, not a tab.
     */
    public static final String SINGLE_TAB = "    ";

    // Application consistency data
    public static final float[] DIALOG_FONTSIZE_SIZES = { 12, 16, 20 };
    /**
     * final fixes only the array reference: an element written through either of these arrays
     * changes for every other reader.
     */
    public static final int[] DIALOG_FONTSTYLE_STYLES = { Typeface.NORMAL, Typeface.BOLD };
    
    /**
     * Index 1 into DIALOG_FONTSIZE_SIZES selects 16, which matches DEFAULT_FONTSIZE; the two have
     * to change together to stay in step.
     */
    public static final int DIALOG_FONTSIZE_DEFAULT = 1;
    
    // Global Keys
    public static final String PREF_GIT_AUTHOR = "prefGitAuthor";
    /**
     * Storage holds the key strings, not the field names. Renaming a constant is harmless, but
     * changing its string makes values saved under the old string unreachable.
     */
    public static final String PREF_GIT_EMAIL = "prefGitEmail";
    public static final String PREF_GIT_USERNAME_ENC = "prefGitUsernameEnc";
    public static final String PREF_GIT_PASSWORD_ENC = "prefGitPasswordEnc";
    public static final String PREF_IS_VERBTEX_PRO = "prefIsVerbtexPro";
    public static final String PREF_AUTOSAVE_INTERVAL = "prefAutosaveInterval";
    public static final String PREF_THEME = "prefTheme";
    public static final String PREF_PDF_FILENAME = "prefPdfFilename";
    public static final String PREF_FONT_FAMILY = "prefFontFamily";
    public static final String PREF_FONT_SIZE = "prefFontSize";
    public static final String PREF_ENGINE = "prefEngine";
    public static final String PREF_BIBLIOGRAPHY = "prefBibliography";
    public static final String PREF_IS_FILE_LOG_ENABLED = "prefIsFileLogEnabled";
    public static final String PREF_ENABLE_SYNTAX_HIGHLIGHTING = "prefEnableSyntaxHighlighting";
    public static final String PREF_ENABLE_AUTO_INDENT = "prefEnableAutoIndent";
    public static final String PREF_ENABLE_LINE_NUMBERS = "prefEnableLineNumbers";
    public static final String PREF_ENABLE_CODE_COMPLETION = "prefEnableCodeCompletion";
    public static final String PREF_APPEND_TIMESTAMP_TO_PDF = "prefAppendTimestampToPdf";
    public static final String PREF_IS_TOOLBAR_CUSTOM_KEYS_SHOWN = "prefIsToolbarCustomKeysShown";
    public static final String PREF_IS_TOOLBAR_ACTIONS_SHOWN = "prefIsToolbarActionsShown";
    public static final String PREF_KEEP_SCREEN_ON = "prefKeepScreenOn";
    public static final String PREF_IS_OFFLINE_COMPILATION_ENABLED = "prefIsOfflineCompilationEnabled";
    public static final String PREF_IS_ACCEPT_TERMS_OF_USE = "prefIsAcceptTermsOfUse";
    
    /**
     * Keys with the Enc suffix name separate entries from their plain counterparts, such as
     * prefRememberMeUsernameEnc against prefRememberMeUsername below, so reading one never returns
     * a value written under the other.
     */
    public static final String PREF_REMEMBER_ME_USERNAME_ENC = "prefRememberMeUsernameEnc";
    public static final String PREF_REMEMBER_ME_PASSWORD_ENC = "prefRememberMePasswordEnc";    
    
    public static final String PREF_DROPBOX_LOCATION = "prefDropboxLocation";
    public static final String PREF_BOX_LOCATION = "prefBoxLocation";
    
    public static final String PREF_BOX_ACCESS_TOKEN_ENC = "prefBoxAccessTokenEnc";
    public static final String PREF_BOX_REFRESH_TOKEN_ENC = "prefBoxRefreshTokenEnc";
    
    public static final String PREF_REMEMBER_ME_USERNAME = "prefRememberMeUsername";
    public static final String PREF_REMEMBER_ME_PASSWORD = "prefRememberMePassword";
    public static final String PREF_MANAGE_FILES_FOLDER = "prefManageFilesFolder";
    public static final String PREF_CRASHED_LAST_TIME = "prefCrashedLastTime";

    // Statistics keys
    public static final String PREF_STAT_CLOUD_PDF_COUNT = "prefCloudPdfCount";
    /**
     * The stored string drops the STAT part of the field name: PREF_STAT_CLOUD_PDF_COUNT is stored
     * as prefCloudPdfCount, so search storage by the string.
     */
    public static final String PREF_STAT_LOCAL_PDF_COUNT = "prefLocalPdfCount";
    public static final String PREF_STAT_OFFLINE_PDF_COUNT = "prefOfflinePdfCount";

    // Synchronizer keys
    public static final String PREF_LINK_TO_DROPBOX = "prefLinkToDropbox";
    /**
     * The token keys here lack the _ENC suffix of the token keys above, so each pair names two
     * separate stored entries.
     */
    public static final String PREF_LINK_TO_BOX = "prefLinkToBox";
    public static final String PREF_BOX_ACCESS_TOKEN = "prefBoxAccessToken";
    public static final String PREF_BOX_REFRESH_TOKEN = "prefBoxRefreshToken";
    public static final String PREF_DROPBOX_ACCESS_TOKEN_ENC = "prefDropboxAccessTokenEnc";

    // Miscellaneous Keys
    public static final String ACTION_UPDATE = "update";
    /**
     * Plain action strings with no package prefix; matching on them needs exactly these values.
     */
    public static final String ACTION_PURCHASE_STATE_CHANGED = "purchase_state_changed";

    public static final String PREF_ADMIN_CLOUD_MODE = "prefAdminCloudMode";
    
    // Data storage keys
    public static final String DB_CREDENTIAL = "credential";
    
    // Preference keys
    public static final String PREF_REMEMBER_ME = "prefRememberMe";

    // Encryption keys
    public static final String ENCRYPTION_KEY_ALIAS = "KEY_CLOUD_FREE";

    // Menu preference keys
    public static final String PREF_GET_IN_TOUCH = "prefGetInTouch";
    public static final String PREF_RATE_MARKET = "prefRateMarket";
    public static final String PREF_UPGRADE = "prefUpgrade";
    public static final String PREF_TERMS = "prefTerms";
    public static final String PREF_PRIVACY = "prefPrivacy";
    
    // Rate keys
    public static final int RATE_COUNT_SHOW = 3;
    /**
     * -1 lies below any count, so it can mark the never-show state without colliding with a real
     * count such as 3.
     */
    public static final int RATE_COUNT_NEVER = -1;
    
    // LaTeX Integration
    public static final String TOOLBAR_CHARACTER_DOLLAR = "$";
    /**
     * These are single-character strings rather than chars, so they can be inserted as text; the
     * escaped backslash literal holds one character.
     */
    public static final String TOOLBAR_CHARACTER_SQUARED_BRACKET_OPEN = "[";
    public static final String TOOLBAR_CHARACTER_SQUARED_BRACKET_CLOSE = "]";
    public static final String TOOLBAR_CHARACTER_CURLY_BRACE_OPEN = "{";
    public static final String TOOLBAR_CHARACTER_CURLY_BRACE_CLOSE = "}";
    public static final String TOOLBAR_CHARACTER_BACKSLASH = "\\";
    public static final String TOOLBAR_CHARACTER_COMMENT = "%";

    // Velara serialization
    public static final String VELARA_SERIALIZABLE_PLACE = "place";
    public static final String VELARA_SERIALIZABLE_RESULT = "output";

    // Zip file size warnings
    public final static int ZIP_WARN_FILESIZE = 20 * 1024 * 1024;// 20 MB
    /**
     * 20 * 1024 * 1024 is 20,971,520 bytes, and the error limit is 41,943,040. Both fit in an int,
     * but 2048 MB written the same way would overflow to a negative value.
     */
    public final static int ZIP_ERROR_FILESIZE = 40 * 1024 * 1024; // 40 MB

    // LaTeX structure commands
    public static String TEX_DOCUMENT_CLASS = "\\documentclass";
    /**
     * Each command holds one leading backslash, so \section is eight characters, and none of these
     * commands is a prefix of another in this list.
     */
    public static String TEX_PART = "\\part";
    public static String TEX_CHAPTER = "\\chapter";
    public static String TEX_SECTION = "\\section";
    public static String TEX_SUBSECTION = "\\subsection";
    public static String TEX_SUBSUBSECTION = "\\subsubsection";
    public static String TEX_PARAGRAPH = "\\paragraph";
    public static String TEX_SUBPARAGRAPH = "\\subparagraph";
    public static String TEX_INCLUDE = "\\include";
    public static String TEX_INPUT = "\\input";    
    
    // String constants
    public static String CHARACTER_EMPTY = "";
    public static String CHARACTER_WHITESPACE = " ";
    public static String CHARACTER_NEWLINE = "\n";
    public static String CHARACTER_GREATER = ">";
    public static String CHARACTER_LOWER = "<";
    /**
     * DocumentUtility's getFileName and getPath split only on this forward slash, so they treat a
     * backslash as an ordinary character.
     */
    public static String CHARACTER_SEPARATOR = "/";
    /**
     * The same one-character backslash as TOOLBAR_CHARACTER_BACKSLASH, held in a separate field.
     */
    public static String CHARACTER_BACKSLASH = "\\";

    // Mime type and suffix pairs
    public static String MIME_TYPE_PDF = "application/pdf";
    /**
     * FileOpener attaches the PDF type above to its view intent, so only apps that accept that
     * exact type are offered the file.
     */
    public static String MIME_TYPE_TXT = "text/plain";
    /**
     * These suffixes are lowercase, and String.endsWith is case-sensitive, so out.PDF does not end
     * with SUFFIX_PDF.
     */
    public static String SUFFIX_PDF = ".pdf";
    public static String SUFFIX_STY = ".sty";
    public static String SUFFIX_CLS = ".cls";
    public static String SUFFIX_DEF = ".def";
    public static String SUFFIX_ZIP = ".zip";
    public static String SUFFIX_TTF = ".ttf";
    public static String SUFFIX_OTF = ".otf";
    public static String SUFFIX_PNG = ".png";
    public static String SUFFIX_JPG = ".jpg";
    public static String SUFFIX_BST = ".bst";
    public static String SUFFIX_CLO = ".clo";
    public static String SUFFIX_TXT = ".txt";
    /**
     * A name ending in .pdf_t or .pdf_tex does not end with SUFFIX_PDF, and getExtension returns
     * these suffixes whole.
     */
    public static String SUFFIX_PDF_T = ".pdf_t";
    public static String SUFFIX_PDF_TEX = ".pdf_tex";
    public static String SUFFIX_IST = ".ist";
}
