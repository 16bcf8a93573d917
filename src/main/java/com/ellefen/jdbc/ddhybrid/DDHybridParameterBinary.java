/*
 * Sends binary parameter values with repeat compression: a null writes an int marker, a value
 * byte-equal to the one sent before writes a second marker, and any other value writes its length
 * and then its bytes. Received values are read as binary data and copied into the BaseData.
 */
package com.ellefen.jdbc.ddhybrid;

import com.ellefen.cloud.message.MessageOutput;
import com.ellefen.jdbc.ddhybrid.base.BaseData;

import java.io.IOException;
import java.sql.SQLException;

class DDHybridParameterBinary
    extends DDHybridParameter
{
    private byte[] lastBytes;

    DDHybridParameterBinary(DDHybridImplConnection implConnection) {
        super(implConnection);
    }

    @Override
    void sendValue(BaseData value, MessageOutput stream, DDHybridRequest request) throws SQLException {
        try{
        if (value.isNull()) {
            stream.writeMarkerInt1();
            lastWasNull = true;
        }
        else{
            byte[] bytes = value.getBytes(-1, implConnection.exceptions);
            // lastBytes is set only after a non-null value is written, so lastWasNull is checked
            // first; for example, a null row followed by a 3-byte row writes length 3 plus the
            // bytes.
            if (lastWasNull || bytes.length != lastBytes.length) {
                stream.writeCompressedInt(bytes.length);
                stream.writeBytes(bytes, 0, bytes.length);
                lastBytes = bytes;
                lastWasNull = false;
            }
            else{
                // For equal lengths, i reaches bytes.length only when every byte matches, which
                // selects the repeat marker.
                int i = 0;
                for (i = 0; i < bytes.length; i++)
                    if (bytes[i] != lastBytes[i])
                        break;
                // same bytes as the previous value
                if (i == bytes.length)
                    stream.writeMarkerInt3();
                else {
                    stream.writeCompressedInt(bytes.length);
                    stream.writeBytes(bytes, 0, bytes.length);
                    lastBytes = bytes;
                }
            }
        }
        }catch(IOException io) {throw implConnection.exceptions.wrapIOException(io);}
    }

    @Override
    void receiveValue(DDHybridRequest request, BaseData value) throws SQLException {
        DDHybridDataBinary data = new DDHybridDataBinary(implConnection.dataContext,0);
        data.read(request);
        if(data.isNull()){
            // A returned null is recorded with argument 2, where the boolean parameter passes 9.
            value.setNull(2);            }
        else {
            value.setBytes(data.getBinaryValue());
        }
    }
}
