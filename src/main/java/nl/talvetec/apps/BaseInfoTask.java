package nl.talvetec.apps;

import android.os.AsyncTask;

/**
 * Base of the background tasks that read the information shown in a screen's track info dialog.
 * A screen holds its running lookup as a BaseInfoTask, whatever kind it is, so it can cancel it
 * when the progress dialog is cancelled or the screen goes away. A cancelled task reports
 * nothing.
 */
abstract class BaseInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
