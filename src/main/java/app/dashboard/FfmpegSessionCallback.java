package app.dashboard;

import com.arthenica.ffmpegkit.Statistics;
import com.arthenica.ffmpegkit.StatisticsCallback;

public class FfmpegSessionCallback implements StatisticsCallback
{
    /**
     * Empty callback; the statistics passed in are ignored.
     */
    @Override
    public void apply(Statistics statistics)
    {
    }
}
