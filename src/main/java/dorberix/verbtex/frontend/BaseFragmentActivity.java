package dorberix.verbtex.frontend;

/**
 * Base for activities that host fragment pages (tabs). It shares everything with BaseActivity:
 * theme, sync service binding, toolbar spinner and wait dialog.
 */
public abstract class BaseFragmentActivity extends BaseActivity {
}
