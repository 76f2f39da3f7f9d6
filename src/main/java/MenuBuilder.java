/**
 * Builds MenuCommand trees for a ListScreen in one of two modes chosen at construction. Mode 1
 * casts the owner to MediaDisplayCanvas; its comment, save and delete entries depend on whether
 * the canvas is active, transcoding, editable and playable, and a goto submenu and exit follow.
 * Any other mode adds cancel-save only when queued transfers exist and are not all of type 2, then
 * adds goto and exit; the send, detail, open and actions items are only kept in public fields. The
 * submenu builders use mainMenu as their parent, so buildMainMenu sets it first. checkSizeLimit
 * accepts sizes above zero and below "sizelimit", and shows an alert in KB once the limit is
 * reached.
 */
public class MenuBuilder {
    public MenuCommand openItem;
    public MenuCommand cancelSaveItem;
    public MenuCommand gotoFirstItem;
    public MenuCommand gotoListItem;
    public MenuCommand sendToWebItem;
    public MenuCommand addDetailItem;
    public MenuCommand editDetailItem;
    public MenuCommand sendOtherItem;
    public MenuCommand sendToWebAltItem;
    public MenuCommand sendOtherSubMenu;
    public MenuCommand destinationItem;
    public MenuCommand markItem;
    public MenuCommand unmarkItem;
    public MenuCommand markAllItem;
    public MenuCommand unmarkAllItem;
    public MenuCommand selectMenuItem;
    public MenuCommand newFileItem;
    public MenuCommand saveItem;
    public MenuCommand deleteItem;
    private MenuCommand gotoMenuItem;
    public MenuCommand rotateLeftItem;
    public MenuCommand  rotateRightItem;
    public MenuCommand cancelDownloadItem;
    public MenuCommand mainMenu;
    public MenuCommand actionsMenuItem;
    public MenuCommand gotoSubMenu;
    public MenuCommand actionsSubMenu;
    private ListScreen owner;
    private int mode;

    public MenuBuilder(ListScreen owner, int type) {
        this.owner = owner;
        mode = type;
    }

    public MenuCommand buildMainMenu() {
        if (mode == 1) {
            MediaDisplayCanvas mc = (MediaDisplayCanvas) owner;
            mainMenu = new MenuCommand(mc, DeviceInfo.localize("mainm"), null);

            if (mc.isActive()) {
                if (mc.isTranscoding()) {
                    mainMenu.addChild(new MenuCommand(2, 801,
                            null, ShoZu.strings.getString("add-comment"), mc));
                }
            }

            cancelDownloadItem = new MenuCommand(3, 608, null, ShoZu.strings.getString("zucast.canceldownload"), mc);

            if (!mc.canEdit()) {
                if (mc.isPlayable()) {
                    saveItem = new MenuCommand(3, 716, null, ShoZu.strings.getString("zucast.save.opt"), mc);
                    mainMenu.addChild(saveItem);
                }
            }

            deleteItem = new MenuCommand(4, 718, null, ShoZu.strings.getString("delete"), mc);
            mainMenu.addChild(deleteItem);

            MenuCommand subMenu = new MenuCommand(mainMenu, "subMenu", null);
            gotoFirstItem = new MenuCommand2(1102, null);
            subMenu.addChild(gotoFirstItem);
            subMenu.addChild(new MenuCommand2(1103, null));
            subMenu.addChild(new MenuCommand2(1104, null));
            subMenu.addChild(new MenuCommand2(1105, null));
            subMenu.addChild(new MenuCommand2(1106, null));
            mainMenu.insertChild(new MenuCommand(6, null, ShoZu.strings.getString("menu.goto"), subMenu));
            mainMenu.addChild(new MenuCommand(7, 723, null, ShoZu.strings.getString("exit"), mc));
        } else {
            mainMenu = new MenuCommand(owner, ShoZu.strings.getString("mainm"), null);

            cancelSaveItem = new MenuCommand(1, 717, null, ShoZu.strings.getString("cancelsave"), owner);
            int totalTransfers = SessionManager.getInstance().getQueueSize();

            if ((totalTransfers > 0) && (SessionManager.getInstance().countOfType(2) != totalTransfers)) {
                mainMenu.addChild(cancelSaveItem);
            }

            sendToWebItem = new MenuCommand(0, 708, null, ShoZu.strings.getString("sendtoweb"), owner);

            sendOtherItem = new MenuCommand(2, null, ShoZu.strings.getString("sendother"), buildSendMenu());

            sendToWebAltItem = new MenuCommand(0, 724, null, ShoZu.strings.getString("sendtoweb"), owner);

            addDetailItem = new MenuCommand(3, 714, null, ShoZu.strings.getString("adddetail"), owner);
            editDetailItem = new MenuCommand(3, 715, null, ShoZu.strings.getString("editdetail"), owner);

            openItem = new MenuCommand(4, 707, null, ShoZu.strings.getString("open"), owner);
            newFileItem = new MenuCommand(5, 721, null, ShoZu.strings.getString("newfilec"), owner);
            actionsMenuItem = new MenuCommand(6, null, ShoZu.strings.getString("menu.actions"), buildActionsMenu());
            gotoMenuItem = new MenuCommand(7, null, ShoZu.strings.getString("menu.goto"), buildGotoMenu());
            mainMenu.addChild(gotoMenuItem);
            mainMenu.addChild(new MenuCommand(8, 723, null, ShoZu.strings.getString("exit"), owner));
        }

        return mainMenu;
    }

