/*
 * Implements the CloudSyncer operations (listing, upload, download, folder creation and deletion)
 * against Box, using OkHttp and Gson. Each operation first turns a slash path into a Box item with
 * resolve, which lists folders one level at a time through listFolder. Every API call goes through
 * execute, which adds the bearer token, renews the token once after a 401 and maps failures to
 * Dropbox SDK exceptions. Tokens are stored encrypted through CloudTokenUtility and cached in two
 * fields. authenticate fills those fields, so it has to run before the other operations.
 */
package dorberix.verbtex.service;

import android.content.Context;


import com.dropbox.core.DbxException;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.v2.auth.AuthError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.OffsetDateTime;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import dorberix.verbtex.common.exception.PathNotFoundException;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.Global;
import dorberix.verbtex.database.DatabaseManager;
import dorberix.verbtex.service.box.CustomAuthData;
import dorberix.verbtex.service.domain.CloudItem;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * Synchronizes with Box through its REST API (version 2.0). Box addresses items by id, so paths
 * are resolved folder by folder from the root folder, id "0". Errors are reported as DbxException,
 * the type CloudSyncer handles.
 */
public class BoxSyncer extends CloudSyncer {
    private static final ILogger logger = LogManager.getLogger();

    private static final String API_HOST = "api.box.com";
    private static final String UPLOAD_HOST = "upload.box.com";
    private static final String ACCOUNT_HOST = "account.box.com";
    /**
     * Requested in every listing, upload and folder creation. Each BoxItem then carries what
     * CloudItem needs: the type to tell folder from file, modified_at for the date and the etag as
     * revision.
     */
    private static final String ITEM_FIELDS = "type,id,name,modified_at,etag";
    private static final MediaType MEDIA_TYPE_JSON = MediaType.get("application/json; charset=utf-8");

    private final OkHttpClient httpClient = new OkHttpClient();
    private final Gson gson = new Gson();
    /**
     * Cached copies of the stored tokens. authenticate and storeTokens fill them, unlink clears
     * them, and execute and refreshAccessToken read them.
     */
    private String accessToken;
    private String refreshToken;

    /**
     * A file or folder as Box answers it, with the fields in ITEM_FIELDS.
     */
    private static class BoxItem {
        String type;
        String id;
        String name;
        String modified_at;
        String etag;
    }

    /**
     * One page of a folder listing. uploadFile also parses its answer with this type and takes the
     * first entry.
     */
    private static class BoxItems {
        int total_count;
        List<BoxItem> entries;
    }

    public BoxSyncer(Context context) {
        super(context);
    }

    @Override
    public boolean isLinked() {
        return CloudTokenUtility.hasToken(context, Constant.PREF_BOX_ACCESS_TOKEN_ENC);
    }

    @Override
    public void setRootFolderLocation() {
        setRootFolderLocation(Constant.PREF_BOX_LOCATION);
    }

