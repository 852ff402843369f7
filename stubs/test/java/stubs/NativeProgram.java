package stubs;

import com.prirevo.laserOS.LaserOsActivity;
import com.prirevo.laserOS.LdMidiDevice;
import com.prirevo.laserOS.LdVisualizerController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the native program (C++ on Qt), which can't be built here: Robolectric shadows that
 * receive the calls of the app's three native methods and record them, in order, for the caller to
 * read. Each record is the method's name followed by what native code would read of its arguments.
 */
public class NativeProgram
{
    public static final List<Object[]> calls = new CopyOnWriteArrayList<>();

    @Implements(LaserOsActivity.class)
    public static class Activity extends ShadowActivity
    {
        @Implementation
        protected void onFileOpened(String i_filePath, String i_fileId)
        {
            calls.add(new Object[] { "onFileOpened", i_filePath, i_fileId });
        }
    }

    @Implements(LdMidiDevice.class)
    public static class MidiDevice
    {
        @Implementation
        protected void onReceived(int i_deviceId, int i_portId, byte[] i_data, int i_offset, int i_count, long i_timestamp)
        {
            // The sender reuses its buffer, so the message's bytes are copied now.
            calls.add(new Object[] { "onReceived", i_deviceId, i_portId,
                    Arrays.copyOfRange(i_data, i_offset, i_offset + i_count), i_timestamp });
        }
    }

    @Implements(LdVisualizerController.class)
    public static class Visualizer
    {
        @Implementation
        protected void onWaveFormDataCaptured(byte[] i_data, int i_samplingRate)
        {
            calls.add(new Object[] { "onWaveFormDataCaptured", i_data.clone(), i_samplingRate });
        }
    }
}
