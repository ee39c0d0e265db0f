/*
 * Android screen for the user's cloud-stored projects, extending ProjectListActivity with create,
 * open, rename, remove, share, unshare and import-from-local actions. The selected project is
 * found through the list row at Global.projectlist_position, which the long-click, rename, remove,
 * share and unshare paths all read. Most remote actions show a wait dialog, start a background
 * task, and in the callback turn the returned status string into a toast or a list update.
 * Wherever a server status is checked, STATUS_ERROR_USER_NOT_LOGGED_IN closes the activity.
 * Collaborators, the share index and the ownership flag survive recreation through the
 * instance-state Bundle.
 */
package dorberix.verbtex.frontend.remote;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import dorberix.verbtex.R;
import dorberix.verbtex.backend.Remote;
import dorberix.verbtex.backend.asynctask.CreateProjectTask;
import dorberix.verbtex.backend.asynctask.RemoveProjectTask;
import dorberix.verbtex.backend.model.AddShareData;
import dorberix.verbtex.backend.model.CreateProjectData;
import dorberix.verbtex.backend.model.CreateProjectResult;
import dorberix.verbtex.backend.model.RemoveCollaboratedShareData;
import dorberix.verbtex.backend.model.RemoveOwnedShareData;
import dorberix.verbtex.backend.model.RemoveProjectData;
import dorberix.verbtex.backend.model.RenameProjectData;
import dorberix.verbtex.backend.model.ShareData;
import dorberix.verbtex.backend.model.StatusResult;
import dorberix.verbtex.backend.model.UserOwnsProjectData;
import dorberix.verbtex.backend.task.BaseAsyncCallback;
import dorberix.verbtex.backend.task.BaseAsyncTask;
import dorberix.verbtex.backend.task.local.GetProjectListLocalTask;
import dorberix.verbtex.backend.task.remote.AddShareRemoteTask;
import dorberix.verbtex.backend.task.remote.GetProjectListRemoteTask;
import dorberix.verbtex.backend.task.remote.RemoveCollaboratedShareRemoteTask;
import dorberix.verbtex.backend.task.remote.RemoveOwnedShareRemoteTask;
import dorberix.verbtex.backend.task.remote.RenameProjectRemoteTask;
import dorberix.verbtex.backend.task.remote.UserOwnsProjectRemoteTask;
import dorberix.verbtex.common.exception.ApplicationException;
import dorberix.verbtex.common.exception.ConnectException;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.common.utility.Constant;
import dorberix.verbtex.common.utility.Global;
import dorberix.verbtex.common.utility.ProjectNameComparator;
import dorberix.verbtex.common.utility.Validator;
import dorberix.verbtex.common.utility.VelaraUtility;
import dorberix.verbtex.domain.ProjectBase;
import dorberix.verbtex.domain.ProjectPermission;
import dorberix.verbtex.domain.ProjectState;
import dorberix.verbtex.domain.remote.RemoteProject;
import dorberix.verbtex.frontend.BaseActivity;
import dorberix.verbtex.frontend.ICopyToLocalModeHandler;
import dorberix.verbtex.frontend.ProjectListActivity;
import dorberix.verbtex.frontend.dialog.DialogCopyProjectToCloudMode;
import dorberix.verbtex.frontend.dialog.DialogProjectHandleCloud;
import dorberix.verbtex.frontend.handler.ICreateProjectRemoteHandler;
import dorberix.verbtex.frontend.handler.IRemoveProjectRemoteHandler;

/**
 * Also acts as the callback target for project creation, project removal and copy-to-local results
 * through the three handler interfaces.
 */
