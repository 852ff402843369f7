/*
 * Enumerates the MIDI devices the system reports and wraps each one in an LdMidiDevice. getDevices
 * is static and needs only a Context. It returns an empty array when the device lacks the MIDI
 * feature, so callers can iterate without a null check. The constructor stores the newest instance
 * in a static field.
 */
package com.prirevo.laserOS;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;

public class LdMidiHelper
{
    private static String TAG = "laseros_log";
    static private LdMidiHelper m_instance;

    public LdMidiHelper()
    {
        m_instance = this;
    }

    // Function to get list of MIDI devices
    public static LdMidiDevice[] getDevices(Context i_context)
    {
        LdMidiDevice[] midiDevices = new LdMidiDevice[0];

        // list available MIDI devices using Android SDK
        PackageManager pm = i_context.getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_MIDI))
        {
            MidiManager manager = (MidiManager) i_context.getSystemService(Context.MIDI_SERVICE);
            MidiDeviceInfo[] infos = manager.getDevices();
            midiDevices = new LdMidiDevice[infos.length];
            for (int i = 0; i < infos.length; i++)
            {
                midiDevices[i] = new LdMidiDevice(i_context, infos[i]);
            }
        }
        return midiDevices;
    }
}
