/*
 * Holds a single list of online themes behind a lazily created singleton. loadOnlineThemes starts
 * a fetch through the note service client and returns the shared list straight away. The list is
 * refilled in place later, when the posted ApplyThemesTask runs. containsTheme checks against
 * whatever the list holds at that moment.
 */
package cn.norvavio.note.theme;

import cn.norvavio.note.base.Callback;
import cn.norvavio.note.model.ThemeInfo;
import cn.norvavio.note.noteservice.controller.NoteServiceClient;

import java.util.ArrayList;
import java.util.List;

public class ThemeManager2 {

    private NoteServiceClient client;
    List<ThemeInfo> themes = new ArrayList<>();
    private static ThemeManager2 instance;

    private ThemeManager2() {
        client = NoteServiceClient.getInstance();
    }

    public static ThemeManager2 getInstance() {
        if (instance == null) {
            synchronized (ThemeManager2.class) {
                if (instance == null) {
                    instance = new ThemeManager2();
                }
            }
        }
        return instance;
    }


    public List<ThemeInfo> loadOnlineThemes(Callback<List<ThemeInfo>> runnable) {
        client.readOnlineThemes(new OnlineThemeCallback(this, runnable));
        return themes;
    }

    public boolean containsTheme(ThemeInfo themeInfo) {
        return themes.contains(themeInfo);
    }



}
