/*
 * Captures output-mix waveform data and forwards each capture, with its sampling rate, to native
 * code. The visualizer is created lazily by setEnabled, at the maximum capture rate with waveform
 * but not FFT capture. If creation throws, setEnabled returns -1, and the next call tries to
 * create it again.
 */
package com.prirevo.laserOS;

import android.media.audiofx.Visualizer;
import android.util.Log;

public class LdVisualizerController implements Visualizer.OnDataCaptureListener
{
    private Visualizer m_visualizer = null;
    private static String TAG = "laseros_log_vis";

    // Implemented in native code
    private native void onWaveFormDataCaptured(byte[] i_data, int i_samplingRate );

    public int setEnabled(boolean i_makeEnabled)
    {
        if(m_visualizer == null)
            createVisualizer();

        if(m_visualizer == null)
            return -1;

        // Returns the platform status code from the visualizer's own setEnabled.
        return m_visualizer.setEnabled(i_makeEnabled);
    }

    public void createVisualizer()
    {
        try
        {
            // Audio session 0 attaches the visualizer to the global output mix.
            m_visualizer = new Visualizer(0);
        }
        catch (Throwable e)
        {
            Log.d(TAG, "Failed to create visualizer");
            Log.w(TAG, "Exception", e);
        }

        if(m_visualizer != null)
        {
            m_visualizer.setDataCaptureListener(this, Visualizer.getMaxCaptureRate(), true, false);
        }
    }

    @Override
    public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate)
    {
        onWaveFormDataCaptured(bytes, samplingRate);

    }

    @Override
    public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate)
    {
    }
}
