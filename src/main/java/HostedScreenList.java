public class HostedScreenList extends ItemListScreen implements
      CommandHandler2
{
   private Screen screen;

   /** A list screen standing in for the screen it hosts, shown again in its place. */
   public HostedScreenList(String title, Screen screen)
   {
      super(title);
      this.screen = screen;
   }

   /**
    * Returns the screen given at construction.
    */
   public Screen getScreen()
   {
      return screen;
   }
}
