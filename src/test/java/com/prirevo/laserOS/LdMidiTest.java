/*
 * Tests LdMidiHelper.getDevices and LdMidiDevice.open against devices that MidiService serves as
 * the system's MIDI service. Messages the devices send must reach native onReceived, which
 * NativeProgram.calls records. The record is cleared before each test.
 */
package com.prirevo.laserOS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.midi.MidiDeviceInfo;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.MidiService;
import stubs.NativeProgram;

@RunWith(RobolectricTestRunner.class)
public class LdMidiTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void clearNativeCalls()
    {
        NativeProgram.calls.clear();
    }

    @Test
    public void getDevicesIsEmptyWithoutTheMidiFeature()
    {
        // Without MidiService.install the MIDI feature is off, and the result is an empty array
        // rather than null.
        assertEquals(0, LdMidiHelper.getDevices(context).length);
    }

    @Test
    public void getDevicesListsEachDevice()
    {
        MidiService midi = MidiService.install(context);
        // Ids follow the order devices are added: Keys gets 1 and Pads gets 2.
        MidiDeviceInfo keys = midi.addDevice("Acme", "Keys", 1, 2);
        MidiDeviceInfo pads = midi.addDevice("Beat Co", "Pads", 0, 1);

        LdMidiDevice[] devices = LdMidiHelper.getDevices(context);

        assertEquals(2, devices.length);
        assertEquals(keys.getId(), devices[0].id());
        // The name joins manufacturer and product with ", ".
        assertEquals("Acme, Keys", devices[0].name());
        assertEquals(1, devices[0].getInputPortCount());
        assertEquals(2, devices[0].getOutputPortCount());
        // Ports count inputs and outputs together: 1 + 2 = 3.
        assertEquals(3, devices[0].getPorts().length);
        assertEquals(pads.getId(), devices[1].id());
        assertEquals("Beat Co, Pads", devices[1].name());
    }

    @Test
    public void openHandsEachMessageOfTheLastOpenedPortToNativeCode() throws Exception
    {
        MidiService midi = MidiService.install(context);
        midi.addDevice("Acme", "Pads", 0, 1);
        MidiDeviceInfo keys = midi.addDevice("Acme", "Keys", 1, 2);
        // Index 1 is Keys, because devices are listed in the order they were added.
        LdMidiDevice device = LdMidiHelper.getDevices(context)[1];

        device.open(0);
        // Idling runs what the open posted to the main looper, so the first device and port are
        // open before the second open.
        shadowOf(Looper.getMainLooper()).idle();
        device.open(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The second open closed the first one's port and device.
        assertEquals(1, midi.closedPorts);
        assertEquals(1, midi.closedDevices);
        byte[] noteOn = { (byte) 0x90, 60, 100 };
        // This writes to port 1 of Keys, the port opened last.
        midi.send(keys.getId(), 1, noteOn, 123456789L);

        // The framework's MidiOutputPort delivers on a thread of its own.
        long deadline = System.currentTimeMillis() + 5000;
        // Polls every 10 ms for up to 5 s. If nothing arrives, the size assertion fails.
        while (NativeProgram.calls.isEmpty() && System.currentTimeMillis() < deadline)
            Thread.sleep(10);
        assertEquals(1, NativeProgram.calls.size());
        // The record holds the device id, port, the message's bytes and the timestamp, unchanged.
        assertArrayEquals(new Object[] { "onReceived", keys.getId(), 1, noteOn, 123456789L }, NativeProgram.calls.get(0));
    }
}
