/*
 * Delivers install events to a callback through a supplied Handler when called off the main
 * thread, and directly when already on it. Only the finished, uninstall-finished and in-progress
 * statuses reach a callback; QUEUED, IDLE, PROCESSED and FAILED are dropped.
 */
package app.feature;

import android.os.Handler;
import android.os.Looper;

public abstract class InstallCallback {
  /**
   * Receives the posted callbacks when dispatch runs off the main thread.
   */
  private final Handler handler;

  public InstallCallback(Handler handler) {
    this.handler = handler;
  }

  /**
   * True on the thread of the main looper.
   */
  public static boolean isOnMainThread() {
    return Looper.myLooper() == Looper.getMainLooper();
  }

  public abstract void onInstallFinished(String packageName);

  public abstract void onInstallProgress(String packageName, int progress);

  /**
   * For example, a progress event of 40 raised on a worker thread is posted as
   * onInstallProgress(name, 40), while the same call on the main thread runs it before dispatch
   * returns.
   */
  public void dispatch(final String packageName, final Status installStatus, final int progress) {
    if (!isOnMainThread()) {
      switch (installStatus) {
        case INSTALL_FINISHED:
          handler.post(new Runnable() {
            @Override
            public void run() {
              onInstallFinished(packageName);
            }
          });

          break;
        case UNINSTALL_FINISHED:
          handler.post(new Runnable() {
            @Override
            public void run() {
              onUninstallFinished(packageName);
            }
          });

          break;
        case INSTALL_IN_PROGRESS:
          handler.post(new Runnable() {
            @Override
            public void run() {
              onInstallProgress(packageName, progress);
            }
          });
          break;
      }
    } else {
      switch (installStatus) {
        case INSTALL_FINISHED:
          onInstallFinished(packageName);
          break;
        case UNINSTALL_FINISHED:
          onUninstallFinished(packageName);
          break;
        case INSTALL_IN_PROGRESS:
          onInstallProgress(packageName, progress);
          break;
        default:
          // empty on purpose, not relevant
      }
    }
  }

  public abstract void onUninstallFinished(String packageName);

  public enum Status {
    IDLE, QUEUED, PROCESSED, INSTALL_IN_PROGRESS, INSTALL_FINISHED, UNINSTALL_FINISHED, FAILED
  }
}
