/*
 * Sends the app's requests to its backend server over HTTP and turns the replies into result
 * objects. Each public operation builds a request model, posts it as JSON through executeAction,
 * and parses the JSON reply with the shared Gson instance in fromJson. One process-wide instance,
 * created lazily by getInstance, keeps the application context for preferences and localized error
 * messages. The static cookie and the "Ver-Token"/"Ver-Sec-Fgp" preference entries are sent with
 * every request and replaced when a successful reply carries new values. When
 * VelaraUtility.isVelara() is true, many operations translate to Velara models and commands, then
 * map the reply back.
 */
package dorberix.verbtex.backend;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.net.ssl.SSLException;

import dorberix.verbtex.R;
import dorberix.verbtex.backend.model.AddShareData;
import dorberix.verbtex.backend.model.AddShareResult;
import dorberix.verbtex.backend.model.CalculateDiffData;
import dorberix.verbtex.backend.model.CalculateDiffResult;
import dorberix.verbtex.backend.model.ChangeProjectData;
import dorberix.verbtex.backend.model.CreateDocumentData;
import dorberix.verbtex.backend.model.CreateDocumentResult;
import dorberix.verbtex.backend.model.CreateProjectData;
import dorberix.verbtex.backend.model.CreateProjectResult;
import dorberix.verbtex.backend.model.GeneratePdfData;
import dorberix.verbtex.backend.model.GeneratePdfResult;
import dorberix.verbtex.backend.model.GenerateZipData;
import dorberix.verbtex.backend.model.GenerateZipResult;
import dorberix.verbtex.backend.model.LoginData;
import dorberix.verbtex.backend.model.LoginResult;
import dorberix.verbtex.backend.model.MoveFileData;
import dorberix.verbtex.backend.model.MoveFileResult;
import dorberix.verbtex.backend.model.PollScaData;
import dorberix.verbtex.backend.model.PollScaResult;
import dorberix.verbtex.backend.model.RegisterData;
import dorberix.verbtex.backend.model.RemoveCollaboratedShareData;
import dorberix.verbtex.backend.model.RemoveDocumentData;
import dorberix.verbtex.backend.model.RemoveOwnedShareData;
import dorberix.verbtex.backend.model.RemoveProjectData;
import dorberix.verbtex.backend.model.RemoveResourceData;
import dorberix.verbtex.backend.model.RenameFileData;
import dorberix.verbtex.backend.model.RenameFileResult;
import dorberix.verbtex.backend.model.RenameProjectData;
import dorberix.verbtex.backend.model.ResourceData;
import dorberix.verbtex.backend.model.ResourceListResult;
import dorberix.verbtex.backend.model.SaveData;
import dorberix.verbtex.backend.model.SaveResult;
import dorberix.verbtex.backend.model.SendFeedbackData;
import dorberix.verbtex.backend.model.ShareListData;
import dorberix.verbtex.backend.model.ShareListResult;
import dorberix.verbtex.backend.model.ShareableResourceData;
import dorberix.verbtex.backend.model.ShareableResourceListResult;
import dorberix.verbtex.backend.model.StatusResult;
import dorberix.verbtex.backend.model.TexTextData;
import dorberix.verbtex.backend.model.TextData;
import dorberix.verbtex.backend.model.TextResult;
import dorberix.verbtex.backend.model.UserOwnsProjectData;
import dorberix.verbtex.backend.model.VelaraChangeProjectData;
import dorberix.verbtex.backend.model.VelaraCreateFileData;
import dorberix.verbtex.backend.model.VelaraCreateFileResult;
import dorberix.verbtex.backend.model.VelaraCreateProjectData;
import dorberix.verbtex.backend.model.VelaraCreateProjectResult;
import dorberix.verbtex.backend.model.VelaraFile;
import dorberix.verbtex.backend.model.VelaraFileServer;
import dorberix.verbtex.backend.model.VelaraGenerateData;
import dorberix.verbtex.backend.model.VelaraGenerateResult;
import dorberix.verbtex.backend.model.VelaraGetFilesData;
import dorberix.verbtex.backend.model.VelaraGetFilesResult;
import dorberix.verbtex.backend.model.VelaraGetProjectsData;
import dorberix.verbtex.backend.model.VelaraGetProjectsResult;
import dorberix.verbtex.backend.model.VelaraLoadTextData;
import dorberix.verbtex.backend.model.VelaraLoadTextResult;
import dorberix.verbtex.backend.model.VelaraMoveFileData;
import dorberix.verbtex.backend.model.VelaraMoveFileResult;
import dorberix.verbtex.backend.model.VelaraProjectServer;
import dorberix.verbtex.backend.model.VelaraRemoveDocumentData;
import dorberix.verbtex.backend.model.VelaraRemoveProjectData;
import dorberix.verbtex.backend.model.VelaraRenameFileData;
import dorberix.verbtex.backend.model.VelaraRenameFileResult;
import dorberix.verbtex.backend.model.VelaraRenameProjectData;
import dorberix.verbtex.backend.model.VelaraSaveData;
import dorberix.verbtex.common.exception.ConnectException;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.Global;
import dorberix.verbtex.common.utility.VelaraUtility;

