/* Stand-in for PJSIP's pjsua2 Java binding (org.pjsip.pjsua2), a native SIP stack that no registry here serves. */
package org.pjsip.pjsua2;

public class MediaConfig {
  private long clockRate = 16000;
  private long sndClockRate;
  private long channelCount = 1;
  private boolean hasIoqueue = true;
  private long maxMediaPorts = 32;

  public void setClockRate(long clockRate) {
    this.clockRate = clockRate;
  }

  public void setSndClockRate(long sndClockRate) {
    this.sndClockRate = sndClockRate;
  }

  public void setChannelCount(long channelCount) {
    this.channelCount = channelCount;
  }

  public void setHasIoqueue(boolean hasIoqueue) {
    this.hasIoqueue = hasIoqueue;
  }

  public void setMaxMediaPorts(long maxMediaPorts) {
    this.maxMediaPorts = maxMediaPorts;
  }
}
