/*
 * Wraps JGit operations on a single working-copy repository for an Android app. setup opens the
 * repository under a directory's .git folder and sets line-ending options. The other instance
 * methods share the opened Repository field and build a short-lived Git wrapper for each call.
 * Most methods catch failures, log them and return a GitStatus or GitResult code, an empty or
 * partly filled list, or null instead of throwing. Several entry points stop early below Android
 * TIRAMISU, and transport failures from pull, push, fetch and clone are mapped to NoConnection or
 * InvalidCredentials by extractStatus.
 */
package dorberix.verbtex.service;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jgit.api.CheckoutCommand;
import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.CommitCommand;
import org.eclipse.jgit.api.CreateBranchCommand;
import org.eclipse.jgit.api.DeleteBranchCommand;
import org.eclipse.jgit.api.FetchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.MergeCommand;
import org.eclipse.jgit.api.MergeResult;
import org.eclipse.jgit.api.PullCommand;
import org.eclipse.jgit.api.PushCommand;
import org.eclipse.jgit.api.RemoteRemoveCommand;
import org.eclipse.jgit.api.RmCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.CheckoutConflictException;
import org.eclipse.jgit.api.errors.NoHeadException;
import org.eclipse.jgit.api.errors.RefAlreadyExistsException;
import org.eclipse.jgit.api.errors.RefNotFoundException;
import org.eclipse.jgit.api.errors.TransportException;
import org.eclipse.jgit.api.errors.UnmergedPathsException;
import org.eclipse.jgit.api.errors.WrongRepositoryStateException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.lib.BranchTrackingStatus;
import org.eclipse.jgit.lib.ConfigConstants;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteConfig;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.treewalk.AbstractTreeIterator;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.FileTreeIterator;

import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.domain.BranchModel;
import dorberix.verbtex.domain.GitFileModel;
import dorberix.verbtex.domain.RemoteModel;

public class GitService {
    private final static ILogger logger = LogManager.getLogger();
    /**
     * Opened by setup and shared by every instance method; stays null before setup, or when the
     * builder failed.
     */
    private Repository repository;
    /**
     * The working directory passed to setup; init creates a repository here, and setupRepository
     * looks for its .git child.
     */
    private File dir;

    /**
     * Instance methods read the repository and dir fields set here, so setup is expected to run
     * before them.
     */
    public void setup(File directory) {
        logger.info("[setup]");
        this.dir = directory;
        this.repository = setupRepository();
        if (this.repository != null) {
            // Sets autocrlf to true and eol to lf on the in-memory StoredConfig; unlike
            // enableTracking, setup never calls save on it.
            this.repository.getConfig().setBoolean(ConfigConstants.CONFIG_CORE_SECTION, null,
                    ConfigConstants.CONFIG_KEY_AUTOCRLF, true);
            this.repository.getConfig().setString(ConfigConstants.CONFIG_CORE_SECTION, null,
                    ConfigConstants.CONFIG_KEY_EOL, "lf");
        }
    }

    /**
     * Having a Repository object is not enough: the answer depends on whether its object database
     * exists on disk.
     */
    public boolean exists() {
        if (this.repository == null) {
            return false;
        }
        return this.repository.getObjectDatabase().exists();
    }