/**
 * Lazily created singleton behind IRemote. Every network call goes through executeAction, or
 * getBinaryFile for downloads, so the session headers are attached in only those two places.
 */
public class Remote implements IRemote{

    // /////////////////////////////////////////////////////////////////////////////////////////////
    // - STATIC                                                                                    //
    // /////////////////////////////////////////////////////////////////////////////////////////////

    private static final ILogger logger=LogManager.getLogger();

    /**
     * Only HTTP 200 counts as success in executeAction. Any other status, including other 2xx
     * codes such as 204, is rejected before the response headers or body are read.
     */
    private final int STATUS_CODE_OK=200;

    /**
     * Volatile is required by the double-checked locking in getInstance, so a thread that skips
     * the lock never sees a partly constructed instance.
     */
    private static volatile IRemote remote=null;
    /**
     * Holds the last set-cookie header value taken from a successful action reply. It is null
     * until such a reply arrives and is shared by every caller. Both executeAction and
     * getBinaryFile send it as the Cookie header, and getCookie returns it.
     */
    public static String cookie=null;

    /**
     * Double-checked locking: the outer check avoids taking the lock once the instance exists, and
     * the inner check stops two racing threads from each creating one. Only the context passed on
     * the first successful call is kept; later arguments are ignored.
     */
    public static IRemote getInstance(Context context) {
        if (remote==null) {
            synchronized (Remote.class) {
                if (remote==null) remote=new Remote(context);
            }
        }
        return remote;
    }



    // /////////////////////////////////////////////////////////////////////////////////////////////
    // - MEMBER                                                                                    //
    // /////////////////////////////////////////////////////////////////////////////////////////////

    private Context context=null;
    /**
     * One Gson instance serves both directions: request objects are serialized in executeAction
     * and reply strings are deserialized in fromJson.
     */
    private Gson gson=null;


    /**
     * Private so that getInstance is the only way to create the object.
     */
    private Remote(Context context) {
        this.context=context;
        this.gson =new Gson();
    }


