package io.flutter.plugins.firebase.messaging;

/** Whether the background handler starts, from its callback handle and the manifest switch. */
final class BackgroundHandlerStartDecision {
  enum Action {
    /** The manifest turns the background handler off. */
    DISABLED,
    /** No callback handle is stored: there is nothing to start. */
    NO_HANDLE,
    START
  }

  private BackgroundHandlerStartDecision() {}

  /** Only an explicit false disables; an absent value (null) does not. */
  static Action decide(long callbackHandle, Boolean manifestEnabled) {
    if (Boolean.FALSE.equals(manifestEnabled)) return Action.DISABLED;
    if (callbackHandle == 0L) return Action.NO_HANDLE;
    return Action.START;
  }

  /** A manifest value as TRUE or FALSE: a boolean, or the strings "true" and "false"; else null. */
  static Boolean manifestValue(Object value) {
    if (value instanceof Boolean) return (Boolean) value;
    if ("true".equals(value)) return Boolean.TRUE;
    if ("false".equals(value)) return Boolean.FALSE;
    return null;
  }
}
