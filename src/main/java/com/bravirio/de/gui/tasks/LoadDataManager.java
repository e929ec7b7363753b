package com.bravirio.de.gui.tasks;

import android.content.Context;
import android.os.AsyncTask;

public class LoadDataManager {
  private LoadDataManager() {}

  /**
   * Holder is initialized on first access, and class loading makes that creation happen only once.
   */
  public static LoadDataManager getInstance() {
    return Holder.INSTANCE;
  }

  static class Holder {
    public static final LoadDataManager INSTANCE = new LoadDataManager();
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    // Refusing clones keeps this the only instance.
    throw new CloneNotSupportedException();
  }

  public static final int INITIAL = 0;
  public enum State {
    START, FINISH
  }

  /**
   * When state = State.START, a LoadData task is going on,
   * only when state = State.FINISH, a new LoadData task can be started.
   **/
  public State state = State.FINISH;


  public void startLoadData(Context context){
    LoadDataManager manager = Holder.INSTANCE;
    // Starts a load only when no other is running. The LoadData task itself sets FINISH again at
    // its end.
    if(manager.state == State.FINISH) {
      manager.state = State.START;
      AsyncTask<Void, Integer, Void> task = new LoadData(context);
      task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
  }
}
