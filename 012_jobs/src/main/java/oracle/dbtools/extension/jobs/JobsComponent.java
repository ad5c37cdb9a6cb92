/*
 * Status bar component named jobs. Its update reads a snapshot from JobsUtil.getStatus and shows
 * the running and waiting counts joined by a bar, so 2 running and 1 waiting shows 2|1.
 */
package oracle.dbtools.extension.jobs;

import oracle.dbtools.raptor.console.StatusBarComponent;
import oracle.dbtools.raptor.console.statusbar.StatusBarHelp;

import org.jline.utils.AttributedString;

public class JobsComponent implements StatusBarComponent {
    @Override
    public String getName() {
		return "jobs";
    }

    @Override
    public String getDescription() {
		return StatusBarHelp.getString("jobs");
    }

	@Override
	public void update(Context context) {
		JobsStatus s = JobsUtil.getStatus();
		context.append(new AttributedString(s.getRunning()+"|"+s.getWaiting()));
	}
}
