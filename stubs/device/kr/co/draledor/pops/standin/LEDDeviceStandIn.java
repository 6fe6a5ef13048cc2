/*
 * Keeps each instance in a static map by address, so ShadowDevice can hand it the app's RFCOMM
 * sockets. Each accepted socket gets a daemon thread recorded in mLink. serve loops only while it
 * is still that thread, so goAway, which clears mLink, ends the loop. Messages are framed by the
 * "D!" tag and an 8-byte header whose bytes 6 and 7 give the payload length, low byte first. send
 * writes replies in the same layout under the stream's lock, so a request and an answer do not
 * interleave.
 */
package kr.co.draledor.pops.standin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kr.co.draledor.pops.R;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothA2dp;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the POPS LED display, for runs and tests under Robolectric; it is not part of the
 * app. It plays the device and what the phone's Bluetooth stack tells about it, through
 * Robolectric's Bluetooth shadows: a bonded device named "POPS LED" at an address with the app's
 * prefix (R.array.device_address_prefix), whose A2DP connection shows in the A2DP profile proxy
 * and in the system broadcast, and whose RFCOMM channel 1 speaks the wire format of
 * the device: it answers the version request (0x0B) with its version text and the device
 * info request (0x64) with "mV,display,charger" from its own state, keeps every message it
 * receives for the run to read back, and sends the app the requests a run asks it to.
 * A test that uses it runs with {@code @Config(shadows = LEDDeviceStandIn.ShadowDevice.class)},
 * which hands the app's RFCOMM sockets to the device.
 */
public final class LEDDeviceStandIn {

	private static final String NAME = "POPS LED";

	/** One message as it reached the device: the header fields and the payload. */
	public static final class Message {
		public final int command;
		/** Bits 0-3 of the type byte: 0 meta, 1 frame, 2 text, 3 dot, 4 visualizer. */
		public final int type;
		/** Bit 7 of the type byte. */
		public final boolean hud;
		public final int param1;
		public final int param2;
		public final byte[] payload;

		Message(byte[] header, byte[] payload) {
			command = header[2] & 0xFF;
			type = header[3] & 0x0F;
			hud = (header[3] & 0x80) != 0;
			param1 = header[4] & 0xFF;
			param2 = header[5] & 0xFF;
			this.payload = payload;
		}
	}

	private static final Map<String, LEDDeviceStandIn> sDevices = new ConcurrentHashMap<String, LEDDeviceStandIn>();

	public final BluetoothDevice device;
	private final Context mContext;
	private final BluetoothA2dp mA2dp;

	/** The device's own state, which it reports on the device info request. */
	public volatile String version = "POPS 1.0";
	public volatile int batteryMillivolts = 4000;
	public volatile int displayState = 0;
	public volatile int charger = 0;

	private final List<Message> mReceived = Collections.synchronizedList(new ArrayList<Message>());
	private volatile boolean mInRange;
	private volatile Thread mLink;
	private volatile OutputStream mOut;

