import java.util.TimerTask;

class RefreshTask2 extends TimerTask {
    private final ActivationForm2 activationForm;

    RefreshTask2(ActivationForm2 activationForm) {
	    this.activationForm = activationForm;
    }

    public void run() {
		activationForm.startSending();
    }
}