    public MenuCommand buildActionsMenu() {
        actionsSubMenu = new MenuCommand(mainMenu, DeviceInfo.localize("menu.actions"), null);

        MenuCommand subMenu = new MenuCommand(0, 718, null, DeviceInfo.localize("delete"), owner);
        actionsSubMenu.addChild(subMenu);
        markItem = new MenuCommand(2, 703, null, ShoZu.strings.getString("mark"), owner);
        unmarkItem = new MenuCommand(3, 704, null, ShoZu.strings.getString("unmark"), owner);
        markAllItem = new MenuCommand(4, 604, null, ShoZu.strings.getString("markall"), owner);
        unmarkAllItem = new MenuCommand(5, 706, null, ShoZu.strings.getString("unmarkall"), owner);
        rotateLeftItem = new MenuCommand(6, 719, null, ShoZu.strings.getString("rotateleft"), owner);
        actionsSubMenu.addChild(rotateLeftItem);
        rotateRightItem = new MenuCommand(7, 720, null, ShoZu.strings.getString("rotateright"), owner);
        actionsSubMenu.addChild(rotateRightItem);
        selectMenuItem = new MenuCommand2(8, 1101, owner);
        actionsSubMenu.addChild(selectMenuItem);

        return actionsSubMenu;
    }

    private MenuCommand buildSendMenu() {
        sendOtherSubMenu = new MenuCommand(mainMenu, ShoZu.strings.getString("sendother"), null);

        if (SessionManager.resources.isEnabled("email")) {
            sendOtherSubMenu.addChild(new MenuCommand(0, 710, null, ShoZu.strings.getString("sende"), owner));
        }

        destinationItem = new MenuCommand(1, 713, null, ShoZu.strings.getString("destination"), owner);
        sendOtherSubMenu.addChild(destinationItem);

        if (SessionManager.resources.isEnabled("mms")) {
            sendOtherSubMenu.addChild(new MenuCommand(2, 711, null, ShoZu.strings.getString("sendp"), owner));
        }

        if (SessionManager.resources.isEnabled("postcard")) {
            sendOtherSubMenu.addChild(new MenuCommand(3, 712, null, ShoZu.strings.getString("sendpst"), owner));
        }

        return sendOtherSubMenu;
    }

    private MenuCommand buildGotoMenu() {
        gotoSubMenu = new MenuCommand(mainMenu, DeviceInfo.localize("menu.goto"), null);
        gotoFirstItem = new MenuCommand2(2, 1102, owner);
        gotoSubMenu.insertChild(gotoFirstItem);
        gotoSubMenu.insertChild(new MenuCommand2(3, 1103, owner));
        gotoListItem = new MenuCommand2(4, 1104, owner);
        gotoSubMenu.insertChild(gotoListItem);
        gotoSubMenu.insertChild(new MenuCommand(5, 722, null, ShoZu.strings.getString("help"), owner));
        gotoSubMenu.addChild(new MenuCommand2(6, 1106, owner));
        return gotoSubMenu;
    }

    public static boolean checkSizeLimit(long size, String s) {
        boolean available = false;
        int sizeLimit = SessionManager.resources.getInt("sizelimit");
        if ((size > 0L) && (size < sizeLimit)) {
            available = true;
        } else if (size >= sizeLimit) {
            ShoZu.getInstance().showAlertText(ShoZu.strings.format("continueerr", new String[] { s }, new int[] { (int) size / 1024, sizeLimit / 1024 }));
        }

        return available;
    }
}
