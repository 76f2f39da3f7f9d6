import java.util.TimerTask;

class ProviderLoadTask extends TimerTask
{
	private final AddMoreProvidersScreen screen;

	ProviderLoadTask(AddMoreProvidersScreen screen)
	{
		this.screen = screen;
	}

	public void run()
	{
		screen.setMode(ScreenMode.DEFAULT, true);
		screen.clearItems();
		screen.replaceExtraCommand(AddMoreProvidersScreen.getViewCommand(screen));
		screen.clearStatus();
		screen.setSelectionListener((IndexListener)screen);
		AddMoreProvidersScreen.loadFrom(screen);
	}
}
