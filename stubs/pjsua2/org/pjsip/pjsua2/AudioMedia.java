/* Stand-in for PJSIP's pjsua2 Java binding (org.pjsip.pjsua2), a native SIP stack that no registry here serves. */
package org.pjsip.pjsua2;

import java.util.HashSet;
import java.util.Set;

/**
 * A port of the conference bridge. startTransmit connects this port to a sink, stopTransmit cuts
 * it; the levels scale what the port sends (tx) and receives (rx). A port that was removed (the
 * media of an ended call, the sound device of a destroyed endpoint) throws on every operation.
 */
public class AudioMedia extends Media {
  private final Set<AudioMedia> sinks = new HashSet<>();
  private float txLevel = 1.0f;
  private float rxLevel = 1.0f;
  private boolean removed;

  AudioMedia() {
  }

  public static AudioMedia typecastFromMedia(Media media) {
    return media instanceof AudioMedia ? (AudioMedia) media : null;
  }

  public void startTransmit(AudioMedia sink) throws Exception {
    check(sink);
    synchronized (this) {
      sinks.add(sink);
    }
  }

  public void stopTransmit(AudioMedia sink) throws Exception {
    check(sink);
    synchronized (this) {
      sinks.remove(sink);
    }
  }

  public synchronized void adjustTxLevel(float level) throws Exception {
    check(this);
    txLevel = level;
  }

  public synchronized void adjustRxLevel(float level) throws Exception {
    check(this);
    rxLevel = level;
  }

  /** Takes the port off the bridge; the bridge drops its connections from and to other. */
  synchronized void remove(AudioMedia other) {
    removed = true;
    sinks.clear();
    if (other != null) {
      synchronized (other) {
        other.sinks.remove(this);
      }
    }
  }

  private void check(AudioMedia sink) throws Exception {
    if (removed || sink == null || sink.removed) {
      throw new Exception("Invalid conference port (PJ_EINVAL)");
    }
  }
}
