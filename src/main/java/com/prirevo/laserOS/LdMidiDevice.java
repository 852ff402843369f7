/*
 * Wraps one platform MIDI device description, exposing its id, a manufacturer and product label
 * and its port information, and opens one output port on request. Opening is asynchronous through
 * MidiManager, with the callback on the main looper. The callback closes any port and device
 * opened before, then connects a receiver that forwards each incoming message to native code,
 * tagged with the device id and the opened port number. m_openedPort is volatile because the
 * receiver may read it on a thread other than the one that sets it.
 */
package com.prirevo.laserOS;

import android.content.Context;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;

public class LdMidiDevice
{
    private MidiDevice m_device = null;
    private MidiOutputPort m_outputPort = null;
    private MidiDeviceInfo m_info;
    private Context m_context;
    /**
     * Stays -1 until an open succeeds in obtaining a device.
     */
    private volatile int m_openedPort = -1;
    private String m_name = null;
    private static String TAG = "laseros_log";

    public LdMidiDevice(Context i_context, MidiDeviceInfo i_info)
    {
        m_context = i_context;
        m_info = i_info;

        Bundle bundle = i_info.getProperties();
        // A missing property appears as the text "null" in the label, e.g. "null, Keys".
        m_name = bundle.getString("manufacturer") + ", " + bundle.getString("product");
        Log.d(TAG, "MIDI device created: " + m_name);
    }

    public int id()
    { return m_info.getId(); }

    public String name()
    { return m_name; }

    public int getInputPortCount()
    { return m_info.getInputPortCount(); }

    public int getOutputPortCount()
    { return m_info.getOutputPortCount(); }

    public MidiDeviceInfo.PortInfo[] getPorts()
    { return m_info.getPorts(); }

    /**
     * Returns before the device is open; m_device and m_outputPort change only inside the
     * callback, which runs on the main looper through the Handler passed below.
     */
    public void open(final int i_portNum)
    {
        Log.d(TAG, "MIDI open port " + i_portNum);
        MidiManager midiManager = (MidiManager) m_context.getSystemService(Context.MIDI_SERVICE);
        midiManager.openDevice(m_info, new MidiManager.OnDeviceOpenedListener()
        {
            @Override
            public void onDeviceOpened(MidiDevice device)
            {
                // A null device means the open failed; any earlier port and device stay open and
                // recorded.
                if (device == null)
                {
                    Log.d(TAG, "could not open device " + m_info);
                }
                else
                {
                    // A new open replaces the port and device of an earlier one.
                    try
                    {
                        if (m_outputPort != null)
                            m_outputPort.close();
                        if (m_device != null)
                            m_device.close();
                    }
                    catch (IOException e)
                    {
                        Log.w(TAG, "MIDI close", e);
                    }
                    // The port number is recorded before connect, so that the first message
                    // carries it, and even when openOutputPort returns null.
                    m_openedPort = i_portNum;
                    MidiOutputPort outputPort = device.openOutputPort(i_portNum);
                    if (outputPort != null)
                        outputPort.connect(new OutputPortReceiver());
                    Log.d(TAG, "Midi port " + i_portNum + " " + (outputPort != null));
                    m_outputPort = outputPort;
                    m_device = device;
                }
            }
        }, new Handler(Looper.getMainLooper()));
    }

    /**
     * Passes each message on unchanged; the port number it reports is whatever open recorded last.
     */
    class OutputPortReceiver extends MidiReceiver
    {
        @Override
        public void onSend(byte[] i_data, int i_offset, int i_count, long i_timestamp) throws IOException
        {
            Log.d(TAG, "onSend: " + i_offset + " " + i_count + " " + i_timestamp + " " + i_data);
            onReceived( id(), m_openedPort, i_data, i_offset, i_count, i_timestamp );
        }
    }

    private native void onReceived(int i_deviceId, int i_portId, byte[] i_data, int i_offset, int i_count, long i_timestamp );
}
