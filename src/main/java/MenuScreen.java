/*
 * Pop-up menu screen built on GridList. showListAt fills it with a MenuCommand's children, wires
 * each to the select commands and makes it the current screen; layoutContent places the list above
 * the soft keys, raised and indented by menu depth. Choosing a child opens a submenu, or closes
 * the menu and shows the target screen, calling onMenuAction when that target is a MenuListener.
 * selectedItem holds the screen that back and close return to.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MenuScreen extends GridList 
	implements CommandHandler
{
	MenuCommand currentList = null;
	/**
	 * Although made as a select command, it is handled as select in the item handler and as back
	 * in the screen handler.
	 */
	private final Command backCommand9 = DeviceInfo.createSelectCommand();
	private final Command selectCommand = new Command("", Command.OK, 1);
	private Font font = DeviceInfo.getSmallPlainFont();
	/**
	 * Row height is the small font height plus 8 px.
	 */
	private int rowHeight = font.getHeight()+8;
	private ListScreen selectedItem;
	Object owner;
	boolean hasNoAction = false;

	public MenuScreen(MainCanvas display, MenuCommand list) {
		super("Untitled", 6, 16, 8, false, false);
		this.display = display;
		scrollBarVisible = false;
		currentList = list;
		owner = list.owner;
		wrapAround = true;
		setHighlightColor(0x3E3E3E);
		addCommand2(backCommand9);
		removeCommand(extraCommand);
	}
	
	public void setCurrentList(MenuCommand list) {
		this.currentList = list;
	}

	public void hide() {
		addCommand2(backCommand9);
		removeCommand(extraCommand);
	}
	
	public void showList(MenuCommand list) {
		showListAt(list, true, 0);
	}

	public void showListWithBack(MenuCommand list, boolean hasBack) {
		showListAt(list, hasBack, 0);
	}

	
	
	protected void drawBody(Graphics g) 
	{
		g.setColor(highlightColor);
		g.fillRect(listBounds.x, listBounds.y, listBounds.width, listBounds.height);
	}

	protected void drawTitle(Graphics g) {
	}
	
	protected void drawFooter(Graphics g) {
		g.setColor(0xffffff);
		g.drawRect(listBounds.x, listBounds.y, listBounds.width-1, listBounds.height-1);
	}

	/**
	 * Display the given menu list.
	 *
	 * @param list the menu whose children are shown.
	 */
	public void showListAt(MenuCommand list, boolean hasBack, int scrollOffset) {
		// Each child is detached from its extension, given this screen as container and both
		// select commands, so either key reaches handleCommand(Command, UiItem); selection starts
		// at the first row.
		this.currentList = list;
		layoutReady= false;
		clearItems();
		list.setAction(this);
		
		for(int i=0; i<list.childCount(); i++){
			MenuCommand item = list.getChild(i);
			item.setUseExtension(false);
			item.setContainer(this);
			item.dispatchCommand(backCommand9);
			item.dispatchCommand(selectCommand);
			item.enableLeftCommand();
			item.enableRightCommand();
			addItem(item);
		}
		
		setSelectedIndex(0);
		MainCanvas.getInstance().setScreen(this);
	}
	
	public void addItem(UiItem item) 
	{
		// Every row gets the fixed row height, whatever size it had.
		super.addItem(item);
		item.setSize(-1, rowHeight);
	}
	
	protected void layoutContent(int contentWidth, int contentHeight) 
	{
		titleArea = new Rect(0, 0, contentWidth, UiTheme.main_titleHeight);
		
		softKeyArea = new Rect(0, contentHeight-UiTheme.main_footerHeight,
				contentWidth, UiTheme.main_footerHeight);

		int gap = 1;
		contentClip = new Rect(gap, gap,
				contentWidth-2*gap, contentHeight-softKeyArea.height-2*gap);

		softKeyArea.x = 0;
		softKeyArea.width = contentWidth;
		
		String localized = DeviceInfo.localize("ping");
		int labelWidth = DeviceInfo.getSmallPlainFont().stringWidth(localized)+20;
		// The width is the localized label width plus 20, capped by the scaled limit, but never
		// below half the display; for example, a 240 px display and an 80 px label give 120.
		int maxWidth = Math.max(Math.min(labelWidth, DeviceInfo.scaleHeight(238)-UiTheme.menu_padding_width), this.getDisplayWidth()/2);
		Rect viewport = new Rect(0, 0, maxWidth, rowHeight);
		listBounds = new Rect();
		listBounds.x =1;
		listBounds.width =viewport.width;
		// Shows at most rows entries, and reserves the full rows height when empty; for example,
		// rows 6 and 3 items give 3*rowHeight.
		listBounds.height = (items.size()==0 ? rows : Math.min(rows, items.size()))*viewport.height;
		
		int level = (currentList==null ? 0 : currentList.getLevel());
		// Bottom-aligned above the soft keys and raised by the padding height for each menu level.
		listBounds.y = contentClip.y = contentHeight-softKeyArea.height-listBounds.height-
				UiTheme.main_paddingHeight*level;

		int smallGap = level*UiTheme.menu_padding_width;
		// Without the alternate key layout the list is indented from the left by level, kept
		// inside the clip; with it, the list is aligned to the right edge minus the indent, but
		// not past the left.
		if(!DeviceInfo.hasSeKeyLayout()){
			listBounds.x = Math.min(listBounds.x+smallGap, listBounds.x+contentClip.width-listBounds.width);
		}
		else {
			listBounds.x = Math.max(listBounds.x+contentClip.width-listBounds.width-smallGap, listBounds.x);
		}
		
		int scrollbarWidth = (int) (0.075*contentWidth);
		int scrollbarX = listBounds.x+listBounds.width;
		int scrollbarHeight = (int) (0.753125*contentHeight);
		int scrollbarY = listBounds.y + (int) (0.00625*contentHeight);
		scrollBarArea = new Rect(scrollbarX, scrollbarY,
				scrollbarWidth, scrollbarHeight);
		
		this.viewport.width = listBounds.width;
		this.viewport.height = listBounds.height;
		
		updateMetrics();
	}

	protected void updateMetrics() 
	{
		// One scroll step equals one row height.
		this.scrollStepX = (listBounds.height/rows);
	}
	
	public void handleCommand(Command command, boolean m, Screen action) {
		handleCommand(command);
	}
	
	/**
	 * For a submenu (parent is a MenuCommand) back reopens the selected menu; otherwise it returns
	 * to selectedItem after confirming it, or to the parent screen unless hasNoAction is set.
	 * Errors are logged, and an OutOfMemoryError only triggers gc.
	 */
	private void handleCommand(Command command) {
		try {
			if(backCommand.equals(command) || backCommand9.equals(command)){
				Object parent = currentList.getSource();
				if(parent instanceof MenuCommand){
					if (selectedItem != null){
						openSubmenu();
					}
				}
				else {
					if (selectedItem != null) {
						selectedItem.applyConfirmCommand();
						display.setScreen(selectedItem);
					}
					else if (!hasNoAction) {
						display.setScreen((Screen) parent);
					}
				}
			}
		}
		catch(Exception e) {
			UiLogger.getInstance().log(3, e.toString());
			e.printStackTrace();
		}
		catch (OutOfMemoryError oome) {
			System.gc();
		}
		catch (Throwable t) {
			UiLogger.getInstance().log(3, t.toString());
		}
	}

	private void openSubmenu() 
	{
		// selectedItem must be a MenuScreen here; its own selection is shown first, then the menu
		// itself.
		display.setScreen(((MenuScreen) selectedItem).getSelected());
		
		display.setScreen(selectedItem);
	}

	public void setSelected(ListScreen list) 
	{
		this.selectedItem = list;
	}
	
	public ListScreen getSelected()
	{
		return selectedItem;
	}

	public void handleCommand(Command command, UiItem item) 
	{
		// The child's value decides the result: a MenuCommand opens a submenu, a ListScreen that
		// is also a MenuListener is shown and notified, and any other Screen is simply shown.
		Object action = ((MenuCommand)item).getValue();
		if(backCommand9.equals(command) || selectCommand.equals(command)){
			if(action instanceof MenuCommand){
				/*
				 * Submenu selected, open and confirm
				 */
				setMenu((MenuCommand) action);
				confirmMenu();
			}
			else if (action instanceof MenuListener && action instanceof ListScreen) {
				/*
				 * Command selected, submenu closed, selected item highlighted
				 */
				goBack();
				/*
				 * screen setup
				 */
				display.setScreen((ListScreen) action);
				((MenuListener) action).onMenuAction((MenuCommand)item);
			}
			/*
			 * Screen object selected, submenu closed, selected item highlighted
			 */
			else if(action instanceof Screen) {
				goBack();
				display.setScreen((Screen) action);
			}
		}
		else if(item.isRightCommand(command) && action instanceof MenuCommand){
			setMenu((MenuCommand) action);
			confirmMenu();
		}
		else if(item.isLeftCommand(command)){
			// The left command reuses the back path through the inherited backCommand.
			handleCommand(backCommand);
		}
	}

	/**
	 * move back
	 */
	private void goBack() {
		// Needs a non-null selectedItem; a nested menu forwards to its own selected screen.
		if(selectedItem instanceof MenuScreen){
			ListScreen list = ((MenuScreen) selectedItem).getSelected();
			list.applyConfirmCommand();
			
			display.setScreen(list);
		}
		else {
			selectedItem.applyConfirmCommand();
			display.setScreen(selectedItem);
		}
	}
}
