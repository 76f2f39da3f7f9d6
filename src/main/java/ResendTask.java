/*
 * Timer task that restarts sending on its activation form each time it fires.
 */
import java.util.TimerTask;

class ResendTask extends TimerTask {
    private final ActivationProgressForm activationForm;

    ResendTask(ActivationProgressForm activationForm) {
	    this.activationForm = activationForm;
    }

    public void run() {
		activationForm.startSending();
    }
}
