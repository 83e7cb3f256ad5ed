/*
 * Statistics callback that discards its input; MuxRunnable passes it to FFmpegExecutor.
 */
package app.dashboard;

import com.arthenica.ffmpegkit.Statistics;
import com.arthenica.ffmpegkit.StatisticsCallback;

public class NoOpStatisticsCallback implements StatisticsCallback
{
    /**
     * Empty callback; the statistics passed in are ignored.
     */
    @Override
    public void apply(Statistics statistics)
    {
    }
}
