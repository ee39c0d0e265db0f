/*
 * Contract for the client that talks to the backend. Each operation takes a request model from
 * backend.model and returns a matching result model, covering saving and loading text, PDF and ZIP
 * generation, documents, binary resources, projects, sharing, accounts and feedback. Apart from
 * getCookie, every method declares ConnectException, so callers must handle connection failure on
 * each call.
 */
package dorberix.verbtex.backend;

import java.io.File;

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
import dorberix.verbtex.backend.model.ResourceListResult;
import dorberix.verbtex.backend.model.SaveData;
import dorberix.verbtex.backend.model.SaveResult;
import dorberix.verbtex.backend.model.SendFeedbackData;
import dorberix.verbtex.backend.model.ShareListData;
import dorberix.verbtex.backend.model.ShareListResult;
import dorberix.verbtex.backend.model.ShareableResourceListResult;
import dorberix.verbtex.backend.model.StatusResult;
import dorberix.verbtex.backend.model.TexTextData;
import dorberix.verbtex.backend.model.TextResult;
import dorberix.verbtex.backend.model.UserOwnsProjectData;
import dorberix.verbtex.backend.model.VelaraGenerateData;
import dorberix.verbtex.backend.model.VelaraGenerateResult;
import dorberix.verbtex.common.exception.ConnectException;

public interface IRemote {
    /**
     * The only member without a checked ConnectException, so it can be called outside connection
     * handling.
     */
    String getCookie();
    /**
     * Returns its own SaveResult, whereas most other write operations report only a StatusResult.
     */
    SaveResult save(SaveData request) throws ConnectException;
    VelaraGenerateResult velaraGenerate(VelaraGenerateData request) throws ConnectException;
    GeneratePdfResult generatePdf(GeneratePdfData request) throws ConnectException;
    /**
     * Takes the same GeneratePdfData and returns the same GeneratePdfResult as generatePdf; the
     * difference lies in the implementation, not the contract.
     */
    GeneratePdfResult generatePdfStateless(GeneratePdfData request) throws ConnectException;
    GenerateZipResult generateZip(GenerateZipData request) throws ConnectException;
    TextResult loadText(TexTextData request) throws ConnectException;
    CreateDocumentResult addDocument(CreateDocumentData request) throws ConnectException;
    /**
     * The remove, rename-project, register, switchProject, userOwnsProject and sendFeedback calls
     * all return just a StatusResult, with no payload specific to the operation.
     */
    StatusResult removeDocument(RemoveDocumentData request) throws ConnectException;
    /**
     * Returns nothing: the caller supplies targetFile, and the content for filePath arrives
     * through that file.
     */
    void getBinaryFile(String filePath, File targetFile) throws ConnectException;
    /**
     * Takes no request, like getProjectList and loadSharedProjectList, so the list cannot be
     * narrowed by a parameter.
     */
    ResourceListResult getResources() throws ConnectException;
    StatusResult removeResource(RemoveResourceData request) throws ConnectException;
    CalculateDiffResult calculateDiff(CalculateDiffData request) throws ConnectException;
    StatusResult register(RegisterData request) throws ConnectException;
    /**
     * Unlike register, which yields only a StatusResult, login returns its own LoginResult.
     */
    LoginResult login(LoginData request) throws ConnectException;
    ShareableResourceListResult getProjectList() throws ConnectException;
    StatusResult removeProject(RemoveProjectData request) throws ConnectException;
    StatusResult renameProject(RenameProjectData request) throws ConnectException;
    ShareListResult loadShareList(ShareListData request) throws ConnectException;
    AddShareResult addShare(AddShareData request) throws ConnectException;
    /**
     * Owned shares and collaborated shares are removed through separate calls with separate
     * request types.
     */
    StatusResult removeOwnedShare(RemoveOwnedShareData request) throws ConnectException;
    StatusResult removeCollaboratedShare(RemoveCollaboratedShareData request) throws ConnectException;
    CreateProjectResult addProject(CreateProjectData request) throws ConnectException;
    ShareableResourceListResult loadSharedProjectList() throws ConnectException;
    StatusResult switchProject(ChangeProjectData request) throws ConnectException;
    RenameFileResult renameFile(RenameFileData request) throws ConnectException;
    MoveFileResult moveFile(MoveFileData request) throws ConnectException;
    PollScaResult pollSca(PollScaData request) throws ConnectException;
    /**
     * The answer comes back as a StatusResult rather than a boolean, so callers read it from that
     * status object.
     */
    StatusResult userOwnsProject(UserOwnsProjectData request) throws ConnectException;
    StatusResult sendFeedback(SendFeedbackData request) throws ConnectException;
}
