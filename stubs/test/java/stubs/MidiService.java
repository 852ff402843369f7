package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.midi.IMidiDeviceOpenCallback;
import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDeviceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Android's MIDI service and the devices behind it, which Robolectric lacks. It serves
 * the devices that its caller adds as the system's "midi" service, so that the framework's own
 * MidiManager, MidiDevice and MidiOutputPort run on it. Each opened output port is a FIFO; send()
 * writes one packet to it as a device would: byte 1, the message, an 8-byte little-endian
 * timestamp.
 */
public class MidiService extends IMidiManager.Default
{
    private final List<MidiDeviceInfo> m_devices = new ArrayList<>();
    private final Map<String, RandomAccessFile> m_openPorts = new HashMap<>();
    /** How many devices and output ports the framework has closed. */
    public int closedDevices = 0;
    public int closedPorts = 0;

    /** Registers a new, empty service as the system's and turns the MIDI feature on. */
    public static MidiService install(Context i_context)
    {
        MidiService service = new MidiService();
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class, service);
        shadowOf(i_context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MIDI, true);
        return service;
    }

    public MidiDeviceInfo addDevice(String i_manufacturer, String i_product, int i_inputs, int i_outputs)
    {
        Bundle properties = new Bundle();
        properties.putString(MidiDeviceInfo.PROPERTY_MANUFACTURER, i_manufacturer);
        properties.putString(MidiDeviceInfo.PROPERTY_PRODUCT, i_product);
        MidiDeviceInfo info = new MidiDeviceInfo(MidiDeviceInfo.TYPE_USB, m_devices.size() + 1, i_inputs, i_outputs,
                new String[i_inputs], new String[i_outputs], properties, false, MidiDeviceInfo.PROTOCOL_UNKNOWN);
        m_devices.add(info);
        return info;
    }

    /** Sends one message from an opened output port of a device. */
    public void send(int i_deviceId, int i_port, byte[] i_message, long i_timestamp) throws IOException
    {
        ByteBuffer packet = ByteBuffer.allocate(1 + i_message.length + 8).order(ByteOrder.LITTLE_ENDIAN);
        packet.put((byte) 1).put(i_message).putLong(i_timestamp);
        m_openPorts.get(i_deviceId + ":" + i_port).write(packet.array());
    }

    @Override
    public MidiDeviceInfo[] getDevices()
    {
        return m_devices.toArray(new MidiDeviceInfo[0]);
    }

    @Override
    public void closeDevice(IBinder i_clientToken, IBinder i_deviceToken)
    {
        closedDevices++;
    }

    @Override
    public void openDevice(IBinder i_token, final MidiDeviceInfo i_info, IMidiDeviceOpenCallback i_callback) throws RemoteException
    {
        i_callback.onDeviceOpened(new IMidiDeviceServer.Default()
        {
            @Override
            public FileDescriptor openOutputPort(IBinder i_portToken, int i_port)
            {
                if (i_port < 0 || i_port >= i_info.getOutputPortCount())
                    return null;
                try
                {
                    File fifo = File.createTempFile("midi", ".fifo");
                    fifo.delete();
                    new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor();
                    // Read and write ends in one descriptor: opening it does not wait for a peer.
                    RandomAccessFile port = new RandomAccessFile(fifo, "rw");
                    fifo.delete();
                    m_openPorts.put(i_info.getId() + ":" + i_port, port);
                    return port.getFD();
                }
                catch (IOException | InterruptedException e)
                {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void closePort(IBinder i_portToken)
            {
                closedPorts++;
            }
        }, new Binder());
    }
}
