public class DestinationItem
   extends ListItem
   implements ResultCallback
{
 private long destination;
 private Screen view;
 
 public DestinationItem(ResultListener2 list, ItemSource account, String accesskey, XmlElement actionParams, FilePointer filepointer[])
 {
  super(list, account, accesskey);
  
  // The destination id is read once here and used in every later dispatch lookup.
  destination = ListItem.readLong(actionParams, "destination");
 }
 
 public void onDispatch(long provider, long item, long action)
 {
  setArgs(provider, item, action, 0);
  parent.onResult(provider, owner.getTotalSize(), 9L, args);
  
  // The current screen is kept so that both completing and cancelling the edit form return to it.
  view = MainCanvas.getInstance().getScreen();
  
  CogObject match = SessionManager.getInstance().findObject(1538L, MatchCriterion.forLong(0, destination));
  
  // If no object matches the destination, no form opens and the current screen stays shown.
  if (match != null)
  {
   ListEntry listEntry = new ListEntry(match);
   DestinationEditForm editScreen = new DestinationEditForm(listEntry, null, null, this, 202, null);
   MainCanvas.getInstance().setScreen(editScreen);  
  }
 }

 public void onResult(String ref, int result)
 {
 }

 public void onTaskDone(Object result, int event)
 {
  MainCanvas.getInstance().setScreen(view);
  
 }

 public void onCancel()
 {
  MainCanvas.getInstance().setScreen(view);
  
 }
 
}
