/*
 * Runs the Play Games recall and save flows and hands their outcome to a caller's callback on the
 * UI thread. Each of those calls ties a cancellation token source to the activity and ends the
 * task chain with a CallbackWrapper, which turns the finished task into a Result and drops the
 * callback if the activity is destroyed first. restoreToken instead takes an already recalled
 * token, stores it as the local auth token, and starts a login again when
 * GGPlatform.getLastLoginSession returns true.
 */
package com.zalsabex.sdk.pgs;

import android.app.Activity;

import bolts.Continuation;
import bolts.Task;

import com.zalsabex.sdk.GGLoginSession;
import com.zalsabex.sdk.GGPlatform;
import com.zalsabex.sdk.cache.SharedPrefStorage;
import com.zalsabex.sdk.data.AuthToken;
import com.zalsabex.sdk.data.TokenProvider;
import com.zalsabex.sdk.helper.ActivityCancellationTokenSource;
import com.zalsabex.sdk.helper.ActivityUtil;
import com.zalsabex.sdk.helper.BBLogger;
import com.zalsabex.sdk.helper.Helper;
import com.zalsabex.sdk.networking.model.RecallToken;
import com.zalsabex.sdk.networking.model.RecallTokenResponse;
import com.zalsabex.sdk.networking.model.SaveTokenResponse;
import com.ixtefen.android.model.Result;
import com.ixtefen.pay.android.GGErrorCode;

public final class PlayGamesService {

  /**
   * Final continuation of each flow; it holds the activity lifecycle monitor and the cancellation
   * token source and releases both once it has delivered a result.
   */
  private static class CallbackWrapper<T> implements Continuation<T, Void> {

    private ActivityCancellationTokenSource activityCancellationTokenSource;
    private ActivityUtil.ActivityLifecycleMonitor activityLifecycleMonitor;
    private GGPlatform.Callback<Result<T>> callback;

    public CallbackWrapper(Activity activity,
                           GGPlatform.Callback<Result<T>> callback,
                           ActivityCancellationTokenSource activityCancellationTokenSource) {
      this.callback = callback;
      this.activityCancellationTokenSource = activityCancellationTokenSource;
      // Clearing the callback on destroy means a task that finishes after the activity is gone
      // delivers nothing.
      activityLifecycleMonitor = ActivityUtil.doOnDestroy(activity, () -> {
        CallbackWrapper.this.callback = null;
      });
    }

    @Override
    public Void then(Task<T> task) {
      GGPlatform.Callback<Result<T>> callback = this.callback;
      // The callback was cleared by the destroy hook, so the result is discarded and nothing below
      // runs.
      if (callback == null) {
        return null;
      }
      Result<T> result;
      if (task.isFaulted()) {
        Exception error = task.getError();
        BBLogger.d(error != null ? error.getMessage() : "Unknown error occurred");
        // Every fault, whether from sign-in, the Recall client or the backend call, is reported
        // with the USER_CANCELLED code, and the original exception travels with it.
        result = Result.failure(
          GGErrorCode.USER_CANCELLED,
          error != null ? error : new Exception("Unknown error occurred"));
      } else {
        result = Result.success(task.getResult());
      }
      callback.onPluginResult(result);

      // Released only after the callback has run, then set to null so the wrapper keeps no
      // reference to them.
      activityLifecycleMonitor.tryRelease();
      activityLifecycleMonitor = null;
      activityCancellationTokenSource.tryRelease();
      activityCancellationTokenSource = null;
      return null;
    }
  }

  private PlayGamesService() {
  }

  public static void recall(Activity activity,
                            GGPlatform.Callback<Result<RecallTokenResponse>> callback) {
    ActivityCancellationTokenSource activityCancellationTokenSource =
      ActivityCancellationTokenSource.of(activity);

    // The continuation runs on the UI thread whether the chain succeeded or faulted, so the
    // callback is always invoked there unless the activity was destroyed.
    PgsController.recallToken(activity, activityCancellationTokenSource.getToken())
      .continueWith(new CallbackWrapper<>(activity, callback, activityCancellationTokenSource),
        Task.UI_THREAD_EXECUTOR);
  }

  public static void restoreToken(Activity activity, RecallToken recallToken,
                                  GGLoginSession.SessionCallback callback) {
    AuthToken authToken = new AuthToken(recallToken.getAccessToken(),
      TokenProvider.getTokenProviderFromPlatform(recallToken.getPlatform()),
      recallToken.getPlatform());
    authToken.setOpenId(recallToken.getOpenId());
    // setExpiryTimestamp takes an int, so the expiry time is narrowed by a cast.
    authToken.setExpiryTimestamp((int) recallToken.getExpiryTime());
    authToken.setLastInspectTime(Helper.getTimeNow());

    // Save new token into storage
    SharedPrefStorage storage = new SharedPrefStorage(GGPlatform.getApplicationContext());
    // The token is stored whether or not the login below is started.
    storage.putToken(authToken);

    // Login starts only when getLastLoginSession returns true for this activity; otherwise the
    // callback is never called.
    if (GGPlatform.getLastLoginSession(activity)) {
      GGPlatform.login(activity, callback);
    }
  }

  public static void save(Activity activity,
                          GGPlatform.Callback<Result<SaveTokenResponse>> callback) {
    ActivityCancellationTokenSource activityCancellationTokenSource
      = ActivityCancellationTokenSource.of(activity);

    PgsController.saveToken(activity, activityCancellationTokenSource.getToken())
      .continueWith(new CallbackWrapper<>(activity, callback, activityCancellationTokenSource),
        Task.UI_THREAD_EXECUTOR);
  }
}