	/** Pairs the device with the phone, whose Bluetooth is switched on. */
	public LEDDeviceStandIn(Context context) {
		mContext = context.getApplicationContext();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
		shadowAdapter.setEnabled(true);
		String prefix = mContext.getResources().getStringArray(R.array.device_address_prefix)[0];
		device = adapter.getRemoteDevice(prefix + ":00:00:01");
		if (!(Shadow.extract(device) instanceof ShadowDevice)) {
			throw new IllegalStateException("run with @Config(shadows = LEDDeviceStandIn.ShadowDevice.class)");
		}
		ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
		shadowDevice.setName(NAME);
		shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
		shadowAdapter.setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(device)));
		mA2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
		sDevices.put(device.getAddress(), this);
	}

	/** Switches the device on next to the phone: A2DP connects (1, then 2) and SPP is served. */
	public void connectA2dp() {
		mInRange = true;
		// Robolectric's adapter drops a proxy that the app closes, so each connection hands it again.
		ShadowBluetoothAdapter shadowAdapter = Shadow.extract(BluetoothAdapter.getDefaultAdapter());
		shadowAdapter.setProfileProxy(BluetoothProfile.A2DP, mA2dp);
		setA2dpState(BluetoothProfile.STATE_DISCONNECTED, BluetoothProfile.STATE_CONNECTING);
		setA2dpState(BluetoothProfile.STATE_CONNECTING, BluetoothProfile.STATE_CONNECTED);
	}

	/** The device goes away (switched off or out of range): the SPP link and A2DP drop. */
	public void goAway() {
		mInRange = false;
		mLink = null;
		setA2dpState(BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_DISCONNECTED);
	}

	/** As the Bluetooth stack reports it: the proxy's state first, then the broadcast. */
	private void setA2dpState(int prevState, int state) {
		ShadowBluetoothA2dp shadowA2dp = Shadow.extract(mA2dp);
		if (state == BluetoothProfile.STATE_DISCONNECTED) {
			shadowA2dp.removeDevice(device);
		} else {
			shadowA2dp.addDevice(device, state);
		}
		Intent intent = new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
		intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
		intent.putExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, prevState);
		intent.putExtra(BluetoothProfile.EXTRA_STATE, state);
		mContext.sendBroadcast(intent);
	}

	/** The device asks the app for something: 0x65 to stop the service, 0x66 for the frame being drawn. */
	public void request(int command) throws IOException {
		send(mOut, command, 0, new byte[0]);
	}

	/** The messages received so far, in order. */
	public List<Message> messages() {
		synchronized (mReceived) {
			return new ArrayList<Message>(mReceived);
		}
	}

	/** Takes a socket the app opened to this device: RFCOMM channel 1 answers while in range. */
	private void accept(final BluetoothSocket socket, int channel) throws IOException {
		final ShadowBluetoothSocket shadowSocket = Shadow.extract(socket);
		if (!mInRange || channel != 1) {
			shadowSocket.setConnectException(new IOException("read failed, socket might closed or timeout, read ret: -1"));
			socket.close();
			return;
		}
		Thread link = new Thread("LEDDeviceStandIn") {
			@Override
			public void run() {
				serve(socket, shadowSocket.getOutputStreamSink(), shadowSocket.getInputStreamFeeder());
			}
		};
		link.setDaemon(true);
		mLink = link;
		link.start();
	}

	/**
	 * Reads what the app writes, skips up to each "D!" tag (wake-up bytes and noise), and keeps and
	 * answers each whole message. Ends when the app closes the socket or the device goes away; an
	 * app reading then gets an IOException, as from a lost RFCOMM link.
	 */
	private void serve(BluetoothSocket socket, InputStream in, OutputStream out) {
		ByteArrayOutputStream pending = new ByteArrayOutputStream();
		boolean connected = false;
		mOut = out;
		try {
			while (mLink == Thread.currentThread()) {
				if (socket.isConnected()) {
					connected = true;
				} else if (connected) {
					break;
				}
				int available = in.available();
				if (available == 0) {
					Thread.sleep(5);
					continue;
				}
				byte[] data = new byte[available];
				pending.write(data, 0, in.read(data));
				byte[] buffer = pending.toByteArray();
				int start = 0;
				while (true) {
					int tag = start;
					while (tag + 1 < buffer.length && (buffer[tag] != 'D' || buffer[tag + 1] != '!')) {
						tag++;
					}
					if (buffer.length - tag < 8) {
						start = tag;
						break;
					}
					int length = (buffer[tag + 6] & 0xFF) | ((buffer[tag + 7] & 0xFF) << 8);
					if (buffer.length - tag - 8 < length) {
						start = tag;
						break;
					}
					Message message = new Message(Arrays.copyOfRange(buffer, tag, tag + 8),
							Arrays.copyOfRange(buffer, tag + 8, tag + 8 + length));
					mReceived.add(message);
					answer(message, out);
					start = tag + 8 + length;
				}
				pending.reset();
				pending.write(buffer, start, buffer.length - start);
			}
		} catch (IOException e) {
			// The app's end is gone.
		} catch (InterruptedException e) {
			// The run is over.
		} finally {
			if (mLink == Thread.currentThread()) {
				mLink = null;
			}
		}
	}

	private void answer(Message request, OutputStream out) throws IOException {
		String text;
		switch (request.command) {
		case 0x0B:
			text = version;
			break;
		case 0x64:
			text = batteryMillivolts + "," + displayState + "," + charger;
			break;
		default:
			return;
		}
		send(out, request.command, 2, text.getBytes("US-ASCII"));
	}

	private static void send(OutputStream out, int command, int type, byte[] payload) throws IOException {
		byte[] header = { 'D', '!', (byte) command, (byte) type, 0, 0, (byte) payload.length, (byte) (payload.length >> 8) };
		synchronized (out) {
			out.write(header);
			out.write(payload);
			out.flush();
		}
	}

	/**
	 * The phone's side of a device: RFCOMM sockets from the hidden createRfcommSocket(int), which
	 * the app uses for bonded devices, reach the stand-in with that address.
	 */
	@Implements(BluetoothDevice.class)
	public static class ShadowDevice extends ShadowBluetoothDevice {
		@RealObject
		private BluetoothDevice mRealDevice;

		/**
		 * Unlike the platform's method, which only makes an unconnected socket, this one also
		 * hands a socket for a registered address to that device, which may set a connect
		 * exception and close the socket at once.
		 */
		@Implementation
		protected BluetoothSocket createRfcommSocket(int channel) throws IOException {
			BluetoothSocket socket = reflector(DeviceReflector.class, mRealDevice).createRfcommSocket(channel);
			LEDDeviceStandIn standIn = sDevices.get(mRealDevice.getAddress());
			if (standIn != null) {
				standIn.accept(socket, channel);
			}
			return socket;
		}
	}

	@ForType(BluetoothDevice.class)
	interface DeviceReflector {
		@Direct
		BluetoothSocket createRfcommSocket(int channel) throws IOException;
	}
}