    @Override
    public void authenticate() throws Exception {
        accessToken = CloudTokenUtility.getToken(context, Constant.PREF_BOX_ACCESS_TOKEN_ENC);
        refreshToken = CloudTokenUtility.getToken(context, Constant.PREF_BOX_REFRESH_TOKEN_ENC);
        // Either stored token is enough to skip sign-in.
        if (accessToken != null || refreshToken != null) {
            return;
        }

        // Only the settings screen signs in
        if (preferences == null) {
            throw new DbxException("Box is not linked");
        }
        // The sign-in answers with the OAuth 2 token JSON
        Request request = new Request.Builder().url(url(ACCOUNT_HOST, "/api/oauth2/authorize?response_type=code")).build();
        try (Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new DbxException("Box sign-in failed with status " + response.code());
            }
            // Gson maps the JSON fields onto CustomAuthData by name. An empty body or a missing
            // access_token ends in the exception below.
            CustomAuthData authData = gson.fromJson(response.body().string(), CustomAuthData.class);
            if (authData == null || authData.access_token == null) {
                throw new DbxException("Box sign-in gave no token");
            }
            storeTokens(authData);
            logger.info("Linked to Box");
        }
    }

    @Override
    public void unlink() {
        // The token is read from storage rather than from the field, so unlinking works even when
        // authenticate never ran on this instance.
        String token = CloudTokenUtility.getToken(context, Constant.PREF_BOX_ACCESS_TOKEN_ENC);
        if (token != null) {
            Request request = new Request.Builder().url(url(API_HOST, "/oauth2/revoke"))
                    .post(new FormBody.Builder().add("token", token).build()).build();
            // A failed revoke is only logged; the stored tokens are removed below either way.
            try (Response response = httpClient.newCall(request).execute()) {
                logger.info("Box token revoked with status " + response.code());
            } catch (IOException e) {
                logger.warn(e, "Could not revoke the Box token");
            }
        }
        try {
            CloudTokenUtility.setToken(context, Constant.PREF_BOX_ACCESS_TOKEN_ENC, null);
            CloudTokenUtility.setToken(context, Constant.PREF_BOX_REFRESH_TOKEN_ENC, null);
        } catch (Exception e) {
            logger.error(e, "Could not remove the Box tokens");
        }
        accessToken = null;
        refreshToken = null;
        // The sync state belongs to the account
        new DatabaseManager(context).removeAll();
        logger.info("Unlinked from Box");
    }

    @Override
    protected List<CloudItem> search(String path) throws DbxException, PathNotFoundException {
        List<CloudItem> items = new Vector<>();
        // Child paths are built from a parent that ends in exactly one separator. For example,
        // both "/docs" and "/docs/" give "/docs/a.tex".
        String parent = path.endsWith(Constant.CHARACTER_SEPARATOR) ? path : path + Constant.CHARACTER_SEPARATOR;
        for (BoxItem item : listFolder(resolve(path).id, path)) {
            boolean directory = "folder".equals(item.type);
            // web links are neither
            if (directory || "file".equals(item.type)) {
                // The first argument is the bare name with a leading separator, and the etag
                // becomes the item's revision.
                items.add(new CloudItem(Constant.CHARACTER_SEPARATOR + item.name, parent + item.name, parseDate(item.modified_at), directory, item.etag));
            }
        }
        return items;
    }

    @Override
    protected Date uploadFile(String fileName, InputStream data, long length, String revision) throws Exception {
        // fileName must contain a separator. For example, "/docs/main.tex" gives parent "/docs"
        // and name "main.tex", while "/main.tex" gives parent "", which resolve treats as the
        // root.
        String parentPath = fileName.substring(0, fileName.lastIndexOf(Constant.CHARACTER_SEPARATOR));
        String name = fileName.substring(parentPath.length() + 1);
        BoxItem parent = resolve(parentPath);
        BoxItem existing = null;
        // The loop does not stop at a match, so if several files differ only in case, the last one
        // listed is the one updated.
        for (BoxItem item : listFolder(parent.id, parentPath)) {
            if ("file".equals(item.type) && item.name.equalsIgnoreCase(name)) {
                existing = item;
            }
        }

        // Streams data into the request body. length is sent as the declared content length, so it
        // must equal the number of bytes the stream yields.
        RequestBody content = new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.get("application/octet-stream");
            }

            @Override
            public long contentLength() {
                return length;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                sink.writeAll(Okio.source(data));
            }
        };
        // A new file is named by the attributes part, which must come before the file part; an
        // existing file gets a new version, of the given revision if there is one.
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        Request.Builder request = new Request.Builder();
        if (existing == null) {
            body.addFormDataPart("attributes", nameAndParent(name, parent.id));
            request.url(url(UPLOAD_HOST, "/api/2.0/files/content?fields=" + ITEM_FIELDS));
        } else {
            request.url(url(UPLOAD_HOST, "/api/2.0/files/" + existing.id + "/content?fields=" + ITEM_FIELDS));
            if (revision != null) {
                // With If-Match, the new version is accepted only while the file's etag still
                // equals revision; a refused upload ends in execute's DbxException.
                request.header("If-Match", revision);
            }
        }
        body.addFormDataPart("file", name, content);

        try (Response response = execute(request.post(body.build()), fileName)) {
            // The upload answer lists the stored file, and its modified_at becomes the returned
            // date.
            return parseDate(gson.fromJson(response.body().string(), BoxItems.class).entries.get(0).modified_at);
        }
    }

    @Override
    protected void deleteFile(String path) throws DbxException {
        delete(path, "/2.0/files/", "");
    }

    @Override
    protected void deleteFolder(String path) throws DbxException {
        // Folders are deleted with recursive=true, so their contents go with them.
        delete(path, "/2.0/folders/", "?recursive=true");
    }

    private void delete(String path, String route, String query) throws DbxException {
        try {
            // The response is closed at once because only success matters. A path that no longer
            // resolves counts as already deleted, so deleting twice does not fail.
            execute(new Request.Builder().url(url(API_HOST, route + resolve(path).id + query)).delete(), path).close();
        } catch (PathNotFoundException e) {
            logger.warn("Already deleted in Box: " + path);
        }
    }

    @Override
    protected Date createFolder(String name) throws Exception {
        String parentPath = name.substring(0, name.lastIndexOf(Constant.CHARACTER_SEPARATOR));
        BoxItem parent = resolve(parentPath);
        // The JSON body carries the new folder's name and its parent's id, in the same form as the
        // upload attributes.
        RequestBody body = RequestBody.create(nameAndParent(name.substring(parentPath.length() + 1), parent.id), MEDIA_TYPE_JSON);
        try (Response response = execute(new Request.Builder().url(url(API_HOST, "/2.0/folders?fields=" + ITEM_FIELDS)).post(body), name)) {
            return parseDate(gson.fromJson(response.body().string(), BoxItem.class).modified_at);
        }
    }

    @Override
    protected Date downloadFile(String remotePath, File localFile) throws Exception {
        // The item is resolved first so its modified_at can be returned, because the content
        // request itself carries no date.
        BoxItem item = resolve(remotePath);
        // The local file is overwritten. The file sink closes before the response, in reverse
        // order of opening.
        try (Response response = execute(new Request.Builder().url(url(API_HOST, "/2.0/files/" + item.id + "/content")), remotePath);
             BufferedSink sink = Okio.buffer(Okio.sink(localFile))) {
            sink.writeAll(response.body().source());
        }
        return parseDate(item.modified_at);
    }

    @Override
    protected void handleError(CloudSyncerError error) {
        logger.error("Box synchronization failed (" + error.getType() + "): " + error.getDescription());
        Global.lastCloudSyncerError = error;
    }

    /**
     * The system property "boxAddress" (e.g. "http://127.0.0.1:8082", a stand-in) takes the place of
     * all Box hosts.
     */
    private String url(String host, String path) {
        String standIn = System.getProperty("boxAddress");
        return (standIn != null ? standIn : "https://" + host) + path;
    }

    /**
     * Walks from the root folder down the path. Names compare ignoring case, as in Box.
     */
    private BoxItem resolve(String path) throws DbxException, PathNotFoundException {
        BoxItem item = new BoxItem();
        item.type = "folder";
        // An empty path or "/" yields this root item without any request.
        item.id = "0";
        // Empty segments from leading, trailing or doubled separators are skipped. Each level
        // costs at least one listing, so "/a/b/c" needs at least three.
        for (String name : path.split(Constant.CHARACTER_SEPARATOR)) {
            if (name.isEmpty()) {
                continue;
            }
            BoxItem child = null;
            for (BoxItem candidate : listFolder(item.id, path)) {
                if (candidate.name.equalsIgnoreCase(name)) {
                    child = candidate;
                    break;
                }
            }
            if (child == null) {
                // The whole path is reported, not the segment that is missing.
                throw new PathNotFoundException(path);
            }
            item = child;
        }
        return item;
    }

    private List<BoxItem> listFolder(String folderId, String path) throws DbxException, PathNotFoundException {
        List<BoxItem> items = new Vector<>();
        BoxItems page;
        do {
            // The offset equals the number of items gathered so far, so pages of up to 1000 follow
            // on. For example, 2500 items take offsets 0, 1000 and 2000.
            Request.Builder request = new Request.Builder().url(url(API_HOST, "/2.0/folders/" + folderId + "/items?fields=" + ITEM_FIELDS + "&limit=1000&offset=" + items.size()));
            try (Response response = execute(request, path)) {
                page = gson.fromJson(response.body().string(), BoxItems.class);
            } catch (IOException e) {
                // Only reading the body can throw here, because execute already maps request
                // failures.
                throw new NetworkIOException(e);
            }
            items.addAll(page.entries);
        } while (!page.entries.isEmpty() && items.size() < page.total_count);
        return items;
    }

    /**
     * Sends the request with the access token and returns the successful answer. An expired token
     * is renewed once with the refresh token. 404 becomes PathNotFoundException.
     */
    private Response execute(Request.Builder request, String path) throws DbxException, PathNotFoundException {
        try {
            // header replaces any Authorization value set before, so the retry below sends only
            // the renewed token.
            Response response = httpClient.newCall(request.header("Authorization", "Bearer " + accessToken).build()).execute();
            // The token is renewed at most once per call; a second 401 falls through to the
            // InvalidAccessTokenException below.
            if (response.code() == 401 && refreshToken != null) {
                response.close();
                refreshAccessToken();
                response = httpClient.newCall(request.header("Authorization", "Bearer " + accessToken).build()).execute();
            }
            if (response.isSuccessful()) {
                return response;
            }
            // The failed response is closed on every throw path. A successful one goes to the
            // caller, who must close it.
            try (Response failed = response) {
                if (failed.code() == 401) {
                    throw new InvalidAccessTokenException(null, "Box access token is invalid", AuthError.INVALID_ACCESS_TOKEN);
                } else if (failed.code() == 404) {
                    throw new PathNotFoundException(path);
                }
                // Any other failure code is reported with the body text in the message.
                throw new DbxException("Box answered " + failed.code() + " for " + path + ": " + failed.body().string());
            }
        } catch (IOException e) {
            throw new NetworkIOException(e);
        }
    }

    /**
     * Any non-success answer is reported as an invalid token, so execute stops instead of retrying
     * again.
     */
    private void refreshAccessToken() throws IOException, DbxException {
        RequestBody form = new FormBody.Builder().add("grant_type", "refresh_token").add("refresh_token", refreshToken).build();
        try (Response response = httpClient.newCall(new Request.Builder().url(url(API_HOST, "/oauth2/token")).post(form).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new InvalidAccessTokenException(null, "Box refresh token is invalid", AuthError.INVALID_ACCESS_TOKEN);
            }
            storeTokens(gson.fromJson(response.body().string(), CustomAuthData.class));
        }
    }

    /**
     * Both tokens are written to storage before the fields change, so a failed write leaves the
     * cached fields as they were.
     */
    private void storeTokens(CustomAuthData authData) throws DbxException {
        try {
            CloudTokenUtility.setToken(context, Constant.PREF_BOX_ACCESS_TOKEN_ENC, authData.access_token);
            CloudTokenUtility.setToken(context, Constant.PREF_BOX_REFRESH_TOKEN_ENC, authData.refresh_token);
        } catch (Exception e) {
            throw new DbxException("Could not store the Box tokens", e);
        }
        accessToken = authData.access_token;
        refreshToken = authData.refresh_token;
    }

    /**
     * Gives, for example, {"name":"a.tex","parent":{"id":"0"}} for an item at the root.
     */
    private String nameAndParent(String name, String parentId) {
        JsonObject parent = new JsonObject();
        parent.addProperty("id", parentId);
        JsonObject attributes = new JsonObject();
        attributes.addProperty("name", name);
        attributes.add("parent", parent);
        return attributes.toString();
    }

    private static Date parseDate(String date) {
        // Expects an ISO-8601 date with an offset. A null field gives a null Date, and a malformed
        // one throws DateTimeParseException.
        return date == null ? null : Date.from(OffsetDateTime.parse(date).toInstant());
    }
}
