/* Stand-in for PJSIP's pjsua2 Java binding (org.pjsip.pjsua2), a native SIP stack that no registry here serves. */
package org.pjsip.pjsua2;

public class LogConfig {
  /** pjlib's default: sender, time, microseconds, newline, space, thread switch, indent. */
  static final long SENDER = 64;
  long level = 5;
  long consoleLevel = 4;
  LogWriter writer;
  private long decor = 16 | 32 | SENDER | 128 | 512 | 8192 | 16384;

  public void setLevel(long level) {
    this.level = level;
  }

  public void setConsoleLevel(long consoleLevel) {
    this.consoleLevel = consoleLevel;
  }

  public void setWriter(LogWriter writer) {
    this.writer = writer;
  }

  public long getDecor() {
    return decor;
  }

  public void setDecor(long decor) {
    this.decor = decor;
  }
}
