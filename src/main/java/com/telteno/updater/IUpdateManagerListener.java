package com.telteno.updater;

/**
 * Interface that provides update events to listeners.
 */
public interface IUpdateManagerListener {

  /**
   * Called when MSP provides information about update.
   * 
   * @param info update information
   */
  void onUpdateInfoReceived(int updateId, UpdateInfoParameters info);

  /**
   * Update progress event
   */
  void onUpdateProgress(UpdateProgressInfo info);

  /**
   * Called when update is finished.
   */
  void onUpdateFinished(int updateId);

  /**
   * Called when update request fails.
   */
  void onUpdateFailed(int updateId);

  /**
   * Called when update process is about to start.
   */
  void onUpdateStarted(int updateId);

}
