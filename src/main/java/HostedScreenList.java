public class HostedScreenList extends ItemListScreen implements
      CommandHandler2
{
   private Screen screen;

   public Screen getScreen()
   {
      return screen;
   }
}
