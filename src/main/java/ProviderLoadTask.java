/*
 * When the timer fires, puts the providers screen back in default mode, clears its items and
 * status, swaps in its view command, then reloads items.
 */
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
		screen.replaceExtraCommand(screen.viewCommand);
		screen.clearStatus();
		screen.setSelectionListener((IndexListener)screen);
		screen.loadItems();
	}
}
