import java.util.TimerTask;

class RefreshTask2 extends TimerTask {
    private final ActivationProgressForm activationForm;

    RefreshTask2(ActivationProgressForm activationForm) {
	    this.activationForm = activationForm;
    }

    public void run() {
		activationForm.startSending();
    }
}
