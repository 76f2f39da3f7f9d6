import java.util.TimerTask;

class ResendTask extends TimerTask {
    private final ActivationForm2 activationForm;

    ResendTask(ActivationForm2 activationForm) {
	    this.activationForm = activationForm;
    }

    public void run() {
		ActivationForm2.runStart(activationForm);
    }
}
