/*
 * Extends the server-browser entry with the secret-paper switch and point limit, which are read
 * and written after the base fields in the same order.
 */
package com.bellavio.secag;

import com.bellavio.helpers.Misc;
import com.bellavio.ioengine.serverbrowser.BaseServerInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SecAgServerInfo extends BaseServerInfo
{
    public boolean SecretPaper;
    public int PointLimit;

    @Override
    public boolean read(DataInputStream in) throws IOException
    {
        if (!super.read(in))
            return false;

        // One flag byte holds the switch in bit 0, followed by the limit as an unsigned short (0
        // to 65535).
        int flags = in.readUnsignedByte();
        SecretPaper = Misc.getBit(flags, 0);
        PointLimit = in.readUnsignedShort();
        return true;
    }

    @Override
    public void write2(DataOutputStream out) throws IOException
    {
        super.write2(out);
        out.write(Misc.bit(0, SecretPaper));
        out.writeShort(PointLimit);
    }
}
