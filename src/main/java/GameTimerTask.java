import java.util.TimerTask;

class GameTimerTask extends TimerTask
{
	private final AddMoreProvidersScreen screen;

	GameTimerTask(AddMoreProvidersScreen screen)
	{
		this.screen = screen;
	}

	public void run()
	{
		screen.setMode(ScreenMode.DEFAULT, true);
		screen.resetView();
		screen.setViewCommand(AddMoreProvidersScreen.getViewCommand(screen));
		screen.layoutItems();
		screen.setIndexListener((IndexListener)screen);
		AddMoreProvidersScreen.loadFrom(screen);
	}
}
