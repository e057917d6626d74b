/* Stand-in for the Bluetooth vehicle adapter (a device) and the car behind it, for runs under
   Robolectric; not the real adapter. */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shadow of BluetoothDevice: the bonded device "iVAG" hands out a socket served by a thread that
 * decodes the commbox packets (cmd, length high, length low, payload), acks settings with END and
 * answers bus frames as the simulated car: module 0x46 on TP2.0 holding a 32-byte coding, and the
 * engine 0x11 on K-line KWP2000. Nothing else answers. It parses the bytes itself.
 */
@Implements(BluetoothDevice.class)
public class VehicleAdapter extends ShadowBluetoothDevice {
	static Car car = new Car(true);

	/** (Re)creates the car, enables the adapter and bonds one device named "iVAG". */
	public static Car install(boolean withModule46) {
		car = new Car(withModule46);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName("iVAG");
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		return car;
	}

	@Implementation
	protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
		// The uuid argument is ignored: every call gets a new socket wired to the simulated car,
		// whereas Android's method returns a socket that finds the service for that UUID on the
		// remote device when it connects.
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		Link link = new Link(socket, car);
		// The socket shadow's JDK pipes fail once the thread that last used them has ended, and
		// the program reads and writes from several threads: both streams are replaced.
		ReflectionHelpers.setField(shadowOf(socket), "inputStream", link.toApp);
		shadowOf(socket).setOutputStream(link.fromApp.writer);
		Thread t = new Thread(link, "vehicle-adapter");
		t.setDaemon(true);
		t.start();
		return socket;
	}

	/** Bytes in one direction; any thread may read or write. */
	static class Pipe extends InputStream {
		final LinkedBlockingQueue<Integer> bytes = new LinkedBlockingQueue<Integer>();
		/**
		 * Writes here only add to the queue, so they never need a connected PipedInputStream and
		 * never block or throw, unlike java.io.PipedOutputStream, which throws IOException while
		 * no sink is connected.
		 */
		final PipedOutputStream writer = new PipedOutputStream() {
			public void write(int b) {
				bytes.add(b & 0xFF);
			}

			public void write(byte[] b, int off, int len) {
				for (int i = 0; i < len; i++) {
					write(b[off + i]);
				}
			}
		};

		/**
		 * Counts every byte already queued, while an InputStream may report less than it holds,
		 * since available() only promises what can be read without blocking.
		 */
		public int available() {
			return bytes.size();
		}

		public int read() {
			try {
				return bytes.take();
			} catch (InterruptedException e) {
				return -1;
			}
		}

		public int read(byte[] b, int off, int len) {
			int n = 0;
			do {
				b[off + n++] = (byte)read();
			} while (n < len && !bytes.isEmpty());
			return n;
		}
	}

	/** The adapter serving one socket. */
	static class Link implements Runnable {
		final BluetoothSocket socket;
		final Car car;
		final Pipe toApp = new Pipe();
		final Pipe fromApp = new Pipe();
		boolean wasConnected;
		int protocol;
		boolean pulse;
		// TP2.0: id the module sends on, its sequence counter, the message being received
		int moduleTx;
		int seq;
		List<Integer> msg = new ArrayList<Integer>();
		int msgLen;

		Link(BluetoothSocket socket, Car car) {
			this.socket = socket;
			this.car = car;
		}

		/** Next byte from the program; once the socket is closed the thread ends as if interrupted. */
		int next() throws InterruptedException {
			while (true) {
				Integer b = fromApp.bytes.poll(100, TimeUnit.MILLISECONDS);
				if (b != null) {
					return b;
				}
				boolean connected = socket.isConnected();
				if (wasConnected && !connected) {
					throw new InterruptedException();
				}
				wasConnected = connected;
			}
		}

		public void run() {
			try {
				while (true) {
					int cmd = next();
					int len = (next() << 8) | next();
					int[] p = new int[len];
					for (int i = 0; i < len; i++) {
						p[i] = next();
					}
					packet(cmd, p);
				}
			} catch (InterruptedException e) {
				return;
			}
		}

		void packet(int cmd, int[] p) {
			switch (cmd) {
			case 0x01: // PROTOCOL: a new bus; sessions on the old one end
				protocol = p[0];
				pulse = false;
				car.channelOpen = false;
				car.engineOn = false;
				end(protocol == 2 || protocol == 5 || protocol == 7 || protocol == 9 ? 0 : 1);
				break;
			case 0x06: // PULSE: the wake-up pattern goes out before the next frame
				pulse = true;
				end(0);
				break;
			case 0x07: // FIVEBAUD: no KW1281 unit on this car
				break;
			case 0x10:
				if (protocol == 7 || protocol == 9) {
					can(p);
				} else if (protocol == 2) {
					kline(p);
				}
				break;
			case 0x02: case 0x03: case 0x04: case 0x05: case 0x08: case 0x09:
				end(0);
				break;
			default:
				end(1);
			}
		}

		/** 11-bit CAN frame [DLC, id high, id low, data]; only module 0x46 (TP2.0) is on the bus. */
		void can(int[] f) {
			if (f.length < 4) {
				return;
			}
			int id = (f[1] << 8) | f[2];
			int[] d = Arrays.copyOfRange(f, 3, Math.min(f.length, 3 + f[0]));
			if (!car.module46 || d.length == 0) {
				return;
			}
			if (id == 0x200 && d.length == 7 && d[0] == Car.ADDRESS && d[1] == 0xC0) {
				// Channel setup: the module answers with the id it listens on and the one it sends
				// on (the one the tester asked for), both low byte first.
				moduleTx = d[4] | (d[5] << 8);
				seq = 0;
				msg.clear();
				car.channelOpen = true;
				send(0x11, canFrame(0x200 + Car.ADDRESS, new int[]{0x00, 0xD0, Car.RX_ID & 0xFF, Car.RX_ID >> 8, d[4], d[5], d[6]}));
				end(0);
			} else if (id == Car.RX_ID && car.channelOpen) {
				if (d[0] == 0xA0 || d[0] == 0xA3) {
					int[] a = new int[6];
					a[0] = 0xA1;
					System.arraycopy(Car.TIMING, 0, a, 1, 5);
					send(0x11, canFrame(moduleTx, a));
					end(0);
				} else if (d[0] == 0xA8) {
					car.channelOpen = false;
					send(0x11, canFrame(moduleTx, new int[]{0xA8}));
					end(0);
				} else if ((d[0] & 0xC0) == 0) {
					tpData(d);
				}
			}
		}

		/** TP2.0 data frame: op 0x2N/0x0N more follow, 0x1N/0x3N last; the first carries the length. */
		void tpData(int[] d) {
			int from = 1;
			if (msg.isEmpty()) {
				msgLen = (d[1] << 8) | d[2];
				from = 3;
			}
			for (int i = from; i < d.length; i++) {
				msg.add(d[i]);
			}
			if ((d[0] & 0x10) == 0) {
				end(0);
				return;
			}
			int[] req = new int[msg.size()];
			for (int i = 0; i < req.length; i++) {
				req[i] = msg.get(i);
			}
			msg.clear();
			if (req.length == 0 || req.length != msgLen) {
				return;
			}
			int[] a = car.module(req);
			// First frame: op, length high, length low, up to 5 bytes; then up to 7 a frame.
			int pos = 0;
			boolean first = true;
			do {
				int n = Math.min(first ? 5 : 7, a.length - pos);
				boolean last = pos + n == a.length;
				List<Integer> f = new ArrayList<Integer>();
				f.add((last ? 0x10 : 0x20) | seq);
				seq = (seq + 1) & 0x0F;
				if (first) {
					f.add(a.length >> 8);
					f.add(a.length & 0xFF);
				}
				for (int i = 0; i < n; i++) {
					f.add(a[pos + i]);
				}
				int[] fd = new int[f.size()];
				for (int i = 0; i < fd.length; i++) {
					fd[i] = f.get(i);
				}
				send(0x11, canFrame(moduleTx, fd));
				pos += n;
				first = false;
			} while (pos < a.length);
			end(0);
		}

		/** K-line KWP2000 frame [fmt, target, source, (len), data, cs]; only the engine answers. */
		void kline(int[] f) {
			boolean wake = pulse;
			pulse = false;
			if (f.length < 4 || (f[0] & 0xC0) != 0x80 || f[1] != Car.ENGINE) {
				return;
			}
			int hdr = (f[0] & 0x3F) == 0 ? 4 : 3;
			int n = hdr == 4 ? f[3] : f[0] & 0x3F;
			if (f.length != hdr + n + 1 || sum(f, f.length - 1) != f[f.length - 1]) {
				return;
			}
			int[] a = car.engine(Arrays.copyOfRange(f, hdr, hdr + n), wake);
			if (a == null) {
				return;
			}
			int[] r = new int[a.length + 4];
			r[0] = 0x80 | a.length;
			r[1] = f[2];
			r[2] = Car.ENGINE;
			System.arraycopy(a, 0, r, 3, a.length);
			r[r.length - 1] = sum(r, r.length - 1);
			send(0x11, r);
			end(0);
		}

		static int sum(int[] b, int n) {
			int s = 0;
			for (int i = 0; i < n; i++) {
				s += b[i];
			}
			return s & 0xFF;
		}

		static int[] canFrame(int id, int[] data) {
			int[] f = new int[data.length + 3];
			f[0] = data.length;
			f[1] = id >> 8;
			f[2] = id & 0xFF;
			System.arraycopy(data, 0, f, 3, data.length);
			return f;
		}

		void end(int status) {
			send(0x1F, new int[]{status});
		}

		void send(int cmd, int[] p) {
			toApp.bytes.add(cmd);
			toApp.bytes.add(p.length >> 8);
			toApp.bytes.add(p.length & 0xFF);
			for (int b : p) {
				toApp.bytes.add(b);
			}
		}
	}

	/** The simulated car. */
	public static class Car {
		static final int ADDRESS = 0x46;
		static final int RX_ID = 0x740;
		// Channel parameters the module answers with: block size, T1, T2, T3, T4
		static final int[] TIMING = {0x0F, 0x8A, 0xFF, 0x4A, 0xFF};
		static final int ENGINE = 0x11;
		static final String ENGINE_ID = "SIM ENGINE 1.4 R4 0010";

		public final boolean module46;
		/** Long coding held by module 0x46. */
		public final int[] coding = {0x60, 0x6c, 0x00, 0xde, 0x2b, 0x67, 0x30, 0x32, 0x30, 0x33,
				0x10, 0x14, 0x99, 0x91, 0x0a, 0x00, 0x01, 0x06, 0x8c, 0x7f, 0x2d, 0x04, 0x85, 0x0d,
				0x60, 0x08, 0x4f, 0x03, 0x00, 0xfc, 0xa0, 0xff};
		volatile boolean channelOpen;
		volatile boolean engineOn;

		Car(boolean module46) {
			this.module46 = module46;
		}

		/** KWP2000 services of module 0x46. */
		int[] module(int[] r) {
			if (r[0] == 0x10 && r.length == 2 && r[1] == 0x89) {
				return new int[]{0x50, 0x89};
			}
			if (r[0] == 0x1A && r.length == 2 && r[1] == 0x9A) {
				int[] a = new int[2 + coding.length];
				a[0] = 0x5A;
				a[1] = 0x9A;
				System.arraycopy(coding, 0, a, 2, coding.length);
				return a;
			}
			if (r[0] == 0x3B && r.length >= 2 && r[1] == 0x9A) {
				if (r.length != 2 + coding.length) {
					return new int[]{0x7F, 0x3B, 0x13};
				}
				System.arraycopy(r, 2, coding, 0, coding.length);
				return new int[]{0x7B, 0x9A};
			}
			return new int[]{0x7F, r[0], 0x11};
		}

		/** KWP2000 services of the engine; null is silence. */
		int[] engine(int[] r, boolean wake) {
			if (r.length == 0) {
				return null;
			}
			if (r[0] == 0x81 && wake) {
				engineOn = true;
				return new int[]{0xC1, 0xEF, 0x8F};
			}
			if (!engineOn) {
				return null;
			}
			if (r[0] == 0x1A && r.length == 2 && r[1] == 0x80) {
				int[] a = new int[2 + ENGINE_ID.length()];
				a[0] = 0x5A;
				a[1] = 0x80;
				for (int i = 0; i < ENGINE_ID.length(); i++) {
					a[2 + i] = ENGINE_ID.charAt(i);
				}
				return a;
			}
			if (r[0] == 0x3E) {
				return new int[]{0x7E};
			}
			if (r[0] == 0x82) {
				engineOn = false;
				return new int[]{0xC2};
			}
			return new int[]{0x7F, r[0], 0x11};
		}
	}
}