    /**
     * Opens a throwaway repository for the given directory and closes it through
     * try-with-resources, leaving this service's fields untouched; any Throwable, including a
     * build failure, gives false.
     */
    public boolean exists(File directory) {
        FileRepositoryBuilder builder = new FileRepositoryBuilder();
        File gitDir = new File(directory, ".git");
        try {
            try (Repository repo = builder.setGitDir(gitDir)
                    .readEnvironment()
                    .findGitDir()
                    .build()) {
                return repo.getObjectDatabase().exists();
            }
        } catch (Throwable e) {
            logger.error("[exists] Could not get status of repo. Assume git is not available: " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns AndroidVersion below TIRAMISU and Error when setup never supplied a directory. The
     * repository field is not updated here, so it keeps whatever setup opened.
     */
    public GitStatus init() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return GitStatus.AndroidVersion;
        }
        if (this.dir == null) {
            return GitStatus.Error;
        }
        try (Git git = Git.init().setDirectory(this.dir).call()) {
            logger.info("[init] Repository initialized at: " + git.getRepository().getDirectory());
            return GitStatus.Ok;
        } catch (Throwable e) {
            logger.error(e, "[init] Could not init git.");
            return GitStatus.Error;
        }
    }

    public GitBranchInfo getBranchInfo() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                logger.warn("[getBranchInfo] Android version too low.");
                return null;
            }
            // getBranch gives the short name of the checked-out branch, which is passed on as the
            // ref for the tracking lookup. A null repository throws here and ends in the catch
            // branches, so the result is null.
            return getBranchInfo(this.repository.getBranch());
        } catch (IOException e) {
            logger.error(e, "[getBranchInfo] Could not get current branch.");
            return null;
        } catch (Throwable e) {
            logger.error(e, "[getBranchInfo] Could not get current branch.");
            return null;
        }
    }

    /**
     * Only IOException is caught here; other runtime failures propagate to the caller, unlike in
     * the no-argument overload.
     */
    public GitBranchInfo getBranchInfo(String branchRef) {
        try {
            BranchTrackingStatus ts = BranchTrackingStatus.of(this.repository, branchRef);
            // BranchTrackingStatus.of returns null when no upstream is configured, which becomes
            // hasUpstream false with zero counts.
            if (ts == null) {
                logger.warn("[getBranchInfo] Tracking not setup (" + branchRef + ").");
                return new GitBranchInfo(branchRef, false, 0, 0);
            }
            logger.info("[getBranchInfo] Ahead: " + ts.getAheadCount() + ". Behind: " + ts.getBehindCount() + " (" + branchRef + ").");
            // The behind count is passed before the ahead count, the reverse of the order in the
            // log line above.
            return new GitBranchInfo(branchRef, true, ts.getBehindCount(), ts.getAheadCount());
        } catch (IOException e) {
            logger.error(e, "Could not get current branch.");
            return null;
        }
    }

    /**
     * Removes the remote's config entry, then force-deletes its remote-tracking refs; one failure
     * stops the rest and is only logged, so some refs can remain.
     */
    public void removeRemote(String remoteName) {
        try (Git git = new Git(this.repository)) {
            logger.info("[removeRemote]");
            // Collect the remote's branches before the remote is removed.
            List<RemoteModel> remoteItems = this.getRemoteItems();
            // The branch list was taken before this call because getRemoteItems reads the remote
            // configs, which no longer list this remote once it is removed.
            RemoteRemoveCommand rc = git.remoteRemove().setRemoteName(remoteName);
            rc.call();
            for (RemoteModel remote : remoteItems) {
                if (remote.getName().equals(remoteName)) {
                    for (BranchModel itemToDelete : remote.getBranches()) {
                        // Only refs under refs/remotes/<remoteName>/ are deleted; getRemoteItems
                        // already filters this way, so this check guards against any other
                        // entries.
                        if (!itemToDelete.getName().startsWith(Constants.R_REMOTES + remoteName + "/")) {
                            continue;
                        }
                        // Force is needed because remote-tracking refs are not merged into the
                        // current branch in the usual sense.
                        DeleteBranchCommand deleteCommand = git.branchDelete().setForce(true);
                        deleteCommand.setBranchNames(itemToDelete.getName()).call();
                    }
                }
            }
        } catch (Exception e) {
            logger.error(e, "[removeRemote] Could not remove remote.");
        }
    }

    /**
     * Force deletes the branch even when it is not merged. JGit refuses to delete the checked-out
     * branch, and that failure is only logged.
     */
    public void removeLocalBranch(String branchName) {
        try (Git git = new Git(this.repository)) {
            logger.info("[removeLocalBranch]");
            DeleteBranchCommand deleteCommand = git.branchDelete().setForce(true);
            deleteCommand.setBranchNames(branchName).call();
        } catch (Exception e) {
            logger.error(e, "[removeLocalBranch] Could not remove local branch.");
        }
    }

    /**
     * Resolves HEAD to a commit id and parses it into a RevCommit through a walk that is closed
     * before returning.
     */
    private static RevCommit getHeadCommit(Repository repository) throws IOException {
        try (RevWalk walk = new RevWalk(repository)) {
            ObjectId commitId = repository.resolve(Constants.HEAD);
            return walk.parseCommit(commitId);
        }
    }

    /**
     * parseTree accepts a tree or commit id and yields its tree. reset reads that tree's entries
     * into the parser, which is why it stays usable after the reader and the walk are closed.
     */
    private static AbstractTreeIterator prepareTreeParser(Repository repository, ObjectId objectId) throws IOException {
        try (ObjectReader reader = repository.newObjectReader()) {
            CanonicalTreeParser treeParser = new CanonicalTreeParser();
            try (RevWalk walk = new RevWalk(repository)) {
                treeParser.reset(reader, walk.parseTree(objectId).getId());
            }
            return treeParser;
        }
    }

    /**
     * Formats one diff entry into an in-memory buffer and logs its text; nothing is returned.
     */
    private static void printDiff(Repository repo, DiffEntry diff) throws IOException {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream();
             DiffFormatter formatter = new DiffFormatter(out)) {
            formatter.setRepository(repo);
            formatter.format(diff); // Write diff to the output stream
            logger.info("DIFF: " + out.toString()); // Print the diff
        }
    }

    /**
     * Compares the tree of the latest commit with the files on disk, so the text covers staged and
     * unstaged changes against HEAD, as one unified diff string.
     */
    public GitDiffResult diff() {
        ByteArrayOutputStream out = null;
        try {
            out = new ByteArrayOutputStream();
            try (Git git = new Git(this.repository);
                 DiffFormatter formatter = new DiffFormatter(out)) {
                formatter.setRepository(this.repository);

                // Get the latest commit.
                Iterator<RevCommit> iterator = git.log().setMaxCount(1).call().iterator();
                RevCommit commit = null;
                // If log yields no entry, commit stays null and the next line throws, which ends
                // in the Error branch.
                if (iterator.hasNext()) commit = iterator.next();

                RevTree tree = commit.getTree();
                // FileTreeIterator walks the working directory, so untracked and modified files on
                // disk are compared against the committed tree.
                List<DiffEntry> diffs = formatter.scan(prepareTreeParser(git.getRepository(), tree), new FileTreeIterator(git.getRepository()));
                for (DiffEntry diff : diffs) {
                    formatter.format(diff);
                }
                return new GitDiffResult(GitStatus.Ok, out.toString());
            }
        } catch (NoHeadException e) {
            logger.error(e, "[diff] Could not get diff: Missing HEAD commit first.");
            return new GitDiffResult(GitStatus.HeadNotFound);
        } catch (Exception e) {
            logger.error(e, "[diff] Could not get diff.");
            return new GitDiffResult(GitStatus.Error);
        } finally {
            // out is declared outside the try so finally can close it on every path; the result
            // string has already been taken by then.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    logger.error(e, "[diff] Could not close stream.");
                }
            }
        }
    }

    /**
     * Reading status has side effects: every file missing from disk is first removed from the
     * index with git rm, and only the second status read is reported. Example: a committed file
     * deleted on disk leaves getMissing after the rm and is listed as Removed instead.
     */
    public List<GitFileModel> getStatus() {
        List<GitFileModel> files = new ArrayList<>();
        try (Git git = new Git(this.repository)) {
            logger.info("[getStatus]");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                // Below TIRAMISU the empty list is returned, and the index is not touched.
                return files;
            }
            Status status;
            // Remove all missing files from the git index.
            status = git.status().call();
            for (String missingFile : status.getMissing()) {
                RmCommand rmCommand = git.rm();
                rmCommand.addFilepattern(missingFile);
                rmCommand.call();
            }
            // Status is read again because the rm calls above changed the index. A path can appear
            // in more than one category, such as both Added and Modified, and then it yields one
            // GitFileModel per category.
            status = git.status().call();
            for (String file : status.getAdded()) {
                files.add(new GitFileModel(file, GitFileModel.Status.Added));
            }
            for (String file : status.getChanged()) {
                files.add(new GitFileModel(file, GitFileModel.Status.Changed));
            }
            for (String file : status.getConflicting()) {
                files.add(new GitFileModel(file, GitFileModel.Status.Conflicting));
            }
            for (String file : status.getIgnoredNotInIndex()) {
                files.add(new GitFileModel(file, GitFileModel.Status.IgnoreNotIndex));
            }
            for (String file : status.getMissing()) {
                files.add(new GitFileModel(file, GitFileModel.Status.Missing));
            }
            for (String file : status.getModified()) {
                files.add(new GitFileModel(file, GitFileModel.Status.Modified));
            }
            for (String file : status.getRemoved()) {
                files.add(new GitFileModel(file, GitFileModel.Status.Removed));
            }
            for (String file : status.getUntracked()) {
                files.add(new GitFileModel(file, GitFileModel.Status.Untracked));
            }
            // Branch tracking is only logged here; it does not change the returned list.
            GitBranchInfo branchInfo = this.getBranchInfo();
            if (branchInfo != null && branchInfo.hasUpstream()) {
                logger.info("[getStatus] Ahead: " + branchInfo.getAhead() + ". Behind: " + branchInfo.getBehind());
            } else {
                logger.warn("[getStatus] Tracking not setup.");
            }
            return files;
        } catch (Exception e) {
            logger.error(e, "[getStatus] Could not get status.");
            // On failure the list holds whatever categories were added before the exception,
            // possibly none.
            return files;
        }
    }

    /**
     * Staging the working-copy version replaces the conflict entries for that path in the index,
     * so a later commit no longer sees it as unmerged.
     */
    public void markAsResolved(String path) {
        try (Git git = new Git(this.repository)) {
            logger.info("[markAsResolved]");
            // Stage the file (this will mark it as resolved).
            git.add().addFilepattern(path).call();
        } catch (Exception e) {
            logger.error(e, "[markAsResolved] Could not mark as resolved.");
        }
    }

    /**
     * Stages every path that getStatus reports, except Conflicting ones, so conflicts still block
     * commit. getStatus also runs its git rm pass on missing files first, and a path listed under
     * several categories is added once per entry.
     */
    public void stageAllChangesConflict() {
        try (Git git = new Git(this.repository)) {
            logger.info("[stageAllChangesConflict]");
            List<GitFileModel> statusList = this.getStatus();
            for (GitFileModel status : statusList) {
                if (status.getStatus() != GitFileModel.Status.Conflicting) {
                    // Stage the file (this will mark it as resolved).
                    git.add().addFilepattern(status.getName()).call();
                }
            }
        } catch (Exception e) {
            logger.error(e, "[stageAllChangesConflict] Could not stage all changes.");
        }
    }

    /**
     * The author comes from the arguments. Unmerged paths or a repository state that forbids
     * commit both map to Conflict, so callers can send the user to resolve conflicts first.
     */
    public GitStatus commit(String message, String username, String email) {
        try (Git git = new Git(this.repository)) {
            logger.info("[commit]");
            CommitCommand commit = git.commit();
            commit.setAuthor(username, email);
            commit.setMessage(message);
            commit.call();
            return GitStatus.Ok;
        } catch (UnmergedPathsException | WrongRepositoryStateException e) {
            logger.error(e, "[commit] Could not commit. Unmerged changes.");
            return GitStatus.Conflict;
        } catch (Exception e) {
            logger.error(e, "[commit] Could not commit.");
            return GitStatus.Error;
        }
    }
    /**
     * Returns Ok with the number of commits that the pull brought into HEAD. Credentials are
     * optional; without them the pull uses whatever access the transport has on its own.
     */
    public GitResult pull(GitCredentials credentials) {
        try (Git git = new Git(this.repository)) {
            logger.info("[pull]");
            PullCommand pull = git.pull();
            if (credentials != null) {
                UsernamePasswordCredentialsProvider credentialsProvider = new UsernamePasswordCredentialsProvider(credentials.getUsername(), credentials.getPassword());
                pull.setCredentialsProvider(credentialsProvider);
            }

            // Get the commit before pull.
            ObjectId before = git.getRepository().resolve(Constants.HEAD);

            // The PullResult returned by call is not inspected; only exceptions change the status.
            pull.call();

            // Get the commit after pull.
            ObjectId after = git.getRepository().resolve(Constants.HEAD);

            // Count commits between before and after IDs.
            int numberOfCommits = countCommitsBetween(git.getRepository(), before, after);

            logger.info("[pull] Pulled commits: " + numberOfCommits + ".");
            return new GitResult(GitStatus.Ok, numberOfCommits);
        } catch (WrongRepositoryStateException e) {
            logger.error(e, "[push] Could not pull. Wrong state.");
            return new GitResult(GitStatus.Conflict);
        } catch (CheckoutConflictException e) {
            logger.error(e, "[push] Could not pull. Checkout conflict.");
            return new GitResult(GitStatus.Conflict);
        } catch (TransportException e) {
            // Network and authentication failures are told apart by walking the exception's cause
            // chain.
            GitStatus status = this.extractStatus(e);
            return new GitResult(status);
        } catch (Exception e) {
            // Only the direct cause is checked, not deeper ones in the chain.
            if (e.getCause() instanceof FileNotFoundException) {
                // A FileNotFoundException is assumed to be EACCES (Permission denied) and treated as a conflict.
                logger.error(e, "[pull] Could not pull: File not found. Assume: EACCES (Permission denied).");
                return new GitResult(GitStatus.Conflict);
            }
            logger.error(e, "[pull] Could not pull.");
            return new GitResult(GitStatus.Error);
        }
    }

    /**
     * Pushes with the command's default settings and folds every ref update from every PushResult
     * into one status.
     */
    public GitResult push(GitCredentials credentials) {
        try (Git git = new Git(this.repository)) {
            logger.info("[push]");
            PushCommand push = git.push();
            if (credentials != null) {
                UsernamePasswordCredentialsProvider credentialsProvider = new UsernamePasswordCredentialsProvider(credentials.getUsername(), credentials.getPassword());
                push.setCredentialsProvider(credentialsProvider);
            }

            // call returns one PushResult per remote URI pushed to, each listing its ref updates.
            Iterable<PushResult> result = push.call();

            boolean rejectedDueToNonFastForward = false;
            boolean rejectedForOtherReason = false;
            // Only REJECTED_NONFASTFORWARD is turned into Conflict. Any other RemoteRefUpdate
            // status except OK and UP_TO_DATE ends in Error.
            for (PushResult pushResult : result) {
                for (RemoteRefUpdate refUpdate : pushResult.getRemoteUpdates()) {
                    if (refUpdate.getStatus() == RemoteRefUpdate.Status.REJECTED_NONFASTFORWARD) {
                        rejectedDueToNonFastForward = true;
                        logger.warn("[push] Rejected push due to non-fast-forward. Resolve conflicts and try again.");
                    } else if (refUpdate.getStatus() != RemoteRefUpdate.Status.OK
                            && refUpdate.getStatus() != RemoteRefUpdate.Status.UP_TO_DATE) {
                        rejectedForOtherReason = true;
                        logger.warn("[push] Push not accepted: " + refUpdate.getStatus() + ".");
                    }
                }
            }

            // A non-fast-forward rejection wins over other rejections. Example: one ref
            // REJECTED_NONFASTFORWARD and another REJECTED_OTHER_REASON gives Conflict, not Error;
            // with no updates at all the result is Ok.
            if (rejectedDueToNonFastForward) {
                // Handle the non-fast-forward scenario
                return new GitResult(GitStatus.Conflict); // Non-fast-forward
            } else if (rejectedForOtherReason) {
                return new GitResult(GitStatus.Error);
            } else {
                // Push was successful, continue
                logger.info("[push] Pushed commit.");
                return new GitResult(GitStatus.Ok); // Successful push
            }
        } catch (TransportException e) {
            GitStatus status = this.extractStatus(e);
            return new GitResult(status);
        } catch (Exception e) {
            logger.error(e, "[push] Could not push.");
            return new GitResult(GitStatus.Error);
        }
    }

    /**
     * The order matters: the index entry is reset to HEAD first, so the checkout that follows
     * copies the HEAD version to disk. Reversed, checkout would restore the staged version and
     * keep those changes.
     */
    public void undo(String path) {
        try (Git git = new Git(this.repository)) {
            logger.info("[undo]");
            // Reset the staged changes for the file.
            git.reset().setRef(Constants.HEAD).addPath(path).call();
            // Undo the unstaged changes.
            git.checkout().addPath(path).call();
        } catch (Exception e) {
            logger.error(e, "[undo] Could not undo.");
        }
    }

    /**
     * A local branch is just switched to. Otherwise a local branch of that name is created from
     * origin/<branchName> with its upstream set, so branchName must be the short name without the
     * remote prefix.
     */
    public GitStatus checkout(String branchName, boolean isLocalBranch) {
        try (Git git = new Git(this.repository)) {
            logger.info("[checkout]");
            if (isLocalBranch) {
                CheckoutCommand checkout = git.checkout();
                checkout.setName(branchName).call();
            } else {
                CheckoutCommand checkout = git.checkout()
                        .setCreateBranch(true)
                        .setName(branchName)
                        .setUpstreamMode(CreateBranchCommand.SetupUpstreamMode.SET_UPSTREAM)
                        .setStartPoint("origin/" + branchName)
                        .setForced(true);
                checkout.call();
            }
            return GitStatus.Ok;
        } catch (CheckoutConflictException e) {
            logger.error(e, "[checkout] Could not checkout: Conflict.");
            return GitStatus.Conflict;
        } catch (Exception e) {
            logger.error(e, "[checkout] Could not checkout.");
            return GitStatus.Error;
        }
    }

    public GitStatus fetch(GitAction action, GitCredentials credentials) {
        try (Git git = new Git(this.repository)) {
            logger.info("[fetch]");
            // Always fetches from the remote named origin. The leading plus in the refspec lets
            // remote-tracking refs move even when the update is not a fast-forward, such as after
            // a force-push on the remote.
            FetchCommand fetch = git.fetch()
                    .setRemote("origin")
                    .setRefSpecs(new RefSpec("+refs/heads/*:refs/remotes/origin/*"))
                    // We only want to prune if doing a fetch and prune.
                    // Pruning removes local remote-tracking references whose branch no longer exists on the remote.
                    .setRemoveDeletedRefs(action == GitAction.DoFetchAndPrune);
            if (credentials != null) {
                UsernamePasswordCredentialsProvider credentialsProvider = new UsernamePasswordCredentialsProvider(credentials.getUsername(), credentials.getPassword());
                fetch.setCredentialsProvider(credentialsProvider);
            }
            fetch.call();
            return GitStatus.Ok;
        } catch (TransportException e) {
            return this.extractStatus(e);
        } catch (Exception e) {
            logger.error(e, "[fetch] Could not fetch.");
            return GitStatus.Error;
        }
    }

    /**
     * Strips a known ref prefix. Example: refs/heads/main gives main, and refs/remotes/origin/dev
     * gives origin/dev.
     */
    public String getShortBranchName(String name) {
        return Repository.shortenRefName(name);
    }

    /**
     * Writes the upstream config and saves it before pushing, so a failed push returns Error but
     * leaves the saved tracking entries in place.
     */
    public GitStatus enableTracking(String branchName, GitCredentials credentials) {
        try (Git git = new Git(this.repository)) {
            logger.info("[enableTracking]");
            // First set up tracking (locally).
            String shortBranchName = this.getShortBranchName(branchName);
            StoredConfig config = git.getRepository().getConfig();
            // Example: refs/heads/feature shortens to feature, giving branch.feature.remote origin
            // and branch.feature.merge refs/heads/feature, then a push refspec of feature:feature.
            config.setString("branch", shortBranchName, "remote", "origin");
            config.setString("branch", shortBranchName, "merge", "refs/heads/" + shortBranchName);
            config.save();

            // Then push the branch to remote.
            PushCommand push = git.push().setRefSpecs(new RefSpec(shortBranchName + ":" + shortBranchName));
            if (credentials != null) {
                // Add credentials if any provided.
                UsernamePasswordCredentialsProvider credentialsProvider = new UsernamePasswordCredentialsProvider(credentials.getUsername(), credentials.getPassword());
                push.setCredentialsProvider(credentialsProvider);
            }
            push.call();
            return GitStatus.Ok;
        } catch (Exception e) {
            // Failures are logged at info level without the exception, unlike the other methods
            // here.
            logger.info("[enableTracking] Could not enable tracking.");
            return GitStatus.Error;
        }
    }

    /**
     * Creates the branch at HEAD without switching to it. On a repository with no commits yet the
     * start point cannot be found, which maps to HeadNotFound.
     */
    public GitStatus addLocalBranch(String name) {
        try (Git git = new Git(this.repository)) {
            logger.info("[addLocalBranch]");
            CreateBranchCommand branch = git.branchCreate();
            branch.setName(name).call();
            return GitStatus.Ok;
        } catch (RefAlreadyExistsException e) {
            logger.error(e, "[addLocalBranch] Branch already exists.");
            return GitStatus.AlreadyExists;
        } catch (RefNotFoundException e) {
            logger.error(e, "[addLocalBranch] HEAD not found. Please do at least one commit before creating new branch.");
            return GitStatus.HeadNotFound;
        } catch (Exception e) {
            logger.error(e, "[addLocalBranch] Could not add local branch.");
            return GitStatus.Error;
        }
    }

    /**
     * Builds one RemoteModel per configured remote, with its URLs as strings and its
     * remote-tracking refs as full ref names.
     */
    public List<RemoteModel> getRemoteItems() {
        logger.info("[getRemoteItems]");
        Repository repository = this.getRepository();
        List<RemoteModel> result = new ArrayList<>();
        if (repository != null) {
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    return result;
                }
                // Each RemoteModel receives only its own remote-tracking refs. If listing fails,
                // the remote is still added, with an empty branch list.
                for (RemoteConfig remote : RemoteConfig.getAllRemoteConfigs(repository.getConfig())) {
                    List<String> urls = new ArrayList<>();
                    List<BranchModel> branches = new ArrayList<>();
                    for (URIish uri : remote.getURIs()) {
                        urls.add(uri.toString());
                    }
                    try (Git git = new Git(repository)) {
                        // Every remote-tracking ref is listed again for each remote and then
                        // filtered by name prefix.
                        List<Ref> remoteBranches = git.branchList().setListMode(ListBranchCommand.ListMode.REMOTE).call();
                        for (Ref ref : remoteBranches) {
                            // The trailing slash keeps names that merely share a prefix apart.
                            // Example: for remote origin, refs/remotes/origin/main is kept but
                            // refs/remotes/originals/x is not.
                            if (ref.getName().startsWith(Constants.R_REMOTES + remote.getName() + "/"))
                                branches.add(new BranchModel(ref.getName()));
                        }
                    } catch (Exception e) {
                        logger.error(e, "[getRemoteItems] Could not get remote branches.");
                    }
                    result.add(new RemoteModel(remote.getName(), urls, branches));
                }
            } catch (Exception e) {
                logger.error(e, "[getRemoteItems] Could not get remote items.");
            }
        }
        return result;
    }

    /**
     * Returns full ref names such as refs/heads/main for every branch that is not a
     * remote-tracking ref; empty below TIRAMISU, with no repository, or when listing fails
     * partway.
     */
    public List<BranchModel> getLocalBranches() {
        logger.info("[getLocalBranches]");
        Repository repository = this.getRepository();
        List<BranchModel> result = new ArrayList<>();
        if (repository == null) {
            return result;
        }
        try (Git git = new Git(repository)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                return result;
            }
            // ListMode.ALL also returns remote-tracking refs, which the loop below drops by
            // prefix.
            List<Ref> branchRefs = git.branchList().setListMode(ListBranchCommand.ListMode.ALL).call();
            for (Ref ref : branchRefs) {
                String name = ref.getName();
                if (name.startsWith("refs/remotes/")) {
                    // We don't add remote references.
                    continue;
                }
                result.add(new BranchModel(name));
            }
        } catch (Exception e) {
            logger.error(e, "[getLocalBranches] Could not get local branches.");
        }
        return result;
    }

    /**
     * resolve accepts any revision string, such as a branch name or a ref. FF mode fast-forwards
     * when it can and makes a merge commit otherwise.
     */
    public GitStatus merge(String branch) {
        try (Git git = new Git(this.repository)) {
            logger.info("[merge]");
            MergeCommand mergeCmd = git.merge()
                    .include(git.getRepository().resolve(branch))
                    .setFastForward(MergeCommand.FastForwardMode.FF); // Enable fast-forward merge
            MergeResult mergeResult = mergeCmd.call();
            // isSuccessful covers outcomes such as fast-forward, already up to date and merged.
            // Conflicting paths then appear as Conflicting in getStatus until staged with
            // markAsResolved.
            if (mergeResult.getMergeStatus().isSuccessful()) {
                logger.info("[merge] Merge successful.");
                return GitStatus.Ok;
            } else if (mergeResult.getMergeStatus().equals(MergeResult.MergeStatus.CONFLICTING)) {
                logger.warn("[merge] Merge conflicts detected.");
                return GitStatus.Conflict;
            } else {
                // Any other unsuccessful merge status falls through to the Error return after the
                // try.
                logger.warn("[merge] Merge failed: " + mergeResult.getMergeStatus() + ".");
            }
        } catch (Exception e) {
            logger.error(e, "[merge] Could not merge.");
        }
        return GitStatus.Error;
    }

    /**
     * Clones into a new folder under parentPath named after the last path segment of the URI; the
     * repository field is not changed.
     */
    public GitStatus clone(String uri, String parentPath, GitCredentials credentials) {
        try {
            logger.info("[clone]");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                return GitStatus.AndroidVersion;
            }
            // Derive the directory name from the URI.
            String directoryName = uri.replaceAll("\\.git$", "");
            int index = directoryName.lastIndexOf("/");
            if (index != -1) {
                directoryName = directoryName.substring(index + 1);
            }
            // Check if the local directory already exists before cloning.
            File localPath = new File(parentPath + File.separator + directoryName);
            // An existing folder of that name is reported instead of being cloned into.
            if (localPath.exists()) {
                return GitStatus.AlreadyExists;
            }
            CloneCommand clone = Git.cloneRepository()
                    .setURI(uri)
                    .setDirectory(localPath);

            if (credentials != null) {
                // Add credentials if any provided.
                UsernamePasswordCredentialsProvider credentialsProvider = new UsernamePasswordCredentialsProvider(credentials.getUsername(), credentials.getPassword());
                clone.setCredentialsProvider(credentialsProvider);
            }

            Git git = clone.call();
            // The Git from call holds the new repository open; it is closed at once because
            // nothing here keeps it.
            git.close();
            return GitStatus.Ok;
        } catch (TransportException e) {
            return this.extractStatus(e);
        } catch (Throwable e) {
            logger.error(e, "[clone] Could not clone.");
            return GitStatus.Error;
        }
    }

    /**
     * Null before setup or when setupRepository failed.
     */
    public Repository getRepository() {
        return this.repository;
    }

    /**
     * The walk starts at the cause, not at e itself. Any IOException found in the chain, other
     * than JGit's own transport exceptions (which are IOExceptions too), means NoConnection;
     * anything else falls through to InvalidCredentials. The walk stops after 25 levels, so a
     * cyclic cause chain cannot loop forever.
     */
    private GitStatus extractStatus(TransportException e) {
        int tries = 0;
        Throwable cause = e.getCause();
        while (cause != null && tries < 25) {
            tries++;
            // Example: a TransportException caused by an UnknownHostException, which is an
            // IOException, gives NoConnection; one with no cause at all gives InvalidCredentials.
            if (cause instanceof IOException && !(cause instanceof org.eclipse.jgit.errors.TransportException)) {
                logger.error(e, "[extractStatus] No connection.");
                return GitStatus.NoConnection;
            }
            cause = cause.getCause();
        }
        // Could have been authentication problem.
        logger.error(e, "[extractStatus] Invalid credentials.");
        return GitStatus.InvalidCredentials;
    }

    /**
     * The builder is pointed at the .git folder under dir, with environment settings read as well.
     * Any failure is logged with its message only and gives null, which exists and the other
     * methods then have to cope with.
     */
    private Repository setupRepository() {
        FileRepositoryBuilder builder = new FileRepositoryBuilder();
        File gitDir = new File(this.dir, ".git");
        try {
            return builder.setGitDir(gitDir)
                    .readEnvironment()
                    .findGitDir()
                    .build();
        } catch (Throwable e) {
            logger.error("[setupRepository] Could not get status of repo. Assume git is not available: " + e.getMessage());
            return null;
        }
    }

    /**
     * Counts the commits reachable from after but not from before. Example: before at A and after
     * at C with B between gives 2; equal ids give 0.
     */
    private static int countCommitsBetween(Repository repository, ObjectId before, ObjectId after) {
        int commitsCount = 0;
        try (RevWalk revWalk = new RevWalk(repository)) {
            // Create RevCommit objects for the before and after commits.
            RevCommit beforeCommit = revWalk.parseCommit(before);
            RevCommit afterCommit = revWalk.parseCommit(after);

            // Mark the "after" commit as the starting point.
            revWalk.markStart(afterCommit);

            // Mark the "before" commit as the endpoint (uninteresting).
            revWalk.markUninteresting(beforeCommit);

            // Count all commits between "before" and "after."
            for (RevCommit commit : revWalk) {
                commitsCount++;
            }
        } catch (Exception e) {
            logger.error(e, "[countCommitsBetween] Could not count commits.");
            // Any failure, such as before being null on a repository that had no commits, gives 0,
            // so a successful pull can report 0 commits.
            return 0;
        }
        return commitsCount;
    }
}
