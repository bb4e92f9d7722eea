/*
 * Extends the base settings with a player name, a language and an OpenGL flag, stored in a
 * per-game folder under the shared base directory. Callers run init(version, name) first. It sets
 * the game name that getSettingsPath and getScreenshotsPath rely on, and it creates the
 * screenshots folder, wrapping any IOException. The inherited read and write passes both go
 * through rw, so each key is listed once for loading and storing. Each setter changes a field and
 * calls save only when the new value differs, so setting the same value again causes no write.
 */
package com.bellavio.iogame;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.WrapException;
import com.bellavio.helpers.io.MiscIO;
import com.bellavio.iogame.saveload.IKVRW;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

/** A class for game settings */
    
public class GameSettings extends AppSettings 
{
    public String PlayerName = "";
    public String Language = "";
    public boolean ForceOpenGL;
    public Consumer<IOException> ErrorHandler; 
    private String _gameName;

    public GameSettings() {
    }

    public void init(String currentVersion, String gameName)
    {
        init(currentVersion);
        
        _gameName = gameName;
        
        try {
            MiscIO.mkdirs(getScreenshotsPath());
        } catch (IOException e) {
            throw new WrapException(e);
        }
    }
    
    @Override protected void onError(IOException ex)
    {
        if (ErrorHandler != null)
            ErrorHandler.accept(ex);
        else
            ex.printStackTrace();
    }
    
    @Override public File getSettingsPath() {
        return new File(Misc.getBellavioDir(), _gameName);
    }    
    public File getScreenshotsPath() {
        return new File(getSettingsPath(), "screenshots/");
    }

    @Override protected void rw(IKVRW rw)
    {
        super.rw(rw);
        PlayerName = rw.rwString("playerName", PlayerName).trim();
        // An empty or whitespace-only stored name falls back to Misc.getUserName("Player"), so
        // PlayerName is never left empty after a read or write pass.
        if (PlayerName.isEmpty())
            PlayerName = Misc.getUserName("Player");
        Language = rw.rwString("language", Language);
        ForceOpenGL = rw.rwBool("forceOpenGL", ForceOpenGL);
    }
    
    public void setPlayerName(String value)
    {
        if (!PlayerName.equals(value))
        {
            PlayerName = value;
            save();
        }
    }
    
    public void setLanguage(String newLanguage)
    {
        if (!Language.equals(newLanguage))
        {
            Language = newLanguage;
            save();
        }
    }
    
    public void setForceOpenGL(boolean value)
    {
        if (ForceOpenGL != value) {
            ForceOpenGL = value;
            save();
        }
    }
}
