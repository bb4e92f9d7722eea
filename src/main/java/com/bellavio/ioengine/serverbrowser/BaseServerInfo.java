package com.bellavio.ioengine.serverbrowser;

import com.bellavio.helpers.Misc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The server browser reply a game server sends for a {@link BaseRequestInfo}: write1 and write2 give
 * the message, read takes it apart again. write1 ends with the RequestID, which ServerBrowserServer
 * patches for each further requester. Subclasses append their own fields in write2 and read them
 * after super.read.
 */
public class BaseServerInfo {

    /**
     * How far read got; a foreign identify leaves None, a read failing after the RequestID leaves
     * Basic.
     */
    public enum CompletenessQuality {
        /** Nothing read yet */
        None(false),
        /** Identify, version and server id were read, but not the rest (e.g. the layout of another version) */
        Basic(true),
        Complete(true);

        public final boolean HasBasicInfo;

        CompletenessQuality(boolean hasBasicInfo) { HasBasicInfo = hasBasicInfo; }
    }

    /** Written by the server; on the client it must be set to the expected value before read. */
    public String ServerIdentify;
    public String Name = "", VersionRaw = "", VersionSanitized = "";
    public int ServerId, RequestID, TcpPort;
    public int NumHumanPlayers, MaxHumanPlayers, NumBots;
    public boolean InProgress, Open, HasPassword;
    public CompletenessQuality Completeness = CompletenessQuality.None;

    /**
     * 0, the default, counts as no port; 65535 is the largest a port can be.
     */
    public boolean hasValidTcpPort() { return TcpPort > 0 && TcpPort <= 0xFFFF; }

    /**
     * Writes the identification, ending with the RequestID.
     */
    public void write1(DataOutputStream out) throws IOException {
        out.writeUTF(ServerIdentify);
        out.writeUTF(VersionRaw);
        out.writeInt(ServerId);
        // Keep this the last field of write1; the per-requester patching in the class comment
        // depends on it.
        out.writeInt(RequestID);
    }

    /**
     * Writes the rest.
     */
    public void write2(DataOutputStream out) throws IOException {
        out.writeUTF(Name);
        // Only the low 16 bits are written; readUnsignedShort gives back ports above 32767, e.g.
        // 50000.
        out.writeShort(TcpPort);
        // The counts are read back signed, so they must stay within -32768..32767.
        out.writeShort(NumHumanPlayers);
        out.writeShort(MaxHumanPlayers);
        out.writeShort(NumBots);
        // Bits 0 to 2 of one byte; read takes the same positions.
        out.write(Misc.bit(0, InProgress) | Misc.bit(1, Open) | Misc.bit(2, HasPassword));
    }

    /**
     * Reads what write1 and write2 wrote. Completeness tells how far it got.
     * @return false if the message carries another identify than {@link #ServerIdentify}
     */
    public boolean read(DataInputStream in) throws IOException {
        // A foreign identify stops here with Completeness still None.
        if(!in.readUTF().equals(ServerIdentify)) return false;
        VersionRaw = in.readUTF();
        VersionSanitized = Misc.sanitizeVersion(VersionRaw);
        ServerId = in.readInt();
        RequestID = in.readInt();
        // Set before the rest is read, so an IOException past this point leaves Basic.
        Completeness = CompletenessQuality.Basic;

        Name = in.readUTF();
        TcpPort = in.readUnsignedShort();
        NumHumanPlayers = in.readShort();
        MaxHumanPlayers = in.readShort();
        NumBots = in.readShort();
        int flags = in.readUnsignedByte();
        InProgress = Misc.getBit(flags, 0);
        Open = Misc.getBit(flags, 1);
        HasPassword = Misc.getBit(flags, 2);
        Completeness = CompletenessQuality.Complete;
        return true;
    }

}
