/**
 * Holds the fixed English strings for the menu: its title, button labels, main menu entries and
 * the four stage names.
 */
public class MenuText {

	static String menuTitle = "MENU";
	static String continueLabel = "CONTINUE";
	static String selectLabel = "SELECT";
	static String yesLabel = "YES";
	static String noLabel = "NO";
	static String[] mainMenuItems = new String[] {"Play", "Options", "Help", "About", "Exit"};
	static String[] stageNames = new String[] {"Dock", "Beach", "City", "Final"};

}
