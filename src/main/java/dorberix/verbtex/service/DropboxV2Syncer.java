/*
 * Connects the CloudSyncer base to Dropbox through a DbxClientV2 that authenticate builds from the
 * encrypted stored token. If no token is stored and the settings screen asked, authenticate signs
 * in first. The overridden search, upload, download, create and delete calls all use that client.
 * Listings page through each folder with the cursor and become CloudItems; not-found errors from
 * listing and downloading turn into PathNotFoundException. The client field is null until
 * authenticate runs and again after unlink, so every file operation needs a prior authenticate.
 */
package dorberix.verbtex.service;

import android.content.Context;


import com.dropbox.core.DbxAuthFinish;
import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DownloadErrorException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import dorberix.verbtex.common.exception.PathNotFoundException;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.Global;
import dorberix.verbtex.database.DatabaseManager;
import dorberix.verbtex.service.domain.CloudItem;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * Synchronizes with Dropbox through the Dropbox API v2 (dropbox-core-sdk).
 */
public class DropboxV2Syncer extends CloudSyncer {
    private static final ILogger logger = LogManager.getLogger();

    private DbxClientV2 client;

    public DropboxV2Syncer(Context context) {
        super(context);
    }

    @Override
    public boolean isLinked() {
        // Checks only that the preference key exists, so a token that no longer decrypts still
        // counts as linked; authenticate then gets null from getToken and tries to sign in.
        return CloudTokenUtility.hasToken(context, Constant.PREF_DROPBOX_ACCESS_TOKEN_ENC);
    }

    @Override
    public void setRootFolderLocation() {
        setRootFolderLocation(Constant.PREF_DROPBOX_LOCATION);
    }

    @Override
    public void authenticate() throws Exception {
        DbxRequestConfig.Builder configBuilder = DbxRequestConfig.newBuilder("VerbTeX");
        // The system property "dropboxAddress" (e.g. "http://127.0.0.1:8081", a stand-in) takes the
        // place of all Dropbox hosts.
        String standIn = System.getProperty("dropboxAddress");
        // Without the property, the config keeps the default requestor of DbxRequestConfig.
        if (standIn != null) {
            HttpUrl address = HttpUrl.get(standIn);
            // The interceptor rewrites scheme, host and port of each request, whichever Dropbox
            // host it aims at, and leaves path, query and body unchanged.
            OkHttpClient httpClient = OkHttp3Requestor.defaultOkHttpClientBuilder()
                    .addInterceptor(chain -> chain.proceed(chain.request().newBuilder().url(chain.request().url().newBuilder()
                            .scheme(address.scheme()).host(address.host()).port(address.port()).build()).build()))
                    .build();
            configBuilder.withHttpRequestor(new OkHttp3Requestor(httpClient));
        }
        DbxRequestConfig config = configBuilder.build();

        String token = CloudTokenUtility.getToken(context, Constant.PREF_DROPBOX_ACCESS_TOKEN_ENC);
        if (token == null) {
            // Only the settings screen signs in
            if (preferences == null) {
                // Runs started outside the settings screen fail here, before any network call.
                throw new DbxException("Dropbox is not linked");
            }
            token = signIn(config);
            // Stored before the client is built, so later runs and isLinked find it; if storing
            // throws, no client is created and authenticate fails.
            CloudTokenUtility.setToken(context, Constant.PREF_DROPBOX_ACCESS_TOKEN_ENC, token);
            logger.info("Linked to Dropbox");
        }
        client = new DbxClientV2(config, token);
    }

    /**
     * Asks the sign-in for an access token; it answers with the OAuth 2 token JSON.
     */
    private String signIn(DbxRequestConfig config) throws Exception {
        // Goes to the web host rather than the API host, with no extra headers; with the
        // dropboxAddress property the interceptor redirects it as well.
        HttpRequestor.Response response = config.getHttpRequestor().doGet("https://" + DbxHost.DEFAULT.getWeb() + "/oauth2/authorize?response_type=token", new ArrayList<>());
        try {
            if (response.getStatusCode() != 200) {
                throw new DbxException("Dropbox sign-in failed with status " + response.getStatusCode());
            }
            // Parses the whole JSON body and keeps only the access token.
            return DbxAuthFinish.Reader.readFully(response.getBody()).getAccessToken();
        } finally {
            // Runs on every path, including the non-200 throw and a parse failure, so the body is
            // always released.
            response.getBody().close();
        }
    }

