/*
 * Caches the game's PNG images by index in a static array, loading each lazily from a resource
 * named after its entry in names. The loaded flags record which slots hold an image, so repeated
 * load calls cost little and unload only runs garbage collection when it frees something.
 */
import javax.microedition.lcdui.Image;

public class ImageBank {
    static Image[] images;
    static int[] loaded;
    static int initialized = 0;

    static final String[] names = {"", "interface", "interface_bar", "countdown", "",
            "vertbar", "title_01", "kart", "character_text", "logo",
            "pause_elements", "help_text", "about_text", "track_text", "options_text",
            "options_icons", "track_previews", "racers", "kart_racing"};

    /**
     * The first call allocates both arrays. A failed load is swallowed and leaves the slot
     * unflagged, so a later call tries again.
     */
    static void load(int index) {
        if(initialized == 0) {
            images = new Image[19];
            loaded = new int[19];
            for(int i = 0; i < 19; i++) {
                loaded[i] = 0;
            }
            initialized = 1;
        }
        try {
            if(loaded[index] == 0) {
                if(index < 19) {
                    images[index] = Image.createImage(new StringBuffer().append("/").append(names[index]).append(".png").toString());
                }
                loaded[index] = 1;
            }
        } catch(Exception e) {}
    }

    static void unload(int index) {
        if(loaded[index] != 0) {
            images[index] = null;
            loaded[index] = 0;
            System.gc();
        }
    }

    static void unloadAll() {
        for(int i = 0; i < 19; i++) {
            unload(i);
        }
    }
}
