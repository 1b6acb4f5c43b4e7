package app.wifi.main;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends packetSize-byte datagrams to address:port back to back until stopRequested. The speed is
 * measured in windows of expectedInterval ms: totalBytes and packetCount count what the current
 * window sent, and the speed of each finished window is kept in bytes per ms (kB/s).
 */
public class SpeedTestThread extends Thread {

	public volatile boolean running        = false;
	public volatile boolean stopRequested  = false;
	public long totalBytes                 = 0;
	public long startTime                  = 0;
	public long lastTime                   = 0;
	public long packetCount                = 0;
	public InetAddress address;
	public int port;
	public int packetSize;
	public long expectedInterval;
	public boolean sendAnonData            = false;
	/**
	 * The last finished window's speed in bytes per ms; -1 until a window is over.
	 */
	public volatile long lastSpeed         = -1;

	@Override
	public void run() {
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			DatagramPacket packet = new DatagramPacket(new byte[packetSize], packetSize, address, port);

			running = true;
			startTime = System.currentTimeMillis();

			while (!stopRequested) {
				socket.send(packet);
				totalBytes += packetSize;
				packetCount++;
				lastTime = System.currentTimeMillis();

				if (lastTime - startTime >= expectedInterval) {
					lastSpeed = totalBytes / (lastTime - startTime);
					totalBytes = 0;
					packetCount = 0;
					startTime = lastTime;
				}
			}
		} catch (IOException e) {
		} finally {
			running = false;
			if (socket != null) {
				socket.close();
			}
		}
	}
}
