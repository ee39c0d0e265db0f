/*
 * Lets the user see and change the stored Git username and password, and start removing Git from a
 * project. The fields are filled from GitUtility's saved credentials. Save builds a new
 * GitCredentials from the current field text, and the remove button opens DialogGitRemoveGit with
 * the project string from the launching intent.
 */
package dorberix.verbtex.frontend;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;

import dorberix.verbtex.R;
import dorberix.verbtex.common.logger.ILogger;
import dorberix.verbtex.common.logger.LogManager;
import dorberix.verbtex.frontend.dialog.DialogGitRemoveGit;
import dorberix.verbtex.service.GitCredentials;
import dorberix.verbtex.service.GitUtility;

public class GitSettingsActivity extends BaseActivity {
    private final static ILogger logger = LogManager.getLogger();

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView(R.layout.activity_git_settings);

        initToolbar(true);

        EditText usernameTextField = findViewById(R.id.tfUsername);
        EditText passwordTextField = findViewById(R.id.tfPassword);

        GitCredentials credentials = GitUtility.getCredentials(this.getApplicationContext());
        // With no saved credentials, both fields keep the contents the layout gives them.
        if (credentials != null) {
            usernameTextField.setText(credentials.getUsername());
            passwordTextField.setText(credentials.getPassword());
        }

        Button saveButton = findViewById(R.id.btnSave);
        // Saving takes the field text as it is, empty strings included, and replaces the stored
        // credentials.
        saveButton.setOnClickListener(view -> {
            String username = usernameTextField.getText().toString();
            String password = passwordTextField.getText().toString();
            GitCredentials  cred = new GitCredentials(username, password);
            GitUtility.setCredentials(cred, this.getApplicationContext());
        });

        Button btnRemoveGit = findViewById(R.id.btnRemoveGit);
        btnRemoveGit.setOnClickListener(view -> {
            DialogGitRemoveGit dialog = new DialogGitRemoveGit();

            Bundle arguments = new Bundle();
            // The project extra is passed on unchanged, even when it is null, for the dialog to
            // act on.
            arguments.putString("project",getIntent().getStringExtra("project"));
            dialog.setArguments(arguments);

            dialog.show(this.getSupportFragmentManager(), "dialogGitRemoveGit");
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Tapping the home arrow in the toolbar runs the same path as the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