public class RemoteProjectListActivity
		extends ProjectListActivity
		implements
		ICreateProjectRemoteHandler,
		IRemoveProjectRemoteHandler,
		ICopyToLocalModeHandler {


	private final static ILogger logger = LogManager.getLogger();

	/**
	 * Collaborators of the selected project, set from outside through setCollaborators;
	 * unshareSelectedProjectFrom indexes into it by position, so its order must match the choices
	 * the user picked from.
	 */
	private ArrayList<ShareData> collaborators = new ArrayList<>();
	/**
	 * Index of the chosen collaborator, reset to 0 after a successful unshare.
	 */
	private int currentShareIndex = 0;
	/**
	 * Last ownership answer from the server for the long-pressed project; kept so it survives a
	 * configuration change.
	 */
	private boolean isUserOwner = false;

	/**
	 * The three Bundle keys are final instance fields, so Java requires them to be assigned here;
	 * onCreate and onSaveInstanceState depend on them being set before any lifecycle call.
	 */
	public RemoteProjectListActivity() {
		super();
		STATE_SHARE_DATA = "stateShareData";
		STATE_SHARE_INDEX = "stateShareIndex";
		STATE_IS_USER_OWNER = "stateIsUserOwner";
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On recreation the saved state replaces the field initialisers; on first creation the
		// same defaults are set again explicitly.
		if (savedInstanceState != null) {
			logger.info("Restore from previously saved instance");
			// The list is stored as JSON and read back as a ShareData array, then wrapped in a new
			// ArrayList so later code can change its size.
			collaborators = new ArrayList<>(Arrays.asList(
					BaseActivity.SERIALIZER.fromJson(savedInstanceState.getString(STATE_SHARE_DATA), ShareData[].class)
			));
			currentShareIndex = savedInstanceState.getInt(STATE_SHARE_INDEX);
			isUserOwner = savedInstanceState.getBoolean(STATE_IS_USER_OWNER);
		} else {
			logger.info("Created the first time: Use default values");
			collaborators = new ArrayList<>();
			currentShareIndex = 0;
			isUserOwner = false;
		}
	}


	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// Writes the same three keys onCreate reads, so the key names and value types here and
		// there must stay in step.
		outState.putString(STATE_SHARE_DATA, BaseActivity.SERIALIZER.toJson(collaborators));
		outState.putInt(STATE_SHARE_INDEX, currentShareIndex);
		outState.putBoolean(STATE_IS_USER_OWNER, isUserOwner);
		super.onSaveInstanceState(outState);
	}


	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The superclass result is ignored; this method returns true only for the import item, and
		// false for every other item, including those the superclass handled.
		super.onOptionsItemSelected(item);
		final int itemId = item.getItemId();
		if (itemId == R.id.menuItemImport) {
			importLocalModeProject();
			return true;
		}
		return false;
	}


	private final void importLocalModeProject() {
		// Non-pro users are capped: with a limit of 5 and 5 projects already listed, the
		// maximum-reached dialog is shown and no local list is loaded.
		if (!Validator.isProVersion() && arrayAdapter.getCount() >= VelaraUtility.getLimitProjects()) {
			showMaximumReachedDialog(String.format(getString(R.string.errorMaximumReachedProjects), VelaraUtility.getLimitProjects()));
			return;
		}
		showWait(R.string.loadingProjectsPleaseWait);
		// Loads the on-device project list in the background; the lambda runs with the list or an
		// exception, and always dismisses the wait dialog first.
		new GetProjectListLocalTask(getApplicationContext()).start(
				new Void[]{},
				(projectList, exception) -> {
					dismissWait();
					if (exception != null) {
						// An ApplicationException is only logged as a session timeout and shows no
						// toast; any other exception shows the load error.
						if (exception instanceof ApplicationException) {
							logger.warn("[executeGetProjectListTask] Session timed out.");
							return;
						}
						Toast.makeText(getApplicationContext(), getString(R.string.errorCouldntLoadProjectList), Toast.LENGTH_SHORT)
								.show();
						return;
					}
					// Only the names are passed on, so the import dialog receives a plain String
					// array of local project names.
					final List<String> projectNameList = new ArrayList<>();
					for (final ProjectBase pb : projectList) {
						projectNameList.add(pb.getName());
					}
					showCopyProjectToCloudModeDialog(projectNameList.toArray(new String[0]));
				});
	}


	@Override
	protected void handleProjectListItemClick(final AdapterView<?> a, final View v, final int position, final long id) {
		try {
			final ListView lvProjects = findViewById(R.id.lvProjects);
			// Unlike the long-click path, this uses the clicked position directly rather than
			// Global.projectlist_position.
			final ProjectBase pb = (ProjectBase) lvProjects.getItemAtPosition(position);
			// Invalid entries are ignored without any message.
			if (!pb.isValid()) {
				return;
			}
			final Bundle bundle = new Bundle();
			// The editor receives the whole project as a Serializable extra under the key
			// "project"; any failure in this block, such as a cast error, ends in a toast.
			bundle.putSerializable("project", pb);
			final Intent nextScreen = new Intent(this, RemoteEditorActivity.class);
			nextScreen.putExtras(bundle);
			startActivity(nextScreen);
		} catch (final Exception e) {
			logger.error(e, "Could not change and load project");
			Toast.makeText(this, R.string.errorCouldntLoadProject, Toast.LENGTH_SHORT).show();
		}
	}


	@Override
	public void handleProjectNewClick(String projectName) {
		try {
			// The name is trimmed before validation, so "  ab  " is checked and sent as "ab".
			projectName = projectName.trim();
			// The number 2 passed to the error string is its format argument, the minimum name
			// length shown to the user.
			if (Validator.isValidProjectName(projectName)) {
				final CreateProjectData cpi = new CreateProjectData();
				cpi.lang = Global.getLanguage(getApplicationContext());
				cpi.name = projectName;
				final CreateProjectRemoteAction action = new CreateProjectRemoteAction(
						this,
						getResources().getString(R.string.dialogCreatingProject),
						cpi);
				// Runs the creation request in the background; this activity is handed to the
				// action and implements ICreateProjectRemoteHandler, whose
				// handleCreateRemoteProject below reads the result.
				new CreateProjectTask(action).execute();
			} else {
				Toast.makeText(this, getString(R.string.invalidProjectNameTheProjectMustBeAtLeastCharactersLong, 2), Toast.LENGTH_SHORT)
						.show();
			}
		} catch (final Exception e) {
			logger.error(e, "Could not add new project.");
		}
	}


	@Override
	public void handleCreateRemoteProject(final CreateProjectResult result) {
		logger.debug("Create project result: " + result.status);
		// A null status is treated as a failure; the status constants are compared as strings in
		// order, and anything unmatched is reported as a missing internet connection.
		if (result.status == null) {
			Toast.makeText(this, R.string.errorCouldntCreateProject, Toast.LENGTH_SHORT).show();
		} else if (result.status.equals(Constant.STATUS_OK)) {
			try {
				// The server returns the new id as text: "42" becomes 42, while a non-numeric or
				// null id makes Long.parseLong throw and lands in the NumberFormatException
				// branch.
				final RemoteProject rp = new RemoteProject(
						Long.parseLong(result.newProjectId),
						result.newProjectName,
						ProjectState.NotShared,
						ProjectPermission.Writable);
				// The three localised strings let the project build its displayed label for shared
				// and read-only states.
				rp.setStrings(getString(R.string.sharedInBraces), getString(R.string.byReadOnlyInBraces), getString(R.string.byInBraces));
				arrayAdapter.add(rp);
				// Re-sorting by name keeps the new entry in alphabetical position instead of at
				// the end.
				arrayAdapter.sort(new ProjectNameComparator());
				arrayAdapter.notifyDataSetChanged();
			} catch (final NumberFormatException e) {
				logger.error(e, "Could not create project.");
				Toast.makeText(this, R.string.errorCouldntCreateProject, Toast.LENGTH_SHORT).show();
			}
		} else if (result.status.equals(
				Constant.STATUS_PROJECT_INVALID_NAME)) {
			Toast.makeText(this, getString(R.string.invalidProjectNameTheProjectMustBeAtLeastCharactersLong, 2), Toast.LENGTH_LONG)
					.show();
		} else if (result.status.equals(
				Constant.STATUS_PROJECT_EXISTS)) {
			Toast.makeText(this, getString(R.string.projectWithNameAlreadyExists), Toast.LENGTH_SHORT).show();
		} else if (result.status.equals(
				Constant.STATUS_ERROR_USER_NOT_LOGGED_IN)) {
			logger.warn("[handleCreateRemoteProject] Session timed out.");
			// Closing the activity is the response to an expired session throughout this class.
			finish();
		} else {
			Toast.makeText(this, R.string.errorNoInternetConnection, Toast.LENGTH_SHORT).show();
		}
	}


	@Override
	protected void handleProjectListItemLongClick(final AdapterView<?> parent,
												  final View view,
												  final int position,
												  final long id) {
		final ListView lvProjects = findViewById(R.id.lvProjects);
		// Reads the project from Global.projectlist_position rather than the position argument, so
		// that global must already point at the pressed row.
		final RemoteProject rp = (RemoteProject) lvProjects
				.getItemAtPosition(Global.projectlist_position);
		final UserOwnsProjectData params = new UserOwnsProjectData();
		params.project = rp.getId();
		showWait(R.string.dialogLoadingProjects);
		new UserOwnsProjectRemoteTask(Remote.getInstance(getApplicationContext()))
				.start(new UserOwnsProjectData[]{params},
					new BaseAsyncCallback() {
						@Override
						public void onResult(final Object result, final Exception e) {
							// The generic callback casts the result to StatusResult and forwards
							// it to the typed overload; the same pattern is repeated in every
							// callback below.
							onResult((StatusResult) result, e);
						}

						public void onResult(final StatusResult result, final Exception e) {
							dismissWait();
							if (e != null) {
								Toast.makeText(getApplicationContext(), getString(R.string.errorCouldntLoadProjectList), Toast.LENGTH_SHORT)
										.show();
								return;
							}
							if (result.status == null) {
								Toast.makeText(getApplicationContext(), R.string.errorCouldntLoadProjectList, Toast.LENGTH_SHORT).show();
							} else if (result.status.equals(
									Constant.STATUS_OK)) {
								// Server OK means the user owns the project; the flag is stored
								// and decides which options the handle dialog offers.
								isUserOwner = true;
								showProjectHandleDialog(isUserOwner);
							} else if (result.status.equals(
									Constant.STATUS_PROJECT_USER_DOESNT_OWN_PROJECT)) {
								isUserOwner = false;
								// Not owning the project still opens the dialog, only with the
								// non-owner options.
								showProjectHandleDialog(isUserOwner);
							} else if (result.status.equals(
									Constant.STATUS_ERROR_USER_NOT_LOGGED_IN)) {
								logger.warn("[handleProjectListItemLongClick] Session timed out.");
								finish();
							}
						}
					}
				);
	}


	@Override
	public void removeCurrentProject() {
		try {
			final ListView lvProjects = findViewById(R.id.lvProjects);
			final RemoteProject rp = (RemoteProject) lvProjects.getItemAtPosition(Global.projectlist_position);
			final RemoveProjectData rpi = new RemoveProjectData();
			// The id is turned into a String by concatenation because RemoveProjectData carries it
			// as text.
			rpi.project = "" + rp.getId();
			final RemoveProjectRemoteAction action = new RemoveProjectRemoteAction(
					this,
					getResources().getString(R.string.dialogRemovingProject),
					rpi);
			// The result arrives later in handleRemoveRemoteProject, which looks up the project
			// again at Global.projectlist_position.
			new RemoveProjectTask(action).execute();
		} catch (final Exception e) {
			logger.error(e, "Could not remove project.");
			Toast.makeText(this, R.string.errorCouldntRemoveProject, Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * Leaves a project shared to this user by someone else; the project is passed in directly
	 * instead of being read from the list position.
	 */
	public void removeCurrentSharedProject(final RemoteProject project) {
		final RemoveCollaboratedShareData[] params = new RemoveCollaboratedShareData[1];
		params[0] = new RemoveCollaboratedShareData();
		params[0].project = project.getId();
		showWait(R.string.dialogEndShareProject);
		new RemoveCollaboratedShareRemoteTask(Remote.getInstance(getApplicationContext()))
				.start(params,
					new BaseAsyncCallback() {

						@Override
						public void onResult(final Object result, final Exception e) {
							onResult((StatusResult) result, e);
						}

						public void onResult(final StatusResult result, final Exception e) {
							dismissWait();
							if (e != null) {
								Toast.makeText(getApplicationContext(), getString(R.string.errorCouldntRemoveCollaboratedShare), Toast.LENGTH_SHORT)
										.show();
								return;
							}
							if (result.status == null) {
								Toast.makeText(RemoteProjectListActivity.this,
										R.string.errorCouldntRemoveCollaboratedShare,
										Toast.LENGTH_SHORT).show();
							} else if (result.status.equals(Constant.STATUS_OK)) {
								// Go-to keys are removed by name before the entry leaves the
								// adapter, while the project object is still at hand.
								removeGoToKeys(project.getName());
								arrayAdapter.remove(project);
							} else {
								if (result.status.equals(
										Constant.STATUS_ERROR_USER_NOT_LOGGED_IN)) {
									logger.warn("[renameProject] Session timed out.");
									finish();
								} else {
									Toast.makeText(RemoteProjectListActivity.this,
											R.string.errorCouldntRemoveCollaboratedShare,
											Toast.LENGTH_SHORT).show();
								}
							}
						}

					}
				);
	}


	@Override
	public void renameProject(final String projectNewName) {
		// Both name checks happen before the request: invalid names get the same toast as project
		// creation and no task is started.
		if (Validator.isValidProjectName(projectNewName)) {
			final ListView lvProjects = findViewById(R.id.lvProjects);
			final RemoteProject rp = (RemoteProject) lvProjects.getItemAtPosition(Global.projectlist_position);
			final RenameProjectData[] params = new RenameProjectData[1];
			params[0] = new RenameProjectData();
			params[0].id = rp.getId();
			params[0].name = projectNewName;
			showWait(R.string.dialogRenamingProject);
			new RenameProjectRemoteTask(Remote.getInstance(getApplicationContext())).start(params, new BaseAsyncCallback() {
				@Override
				public void onResult(final Object result, final Exception e) {
					onResult((StatusResult) result, e);
				}

				public void onResult(final StatusResult result, final Exception e) {
					dismissWait();
					if (e != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.errorNoInternetConnection), Toast.LENGTH_SHORT)
								.show();
						return;
					}
					if (result.status == null) {
						Toast.makeText(RemoteProjectListActivity.this, R.string.errorCouldntRenameProject, Toast.LENGTH_SHORT).show();
					} else if (result.status.equals(Constant.STATUS_OK)) {
						// Keys are renamed from the old name first, because rp.getName() changes
						// on the next line.
						renameGoToKeys(rp.getName(), projectNewName);
						rp.setName(projectNewName);
						// A new name can change alphabetical order, so the list is re-sorted and
						// redrawn.
						arrayAdapter.sort(new ProjectNameComparator());
						arrayAdapter.notifyDataSetChanged();
					} else if (result.status.equals(Constant.STATUS_PROJECT_INVALID_NAME)) {
						Toast.makeText(RemoteProjectListActivity.this,
								getString(R.string.invalidProjectNameTheProjectMustBeAtLeastCharactersLong, 2), Toast.LENGTH_SHORT)
								.show();
					} else if (result.status.equals(Constant.STATUS_PROJECT_EXISTS)) {
						Toast.makeText(RemoteProjectListActivity.this, R.string.projectWithNameAlreadyExists, Toast.LENGTH_SHORT)
								.show();
					} else if (result.status.equals(Constant.STATUS_SHARE_NOT_WRITABLE)) {
						Toast.makeText(RemoteProjectListActivity.this,
								R.string.errorCouldntModifyProject,
								Toast.LENGTH_SHORT).show();
					} else if (result.status.equals(Constant.STATUS_ERROR_USER_NOT_LOGGED_IN)) {
						logger.warn("[renameProject] Session timed out.");
						finish();
					}
				}
			});
		} else {
			Toast.makeText(this, getString(R.string.invalidProjectNameTheProjectMustBeAtLeastCharactersLong, 2), Toast.LENGTH_SHORT)
					.show();
		}
	}


	/**
	 * The shared list screen loads its contents through this task, so this subclass fills the list
	 * from the remote project list.
	 */
	@Override
	protected BaseAsyncTask<Void, Vector<ProjectBase>> getProjectListTask() {
		return new GetProjectListRemoteTask(getApplicationContext());
	}

	/**
	 * Tells the base class this list represents the remote place, using Constant.PLACE_REMOTE.
	 */
	@Override
	protected String getPlace() {
		return Constant.PLACE_REMOTE;
	}

	public void shareSelectedProjectTo(final String shareToUser, final boolean isReadOnly) {
		// Names shorter than 4 characters are dropped silently: "abc" starts no request and shows
		// no message.
		if (shareToUser.length() >= 4) {
			final ListView lvProjects = findViewById(R.id.lvProjects);
			final RemoteProject rp = (RemoteProject) lvProjects.getItemAtPosition(Global.projectlist_position);
			final AddShareData[] params = new AddShareData[1];
			params[0] = new AddShareData();
			params[0].username = shareToUser;
			params[0].project = rp.getId();
			params[0].isReadOnly = isReadOnly;
			showWait(R.string.dialogSharingProject);
			new AddShareRemoteTask(Remote.getInstance(getApplicationContext())).start(params, new BaseAsyncCallback() {
				@Override
				public void onResult(final Object result, final Exception e) {
					onResult((StatusResult) result, e);
				}

				public void onResult(final StatusResult result, final Exception e) {
					dismissWait();
					if (e != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.errorCouldntShareProject), Toast.LENGTH_SHORT)
								.show();
						return;
					}
					if (result.status == null) {
						Toast.makeText(RemoteProjectListActivity.this, R.string.errorCouldntShareProject, Toast.LENGTH_SHORT)
								.show();
					} else if (result.status.equals(Constant.STATUS_OK)) {
						Toast.makeText(RemoteProjectListActivity.this,
								getString(R.string.projectIsNowSharedTo, shareToUser),
								Toast.LENGTH_SHORT).show();
						// The project is marked Shared only when it was not already, so the list
						// redraws only when its label changes.
						final ProjectState state = rp.getProjectState();
						if (state != ProjectState.Shared) {
							rp.setProjectState(ProjectState.Shared);
							arrayAdapter.notifyDataSetChanged();
						}
					} else if (result.status.equals(Constant.STATUS_SHARE_USER_NOT_EXISTS)) {
						Toast.makeText(RemoteProjectListActivity.this, R.string.errorUserDoesntExist, Toast.LENGTH_SHORT)
								.show();
					} else if (result.status.equals(Constant.STATUS_SHARE_NOT_ALLOWED_YOURSELF)) {
						Toast.makeText(RemoteProjectListActivity.this, R.string.errorCantShareToYourself, Toast.LENGTH_SHORT)
								.show();
					} else if (result.status.equals(Constant.STATUS_SHARE_USER_ALREADY_AUTHORIZED)) {
						Toast.makeText(RemoteProjectListActivity.this, R.string.errorUserIsAlreadyCollaborator, Toast.LENGTH_SHORT)
								.show();
					} else if (result.status.equals(Constant.STATUS_SHARE_MAX_EXCEEDED)) {
						Toast.makeText(RemoteProjectListActivity.this, R.string.errorMaximumCollaborationsReached, Toast.LENGTH_LONG)
								.show();
					} else if (result.status.equals(Constant.STATUS_ERROR_USER_NOT_LOGGED_IN)) {
						logger.warn("[shareSelectedProjectTo] Session timed out.");
						finish();
					} else {
						Toast.makeText(RemoteProjectListActivity.this, R.string.errorCouldntShareProject, Toast.LENGTH_SHORT)
								.show();
					}
				}

			});
		}
	}


	/**
	 * which is an index into collaborators, so the list must hold the entries the user chose from;
	 * no wait dialog is shown before this request.
	 */
	public void unshareSelectedProjectFrom(final int which) {
		final ListView lvProjects = findViewById(R.id.lvProjects);
		final RemoteProject rp = (RemoteProject) lvProjects.getItemAtPosition(Global.projectlist_position);
		final RemoveOwnedShareData[] params = new RemoveOwnedShareData[1];
		params[0] = new RemoveOwnedShareData();
		params[0].project = rp.getId();
		// The collaborator id is sent; the name at the same index is read again in the callback
		// for the success message.
		params[0].collaborator = collaborators.get(which).getId();
		new RemoveOwnedShareRemoteTask(Remote.getInstance(getApplicationContext())).start(params, new BaseAsyncCallback() {
			@Override
			public void onResult(final Object result, final Exception e) {
				onResult((StatusResult) result, e);
			}

			public void onResult(final StatusResult result, final Exception e) {
				dismissWait();
				if (e != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.errorCouldntUnshareProject), Toast.LENGTH_SHORT)
							.show();
					return;
				}
				if (result.status == null) {
					Toast.makeText(RemoteProjectListActivity.this, R.string.errorCouldntUnshareProject, Toast.LENGTH_SHORT)
							.show();
				} else if (result.status.equals(Constant.STATUS_OK)) {
					Toast.makeText(RemoteProjectListActivity.this,
							getString(R.string.projectIsNotSharedToAnymore, collaborators.get(which).getName()),
							Toast.LENGTH_SHORT).show();
					// The share index goes back to the first collaborator after a successful
					// removal.
					setCurrentShareIndex(0);
					// The local collaborators list is not changed here, so a size of 1 means the
					// removed collaborator was the last one and the project is marked NotShared.
					if (collaborators.size() == 1) {
						rp.setProjectState(ProjectState.NotShared);
						arrayAdapter.notifyDataSetChanged();
					}
				} else if (result.status.equals(Constant.STATUS_ERROR_USER_NOT_LOGGED_IN)) {
					logger.warn("[unshareSelectedProjectFrom] Session timed out.");
					finish();
				} else {
					Toast.makeText(RemoteProjectListActivity.this, R.string.errorCouldntUnshareProject, Toast.LENGTH_SHORT)
							.show();
				}
			}

		});
	}


	/**
	 * Replaces the list reference itself; later unshare calls index into whatever list was set
	 * last.
	 */
	public void setCollaborators(final ArrayList<ShareData> collaborators) {
		this.collaborators = collaborators;
	}


	public ArrayList<ShareData> getCollaborators() {
		return collaborators;
	}


	/**
	 * Returns null when no list view is found; otherwise the row at Global.projectlist_position,
	 * cast to RemoteProject.
	 */
	public RemoteProject getSelectedProject() {
		final ListView lvProjects = findViewById(R.id.lvProjects);
		if (lvProjects == null) {
			return null;
		}
		return (RemoteProject) lvProjects.getItemAtPosition(Global.projectlist_position);
	}


	/**
	 * The ownership flag is passed to the dialog as the argument "isUserOwner".
	 */
	private void showProjectHandleDialog(final boolean isUserOwner) {
		final DialogProjectHandleCloud dlg = new DialogProjectHandleCloud();
		final Bundle args = new Bundle();
		args.putBoolean("isUserOwner", isUserOwner);
		dlg.setArguments(args);
		tryShowDialog(dlg, "DialogProjectHandleCloud");
	}

	private void showCopyProjectToCloudModeDialog(final String[] projectNameList) {
		// With no local projects the import dialog is not shown and the user gets no message.
		if (projectNameList.length == 0) return;
		final DialogCopyProjectToCloudMode dlg = new DialogCopyProjectToCloudMode();
		final Bundle args = new Bundle();
		args.putStringArray("projects", projectNameList);
		dlg.setArguments(args);
		tryShowDialog(dlg, "DialogCopyProjectToCloudMode");
	}

	/**
	 * Maps the status of a copy-to-local request to toasts; both a null status and any unknown
	 * status give the generic copy error.
	 */
	@Override
	public void handleCopyToLocalMode(StatusResult result) {
		if (result.status == null) {
			Toast.makeText(this, R.string.copyToLocalModeError, Toast.LENGTH_SHORT).show();
		} else if (result.status.equals(Constant.STATUS_OK)) {
			Toast.makeText(this, R.string.copyToLocalModeSuccess, Toast.LENGTH_SHORT).show();
		} else if (result.status.equals(Constant.STATUS_NO_INTERNET_CONNECTION)) {
			Toast.makeText(this, R.string.errorNoInternetConnection, Toast.LENGTH_SHORT).show();
		} else if (result.status.equals(Constant.STATUS_PROJECT_EXISTS)) {
			Toast.makeText(this, R.string.copyToLocalModeProjectAlreadyExists, Toast.LENGTH_SHORT).show();
		} else if (result.status.equals(Constant.STATUS_ZIP_PROCESSING)) {
			Toast.makeText(this, R.string.copyToLocalModeProjectAlreadyStarted, Toast.LENGTH_SHORT).show();
		} else if (result.status.equals(Constant.STATUS_ERROR_USER_NOT_LOGGED_IN)) {
			logger.warn("[handleCopyToLocalMode] Session timed out.");
			finish();
		} else {
			Toast.makeText(this, R.string.copyToLocalModeError, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void handleRemoveRemoteProject(final StatusResult result) {
		// Unlike the other handlers, a null result is also accepted here and reported as a removal
		// failure.
		if (result == null || result.status == null) {
			Toast.makeText(this, R.string.errorCouldntRemoveProject, Toast.LENGTH_SHORT).show();
		} else if (result.status.equals(Constant.STATUS_OK)) {
			final ListView lvProjects = findViewById(R.id.lvProjects);
			// The row is looked up again at result time, so Global.projectlist_position must not
			// have moved since removeCurrentProject started.
			final RemoteProject rp = (RemoteProject) lvProjects.getItemAtPosition(Global.projectlist_position);
			arrayAdapter.remove(rp);
		} else if (result.status.equals(Constant.STATUS_SHARE_NOT_WRITABLE)) {
			Toast.makeText(this, R.string.errorCouldntModifyProject, Toast.LENGTH_SHORT).show();
		} else if (result.status.equals(Constant.STATUS_ERROR_USER_NOT_LOGGED_IN)) {
			logger.warn("[handleRemoveRemoteProject] Session timed out.");
			finish();
		} else {
			Toast.makeText(this, R.string.errorCouldntRemoveProject, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Read by code outside this class that works with collaborators, together with
	 * getCollaborators.
	 */
	public int getCurrentShareIndex() {
		return currentShareIndex;
	}

	public void setCurrentShareIndex(final int currentShareIndex) {
		this.currentShareIndex = currentShareIndex;
	}

	/**
	 * Bundle keys for saved state, assigned once in the constructor.
	 */
	private final String STATE_SHARE_DATA;
	private final String STATE_SHARE_INDEX;
	private final String STATE_IS_USER_OWNER;


}
