/* Stand-in for PJSIP's pjsua2 Java binding (org.pjsip.pjsua2), a native SIP stack that no registry here serves. */
package org.pjsip.pjsua2;

/**
 * The sound device is port 0 of the conference bridge, so capture and playback are the same
 * port: its tx level is the microphone level and its rx level the speaker level.
 */
public class AudDevManager {
  final AudioMedia device = new AudioMedia();
  private final Endpoint endpoint;
  private long ecTailMs;
  private long ecOptions;

  AudDevManager(Endpoint endpoint) {
    this.endpoint = endpoint;
  }

  public AudioMedia getCaptureDevMedia() throws Exception {
    endpoint.require(Endpoint.INITIALIZED, "getCaptureDevMedia");
    return device;
  }

  public AudioMedia getPlaybackDevMedia() throws Exception {
    endpoint.require(Endpoint.INITIALIZED, "getPlaybackDevMedia");
    return device;
  }

  /** A tail of 0 turns echo cancellation off. */
  public void setEcOptions(long tailMs, long options) throws Exception {
    endpoint.require(Endpoint.INITIALIZED, "setEcOptions");
    ecTailMs = tailMs;
    ecOptions = options;
    endpoint.log(4, "AudDevManager", tailMs == 0 ? "Echo canceller disabled" : "Echo canceller tail " + tailMs + " ms");
  }
}
