package app.dashboard;

import com.arthenica.ffmpegkit.s_2;
import com.arthenica.ffmpegkit.t_2;

public class FfmpegSessionCallback implements t_2
{
    /**
     * Empty callback; the session passed in is ignored.
     */
    @Override
    public void a(s_2 session)
    {
    }
}
