/*
 * Persisted game options: the score limit, the secret-paper switch and its quota. rw reads or
 * writes all three through one IKVRW after the base settings, and each setter saves only when the
 * value actually changes.
 */
package com.bellavio.secag;

import com.bellavio.helpers.Misc;
import com.bellavio.ioengine.game.NetGameSettings;
import com.bellavio.iogame.saveload.IKVRW;
import com.bellavio.secag.client.ui.screens.LobbyScreen;

public class Settings extends NetGameSettings
{
    /**
     * Defaults to the third entry of LobbyScreen.LIMITS.
     */
    private int limit = LobbyScreen.LIMITS[2];
    private boolean useSecretPaper = true;
    private float secretPaperQuota = 0.7f;

    @Override
    protected void rw(IKVRW rw)
    {
        super.rw(rw);
        // Whatever is stored is forced into 1..65535, so it fits in an unsigned 16-bit value.
        limit = Misc.clamp(rw.rwInt("limit", limit), 1, 65535);
        useSecretPaper = rw.rwBool("useSecretPaper", useSecretPaper);
        secretPaperQuota = rw.rwFloat("secretPaperQuota", secretPaperQuota);
    }

    public int getLimit()
    {
        return limit;
    }

    public float getSecretPaperQuota()
    {
        return secretPaperQuota;
    }

    public boolean getUseSecretPaper()
    {
        return useSecretPaper;
    }

    public void setLimit(int value)
    {
        // Setting the current value again skips the save.
        if (limit != value)
        {
            limit = value;
            save();
        }
    }

    public void setSecretPaperQuota(float value)
    {
        if (secretPaperQuota != value)
        {
            secretPaperQuota = value;
            save();
        }
    }

    public void setUseSecretPaper(boolean value)
    {
        if (useSecretPaper != value)
        {
            useSecretPaper = value;
            save();
        }
    }
}