    @Override
    public void unlink() {
        try {
            // A failure here is only logged; unlink still drops the client and clears the database
            // state.
            CloudTokenUtility.setToken(context, Constant.PREF_DROPBOX_ACCESS_TOKEN_ENC, null);
        } catch (Exception e) {
            logger.error(e, "Could not remove the Dropbox token");
        }
        client = null;
        // The sync state belongs to the account
        new DatabaseManager(context).removeAll();
        logger.info("Unlinked from Dropbox");
    }

    @Override
    protected List<CloudItem> search(String path) throws DbxException, PathNotFoundException {
        List<CloudItem> items = new Vector<>();
        // Puts exactly one separator between parent and child: "/VerbTeX" and "/VerbTeX/" both
        // give "/VerbTeX/", and "/" stays "/", so main.tex becomes "/VerbTeX/main.tex" or
        // "/main.tex".
        String parent = path.endsWith(Constant.CHARACTER_SEPARATOR) ? path : path + Constant.CHARACTER_SEPARATOR;
        try {
            // Dropbox names its root "" instead of "/"
            ListFolderResult result = client.files().listFolder(Constant.CHARACTER_SEPARATOR.equals(path) ? Constant.CHARACTER_EMPTY : path);
            // Each result holds only part of the entries; listFolderContinue with the cursor
            // fetches the next part until getHasMore is false.
            while (true) {
                for (Metadata metadata : result.getEntries()) {
                    // Entries that are neither files nor folders are skipped.
                    if (metadata instanceof FileMetadata) {
                        FileMetadata file = (FileMetadata) metadata;
                        // The item keeps the server time and the revision; uploadFile takes such a
                        // revision to pick WriteMode.update.
                        items.add(new CloudItem(Constant.CHARACTER_SEPARATOR + file.getName(), parent + file.getName(), file.getServerModified(), false, file.getRev()));
                    } else if (metadata instanceof FolderMetadata) {
                        // Dropbox folders have no modification time
                        items.add(new CloudItem(Constant.CHARACTER_SEPARATOR + metadata.getName(), parent + metadata.getName(), null, true, null));
                    }
                }
                if (!result.getHasMore()) {
                    break;
                }
                result = client.files().listFolderContinue(result.getCursor());
            }
        } catch (ListFolderErrorException e) {
            // Only a not-found path becomes PathNotFoundException; other listing errors propagate
            // unchanged.
            if (e.errorValue.isPath() && e.errorValue.getPathValue().isNotFound()) {
                throw new PathNotFoundException(path);
            }
            throw e;
        }
        return items;
    }

    @Override
    protected Date uploadFile(String fileName, InputStream data, long length, String revision) throws Exception {
        // With a known revision the upload replaces exactly that version, otherwise any version.
        WriteMode mode = revision != null ? WriteMode.update(revision) : WriteMode.OVERWRITE;
        FileMetadata metadata = client.files().uploadBuilder(fileName).withMode(mode).uploadAndFinish(data, length);
        // The caller receives the server time of the version just written.
        return metadata.getServerModified();
    }

    @Override
    protected void deleteFile(String path) throws DbxException {
        // Files and folders are removed by the same deleteV2 call, and a folder goes together with
        // its contents.
        client.files().deleteV2(path);
    }

    @Override
    protected void deleteFolder(String path) throws DbxException {
        client.files().deleteV2(path);
    }

    @Override
    protected Date createFolder(String name) throws Exception {
        client.files().createFolderV2(name);
        // The result of createFolderV2 is not read, so callers get no folder time, as search gives
        // none for folders.
        return null;
    }

    @Override
    protected Date downloadFile(String remotePath, File localFile) throws Exception {
        DbxDownloader<FileMetadata> downloader;
        try {
            downloader = client.files().download(remotePath);
        } catch (DownloadErrorException e) {
            // Mapped to PathNotFoundException just as in search; any other download error is
            // rethrown.
            if (e.errorValue.isPath() && e.errorValue.getPathValue().isNotFound()) {
                throw new PathNotFoundException(remotePath);
            }
            throw e;
        }
        // The local file is opened only once the download has started; the answer is closed also
        // when the file cannot be opened.
        try (DbxDownloader<FileMetadata> answer = downloader; OutputStream out = new FileOutputStream(localFile)) {
            // Resources close in reverse order, the file stream first and then the downloader; the
            // returned time is the server modification time of the downloaded version.
            return answer.download(out).getServerModified();
        }
    }

    @Override
    protected void handleError(CloudSyncerError error) {
        logger.error("Dropbox synchronization failed (" + error.getType() + "): " + error.getDescription());
        // Replaces any earlier error stored there, so only the latest failure is kept.
        Global.lastCloudSyncerError = error;
    }
}
