/*
 * Gates LogInFragment.loadingUserPhoto behind the external storage read and write permissions. If
 * they are held, it calls through at once. Otherwise it shows the fragment's rationale first or
 * asks the system directly. onRequestPermissionsResult then resumes the call once every permission
 * is granted.
 */
package co.priveza.android.brewguide.fragment;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class LogInFragmentPermissionsDispatcher {
  /**
   * The request code is passed to requestPermissions and matched again in
   * onRequestPermissionsResult; both sides must use the same value.
   */
  private static final int REQUEST_LOADINGUSERPHOTO = 0;

  private static final String[] PERMISSION_LOADINGUSERPHOTO = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

  private LogInFragmentPermissionsDispatcher() {
  }

  static void loadingUserPhotoWithPermissionCheck(@NonNull LogInFragment target) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_LOADINGUSERPHOTO)) {
      target.loadingUserPhoto();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_LOADINGUSERPHOTO)) {
        target.onShowRationale(new LogInFragmentLoadingUserPhotoPermissionRequest(target));
      } else {
        target.requestPermissions(PERMISSION_LOADINGUSERPHOTO, REQUEST_LOADINGUSERPHOTO);
      }
    }
  }

  static void onRequestPermissionsResult(@NonNull LogInFragment target, int requestCode,
      @NonNull int[] grantResults) {
    switch (requestCode) {
      case REQUEST_LOADINGUSERPHOTO:
      // verifyPermissions needs every entry in grantResults to be granted; a partial grant or an
      // empty array leaves log-in unstarted.
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.loadingUserPhoto();
      }
      break;
      default:
      break;
    }
  }

  private static final class LogInFragmentLoadingUserPhotoPermissionRequest implements PermissionRequest {
    /**
     * Held weakly so a pending rationale dialog does not keep a destroyed fragment alive.
     */
    private final WeakReference<LogInFragment> weakTarget;

    private LogInFragmentLoadingUserPhotoPermissionRequest(LogInFragment target) {
      this.weakTarget = new WeakReference<LogInFragment>(target);
    }

    @Override
    public void proceed() {
      LogInFragment target = weakTarget.get();
      // If the fragment has been collected, the request is dropped silently.
      if (target == null) return;
      target.requestPermissions(PERMISSION_LOADINGUSERPHOTO, REQUEST_LOADINGUSERPHOTO);
    }

    @Override
    public void cancel() {
    }
  }
}
