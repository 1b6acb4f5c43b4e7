/*
 * Runs SpeedTestThread against a receiving DatagramSocket on loopback. One test checks that
 * datagrams of packetSize bytes arrive, that stopRequested ends the thread and clears running, and
 * that no 60 s window completes. The other uses a 20 ms window, so a window finishes and gives a
 * positive speed.
 */
package app.wifi.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import org.junit.Test;

public class SpeedTestThreadTest {

	/**
	 * Packets are 1000 bytes and go to the receiver's port on the loopback address. The thread is
	 * already started when this returns.
	 */
	private static SpeedTestThread sendTo(DatagramSocket receiver, long interval) {
		SpeedTestThread thread = new SpeedTestThread();
		thread.address = InetAddress.getLoopbackAddress();
		thread.port = receiver.getLocalPort();
		thread.packetSize = 1000;
		thread.expectedInterval = interval;
		thread.start();
		return thread;
	}

	@Test
	public void sendsDatagramsUntilStopRequested() throws Exception {
		// Port 0 lets the system choose a free port. The one-second timeout is what ends the drain
		// loop below.
		try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			receiver.setSoTimeout(1000);
			SpeedTestThread thread = sendTo(receiver, 60000);
			DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
			long arrived = 0;
			for (; arrived < 100; arrived++) {
				receiver.receive(packet);
				assertEquals(1000, packet.getLength());
			}
			assertTrue(thread.running);

			thread.stopRequested = true;
			thread.join(5000);
			assertFalse(thread.isAlive());
			assertFalse(thread.running);

			try {
				while (true) {
					receiver.receive(packet);
					arrived++;
				}
			} catch (SocketTimeoutException drained) {
			}
			// Loopback drops what overflows the receiver's buffer, so no more can arrive than was sent.
			assertTrue(arrived <= thread.packetCount);
			// No 60 s window finished, so totalBytes and packetCount still count everything sent,
			// 1000 bytes per packet. lastSpeed keeps its initial -1.
			assertEquals(thread.packetCount * 1000, thread.totalBytes);
			assertEquals(-1, thread.lastSpeed);
		}
	}

	@Test
	public void finishedWindowGivesSpeed() throws Exception {
		try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			SpeedTestThread thread = sendTo(receiver, 20);
			// Polls for up to about 5 s until the first finished window sets lastSpeed.
			for (int i = 0; i < 100 && thread.lastSpeed <= 0; i++) {
				Thread.sleep(50);
			}
			thread.stopRequested = true;
			thread.join(5000);
			assertTrue(thread.lastSpeed > 0);
		}
	}
}
