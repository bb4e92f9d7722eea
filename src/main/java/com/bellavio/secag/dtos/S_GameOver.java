/*
 * Encodes the end-of-game result as nested count-prefixed lists of players. Each player carries
 * its id, its own agent and the guesses it made, and each guess is a player id and an agent id.
 * The outer read and write drive Player, which drives PlayerGuess, and each level writes its count
 * as one byte.
 */
package com.bellavio.secag.dtos;

import com.bellavio.helpers.network.util.NetworkMessage;
import com.bellavio.secag.Protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class S_GameOver implements NetworkMessage{

    public static class PlayerGuess{
        public int PlayerId;
        public int AgentId;

        public void read(DataInputStream strm) throws IOException {
            PlayerId = strm.readUnsignedByte();
            AgentId = strm.readUnsignedByte();
        }

        public void write(DataOutputStream strm) throws IOException {
            strm.write(PlayerId);
            strm.write(AgentId);
        }
    }

    public static class Player{
        public int PlayerId;
        public int OwnAgent;
        /**
         * Final and appended to by read, so each read should target a fresh instance or the
         * entries add to earlier ones.
         */
        public final List<PlayerGuess> ThinkAgents = new ArrayList<>();

        public void read(DataInputStream strm) throws IOException {
            PlayerId = strm.readUnsignedByte();
            OwnAgent = strm.readUnsignedByte();
            PlayerGuess guess;
            // Example: a player with two guesses takes 1 + 1 + 1 + 2 × 2 = 7 bytes.
            int count = strm.readUnsignedByte();
            for (int i = 0; i < count; i++) {
                guess = new PlayerGuess();
                guess.read(strm);
                ThinkAgents.add(guess);
            }
        }

        public void write(DataOutputStream strm) throws IOException {
            strm.write(PlayerId);
            strm.write(OwnAgent);
            strm.write(ThinkAgents.size());
            for (PlayerGuess guess : ThinkAgents) {
                guess.write(strm);
            }
        }
    }


    /**
     * Also final, and read appends to it in the same way.
     */
    public final List<Player> Players = new ArrayList<>();

    @Override
    public void read(DataInputStream strm) throws IOException {
        int count = strm.readUnsignedByte();
        for (int i = 0; i < count; i++) {
            Player player = new Player();
            player.read(strm);
            Players.add(player);
        }
    }

    @Override
    public void write(DataOutputStream strm) throws IOException {
        strm.write(Players.size());
        for (Player player : Players) {
            player.write(strm);
        }
    }

    @Override
    public byte getMessageID() {
        return Protocol.S_MSG_GAMEOVER;
    }
}
