/*
 * Uploads a batch of files one by one as multipart POSTs through OkHttp and condenses the JSON
 * replies into one VelaraUploadFileResult. execute first checks the batch size against the
 * session's upload limit for non-pro users. It then calls uploadFile for each file, parses each
 * reply and stops at the first non-OK status. uploadFile wraps each file in a ProgressRequestBody,
 * whose chunk sizes reach this task's observers through uploadCallbacks, and adds the mobile,
 * clientId, cookie and token headers.
 */
package dorberix.verbtex.synctask;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import dorberix.verbtex.VelaraApplication;
import dorberix.verbtex.backend.IRemote;
import dorberix.verbtex.backend.model.VelaraUploadFileResult;
import dorberix.verbtex.common.exception.FileTooLargeException;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.Global;
import dorberix.verbtex.common.utility.JsonUtility;
import dorberix.verbtex.common.utility.Observable;
import dorberix.verbtex.common.utility.Validator;
import dorberix.verbtex.common.utility.VelaraUtility;
import dorberix.verbtex.domain.UploadFileInformation;

public class UploadFileTask extends Observable {
    private final static ILogger logger = LogManager.getLogger();

    private final UploadFileInformation[] files;
    private final String uploadUrl;
    private final IRemote remote;

    /**
     * Each notification carries the bytes sent since the previous one, over the whole batch.
     */
    ProgressRequestBody.UploadCallbacks uploadCallbacks = new ProgressRequestBody.UploadCallbacks() {
        @Override
        public void onProgressUpdate(long progress) {
           // Runs on the main thread, because ProgressRequestBody posts through a main-looper
           // Handler.
           notifyObservers(progress);
        }
    };

    public UploadFileTask(UploadFileInformation[] files, String uploadUrl, IRemote remote) {
        this.files = files;
        this.uploadUrl = uploadUrl;
        this.remote = remote;
    }

    /**
     * On success, returns the last file's parsed result; an empty array returns STATUS_NOK. The
     * batch stops at the first failure and returns its result. Files already sent stay uploaded.
     */
    public VelaraUploadFileResult execute(String session) {
        VelaraUploadFileResult result = new VelaraUploadFileResult();
        result.status = Constant.STATUS_NOK;
        int limitUpdaload = VelaraUtility.getLimitUpload(session);

        // Do not upload more files than allowed
        if (!Validator.isProVersion() && files.length > limitUpdaload) {
            logger.warn(String.format("User tries to upload %s files (allowed: %s)", files.length, limitUpdaload));
            result.status = "20002";
        } else {
            for (UploadFileInformation file : files) {
                try {
                    String responseJson = uploadFile(file.file, file.path);
                    result = JsonUtility.fromJson(responseJson, VelaraUploadFileResult.class);
                    // A null parse or a missing status is reported as no connection, the same as a
                    // thrown error.
                    if (result == null || result.status == null) {
                        logger.error("[execute] result is not available.");
                        VelaraUploadFileResult failedResult = new VelaraUploadFileResult();
                        failedResult.status = Constant.STATUS_NO_INTERNET_CONNECTION;
                        return failedResult;
                    }
                    // 10050 is handled like STATUS_RESOURCE_FILE_TOO_BIG. The exception passes out
                    // to the caller, which names the file.
                    if (result.status.equals(Constant.STATUS_RESOURCE_FILE_TOO_BIG) || result.status.equals(Constant.STATUS_VELARA_UPLOAD_STATELESS_MAX_SINGLE_FILE_SIZE_REACHED)) {
                        throw new FileTooLargeException(file.file.getName());
                    }
                    // Any status other than STATUS_OK ends the batch at once and is returned as it
                    // came.
                    if (!result.status.equals(Constant.STATUS_OK)) {
                        return result;
                    }
                } catch (FileTooLargeException e) {
                    throw e;
                } catch (Exception e) {
                    logger.error(e, "[execute] Could not upload file.");
                    VelaraUploadFileResult failedResult = new VelaraUploadFileResult();
                    failedResult.status = Constant.STATUS_NO_INTERNET_CONNECTION;
                    return failedResult;
                }
            }
        }

        return result;
    }

    /**
     * Makes one blocking network call, so it must run off the main thread; the raw response body
     * is returned whatever the HTTP status code.
     */
    public String uploadFile(File file, String path) throws IOException{
        OkHttpClient client= new OkHttpClient();
        final MediaType MEDIA_TYPE_BINARY = MediaType.get("application/octet-stream");
        ProgressRequestBody requestBody = new ProgressRequestBody(file, MEDIA_TYPE_BINARY, uploadCallbacks);

        MultipartBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), requestBody)
                .addFormDataPart("path", path == null ? "" : path)
                .addFormDataPart("engineType", "" + VelaraUtility.getEngineType().ordinal())
                .build();
        // uploadUrl is appended to the fixed server address and action as is, with no escaping.
        Request.Builder builder = new Request.Builder().url(Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + uploadUrl);
        builder.addHeader("mobile", "a");
        builder.addHeader("clientId", "" + Global.clientId);
        String cookie = remote.getCookie();
        if(cookie != null) {
            builder.addHeader("Cookie", cookie);
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(VelaraApplication.getAppContext());
        String verToken = preferences.getString("Ver-Token", null);
        String secFgp = preferences.getString("Ver-Sec-Fgp", null);
        if(verToken != null && secFgp != null) {
            builder.addHeader("Ver-Token", verToken);
            builder.addHeader("Ver-Sec-Fgp", secFgp);
        }
        Request request = builder.post(body).build();
        // try-with-resources closes the response only after the body has been read fully into a
        // string.
        try (Response response = client.newCall(request).execute()) {
            return response.body().string();
        }
    }
}
