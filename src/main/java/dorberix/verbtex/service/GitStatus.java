package dorberix.verbtex.service;

/**
 * Outcome of a git operation. AndroidVersion: git is not available below Android 13.
 */
public enum GitStatus {
    Ok,
    Error,
    Conflict,
    InvalidCredentials,
    NoConnection,
    AlreadyExists,
    AndroidVersion,
    HeadNotFound
}