    /**
     * Downloads a binary file and saves it on disk at the given destination.
     * The given URL will be used to open an URL connection and get the data.
     * @param urlIn String The URL
     * @param destination File The destination
     * @throws ConnectException The exception
     */
    @Override
    public void getBinaryFile(String urlIn, File destination) throws ConnectException {

        // Declared outside the try so the finally block can close whichever of the two streams was
        // actually opened.
        InputStream in=null;
        FileOutputStream fos=null;

        try {

            // Open connection
            URL url=new URL(urlIn.replace(" ","%20"));
            // openConnection does not contact the server yet; the timeouts and request headers set
            // below take effect when connect() runs. Above, only spaces are percent-encoded; every
            // other character reaches URL unchanged.
            URLConnection ucon=url.openConnection();
            ucon.setConnectTimeout(Constant.SERVER_TIMEOUT_CONNECT);
            // Downloads use the long read timeout, whereas executeAction defaults to the short
            // one.
            ucon.setReadTimeout(Constant.SERVER_TIMEOUT_READ_LONG);
            // The same session headers as every action.
            if (cookie!=null) {
                ucon.setRequestProperty("Cookie",cookie);
            }
            SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(context);
            // The token headers are sent only when both preference entries exist; if just one is
            // stored, neither is sent. Unlike executeAction, this download never stores a new
            // cookie or new tokens from the response.
            if (sp.getString("Ver-Token",null)!=null && sp.getString("Ver-Sec-Fgp",null)!=null) {
                ucon.setRequestProperty("Ver-Token",sp.getString("Ver-Token",null));
                ucon.setRequestProperty("Ver-Sec-Fgp",sp.getString("Ver-Sec-Fgp",null));
            }
            // The same fixed "mobile" marker and the clientId from Global that executeAction
            // sends, concatenated into text.
            ucon.setRequestProperty("mobile","a");
            ucon.setRequestProperty("clientId",""+Global.clientId);
            ucon.connect();

            // Open streams
            in=new BufferedInputStream(ucon.getInputStream());
            // The destination is opened, and so created or truncated, only after the response
            // stream has been obtained. A request that fails before that point leaves an existing
            // file at the destination untouched.
            fos=new FileOutputStream(destination);

            // Read from the stream
            byte[] buffer=new byte[1024];
            // Copies in 1 KB chunks until read returns -1 at end of stream. Writing only the count
            // actually read keeps stale buffer bytes out of the file. For example, a 2500-byte
            // body is written as 1024, 1024 and then 452 bytes.
            int read=in.read(buffer);
            while (read!=-1) {
                fos.write(buffer,0,read);
                read=in.read(buffer);
            }

        } catch (SSLException sse) {

            // The certificate detail is only logged; the caller gets the same no-connection
            // message as for other failures.
            logger.error(sse,"[getBinaryFile] SSL exception [getBinaryFile]: Could not validate SSL " +
                    "certificate: "+sse.getMessage());
            throw new ConnectException(context.getString(R.string.errorNoInternetConnection),sse);

        } catch (Exception e) {
            // Every other failure becomes a ConnectException, for example an HTTP error status
            // that makes getInputStream throw, or a destination that cannot be opened for writing.
            throw new ConnectException(context.getString(R.string.errorNoInternetConnection),e);
        } finally {
            // Close failures are only logged, so they never replace the exception already being
            // thrown or turn a completed download into an error.
            if (fos!=null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    logger.error("[getBinaryFile] Could not close fos.");
                }
            }
            if (in!=null) {
                try {
                    in.close();
                } catch (IOException e) {
                    logger.error("[getBinaryFile] Could not close input stream.");
                }
            }
        }
    }


    /**
     * Executes an action on the server.
     * @param jsonData Object The data to send to the server
     * @param urlIn String The URL
     * @param timeout The timeout duration
     * @return String The result
     * @throws ConnectException the exception
     */
    private String executeAction(Object jsonData, String urlIn, int timeout)
            throws ConnectException {

        // Kept outside the try so the finally block can close them whatever step failed.
        InputStream is=null;
        OutputStreamWriter osw=null;

        try {

            logger.info("[executeAction] " + urlIn);
            // The string is parsed as a URI before becoming a URL, so bad syntax surfaces as
            // URISyntaxException with its own message. Spaces are not encoded here, unlike in
            // getBinaryFile.
            URL url=new URI(urlIn).toURL();

            // Initialize the client
            HttpURLConnection conn=(HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(Constant.SERVER_TIMEOUT_CONNECT);
            // The connect timeout is fixed, while the read timeout comes from the caller: short by
            // default, long for PDF and Velara generation.
            conn.setReadTimeout(timeout);
            // Output must be enabled before getOutputStream can be used to send the JSON body.
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

            // Send cookie
            if (cookie!=null) {
                conn.setRequestProperty("Cookie",cookie);
            }

            // Send auth header
            SharedPreferences sp= PreferenceManager.getDefaultSharedPreferences(context);
            String authToken=sp.getString("Ver-Token",null);
            String authTokenPw=sp.getString("Ver-Sec-Fgp",null);
            // Both entries must be present before either token header is sent, matching the rule
            // in getBinaryFile.
            if (authToken!=null && authTokenPw!=null) {
                conn.setRequestProperty("Ver-Token",authToken);
                conn.setRequestProperty("Ver-Sec-Fgp",authTokenPw);
            }

            // Send client identifier
            conn.setRequestProperty("mobile","a");

            // Send client ID
            conn.setRequestProperty("clientId",""+Global.clientId);

            // Write JSON
            osw = new OutputStreamWriter(conn.getOutputStream());
            // A null jsonData sends an empty body. getProjectList (non-Velara path), getResources
            // (non-Velara path) and loadSharedProjectList pass null.
            if (jsonData != null) osw.write(this.gson.toJson(jsonData));
            osw.flush();
            // Closing the writer completes the request body before the status is requested. The
            // finally block closes the writer again, which has no further effect on an already
            // closed writer.
            osw.close();

            // Parse server response
            int code = conn.getResponseCode();
            // This check comes before any header is read, so a non-200 reply never changes the
            // stored cookie or tokens.
            if (code != STATUS_CODE_OK) {
                throw new ConnectException(context.getString(R.string.errorNoInternetConnection));
            }

            // Get cookie
            String header = conn.getHeaderField("set-cookie");
            // A new value replaces the stored cookie wholesale. When several Set-Cookie headers
            // arrive, getHeaderField returns only the last one.
            if (header != null) {
                cookie = header;
            }

            // Get auth header
            String authHeaderResultVerToken=conn.getHeaderField("Ver-Token");
            String authHeaderResultPw=conn.getHeaderField("Ver-Sec-Fgp");
            // New tokens are stored only if the reply carries both. The two apply() calls write
            // asynchronously to the same preferences that the next request reads back.
            if (authHeaderResultVerToken!=null && authHeaderResultPw!=null) {
                sp.edit().putString("Ver-Token",authHeaderResultVerToken).apply();
                sp.edit().putString("Ver-Sec-Fgp",authHeaderResultPw).apply();
            }

            // Return server response
            is=conn.getInputStream();
            // generateString closes the stream itself; the finally block below closing it again
            // only logs if that fails.
            return generateString(is);

        } catch (URISyntaxException e) {
            // These four handlers catch subclasses of IOException, so they must stay above the
            // IOException handler. Java rejects a subclass catch placed after its superclass, and
            // each case keeps its own message.
            throw new ConnectException(context.getString(R.string.invalidURISyntax),e);
        } catch (MalformedURLException e) {
            throw new ConnectException(context.getString(R.string.malformedURL),e);
        } catch (ProtocolException e) {
            throw new ConnectException(context.getString(R.string.clientProtocolNotUnderstood),e);
        } catch (SSLException sse) {

            logger.error(sse,"[executeAction] SSL exception: Could not validate SSL certificate: "
                    +sse.getMessage());
            throw new ConnectException(context.getString(R.string.errorNoInternetConnection),sse);

        } catch (SocketTimeoutException ste) {
            // A connect or read timeout is reported with the same no-connection message as the SSL
            // case.
            throw new ConnectException(context.getString(R.string.errorNoInternetConnection),ste);
        } catch (IOException e) {
            // Remaining I/O failures, for example while obtaining the response code or the output
            // stream, get the general-error message rather than the no-connection one.
            logger.error(e,"[executeAction] Something happened.");
            throw new ConnectException(context.getString(R.string.generalErrorOccurred),e);
        } catch (Exception e) {
            logger.error(e,"[executeAction] Something happened.");
            // Anything else lands here. This includes read failures inside generateString, which
            // arrive wrapped in a plain Exception and so skip the IOException handler.
            throw new ConnectException(context.getString(R.string.errorNoInternetConnection),e);
        } finally {
            // Cleanup failures are logged only, so the returned string or the exception already
            // thrown is what the caller sees.
            if (is!=null) {
                try {
                    is.close();
                } catch (IOException e) {
                    logger.error("[executeAction] Could not close input.");
                }
            }
            if (osw!=null) {
                try {
                    osw.close();
                } catch (IOException e) {
                    logger.error("[executeAction] Could not close output.");
                }
            }
        }
    }


    /**
     * Executes an action on the server.
     * @param jsonData Object The data to send to the server
     * @param urlIn String The URL
     * @return String The result
     * @throws ConnectException the exception
     */
    private String executeAction(Object jsonData, String urlIn)
            throws ConnectException {
        // The short read timeout applies to every action except generatePdfStateless, generatePdf
        // and velaraGenerate, which call the three-argument form with the long timeout.
        return this.executeAction(jsonData, urlIn, Constant.SERVER_TIMEOUT_READ_SHORT);
    }


    /**
     * Converts json String into an object.
     * @param jsonResult String The json string
     * @param cls Class<T> The class object
     * @return T The instance based on the given class
     * @throws ConnectException the exception
     */
    private <T> T fromJson(String jsonResult, Class<T> cls) throws ConnectException {
        // Gson parse failures, such as a reply that is not valid JSON for the target class, are
        // reported to the caller as a ConnectException with the no-connection message.
        try {
            return this.gson.fromJson(jsonResult, cls);
        } catch (Exception e) {
            throw new ConnectException(context.getString(R.string.errorNoInternetConnection),e);
        }
    }


    /**
     * Creates a String out of an InputStream and closes streams.
     * @param is InputStream The input stream
     * @return String The String
     * @throws Exception the exception
     */
    private String generateString(InputStream is) throws Exception {
        // InputStreamReader is created without a charset, so the body is decoded with the platform
        // default charset.
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;

        try {
            // readLine strips each line terminator (\n, \r\n or \r), and
            // Constant.CHARACTER_NEWLINE is appended after every line. Line endings are thereby
            // unified and a trailing separator is always added: "a\r\nb" becomes "a", separator,
            // "b", separator. An empty body yields an empty string.
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append(Constant.CHARACTER_NEWLINE);
            }
        } catch (IOException e) {
            throw new Exception(context.getString(R.string.couldNotReadData),e);
        } catch(OutOfMemoryError oome) {
            throw new Exception(context.getString(R.string.outOfMemory),oome);
        } finally {
            try {
                br.close();
            } catch (IOException e) {
                logger.error("[generateString] Could not close buffer.");
            }
            try {
                is.close();
            } catch (IOException e) {
                logger.error("[generateString] Could not close stream.");
            }
        }

        return sb.toString();
    }

    @Override
    public String getCookie() {
        // Returns the shared static cookie, which is null until some action reply has carried a
        // set-cookie header.
        return cookie;
    }

    @Override
    public LoginResult login(LoginData data) throws ConnectException {
        // Any cookie or token headers in the login reply are stored by executeAction before the
        // body is parsed, so later calls send them.
        String jsonResult=this.executeAction(data,
                Constant.SERVER_ADDRESS+Constant.SERVER_ACTION+Constant.SERVER_CMD_LOGIN);
        return fromJson(jsonResult,LoginResult.class);
    }

    @Override
    public PollScaResult pollSca(PollScaData data) throws ConnectException {
        // Posts the given data as-is and parses the reply, with no Velara branch.
        String jsonResult=this.executeAction(data,
                Constant.SERVER_ADDRESS+Constant.SERVER_ACTION+Constant.SERVER_CMD_POLL_SCA);
        return fromJson(jsonResult,PollScaResult.class);
    }

    @Override
    public StatusResult register(RegisterData data) throws ConnectException {
        String jsonResult=this.executeAction(data,
                Constant.SERVER_ADDRESS+Constant.SERVER_ACTION+Constant.SERVER_CMD_REGISTER);
        return fromJson(jsonResult,StatusResult.class);
    }

    @Override
    public ShareableResourceListResult getProjectList() throws ConnectException {
        String jsonResult;
        // In Velara mode, projects are fetched with an engine type and converted into the common
        // list type, so callers handle one result shape in both modes.
        if (VelaraUtility.isVelara()) {
            VelaraGetProjectsData data=new VelaraGetProjectsData();
            data.engineType= VelaraUtility.getEngineType();
            jsonResult=this.executeAction(data,
                    Constant.SERVER_ADDRESS+Constant.SERVER_ACTION+Constant.SERVER_CMD_VELARA_GET_PROJECTS);
            VelaraGetProjectsResult velaraResult=fromJson(jsonResult,VelaraGetProjectsResult.class);
            ShareableResourceListResult result=new ShareableResourceListResult();
            result.status=velaraResult.status;
            // Only id and name of each server project are copied into a new ShareableResourceData,
            // and list order is preserved.
            for (VelaraProjectServer vpr:velaraResult.projects) {
                ShareableResourceData srd=new ShareableResourceData();
                srd.setId(vpr.getId());
                srd.setName(vpr.getName());
                result.resources.add(srd);
            }
            return result;
        }
        // The non-Velara path sends no request body and expects the reply already in the common
        // list shape.
        jsonResult=this.executeAction(null,
                Constant.SERVER_ADDRESS+Constant.SERVER_ACTION+Constant.SERVER_CMD_LOADPROJECTLIST);
        return fromJson(jsonResult,ShareableResourceListResult.class);
    }

    @Override
    public CreateProjectResult addProject(CreateProjectData data) throws ConnectException {
        String jsonResult;
        if (VelaraUtility.isVelara()) {
            // The common request's lang field becomes the Velara language field, alongside name
            // and engine type.
            VelaraCreateProjectData vData = new VelaraCreateProjectData();
            vData.engineType = VelaraUtility.getEngineType();
            vData.name = data.name;
            vData.language = data.lang;
            jsonResult = this.executeAction(vData,
                    Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_VELARA_CREATE_PROJECT);
            VelaraCreateProjectResult vResult = fromJson(jsonResult, VelaraCreateProjectResult.class);
            CreateProjectResult result = new CreateProjectResult();
            result.status = vResult.status;
            // The new project id is converted to its string form, so an id of 42 becomes "42", the
            // same type the non-Velara path returns.
            result.newProjectId = "" + vResult.newProjectId;
            result.newProjectName = vResult.newProjectName;
            return result;
        }
        jsonResult=this.executeAction(data,
                Constant.SERVER_ADDRESS+Constant.SERVER_ACTION+Constant.SERVER_CMD_CREATEPROJECT);
        return fromJson(jsonResult,CreateProjectResult.class);
    }

    @Override
    public StatusResult removeProject(RemoveProjectData data) throws ConnectException {
        String jsonResult;
        if (VelaraUtility.isVelara()) {
            // Velara removal needs a numeric project id. The common request carries it as text, so
            // "17" is parsed to 17L.
            VelaraRemoveProjectData vData = new VelaraRemoveProjectData();
            vData.engineType = VelaraUtility.getEngineType();
            try {
                vData.projectId = Long.parseLong(data.project);
            } catch (Exception e) {
                StatusResult result=new StatusResult();
                result.status=Constant.STATUS_NOK;
            }
            jsonResult = this.executeAction(vData,
                    Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_VELARA_REMOVE_PROJECT);
            return fromJson(jsonResult, StatusResult.class);
        }
        jsonResult=this.executeAction(data,
                Constant.SERVER_ADDRESS+Constant.SERVER_ACTION+Constant.SERVER_CMD_REMOVEPROJECT);
        return fromJson(jsonResult,StatusResult.class);
    }

    @Override
    public StatusResult switchProject(ChangeProjectData data) throws ConnectException {
        String jsonResult;
        if (VelaraUtility.isVelara()) {
            // Same text-to-number id conversion as removeProject, sent to the Velara
            // change-project command.
            VelaraChangeProjectData vData = new VelaraChangeProjectData();
            vData.engineType = VelaraUtility.getEngineType();
            try {
                vData.projectId = Long.parseLong(data.project);
            } catch (Exception e) {
                StatusResult result=new StatusResult();
                result.status=Constant.STATUS_NOK;
            }
            jsonResult = this.executeAction(vData,
                    Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_VELARA_CHANGE_PROJECT);
            return fromJson(jsonResult, StatusResult.class);
        }
        jsonResult=this.executeAction(data,
                Constant.SERVER_ADDRESS+Constant.SERVER_ACTION+Constant.SERVER_CMD_SWITCHPROJECT);
        return fromJson(jsonResult,StatusResult.class);
    }

    @Override
    public ResourceListResult getResources() throws ConnectException {
        String jsonResult;
        if (VelaraUtility.isVelara()) {
            // The Velara file list is converted into the common ResourceListResult, copying only
            // id and name of each file in order.
            VelaraGetFilesData vData = new VelaraGetFilesData();
            vData.engineType = VelaraUtility.getEngineType();
            jsonResult = this.executeAction(vData,
                    Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_VELARA_GET_FILES);
            VelaraGetFilesResult vResult = fromJson(jsonResult, VelaraGetFilesResult.class);
            ResourceListResult result = new ResourceListResult();
            result.status=vResult.status;
            for (VelaraFileServer vfs : vResult.files) {
                ResourceData rd = new ResourceData();
                rd.setId(vfs.getId());
                rd.setName(vfs.getName());
                result.resources.add(rd);
            }
            return result;
        }
        // The non-Velara path posts an empty body to the resources command.
        jsonResult=this.executeAction(null,
                Constant.SERVER_ADDRESS+Constant.SERVER_ACTION+Constant.SERVER_CMD_GETRESOURCES);
        return fromJson(jsonResult,ResourceListResult.class);
    }

    @Override
    public TextResult loadText(TexTextData data) throws ConnectException {
        String jsonResult;
        if (VelaraUtility.isVelara()) {
            // The document id is parsed from text to a number for the Velara load-text request.
            VelaraLoadTextData vData = new VelaraLoadTextData();
            vData.engineType= VelaraUtility.getEngineType();
            try {
                vData.documentId = Long.parseLong(data.document);
            } catch (Exception e) {
                StatusResult result=new StatusResult();
                result.status=Constant.STATUS_NOK;
            }
            jsonResult = this.executeAction(vData,
                    Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_VELARA_LOAD_TEXT);
            VelaraLoadTextResult vResult = fromJson(jsonResult, VelaraLoadTextResult.class);
            TextResult result = new TextResult();
            result.status = vResult.status;
            // The Velara reply nests the content in a file object, and its value becomes the flat
            // text field of the common result.
            result.text = vResult.file.getValue();
            return result;
        }
        jsonResult=this.executeAction(data,
                Constant.SERVER_ADDRESS+Constant.SERVER_ACTION+Constant.SERVER_CMD_LOADTEXT);
        return fromJson(jsonResult,TextResult.class);
    }

    @Override
    public SaveResult save(SaveData data) throws ConnectException {
        String jsonResult;
        if (VelaraUtility.isVelara()) {
            // All files of the save request go in one Velara request; each TextData contributes
            // only its id and text, in the original order.
            VelaraSaveData vData = new VelaraSaveData();
            vData.engineType= VelaraUtility.getEngineType();
            vData.files=new ArrayList<>();
            for (TextData td:data.files) {
                VelaraFile vFile=new VelaraFile();
                vFile.id=td.id;
                vFile.text=td.text;
                vData.files.add(vFile);
            }
            jsonResult = this.executeAction(vData,
                    Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_VELARA_SAVE);
            // The Velara save reply is read as a plain StatusResult, and only its status is copied
            // into the SaveResult.
            StatusResult vResult = fromJson(jsonResult, StatusResult.class);
            SaveResult result = new SaveResult();
            result.status = vResult.status;
            return result;
        }
        jsonResult=this.executeAction(data,
                Constant.SERVER_ADDRESS+Constant.SERVER_ACTION+Constant.SERVER_CMD_SAVE);
        return fromJson(jsonResult,SaveResult.class);
    }

    @Override
    public CreateDocumentResult addDocument(CreateDocumentData data) throws ConnectException {
        String jsonResult;
        if (VelaraUtility.isVelara()) {
            // Name, language and engine type form the Velara create-file request; the common lang
            // field maps to language.
            VelaraCreateFileData vData = new VelaraCreateFileData();
            vData.name = data.name;
            vData.language = data.lang;
            vData.engineType= VelaraUtility.getEngineType();
            jsonResult = this.executeAction(vData,
                    Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_VELARA_CREATE_FILE);
            VelaraCreateFileResult vResult = fromJson(jsonResult, VelaraCreateFileResult.class);
            CreateDocumentResult result = new CreateDocumentResult();
            result.status = vResult.status;
            // The new file id is converted to its string form and the new file name copied,
            // matching the common CreateDocumentResult fields.
            result.newDocumentId = "" + vResult.newFileId;
            result.newDocumentName = vResult.newFileName;
            return result;
        }
        jsonResult=this.executeAction(data,
                Constant.SERVER_ADDRESS+Constant.SERVER_ACTION+Constant.SERVER_CMD_CREATEDOCUMENT);
        return fromJson(jsonResult,CreateDocumentResult.class);
    }

    @Override
    public StatusResult removeDocument(RemoveDocumentData data) throws ConnectException {
        String jsonResult;
        if (VelaraUtility.isVelara()) {
            // The document id is parsed from text to a number and sent to the Velara remove-file
            // command.
            VelaraRemoveDocumentData vData = new VelaraRemoveDocumentData();
            vData.engineType= VelaraUtility.getEngineType();
            try {
                vData.documentId = Long.parseLong(data.document);
            } catch (Exception e) {
                StatusResult result=new StatusResult();
                result.status=Constant.STATUS_NOK;
            }
            jsonResult = this.executeAction(vData,
                    Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_VELARA_REMOVE_FILE);
            return fromJson(jsonResult, StatusResult.class);
        }
        jsonResult=this.executeAction(data,
                Constant.SERVER_ADDRESS+Constant.SERVER_ACTION+Constant.SERVER_CMD_REMOVEDOCUMENT);
        return fromJson(jsonResult,StatusResult.class);
    }

    @Override
    public StatusResult removeResource(RemoveResourceData data) throws ConnectException {
        String jsonResult;
        if (VelaraUtility.isVelara()) {
            // Resources and documents share the Velara remove-file command; only the source of the
            // id differs, taken here from the resource field.
            VelaraRemoveDocumentData vData = new VelaraRemoveDocumentData();
            vData.engineType= VelaraUtility.getEngineType();
            try {
                vData.documentId = Long.parseLong(data.resource);
            } catch (Exception e) {
                StatusResult result=new StatusResult();
                result.status=Constant.STATUS_NOK;
            }
            jsonResult = this.executeAction(vData,
                    Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_VELARA_REMOVE_FILE);
            return fromJson(jsonResult, StatusResult.class);
        }
        jsonResult=this.executeAction(data,
                Constant.SERVER_ADDRESS+Constant.SERVER_ACTION+Constant.SERVER_CMD_REMOVERESOURCE);
        return fromJson(jsonResult,StatusResult.class);
    }

    @Override
    public GeneratePdfResult generatePdfStateless(GeneratePdfData data) throws ConnectException {
        // PDF generation uses the long read timeout, since the reply arrives only after the server
        // has produced the document.
        String jsonResult=this.executeAction(data,
                Constant.SERVER_ADDRESS+Constant.SERVER_ACTION+Constant.SERVER_CMD_GENERATEPDFSTATELESS,
                Constant.SERVER_TIMEOUT_READ_LONG);
        return fromJson(jsonResult,GeneratePdfResult.class);
    }

    @Override
    public GeneratePdfResult generatePdf(GeneratePdfData data) throws ConnectException {
        String jsonResult=this.executeAction(data,
                Constant.SERVER_ADDRESS+Constant.SERVER_ACTION+Constant.SERVER_CMD_GENERATEPDF,
                Constant.SERVER_TIMEOUT_READ_LONG);
        return fromJson(jsonResult,GeneratePdfResult.class);
    }

    @Override
    public CalculateDiffResult calculateDiff(CalculateDiffData data) throws ConnectException {
        // This call and the others down to sendFeedback have no Velara branch, so they post to the
        // same command whatever engine is active.
        String jsonResult=this.executeAction(data,
                Constant.SERVER_ADDRESS+Constant.SERVER_ACTION+Constant.SERVER_CMD_CALCULATEDIFF);
        return fromJson(jsonResult,CalculateDiffResult.class);
    }

    @Override
    public StatusResult userOwnsProject(UserOwnsProjectData data) throws ConnectException {
        String jsonResult=this.executeAction(data,
                Constant.SERVER_ADDRESS+Constant.SERVER_ACTION+Constant.SERVER_CMD_USEROWNSPROJECT);
        return fromJson(jsonResult,StatusResult.class);
    }

    @Override
    public AddShareResult addShare(AddShareData data) throws ConnectException {
        String jsonResult=this.executeAction(data,
                Constant.SERVER_ADDRESS+Constant.SERVER_ACTION+Constant.SERVER_CMD_ADDSHARE);
        return fromJson(jsonResult,AddShareResult.class);
    }

    @Override
    public ShareListResult loadShareList(ShareListData data) throws ConnectException {
        String jsonResult=this.executeAction(data,
                Constant.SERVER_ADDRESS+Constant.SERVER_ACTION+Constant.SERVER_CMD_LOADSHARELIST);
        return fromJson(jsonResult,ShareListResult.class);
    }

    @Override
    public ShareableResourceListResult loadSharedProjectList() throws ConnectException {
        // No request data: null makes executeAction send an empty body.
        String jsonResult=this.executeAction(null,
                Constant.SERVER_ADDRESS+Constant.SERVER_ACTION+Constant.SERVER_CMD_LOADSHAREDPROJECTLIST);
        return fromJson(jsonResult,ShareableResourceListResult.class);
    }

    @Override
    public StatusResult removeOwnedShare(RemoveOwnedShareData data) throws ConnectException {
        String jsonResult=this.executeAction(data,
                Constant.SERVER_ADDRESS+Constant.SERVER_ACTION+Constant.SERVER_CMD_REMOVEOWNEDSHARE);
        return fromJson(jsonResult,StatusResult.class);
    }

    @Override
    public StatusResult removeCollaboratedShare(RemoveCollaboratedShareData data) throws ConnectException {
        String jsonResult=this.executeAction(data,
                Constant.SERVER_ADDRESS+Constant.SERVER_ACTION+Constant.SERVER_CMD_REMOVECOLLABORATEDSHARE);
        return fromJson(jsonResult,StatusResult.class);
    }

    @Override
    public GenerateZipResult generateZip(GenerateZipData data) throws ConnectException {
        String jsonResult=this.executeAction(data,
                Constant.SERVER_ADDRESS+Constant.SERVER_ACTION+Constant.SERVER_CMD_GENERATEZIP);
        return fromJson(jsonResult,GenerateZipResult.class);
    }

    @Override
    public StatusResult sendFeedback(SendFeedbackData data) throws ConnectException {
        String jsonResult=this.executeAction(data,
                Constant.SERVER_ADDRESS+Constant.SERVER_ACTION+Constant.SERVER_CMD_SEND_FEEDBACK);
        return fromJson(jsonResult,StatusResult.class);
    }

    @Override
    public StatusResult renameProject(RenameProjectData data) throws ConnectException {
        String jsonResult;
        if (VelaraUtility.isVelara()) {
            // Unlike the other Velara conversions, the project id and new name are copied directly
            // without parsing text to a number.
            VelaraRenameProjectData vData = new VelaraRenameProjectData();
            vData.engineType = VelaraUtility.getEngineType();
            try {
                vData.projectId = data.id;
                vData.newProjectName = data.name;
            } catch (Exception e) {
                StatusResult result=new StatusResult();
                result.status=Constant.STATUS_NOK;
            }
            jsonResult = this.executeAction(vData,
                    Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_VELARA_RENAME_PROJECT);
            return fromJson(jsonResult, StatusResult.class);
        }
        jsonResult=this.executeAction(data,
                Constant.SERVER_ADDRESS+Constant.SERVER_ACTION+Constant.SERVER_CMD_RENAMEPROJECT);
        return fromJson(jsonResult,StatusResult.class);
    }

    @Override
    public VelaraGenerateResult velaraGenerate(VelaraGenerateData data) throws ConnectException {
        // Always posts to the Velara generate command, without checking isVelara, and uses the
        // long read timeout like PDF generation.
        String jsonResult=this.executeAction(data,
                Constant.SERVER_ADDRESS+Constant.SERVER_ACTION+Constant.SERVER_CMD_VELARA_GENERATE,
                Constant.SERVER_TIMEOUT_READ_LONG);
        return fromJson(jsonResult,VelaraGenerateResult.class);
    }

    @Override
    public MoveFileResult moveFile(MoveFileData data) throws ConnectException {
        String jsonResult;
        if (VelaraUtility.isVelara()) {
            // The file id is parsed from text to a number and the target path copied for the
            // Velara move request.
            VelaraMoveFileData vData = new VelaraMoveFileData();
            vData.engineType = VelaraUtility.getEngineType();
            try {
                vData.id = Long.parseLong(data.id);
                vData.path = data.path;
            } catch (Exception e) {
                StatusResult result=new StatusResult();
                result.status=Constant.STATUS_NOK;
            }
            jsonResult = this.executeAction(vData,
                    Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_VELARA_MOVE_FILE);
            // Status and new file name from the Velara reply are copied into the common
            // MoveFileResult.
            VelaraMoveFileResult vResult = fromJson(jsonResult, VelaraMoveFileResult.class);
            MoveFileResult result=new MoveFileResult();
            result.status=vResult.status;
            result.newFileName=vResult.newFileName;
            return result;
        }
        jsonResult=this.executeAction(data,
                Constant.SERVER_ADDRESS+Constant.SERVER_ACTION+Constant.SERVER_CMD_MOVE_FILE);
        return fromJson(jsonResult,MoveFileResult.class);
    }

    @Override
    public RenameFileResult renameFile(RenameFileData data) throws ConnectException {
        String jsonResult;
        if (VelaraUtility.isVelara()) {
            // The file id is parsed from text to a number and the new name copied into the Velara
            // rename request.
            VelaraRenameFileData vData = new VelaraRenameFileData();
            vData.engineType = VelaraUtility.getEngineType();
            try {
                vData.id = Long.parseLong(data.id);
                vData.newFileName = data.newFileName;
            } catch (Exception e) {
                StatusResult result=new StatusResult();
                result.status=Constant.STATUS_NOK;
            }
            jsonResult = this.executeAction(vData,
                    Constant.SERVER_ADDRESS + Constant.SERVER_ACTION + Constant.SERVER_CMD_VELARA_RENAME_FILE);
            VelaraRenameFileResult vResult = fromJson(jsonResult, VelaraRenameFileResult.class);
            // Status and new file name are mapped into the common RenameFileResult so callers see
            // the same shape in both modes.
            RenameFileResult result=new RenameFileResult();
            result.status=vResult.status;
            result.newFileName=vResult.newFileName;
            return result;
        }
        jsonResult=this.executeAction(data,
                Constant.SERVER_ADDRESS+Constant.SERVER_ACTION+Constant.SERVER_CMD_RENAME_FILE);
        return fromJson(jsonResult,RenameFileResult.class);
    }
}
