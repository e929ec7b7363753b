/*
 * Measures network quality against ServerConfig.speedTestHost on a background thread: a single
 * ping for latency, then a timed HTTPS download of payloadKb kilobytes, then a timed upload of
 * those same downloaded bytes. Results go both to AppPreferences and, as raw double bits, to the
 * default shared preferences through one editor; the constructors zero them first, so a failed
 * step leaves 0 rather than a stale value. Each step catches its own exceptions, so a failure in
 * one does not stop the next. onPostExecute frees the buffer and, if a Handler was given, posts an
 * EventCode ordinal as the message.
 */
package com.bravirio.de.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.core.ServerConfig;
import com.bravirio.de.credit.CreditUrls;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class SpeedTestTask extends AsyncTask<Void, Integer, Boolean> {

	private final static String TAG = SpeedTestTask.class.getSimpleName();
	private final Context context;
	private final Handler handler;
	private final SharedPreferences.Editor prefsEditor;
	/**
	 * Holds the downloaded bytes so the upload step can reuse them as its payload; it is null
	 * again after onPostExecute.
	 */
	private ByteArrayOutputStream downloadBuffer;
	private final int payloadKb;

	public SpeedTestTask(Context context, Handler handler, int payloadKb) {
		this.context = context;
		this.handler = handler;
		this.payloadKb = payloadKb;

		this.prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		resetStats();
	}

	/**
	 * Variant without a Handler: the results are only stored, and onPostExecute posts no message.
	 */
	public SpeedTestTask(Context context, int payloadKb) {
		this.context = context;
		this.handler = null;
		this.payloadKb = payloadKb;

		this.prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		resetStats();
	}

	private void resetStats() {
		AppPreferences.setLatency(context, 0);
		AppPreferences.setDownloadSpeed(0);
		AppPreferences.setDownloadTime(0);
		AppPreferences.setUploadSpeed(0);
		AppPreferences.setUploadTime(0);

		prefsEditor.putLong("DOWNLOAD_SPEED", 0);
		prefsEditor.putLong("DOWNLOAD_TIME", 0);
		prefsEditor.putLong("UPLOAD_SPEED", 0);
		prefsEditor.putLong("UPLOAD_TIME", 0);
		prefsEditor.commit();
	}

	/**
	 * Converts the nanoseconds elapsed since start into seconds and megabits per second, rounded
	 * to four decimals: 1048576 bytes in 2 s give 1 MiB × 8 / 2 = 4.0. SharedPreferences has no
	 * double setter, so the values are stored as raw long bits and must be read back with
	 * Double.longBitsToDouble.
	 */
	private void recordTransfer(long start, long bytes, boolean download) {
		final long elapsed = System.nanoTime() - start;
		final double durationInSeconds = elapsed / (1000.0 * 1000.0 * 1000.0);
		final double speedInMbSeconds = (double) bytes / (1024 * 1024) * (double) 8 / durationInSeconds;
		final double speed = Math.round(speedInMbSeconds * (double) 10000) / (double) 10000;

		if (download) {
			// Store download stats
			prefsEditor.putLong("DOWNLOAD_SPEED", Double.doubleToRawLongBits(speed));
			prefsEditor.putLong("DOWNLOAD_TIME", Double.doubleToRawLongBits(durationInSeconds));
			prefsEditor.commit();
			AppPreferences.setDownloadSpeed(speed);
			AppPreferences.setDownloadTime(durationInSeconds);
		} else {
			// Store upload stats
			prefsEditor.putLong("UPLOAD_SPEED", Double.doubleToRawLongBits(speed));
			prefsEditor.putLong("UPLOAD_TIME", Double.doubleToRawLongBits(durationInSeconds));
			prefsEditor.commit();
			AppPreferences.setUploadSpeed(speed);
			AppPreferences.setUploadTime(durationInSeconds);
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {

		int latency = 0;
		long start, bytes;

		// Test latency
		try {
			start = System.nanoTime();
			// The port is cut off the host because ping takes a bare host name, so "host:443"
			// pings "host".
			Process proc = Runtime.getRuntime().exec("ping -c 1 " + ServerConfig.speedTestHost.split(":")[0]);
			try {
				int exitCode = proc.waitFor();
				// The time includes starting the ping process.
				long totalTimeInMilliSeconds = ((System.nanoTime() - start) / (1000 * 1000));

				// A non-zero exit, such as from an unreachable host, keeps latency at 0, so the
				// zero written by resetStats stays in place.
				if (exitCode == 0) {
					latency = (int) totalTimeInMilliSeconds;
				}
			} finally {
				proc.destroy();
				proc.getInputStream().close();
				proc.getErrorStream().close();
				proc.getOutputStream().close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		if (latency > 0) {
			// Store the ping result
			AppPreferences.setLatency(context, latency);
		}

		// Test download bandwidth
		try {
			start = System.nanoTime();

			CreditUrls.getScheme();
			// The length parameter is in bytes, so a payloadKb of 512 requests 524288 bytes.
			final String DOWNLOAD_URL = "https://" + ServerConfig.speedTestHost + "/speedtest/" + "down.php" + "?" + "length=" + (payloadKb * 1024);

			URL url = new URL(DOWNLOAD_URL);
			URLConnection connection = url.openConnection();
			InputStream input = null;
			try {
				input = connection.getInputStream();
				BufferedInputStream reader = new BufferedInputStream(input);
				downloadBuffer = new ByteArrayOutputStream();
				int currentRead = 0;
				byte[] data = new byte[4096];
				while ((currentRead = reader.read(data)) != -1) {
					downloadBuffer.write(data, 0, currentRead);
				}

				input.close();
				reader.close();
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (Exception ignored) {
					}
				}
				if (connection instanceof HttpURLConnection) {
					((HttpURLConnection) connection).disconnect();
				}
			}

			// The byte count is the size of what actually arrived, not the requested length.
			bytes = downloadBuffer.size();
			recordTransfer(start, bytes, true);

			start = System.nanoTime();

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			final double seconds = AppPreferences.getDownloadTime();
			Double.toString(AppPreferences.getDownloadSpeed());
			final int kb = downloadBuffer.size() / 1024;
		} catch (Exception e) {
		}

		// Now test upload bandwidth
		try {
			start = System.nanoTime();

			CreditUrls.getScheme();
			final String UPLOAD_URL = "https://" + ServerConfig.speedTestHost + "/speedtest/" + "up.php";
			URL url = new URL(UPLOAD_URL);

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			OutputStream out = null;
			try {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				// Chunked streaming sends the body as it is written instead of first buffering all
				// of it in memory, so the timing covers the actual transfer.
				conn.setChunkedStreamingMode(4096);
				out = conn.getOutputStream();
				// If the download failed before the buffer was created, this throws, the catch
				// below logs it, and the upload stats stay at 0.
				ByteArrayInputStream input = new ByteArrayInputStream(downloadBuffer.toByteArray());
				int currentRead = 0;
				bytes = 0;
				byte[] data = new byte[4096];
				while ((currentRead = input.read(data)) > 0) {
					out.write(data, 0, currentRead);
					bytes += currentRead;
				}

				out.flush();
				out.close();
				input.close();

				// Timing stops after the body is flushed and before the response code is read, so
				// the server's reply is not counted.
				recordTransfer(start, bytes, false);

				conn.getResponseCode();
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (Exception ignored) {
					}
				}
				conn.disconnect();
			}

			start = System.nanoTime();

		} catch (Exception e) {
			e.printStackTrace();
		}

		final double seconds = AppPreferences.getUploadTime();
		final double speed = AppPreferences.getUploadSpeed();
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);

		// Runs on the UI thread after doInBackground; dropping the buffer releases the downloaded
		// payload.
		downloadBuffer = null;
		if (handler != null) {
			if (result) {
				handler.sendMessage(handler.obtainMessage(EventCode.BANDWIDTH_TEST_OK.ordinal()));
			} else {
				handler.sendMessage(handler.obtainMessage(EventCode.BANDWIDTH_TEST_NOK.ordinal()));
			}
		}
	}
}
