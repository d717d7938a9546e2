package app.feature;

import android.content.Context;

import com.dormedex.common.db.AsyncDbController;
import com.dormedex.imakonyv.R;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public abstract class FeatureInstaller extends FeatureManager {
  /**
   * Weak references let callbacks be collected without removeListener. Cleared entries are pruned
   * whenever the set is walked.
   */
  protected Set<WeakReference<InstallCallback>> listeners = new LinkedHashSet<WeakReference<InstallCallback>>();

  public FeatureInstaller(Context context) {
    super(context);
  }

  // Names of installations that are currently pending.
  protected static Set<String> pendingNames = new LinkedHashSet<String>(10);

  /**
   * @param packageName Name to check if pending or not
   * @return true if pending, otherwise false
   */
  public static boolean isPending(String packageName) {
    return pendingNames.contains(packageName);
  }

  /**
   * Remove a name from the pending set.
   */
  protected static Object removePending(String packageName) {
    return pendingNames.remove(packageName);
  }

  /**
   * Process the installation for the given feature and argument.
   *
   * @param arg . Corresponds to the Object arg given to {@link #install(String, Object)}.
   */
  abstract public void performInstall(final Feature feature, Object arg);

  /**
   * Duplicates are detected with equals, not identity.
   */
  public void addListener(InstallCallback listener) {
    // Prevent adding the same listener twice.
    for (Iterator<WeakReference<InstallCallback>> it = listeners.iterator(); it.hasNext();) {
      WeakReference<InstallCallback> weakRef = it.next();
      InstallCallback value = weakRef.get();
      if (value == null) {
        it.remove();
      } else {
        if (value.equals(listener)) {
          return;
        }
      }
    }

    WeakReference<InstallCallback> weakRef = new WeakReference<InstallCallback>(listener);
    listeners.add(weakRef);
  }

  /**
   * Listeners are called in registration order, since the set is a LinkedHashSet.
   */
  protected void notifyListeners(String arg, InstallCallback.Status state, int progress, String msg,
                                 boolean allowUpdate) {
    for (Iterator<WeakReference<InstallCallback>> it = listeners.iterator(); it.hasNext();) {
      WeakReference<InstallCallback> weakRef = it.next();
      InstallCallback callback = weakRef.get();
      if (callback == null) {
        it.remove();
      } else {
        callback.dispatch(arg, state, progress);
      }
    }
  }

  /**
   * Marks the installation as queued and performs it asynchronously using the given argument as input.
   *
   * @param name Feature Id
   * @param arg  Argument passed on to {@link #performInstall(Feature, Object)}.
   */
  public void install(String name, Object arg) {
    // arg must not be null, because its text fills the progress message.
    String msg = context.getResources().getString(R.string.install_ongoing, arg.toString());
    pendingNames.add(name);
    notifyListeners(name, InstallCallback.Status.QUEUED, 0, msg, true);

    // Looked up before the async hop, so performInstall gets null if the name is unknown.
    final Feature feature = getFeature(name);

    ((AsyncDbController) getManager()).execute(new Runnable() {
      @Override
      public void run() {
        performInstall(feature, arg);
      }
    });
  }

  public void removeListener(InstallCallback listener) {
    for (Iterator<WeakReference<InstallCallback>> it = listeners.iterator(); it.hasNext();) {
      WeakReference<InstallCallback> weakRef = it.next();
      InstallCallback value = weakRef.get();
      // Removes every entry equal to listener, plus any whose referent was collected.
      if ((value == null) || value.equals(listener)) {
        it.remove();
      }
    }
  }

  @Deprecated
  public boolean isFeatureActive(String key) {
    Feature feature = features.get(key);
    return (feature != null) && feature.isActive();
  }
}
