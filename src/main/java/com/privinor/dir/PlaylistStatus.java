/*
 * Lists the manager's statuses grouped by step, loading, expanding and saving, each with a working
 * value and its outcomes, and, for the first two, a cancelled value.
 */
package com.privinor.dir;

/**
 * The statuses the playlist manager goes through. Their names are stored in shared preferences and
 * sent in broadcasts, so renaming one makes stored values unreadable.
 */
public enum PlaylistStatus
{
  UNKNOWN,
  LOADING,
  FRESH,
  STALE,
  NOT_FOUND,
  ERROR_LOADING,
  CANCELLED_LOADING,
  EXPANDING,
  EXPANDED,
  ERROR_EXPANDING,
  CANCELLED_EXPANDING,
  SAVING,
  SAVED,
  ERROR_SAVING
}
