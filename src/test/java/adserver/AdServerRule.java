/*
 * JUnit rule that gives each test a fresh local ad server on port 80, fed from stubs/adserver, and
 * makes Robolectric's media player treat the app's sound as playable. Tests may stop the server
 * early to check failure paths; stop only acts once, so after adds nothing. waitFor is the shared
 * polling helper for waiting on background work.
 */
package adserver;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs the ad-server stand-in on port 80 around each test, and lets the host play the app's sound.
 */
public class AdServerRule extends ExternalResource {

	public AdServer server;
	private boolean running;

	@Override
	protected void before() throws Exception {
		// Every media source reports a 1000 ms duration and a 0 ms preparation delay, so the app's
		// sound can be prepared and played.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		server = new AdServer(new File("stubs/adserver")).start(80);
		running = true;
	}

	public void stop() {
		// running stops a second call from stopping the server again when a test has already
		// called stop.
		if (running) {
			server.stop();
		}
		running = false;
	}

	@Override
	protected void after() {
		stop();
	}

	/** Runs the main looper, its clock too, until the condition holds, waiting for background work. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Runs at most 400 rounds, each advancing the main looper's clock by 25 ms and then
		// sleeping 25 ms of real time, so it gives up after about 10 seconds of each.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(25);
		}
		fail("timed out");
	}
}
