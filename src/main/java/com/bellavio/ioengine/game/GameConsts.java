/*
 * String tags for kick reasons; the private constructor stops this constant holder from being
 * instantiated.
 */
package com.bellavio.ioengine.game;

public final   class GameConsts {

    private GameConsts() {   }

    // Kick Reasons
    public static final String CUSTOM_KICK = "Custom";
    public static final String GAMEINPROGRESS = "GameInProgress";
    public static final String TOOMANYLOCALPLAYERS = "TooManyLocalPlayers";
    
}
