/*
 * Backs the sync progress form by polling the progress stored in YzjSyncCache on each progress bar
 * tick. registerListener hooks this plugin to the bar, afterCreateNewData sets the first percent
 * and starts the bar, and onProgress re-reads the cache on each tick and stops the bar at 100
 * percent. updateProgress writes the detail and percent labels, and updateStatus shows one status
 * image.
 */
package kd.bos.org.yunzhijia.diff.plugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.org.yunzhijia.diff.impl.utils.YzjSyncCache;
import kd.bos.orm.util.CollectionUtils;

public class YzjSyncTaskProgressPlugin extends AbstractFormPlugin implements ProgresssListener {
	private static final String KEY_PROGRESSBAR = "progressbarap";
	private static final String KEY_PROGRESS_DETAIL = "progressdetail";
	private static final String KEY_PROGRESS_PERCENT = "progresspercent";
	private static final String IMG_RUNNING = "running";
	private static final String IMG_FAIL = "fail";

	public void registerListener(EventObject e) {
		super.registerListener(e);
		ProgressBar progressBar = (ProgressBar) getControl(KEY_PROGRESSBAR);
		// If the control is missing no listener is added, and onProgress never runs.
		if (progressBar != null)
			progressBar.addProgressListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		ProgressBar bar = (ProgressBar) getView().getControl(KEY_PROGRESSBAR);
		bar.setPercent(updateProgress());
		bar.start();
	}

	@Override
	public void onProgress(ProgressEvent evt) {
		int progress = updateProgress();
		evt.setProgress(Integer.valueOf(progress));
		// Values of 100 or more stop the bar, which ends polling for this form.
		if (progress >= 100) {
			ProgressBar bar = (ProgressBar) getView().getControl(KEY_PROGRESSBAR);
			bar.stop();
		}
	}

	private int updateProgress() {
		Map<String, Object> progressMap = YzjSyncCache.getTaskProgressInfo();
		int progress = 0;
		String detail = "";
		int status = 0;
		// With no progress entry the defaults give "0%", an empty detail and status 0, which hides
		// all status images.
		if (!CollectionUtils.isEmpty(progressMap)) {
			progress = ((Integer) progressMap.get("progress")).intValue();
			detail = (String) progressMap.get("detail");
			status = ((Integer) progressMap.get("status")).intValue();
		}
		Label detailLabel = (Label) getControl(KEY_PROGRESS_DETAIL);
		detailLabel.setText(detail);
		Label percentLabel = (Label) getControl(KEY_PROGRESS_PERCENT);
		// E.g. progress 45 shows "45%".
		percentLabel.setText(progress + "%");

		updateStatus(status);

		return progress;
	}

	// status 1 = running, 2 = success, 3 = fail; anything else hides all status images
	private void updateStatus(int status) {
		if (1 == status) {
			getView().setVisible(Boolean.TRUE, new String[] { "running" });
			getView().setVisible(Boolean.FALSE, new String[] { "success", "fail" });
		} else if (2 == status) {
			getView().setVisible(Boolean.TRUE, new String[] { "success" });
			getView().setVisible(Boolean.FALSE, new String[] { "fail", "running" });
		} else if (3 == status) {
			getView().setVisible(Boolean.TRUE, new String[] { "fail" });
			getView().setVisible(Boolean.FALSE, new String[] { "success", "running" });
		} else {
			getView().setVisible(Boolean.FALSE, new String[] { "running", "success", "fail" });
		}
	}
}
