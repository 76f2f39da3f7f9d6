/*
 * Enqueues a DataEvent tagged 7 on each run during an hour listed in the stored download times.
 */
import java.util.Calendar;
import java.util.TimerTask;

class HourlyCheckTask extends TimerTask {
	private final ShoZu host;

	HourlyCheckTask(ShoZu host) {
		this.host = host;
	}

	public void run() {
		String times = DownloadTimesScreen.getDownloadTimes(ShoZu.getEngine(host));
		if (null != times) {
			int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			String hourText = String.valueOf(hour == 0 ? 24 : hour); // the list holds whole hours 4..24
			// Commas on both sides keep "4" from matching inside "14".
			int idx = ("," + times + ",").indexOf("," + hourText + ",");
			if (idx != -1) {
				ShoZu.getEngine(host).enqueue(new DataEvent(7, null));
			}
		}
	}
}
