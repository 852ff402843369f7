/*
 * Tests that an enabled LdVisualizerController passes each captured waveform, with its sampling
 * rate, to native onWaveFormDataCaptured, which NativeProgram.calls records.
 */
package com.prirevo.laserOS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.audiofx.Visualizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;

import stubs.NativeProgram;

@RunWith(RobolectricTestRunner.class)
public class LdVisualizerControllerTest
{
    @Test
    public void capturedWaveformsReachNativeCode()
    {
        LdVisualizerController controller = new LdVisualizerController();
        assertEquals(Visualizer.SUCCESS, controller.setEnabled(true));

        // The visualizer is read from a private field, since the test needs its capture size and
        // shadow.
        Visualizer visualizer = ReflectionHelpers.getField(controller, "m_visualizer");
        final byte[] waveform = new byte[visualizer.getCaptureSize()];
        for (int i = 0; i < waveform.length; i++)
            waveform[i] = (byte) (i * 7);
        shadowOf(visualizer).setSource(new ShadowVisualizer.VisualizerSource()
        {
            @Override
            public int getSamplingRate()
            {
                // Visualizer reports rates in milliHertz, so this is 48 kHz. It must arrive
                // unchanged.
                return 48000000;
            }

            @Override
            public int getWaveForm(byte[] o_waveform)
            {
                System.arraycopy(waveform, 0, o_waveform, 0, waveform.length);
                return Visualizer.SUCCESS;
            }
        });
        // Cleared after enabling, so only the capture's call is counted.
        NativeProgram.calls.clear();
        shadowOf(visualizer).triggerDataCapture();

        assertEquals(1, NativeProgram.calls.size());
        assertArrayEquals(new Object[] { "onWaveFormDataCaptured", waveform, 48000000 }, NativeProgram.calls.get(0));
    }
}
