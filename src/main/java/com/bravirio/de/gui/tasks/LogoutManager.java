/*
 * Singleton guard around AccountLoadTask. A task starts only when state is FINISH and the default
 * preferences hold REGISTERED as true; state then becomes START.
 */
package com.bravirio.de.gui.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.bravirio.de.tasks2.AccountLoadTask;

public class LogoutManager {
  private LogoutManager() {}

  public static LogoutManager getInstance() {
    return Holder.INSTANCE;
  }

  private static class Holder {
    public static final LogoutManager INSTANCE = new LogoutManager();
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    throw new CloneNotSupportedException();
  }

  public enum State {
    START, FINISH
  }

  public State state = State.FINISH;

  /**
   * Returns false, starting nothing, when a task is already running or the account is not
   * registered.
   */
  public boolean startLogout(Context context){
    LogoutManager manager = Holder.INSTANCE;
    if(manager.state == State.FINISH && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("REGISTERED", false)) {
      manager.state = State.START;
      AsyncTask<Void, ?, Boolean> task = new AccountLoadTask(context);
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      return true;
    }
    return false;
  }
}
