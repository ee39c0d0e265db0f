/*
 * Names the cloud services as plain values, with None besides them.
 */
package dorberix.verbtex.service;

public enum CloudSyncerType {
    None, Dropbox, Box
}
